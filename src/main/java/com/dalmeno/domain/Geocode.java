package com.dalmeno.domain;

import com.dalmeno.web.dao.GeocodeWdao;
import com.dalmeno.web.dao.GoogleGeocodeWdao;
import com.dalmeno.web.dao.NominatimGeocodeWdao;
import com.dalmeno.web.dao.PhotonGeocodeWdao;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * A place found by a geocoder: its position, address, bounding box and country.
 */
public class Geocode {

	public static final int GOOGLE = 1;
	public static final int NOMINATIM = 2;
	public static final int PHOTON = 3;

	private Coordinate location;
	private String address;
	private Envelope bbox;
	private String iso2;
	private String countryName;

	/**
	 * The geocoder for addresses: Nominatim, which answers searches and reverse lookups.
	 */
	public static GeocodeWdao web() {
		return web(NOMINATIM);
	}

	public static GeocodeWdao web(int geocoder) {
		switch (geocoder) {
		case GOOGLE:
			return new GoogleGeocodeWdao(new Geocode());
		case PHOTON:
			return new PhotonGeocodeWdao(new Geocode());
		default:
			return new NominatimGeocodeWdao(new Geocode());
		}
	}

	public Coordinate getLocation() {
		return location;
	}

	public void setLocation(Coordinate location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the bounding box; a place known only by its position has the envelope of that position
	 */
	public Envelope getBbox() {
		return bbox == null && location != null ? new Envelope(location) : bbox;
	}

	public void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	public String getIso2() {
		return iso2;
	}

	public void setIso2(String iso2) {
		this.iso2 = iso2;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
}
