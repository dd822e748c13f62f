package com.dalmeno.domain;

/**
 * Road-rating statistics: the total road length and, for each rating 1 to 5, the rated length and the number of ratings.
 */
public class Statistic {

	/**
	 * The roads rated with one rating.
	 */
	public static class Bucket {
		private final double length;
		private final int assessmentsNumber;

		public Bucket(double length, int assessmentsNumber) {
			this.length = length;
			this.assessmentsNumber = assessmentsNumber;
		}

		public double getLength() {
			return length;
		}

		public int getAssessmentsNumber() {
			return assessmentsNumber;
		}
	}

	private double roadlength;
	/**
	 * One bucket per rating, at index rating - 1; a bucket stays null until setStatistic fills it.
	 */
	private final Bucket[] statistic = new Bucket[5];

	public double getRoadlength() {
		return roadlength;
	}

	public void setRoadlength(double roadlength) {
		this.roadlength = roadlength;
	}

	/**
	 * @param index 0 to 4, for ratings 1 to 5
	 */
	public void setStatistic(int index, double length, int assessmentsNumber) {
		statistic[index] = new Bucket(length, assessmentsNumber);
	}

	/**
	 * Returns the array itself, not a copy, so writing into it changes this statistic.
	 */
	public Bucket[] getStatistic() {
		return statistic;
	}
}
