/*
 * Holds one point of interest as plain fields with accessors, linked to its category through a
 * PoiTag.
 */
package com.dalmeno.domain;

import java.util.Date;

/**
 * A point of interest kept on Dalmeno's server.
 */
public class Poi {

	/**
	 * Zero until set, like the coordinates; nothing in this class checks any of them.
	 */
	private long id;
	private String description;
	private String image;
	private String name;
	private double lat;
	private double lon;
	private Date dateCreated;
	/**
	 * The tag, when set, is kept by reference, not copied.
	 */
	private PoiTag poiTag;
	/**
	 * This class has a getter but no setter for it, so a new instance reports false from
	 * isPrivate.
	 */
	private boolean isPrivate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public PoiTag getPoiTag() {
		return poiTag;
	}

	public void setPoiTag(PoiTag poiTag) {
		this.poiTag = poiTag;
	}

	public boolean isPrivate() {
		return isPrivate;
	}
}
