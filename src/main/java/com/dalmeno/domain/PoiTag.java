package com.dalmeno.domain;

/**
 * A category of points of interest.
 */
public class PoiTag {

	private final long id;
	private String name;

	public PoiTag(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
