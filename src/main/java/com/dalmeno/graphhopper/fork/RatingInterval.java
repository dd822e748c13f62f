package com.dalmeno.graphhopper.fork;

import com.graphhopper.util.DistanceCalc;
import com.graphhopper.util.Helper;
import com.graphhopper.util.PointList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rated stretches of a path: runs of consecutive points on roads of one rating, each with its rating,
 * length in metres and number of segments.
 */
public class RatingInterval {

	private final List<Integer> ratings = new ArrayList<Integer>();
	private final List<Double> distances = new ArrayList<Double>();
	private final List<Integer> pointsCounts = new ArrayList<Integer>();

	public RatingInterval(PointList points, RoadRatings roadRatings) {
		DistanceCalc calc = Helper.DIST_EARTH;
		for (int i = 1; i < points.size(); i++) {
			int rating = roadRatings.rating(points.getLat(i - 1), points.getLon(i - 1), points.getLat(i), points.getLon(i));
			double distance = calc.calcDist(points.getLat(i - 1), points.getLon(i - 1), points.getLat(i), points.getLon(i));
			int last = ratings.size() - 1;
			if (last >= 0 && ratings.get(last) == rating) {
				distances.set(last, distances.get(last) + distance);
				pointsCounts.set(last, pointsCounts.get(last) + 1);
			} else {
				ratings.add(rating);
				distances.add(distance);
				pointsCounts.add(1);
			}
		}
	}

	public int size() {
		return ratings.size();
	}

	public int getRating(int index) {
		return ratings.get(index);
	}

	public double getDistance(int index) {
		return distances.get(index);
	}

	public int getPointsCount(int index) {
		return pointsCounts.get(index);
	}

	/**
	 * @return the mean rating of the rated stretches, weighted by their lengths, or 0 when none is rated
	 */
	public double getAvgRate() {
		double sum = 0, length = 0;
		for (int i = 0; i < size(); i++)
			if (ratings.get(i) > 0) {
				sum += ratings.get(i) * distances.get(i);
				length += distances.get(i);
			}
		return length > 0 ? sum / length : 0;
	}

	/**
	 * @return the stretches as GraphHopper's JSON answer carries them: interval, rating, distance
	 */
	public List<Map<String, Object>> createJson() {
		List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
		int from = 0;
		for (int i = 0; i < size(); i++) {
			Map<String, Object> stretch = new HashMap<String, Object>();
			stretch.put("interval", new int[] { from, from + pointsCounts.get(i) });
			stretch.put("rating", ratings.get(i));
			stretch.put("distance", distances.get(i));
			json.add(stretch);
			from += pointsCounts.get(i);
		}
		return json;
	}
}
