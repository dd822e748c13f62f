package com.dalmeno.domain;

import java.io.Serializable;

/**
 * One rated stretch of a route, from its start index up to its end index (exclusive) of the route's points.
 */
public class RatingInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Route route;
	private int startIndex;
	private int endIndex;
	private int rating;
	private double distance;

	public RatingInterval(Route route) {
		this.route = route;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
