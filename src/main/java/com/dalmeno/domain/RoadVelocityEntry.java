/*
 * Holds one speed sample with its position and id, paired with a RoadVelocityWdao for web calls.
 */
package com.dalmeno.domain;

import com.dalmeno.web.dao.RoadVelocityWdao;
import com.vividsolutions.jts.geom.Coordinate;

/**
 * One speed sample recorded on the device, in metres per second.
 */
public class RoadVelocityEntry {

	/**
	 * Each entry builds its own accessor bound to itself; the static web() instead wraps a fresh
	 * empty entry.
	 */
	public RoadVelocityWdao web = new RoadVelocityWdao(this);

	private long id;
	private Coordinate location;
	private double velocity;

	public static RoadVelocityWdao web() {
		return new RoadVelocityWdao(new RoadVelocityEntry());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Coordinate getLocation() {
		return location;
	}

	public void setLocation(Coordinate location) {
		this.location = location;
	}

	public double getVelocity() {
		return velocity;
	}

	public void setVelocity(double velocity) {
		this.velocity = velocity;
	}
}
