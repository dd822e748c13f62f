/*
 * Forward and reverse geocoding entry points whose convenience overloads supply the JVM default
 * locale or a null bounding box, then funnel into three abstract methods for subclasses to
 * implement. Locales reach them as Locale.toString() strings such as en_US.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Geocode;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.util.List;
import java.util.Locale;

public abstract class GeocodeWdao extends Wdao {
	
	/**
	 * Set once by the constructor; only subclasses can read it.
	 */
	protected Geocode geocode;
	
	public GeocodeWdao(Geocode geocode) {
		this.geocode = geocode;
	}
	
	public Response<List<Geocode>> search(String q) {
		return search(q, Locale.getDefault());
	}
	
	public Response<List<Geocode>> search(String q, Coordinate shareBbox) {
		return search(q, Locale.getDefault().toString(), shareBbox);
	}
	
	public Response<List<Geocode>> search(String q, Envelope shareBbox) {
		return search(q, Locale.getDefault().toString(), shareBbox);
	}
	public Response<List<Geocode>> search(String q, Locale locale) {
		return search(q, locale.toString());
	}
	
	public Response<List<Geocode>> search(String q, String language) {
		// The cast is required because a bare null matches both the Coordinate and Envelope
		// overloads and would not compile.
		return search(q, language, (Envelope)null);
	}
	
	abstract public Response<List<Geocode>> search(String q, String language, Coordinate shareBbox);
	
	abstract public Response<List<Geocode>> search(String q, String language, Envelope shareBbox);
	
	/**
	 * The default locale is read on each call, so changing it affects later calls.
	 */
	public Response<List<Geocode>> reverse(double lon, double lat, int zoom) {
		return reverse(lon, lat, Locale.getDefault(), zoom);
	}
	
	public Response<List<Geocode>> reverse(double lon, double lat, Locale locale, int zoom) {
		return reverse(lon, lat, locale.toString(), zoom);
	}
	
	abstract public Response<List<Geocode>> reverse(double lon, double lat, String language, int zoom);
}
