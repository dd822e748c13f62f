/*
 * Holds a snapshot of navigation at one update. It records the creation time, the user's location,
 * the position along the route (current instruction, next geometry vertex, next rating interval),
 * values such as distances, heading, velocity and remaining path, and free-form metadata. The
 * route itself is not stored but read through the Navigator on each call, so setNavigator must
 * come before any route-based getter. Several setters are package-private, leaving those fields to
 * the navigator package.
 */
package com.dalmeno.navigator;

import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Route;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains state of the system at the moment of last update
 */
public class NavigationState {

	/**
	 * Taken once in the constructor as milliseconds since the epoch and reused as the timestamp of
	 * the history item.
	 */
	public final long time;

	private Navigator navigator;
	private Coordinate location;
	private int currentInstructionIndex;

	private boolean isOnRoad;
	private boolean isOnFinish;
	private boolean isOffRoute;
	private double distanceToTheNextInstruction;
	private double distanceToTheNextRatingInterval;
	private double azimuth;
	private double heading;
	private double velocity;
	private LineString remainingPath;
	private int nextCoordinateIndex;
	private int nextRatingIntervalIndex;
	/**
	 * The map stays null until metadata is first set, and the getters return null or the default
	 * in that case.
	 */
	private Map<String, Object> metaData;

	public NavigationState() {
		time = System.currentTimeMillis();
	}

	public Map<String, Object> getMetaData() {
		return metaData;
	}

	public Object getMetaData(String key) {
		if (metaData == null)
			return null;
		else
			return metaData.get(key);
	}

	/**
	 * Because of erasure the cast is not checked here: a stored value of another type fails with
	 * ClassCastException where the caller uses it. A key mapped to null also yields the default.
	 */
	public <T> T getMetaData(String key, T defaultValue) {
		if (metaData == null)
			return defaultValue;
		Object val = metaData.get(key);
		if (val == null) {
			return defaultValue;
		}
		return (T) val;
	}

	/**
	 * Replaces the whole map, and later key writes go into this same instance.
	 */
	public void setMetaData(Map<String, Object> metaData) {
		this.metaData = metaData;
	}

	public void setMetaData(String key, Object value) {
		if (metaData == null)
			metaData = new HashMap<String, Object>();
		metaData.put(key, value);
	}

	public boolean isOffRoute() {
		return isOffRoute;
	}

	void setOffRoute(boolean isOffRoute) {
		this.isOffRoute = isOffRoute;
	}

	public Instruction getCurrentInstruction() {
		return getRoute().getInstructions()[currentInstructionIndex];
	}

	public Instruction getNextInstruction() {
		// Returns null on the last instruction. With 5 instructions and index 4, there is no next
		// one.
		if (getRoute().getInstructions().length - 1 == currentInstructionIndex)
			return null;

		return getRoute().getInstructions()[currentInstructionIndex + 1];
	}

	public Instruction getPreviousInstruction() {
		if (currentInstructionIndex == 0)
			return null;

		return getRoute().getInstructions()[currentInstructionIndex - 1];
	}

	public int getCurrentInstructionIndex() {
		return currentInstructionIndex;
	}

	public Instruction getInstructionByIndex(int index) {
		return getRoute().getInstructions()[index];
	}

	public boolean isOnRoad() {
		return isOnRoad;
	}

	public void setOnRoad(boolean isOnRoad) {
		this.isOnRoad = isOnRoad;
	}

	public Navigator getNavigator() {
		return navigator;
	}

	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	public double getDistanceToTheNextInstruction() {
		return distanceToTheNextInstruction;
	}

	public void setDistanceToTheNextInstruction(double distanceToTheNextInstruction) {
		this.distanceToTheNextInstruction = distanceToTheNextInstruction;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public double getVelocity() {
		return velocity;
	}

	public void setVelocity(double velocity) {
		this.velocity = velocity;
	}

	public boolean isOnFinish() {
		return isOnFinish;
	}

	public void setOnFinish(boolean isOnFinish) {
		this.isOnFinish = isOnFinish;
	}

	public LineString getRemainingPath() {
		return remainingPath;
	}

	public void setRemainingPath(LineString remainingPath) {
		this.remainingPath = remainingPath;
	}

	/**
	 * Returns current coordinate of the user
	 */
	public Coordinate getLocation() {
		return location;
	}

	public void setLocation(Coordinate location) {
		this.location = location;
	}

	public int getCurrentRoadRating() {
		RatingInterval[] intervals = getRoute().getRatingIntervals();

		if (intervals.length == 0)
			return 0;

		// The interval before the next one is the one being driven. Off the road, or on a route
		// without intervals, the rating is 0.
		return isOnRoad ? intervals[nextRatingIntervalIndex - 1].getRating() : 0;
	}

	public int getNextRoadRating() {
		RatingInterval[] intervals = getRoute().getRatingIntervals();

		if (intervals.length == 0)
			return 0;

		return intervals[nextRatingIntervalIndex].getRating();

	}

	public double getDistanceToTheNextRatingInterval() {
		return distanceToTheNextRatingInterval;
	}

	void setDistanceToTheNextRatingInterval(double distanceToTheNextRatingInterval) {
		this.distanceToTheNextRatingInterval = distanceToTheNextRatingInterval;
	}

	public int getCurrentRatingIntervalIndex() {
		// Before the first interval is passed the index is 0, and after that it is one less.
		// Example: next 3 gives current 2.
		return nextRatingIntervalIndex != 0 ? nextRatingIntervalIndex - 1 : 0;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	/**
	 * The location stored in the item comes from the argument, not from this state's location
	 * field.
	 */
	TrackItem toHistoryItem(Coordinate realLocation) {
		return new TrackItem(this.time, isOnRoad, realLocation, getCurrentInstructionIndex());
	}

	public void setCurrentInstructionIndex(int currentInstructionIndex) {
		this.currentInstructionIndex = currentInstructionIndex;
	}

	int getNextCoordinateIndex() {
		return nextCoordinateIndex;
	}

	void setNextCoordinateIndex(int nextCoordinateIndex) {
		this.nextCoordinateIndex = nextCoordinateIndex;
	}

	public int getNextRatingIntervalIndex() {
		return nextRatingIntervalIndex;
	}

	void setNextRatingIntervalIndex(int nextRatingIntervalIndex) {
		this.nextRatingIntervalIndex = nextRatingIntervalIndex;
	}

	public Route getRoute() {
		// Throws NullPointerException if no navigator has been set.
		return navigator.getRoute();
	}

	/**
	 * pointsIndexes holds the geometry index of the start, each via and the end, and every point
	 * whose index has been reached is dropped. Example: indexes [0, 40, 99] and next coordinate 50
	 * give start 2, leaving only the end point. Next coordinate 0 still gives start 1, because
	 * index 0 counts as reached.
	 */
	public Coordinate[] getRemainingPoints() {

		// skip the points whose geometry index has already been reached
		int start = 0;

		for (int i = 0; i < getRoute().getPointsIndexes().length; i++) {
			if (nextCoordinateIndex < getRoute().getPointsIndexes()[i])
				break;
			start = i + 1;
		}

		return Arrays.copyOfRange(getRoute().getPoints(), start, getRoute().getPoints().length);
	}

	@Override
	public String toString() {
		return "NavigationState [\n\tisOnRoad=" + isOnRoad + ",\n\tdistanceToTheNextInstruction="
				+ distanceToTheNextInstruction + ",\n\tdistanceToTheNextRatingInterval="
				+ distanceToTheNextRatingInterval + ",\n\tazimuth=" + azimuth + ",\n\theading=" + heading
				+ ",\n\tvelocity=" + velocity + ",\n\tisOnFinish=" + isOnFinish + ",\n\tlocation=" + location
				+ ",\n\ttime=" + time + ",\n\tcurrentInstructionIndex=" + currentInstructionIndex + ",\n\tisOffRoute="
				+ isOffRoute + ",\n\tnextCoordinateIndex=" + nextCoordinateIndex + ",\n\tnextRatingIntervalIndex="
				+ nextRatingIntervalIndex + "\n]";
	}

}
