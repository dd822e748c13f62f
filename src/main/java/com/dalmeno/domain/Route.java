/*
 * Carries a routed result as plain state: the line, its extent, totals, and arrays of
 * instructions, rated stretches and waypoint indexes that point into that line's coordinates.
 * getPoints turns the indexes into coordinates, so the geometry and the index array must agree.
 */
package com.dalmeno.domain;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;

/**
 * A computed route: its line, the turn instructions along it, its rated stretches and the waypoints it passes.
 */
public class Route implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vehicle;
	private String weighting;
	private Envelope envelope;
	private double distance;
	private double rating;
	private long time;
	private LineString geometry;
	private double weight;
	/**
	 * The three arrays start empty, so their getters return an empty array rather than null on a
	 * new route.
	 */
	private RatingInterval[] ratingIntervals = new RatingInterval[0];
	private Instruction[] instructions = new Instruction[0];
	private int[] pointsIndexes = new int[0];

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public String getWeighting() {
		return weighting;
	}

	public void setWeighting(String weighting) {
		this.weighting = weighting;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public LineString getGeometry() {
		return geometry;
	}

	public void setGeometry(LineString geometry) {
		this.geometry = geometry;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public RatingInterval[] getRatingIntervals() {
		return ratingIntervals;
	}

	public void setIntervals(RatingInterval[] ratingIntervals) {
		// A null argument becomes an empty array, keeping getRatingIntervals non-null;
		// setInstructions does the same.
		this.ratingIntervals = ratingIntervals != null ? ratingIntervals : new RatingInterval[0];
	}

	public Instruction[] getInstructions() {
		return instructions;
	}

	public void setInstructions(Instruction[] instructions) {
		this.instructions = instructions != null ? instructions : new Instruction[0];
	}

	public int[] getPointsIndexes() {
		return pointsIndexes;
	}

	public void setPointsIndexes(int[] pointsIndexes) {
		// Stored as given, null included; getPoints reads its length, so it needs a non-null
		// array.
		this.pointsIndexes = pointsIndexes;
	}

	/**
	 * @return the waypoints: the coordinates of the line at the points' indexes
	 */
	public Coordinate[] getPoints() {
		// Each index must lie within the geometry's point count, and the geometry must be set
		// whenever the array is non-empty. With indexes {0, 5} on a 10-point line the result holds
		// coordinates 0 and 5; with no indexes it is empty even without a geometry.
		Coordinate[] points = new Coordinate[pointsIndexes.length];
		for (int i = 0; i < points.length; i++)
			points[i] = geometry.getCoordinateN(pointsIndexes[i]);
		return points;
	}
}
