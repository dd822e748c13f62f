/*
 * Fetches two things from the Dalmeno API server host: localized message strings, stored on the
 * wrapped Dalmeno object, and a server-side location fix, returned as a JTS point. Each call
 * builds a Request, sends it through InternalWebClient and parses the JSON body only on an OK
 * status. It then binds the parsed value to the response and calls setLastRequest and
 * setLastResponse.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalmenoWdao extends Wdao {
	
	private Dalmeno dalmeno;
	
	public DalmenoWdao(Dalmeno dalmeno) {
		this.dalmeno = dalmeno;
	}

	/**
	 * Self i18n Messages
	 */
	public Response<Dalmeno> i18n() {
		// Locale toString yields forms such as en_US, which are sent as the lang parameter.
		return i18n(Locale.getDefault().toString());
	}
	
	public Response<Dalmeno> i18n(Locale locale) {
		return i18n(locale.toString());
	}
	
	public Response<Dalmeno> i18n(String language) {
		Request r = new Request();
		r.setDomain(Dalmeno.getDefaultApiServerHost());
		r.setPath("api/i18n");
		if (User.isSignedIn())
			r.setHeader("Authorization", "Bearer " + User.getCurrentAccessToken());
		r.setParam("lang", language);
		
		Response<Dalmeno> response = new Response<Dalmeno>();

		response = InternalWebClient.makeRequest(r, response);

		if (response.getStatusCode() == Response.OK) {
			Map<String, String> data = new HashMap<String, String>();
			try {
				JSONObject body = new JSONObject(response.getStringBody());
				// Every top-level key becomes a message entry. If parsing fails partway, the keys
				// read so far are still stored below.
				Iterator i = body.keys();
				while (i.hasNext()) {
					String key = i.next().toString();
					data.put(key, body.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only reached on OK, so a failed request leaves the previous messages in place.
			this.dalmeno.setI18n(data);
		}
		
		response.bindDomain(dalmeno);
		setLastRequest(r);
		setLastResponse(response);
		
		return response;
	}
	
	/**
	 * Get the server's location fix for the given coordinates
	 * @return Point null if can't get geoposition
	 */
	public Response<Point> locationFix(double lon, double lat) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(0x20000000000000L), 4326);

		Request r = new Request();
		r.setDomain(Dalmeno.getDefaultApiServerHost());
		r.setPath("api/location/fix");
		if (User.isSignedIn())
			r.setHeader("Authorization", "Bearer " + User.getCurrentAccessToken());
		r.setParam("lon", String.valueOf(lon));
		r.setParam("lat", String.valueOf(lat));
		
		Response<Point> response = new Response<Point>();

		response = InternalWebClient.makeRequest(r, response);

		// Stays null on a non-OK status, a null or missing coordinates field, a parse error, or an
		// array whose length is not two; that null is what gets bound.
		Point point = null;
		if (response.getStatusCode() == Response.OK) {
			try {
				JSONObject body = new JSONObject(response.getStringBody());
				if (!body.isNull("coordinates")) {
					JSONArray coordinates = body.getJSONArray("coordinates");
					System.out.println("asdas");
					// The two entries are read as x then y, that is, longitude then latitude.
					if (coordinates.length() == 2)
						point = gf.createPoint(new Coordinate(coordinates.getDouble(0), coordinates.getDouble(1)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		response.bindDomain(point);
		setLastRequest(r);
		setLastResponse(response);
		
		return response;
	}
	
}
