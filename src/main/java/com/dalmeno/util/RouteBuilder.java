/*
 * Holds the parameters of one route request with its defaults: the device locale, instructions on,
 * no alternatives, car, fastest weighting, no heading and no points.
 */
package com.dalmeno.util;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Locale;

/**
 * What a route is asked for: its points, vehicle, weighting, heading and alternatives.
 */
public class RouteBuilder {

	/**
	 * Read once, when the builder is created, in Locale.toString form such as "en_US".
	 */
	private String locale = Locale.getDefault().toString();
	private boolean instructionsEnabled = true;
	private boolean alternativeRouteEnabled = false;
	private int numberOfAlternativeRoute = 0;
	private String vehicle = "car";
	private String weighting = "fastest";
	private double heading = -1;
	/**
	 * The penalty is 0 by default, alongside the absent heading.
	 */
	private int headingPenalty = 0;
	/**
	 * An empty array rather than null, so callers can read its length without a null check.
	 */
	private Coordinate[] coordinates = new Coordinate[0];

	public String getLocale() {
		return locale;
	}

	public boolean isInstructionsEnabled() {
		return instructionsEnabled;
	}

	public boolean isAlternativeRouteEnabled() {
		return alternativeRouteEnabled;
	}

	public int getNumberOfAlternativeRoute() {
		return numberOfAlternativeRoute;
	}

	public String getVehicle() {
		return vehicle;
	}

	public String getWeighting() {
		return weighting;
	}

	/**
	 * @return the heading in degrees, or -1 for none
	 */
	public double getHeading() {
		return heading;
	}

	public int getHeadingPenalty() {
		return headingPenalty;
	}

	public Coordinate[] getCoordinates() {
		return coordinates;
	}
}
