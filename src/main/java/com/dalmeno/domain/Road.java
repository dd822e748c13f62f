/*
 * Holds one road's OSM id, rating data and geometry, and pairs a road with a RoadWdao for web
 * calls. The pairing comes either from the per-instance field or from the static factory on an
 * empty road.
 */
package com.dalmeno.domain;

import com.dalmeno.web.dao.RoadWdao;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Date;

/**
 * One OSM road with its rating data.
 */
public class Road {

	/**
	 * Built in the field initializer, so every Road, including the empty one web() creates, gets
	 * its own accessor bound to itself; the static web() returns a separate accessor, not this
	 * field.
	 */
	public RoadWdao web = new RoadWdao(this);

	private long osmId;
	private Date lastUpdated;
	private String name;
	private String ref;
	private int assessmentsNumber;
	private int velocity;
	private String token;
	/**
	 * Weight and type are only written here; this class has no getters for them.
	 */
	private int weight;
	private int rating;
	private double length;
	private String type;
	private Geometry geometry;

	public static RoadWdao web() {
		return new RoadWdao(new Road());
	}

	public long getOsmId() {
		return osmId;
	}

	public void setOsmId(long osmId) {
		this.osmId = osmId;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public int getAssessmentsNumber() {
		return assessmentsNumber;
	}

	public void setAssessmentsNumber(int assessmentsNumber) {
		this.assessmentsNumber = assessmentsNumber;
	}

	public int getVelocity() {
		return velocity;
	}

	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getRating() {
		return rating;
	}

	/**
	 * @param rating the rating, rounded to the nearest whole star
	 */
	public void setRating(float rating) {
		// Math.round on a float gives the nearest int with halves going up: 3.5f becomes 4, 2.49f
		// becomes 2 and -0.5f becomes 0.
		this.rating = Math.round(rating);
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}
}
