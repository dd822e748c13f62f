/*
 * Geocodes through the Google Geocoding web service. It offers forward search by address text,
 * optionally biased by a bounding box, and reverse lookup by coordinates. Both send an https
 * request to execute, which parses the results array into Geocode objects, binds the list to the
 * response and records the request and response. A zoom of -1 marks a forward search, which
 * returns every result with its viewport box; any other zoom picks one result without a box.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Geocode;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocodeWdao extends GeocodeWdao {
	
	private static final String DOMAIN = "maps.googleapis.com";
	private static final String TYPE = "json";

	public GoogleGeocodeWdao(Geocode geocode) {
		super(geocode);
	}
	
	
	private Response<List<Geocode>> searchInternal(final String query, final String language, final Envelope envelope, final Coordinate coorinate) {
		Request r = new Request();
		r.setScheme("https");
		r.setDomain(DOMAIN);
		r.setPath("maps/api/geocode/json");
		// Bounds are written lat,lng|lat,lng, south-west corner first: an envelope with x 27 to 28
		// and y 53 to 54 gives 53.0,27.0|54.0,28.0. An envelope takes priority over a coordinate,
		// and a lone coordinate yields a box whose two corners coincide.
		if (envelope != null) {
			r.setParam("bounds", envelope.getMinY()+","+envelope.getMinX()+"|" + envelope.getMaxY()+","+envelope.getMaxX());
		} else if(coorinate != null) {
			r.setParam("bounds", coorinate.y +","+coorinate.x+"|"+coorinate.y +","+coorinate.x);
		}
		r.setParam("language", language);
		r.setParam("address", query);
		r.setParam("type", TYPE);
		
		return execute(r, -1);
	}
	
	
	@Override
	public Response<List<Geocode>> search(String q, String language, Envelope shareBbox) {
		return searchInternal(q, language, shareBbox, null);
	}

	@Override
	public Response<List<Geocode>> search(String q, String language, Coordinate shareBbox) {
		return searchInternal(q, language, null, shareBbox);
	}


	@Override
	public Response<List<Geocode>> reverse(double lon, double lat, String language, int zoom) {
		Request r = new Request();
		r.setScheme("https");
		r.setDomain(DOMAIN);
		r.setPath("maps/api/geocode/json");
		// Latitude comes first, so lon 27.5 and lat 53.9 become 53.9,27.5.
		r.setParam("latlng", lat+","+lon);
		r.setParam("language", language);
		r.setParam("type", TYPE);
		
		return execute(r, zoom);
	}
	
	private Response<List<Geocode>> execute(Request r, int zoom) {
		Response<List<Geocode>> response = new Response<List<Geocode>>();
		response = InternalWebClient.makeRequest(r, response);
		// Stays the empty list when the status is not OK or the body fails to parse.
		List<Geocode> result = new ArrayList<Geocode>();
		if(response.getStatusCode() == Response.OK)
			try {
				JSONObject root = new JSONObject(response.getStringBody());
				result = node2Seach(root, zoom);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		response.bindDomain(result);
		setLastRequest(r);
		setLastResponse(response);
		
		return response;
		
	}
	
	private List<Geocode> node2Seach(JSONObject root, int zoom) throws JSONException {
		JSONArray resultArray = root.getJSONArray("results");
		List<Geocode> result = new ArrayList<Geocode>();
		if (resultArray.length()>0) {
			if(zoom == -1) {
				for(int i = 0; i < resultArray.length(); i++) {
					result.add(nodeParse(resultArray.getJSONObject(i), zoom));
				}
			} else {
				// A higher zoom picks an earlier result. Zoom 16 gives index 2 and zoom 20 clamps
				// to 0. Zoom 10 with five results gives 8, which falls back to the last index, 4.
				int j = Math.max(18-zoom, 0);
				if(j < resultArray.length())
					result.add(nodeParse(resultArray.getJSONObject(j), zoom));
				else
					result.add(nodeParse(resultArray.getJSONObject(resultArray.length()-1), zoom));
			}
		}
		
		return result;
	}
	
	private Geocode nodeParse(JSONObject root, int zoom) throws JSONException {
		Geocode r = new Geocode();
		JSONObject googleResultObject = root.getJSONObject("geometry");
		JSONObject location = googleResultObject.getJSONObject("location");
		JSONObject viewport = googleResultObject.getJSONObject("viewport");
		JSONObject ne = viewport.getJSONObject("northeast");
		JSONObject sw = viewport.getJSONObject("southwest");
		r.setLocation(new Coordinate(location.getDouble("lng"), location.getDouble("lat")));
		r.setAddress(root.getString("formatted_address"));
		// The viewport is read in every case, so a result without one throws even on reverse
		// lookups, but the box is kept only for forward searches. Envelope takes the two
		// longitudes, then the two latitudes.
		if(zoom==-1)
			r.setBbox(new Envelope(ne.getDouble("lng"), sw.getDouble("lng"), ne.getDouble("lat"), sw.getDouble("lat")));
		return r;
	}
}
