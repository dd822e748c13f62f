package com.dalmeno.domain;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One turn instruction of a route, covering the route's points from its start index up to its end index (exclusive).
 */
public class Instruction implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int USE_ROUNDABOUT = 6;

	private static final Pattern EXIT_NUMBER = Pattern.compile("(\\d+)");
	private static final String ONTO = " onto ";

	private final Route route;
	private int sign;
	private double length;
	private String text;
	private long time;
	private int startIndex;
	private int endIndex;

	public Instruction(Route route) {
		this.route = route;
	}

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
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

	/**
	 * @return the part of the route's line this instruction covers; a single point (the finish) is a line of two equal points
	 */
	public LineString getGeometry() {
		LineString line = route.getGeometry();
		Coordinate[] coordinates = Arrays.copyOfRange(line.getCoordinates(), startIndex,
				Math.max(startIndex + 1, Math.min(endIndex, line.getNumPoints())));
		if (coordinates.length == 1)
			coordinates = new Coordinate[] { coordinates[0], coordinates[0] };
		return line.getFactory().createLineString(coordinates);
	}

	/**
	 * @return the exit to take at a roundabout, as its text names it, or -1
	 */
	public int exitFromRoundabout() {
		if (sign != USE_ROUNDABOUT || text == null)
			return -1;
		Matcher matcher = EXIT_NUMBER.matcher(text);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	/**
	 * @return the street the instruction leads onto, as its text names it, or null
	 */
	public String getStreetName() {
		if (text == null || !text.contains(ONTO))
			return null;
		return text.substring(text.indexOf(ONTO) + ONTO.length());
	}
}
