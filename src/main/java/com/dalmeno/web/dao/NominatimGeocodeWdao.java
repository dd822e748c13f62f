/*
 * Geocodes through the OpenStreetMap Nominatim service over https. Forward search is limited to a
 * fixed set of country codes and asks for address details. It turns each element of the returned
 * JSON array, with its bounding box, into a Geocode. Reverse lookup turns the single returned
 * object into a one-element list without a box. Both bind the list to the response and call
 * setLastRequest and setLastResponse.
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

public class NominatimGeocodeWdao extends GeocodeWdao {

	private static final String DOMAIN = "nominatim.openstreetmap.org";
	private static final String TYPE = "json";
	private static final String ADDRESSDETAILS = "1";
	/**
	 * Comma-separated two-letter country codes, sent as countrycodes on every forward search.
	 */
	private static final String COUNTRYCODES = "by,pl,sk,md,ro,hu,cz,ee,lv,lt,am,kg,kz,tj,uz,az,tm,ua,ru";
	
	public NominatimGeocodeWdao(Geocode geocode) {
		super(geocode);
	}

	@Override
	public Response<List<Geocode>> reverse(double lon, double lat, String language, int zoom) {
		Request r = new Request();
		r.setScheme("https");
		r.setDomain(DOMAIN);
		r.setPath("reverse");
		
		r.setParam("lat", String.valueOf(lat));
		r.setParam("lon", String.valueOf(lon));
		r.setParam("format", TYPE);
		// The zoom is passed through unchanged as a query parameter.
		r.setParam("zoom", String.valueOf(zoom));
		r.setParam("accept-language", language);
		Response<List<Geocode>> response = new Response<List<Geocode>>();
		response = InternalWebClient.makeRequest(r, response);
		// On a non-OK status or a parse failure, the bound list is empty rather than null.
		List<Geocode> result = new ArrayList<Geocode>();
		if(response.getStatusCode() == Response.OK) {
			try {
				JSONObject root = new JSONObject(response.getStringBody());
				result.add(node2SearchItem(root));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		response.bindDomain(result);
		setLastRequest(r);
		setLastResponse(response);
		
		return response;
	}

	/**
	 * country_code is required and its absence throws, while country is optional. Nominatim's
	 * boundingbox lists min lat, max lat, min lon, max lon, so indices 2 and 3 become the x range
	 * and 0 and 1 the y range.
	 */
	private Geocode node2SearchItem(JSONObject root, JSONArray bbox) throws JSONException {
		Geocode r = new Geocode();
		r.setLocation(new Coordinate(root.getDouble("lon"), root.getDouble("lat")));
		r.setAddress(root.getString("display_name"));
		JSONObject addressDetail = root.getJSONObject("address");
		r.setIso2(addressDetail.getString("country_code"));
		if (!addressDetail.isNull("country"))
			r.setCountryName(addressDetail.getString("country"));
		if (bbox != null)
			r.setBbox(new Envelope(bbox.getDouble(2), bbox.getDouble(3), bbox.getDouble(0), bbox.getDouble(1)));
		return r;
	}
	
	private Geocode node2SearchItem(JSONObject root) throws JSONException {
		return node2SearchItem(root, null);
	}
	
	@Override
	public Response<List<Geocode>> search(String q, String language, Coordinate shareBbox) {
		Request r = new Request();
		r.setScheme("https");
		r.setDomain(DOMAIN);
		r.setPath("search");
		r.setParam("countrycodes", COUNTRYCODES);
		r.setParam("accept-language", language);
		r.setParam("q", q);
		r.setParam("addressdetails", ADDRESSDETAILS);
		r.setParam("format", TYPE);
		Response<List<Geocode>> response = new Response<List<Geocode>>();
		response = InternalWebClient.makeRequest(r, response);		
		List<Geocode> result = new ArrayList<Geocode>();
		if(response.getStatusCode() == Response.OK) {
			try {
				JSONArray root = new JSONArray(response.getStringBody());
				JSONObject resultItem;
				JSONArray bbox;
				// A parse failure ends the loop, but geocodes already added stay in the result.
				for(int i = 0; i < root.length(); i++) {
					resultItem = root.getJSONObject(i);
					bbox = resultItem.getJSONArray("boundingbox");
					result.add(node2SearchItem(resultItem, bbox));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		response.bindDomain(result);
		setLastRequest(r);
		setLastResponse(response);
		
		return response;
	}

	@Override
	public Response<List<Geocode>> search(String q, String language, Envelope shareBbox) {
		// The cast selects the Coordinate overload, because a bare null would match both search
		// overloads and fail to compile.
		return search(q, language, (Coordinate)null);
	}

}
