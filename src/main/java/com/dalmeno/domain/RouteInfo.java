/*
 * Describes a saved route by id, totals, vehicle and weighting, plus an ordered list of named
 * points added one at a time; web() pairs a fresh empty instance with a RouteInfoWdao.
 */
package com.dalmeno.domain;

import com.dalmeno.web.dao.RouteInfoWdao;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * A route saved on the server: how it was planned and its named points.
 */
public class RouteInfo {

	/**
	 * A named point of a saved route.
	 */
	public static class Point {
		/**
		 * Both fields are final, so a point's name and coordinate reference never change after
		 * construction.
		 */
		private final String name;
		private final Coordinate point;

		public Point(String name, Coordinate point) {
			this.name = name;
			this.point = point;
		}

		public String getName() {
			return name;
		}

		public Coordinate getPoint() {
			return point;
		}
	}

	private long id;
	private double distance;
	private long time;
	private String name;
	private String vehicle;
	private String weighting;
	/**
	 * Created with the instance and never replaced; addPoint appends in call order and keeps
	 * duplicates.
	 */
	private final List<Point> points = new ArrayList<Point>();

	public static RouteInfoWdao web() {
		return new RouteInfoWdao(new RouteInfo());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public void addPoint(Point point) {
		points.add(point);
	}

	/**
	 * Returns the list itself, so changes made through it show in this route.
	 */
	public List<Point> getPoints() {
		return points;
	}
}
