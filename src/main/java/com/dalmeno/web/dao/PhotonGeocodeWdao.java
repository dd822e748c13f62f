/*
 * Geocodes a free-text query through the public Photon service and turns each returned GeoJSON
 * feature into a Geocode, with an address built by joining the properties that are present. The
 * Envelope overload reduces the box to its centre and reuses the coordinate search. Both store the
 * request and response as DAO state.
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

public class PhotonGeocodeWdao extends GeocodeWdao {

	public PhotonGeocodeWdao(Geocode geocode) {
		super(geocode);
	}

	@Override
	public Response<List<Geocode>> search(String q, String country, Coordinate location){
		
		// 1) build request
		Request request = new Request();
		request.setScheme("http");
		request.setDomain("photon.komoot.de");
		request.setPath("api");
		// Coordinate keeps longitude in x and latitude in y, so x is sent as lon and y as lat.
		// Without a location, no position is sent to bias the results.
		if(location != null){
			request.setParam("lat", String.valueOf(location.y));
			request.setParam("lon", String.valueOf(location.x));
		}
		request.setParam("q", q);
		
		// 2) run request
		Response<List<Geocode>> response = InternalWebClient.makeRequest(request, new Response<List<Geocode>>());
		
		// 3) parse response
		List<Geocode> found = new ArrayList<Geocode>();
		if(response.getStatusCode() == Response.OK){
			try {
				JSONObject responseJson = new JSONObject(response.getStringBody());
				JSONArray resultsArrayJson = responseJson.getJSONArray("features");
				for(int i=0; i < resultsArrayJson.length(); i++){
					Geocode geocode = new Geocode();
					JSONObject resultJson = resultsArrayJson.getJSONObject(i);
					// GeoJSON orders a position as [longitude, latitude], so index 0 becomes x and
					// index 1 becomes y, matching how the location is sent above.
					geocode.setLocation(new Coordinate(resultJson.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0),
							   resultJson.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1)));

					JSONObject properties = resultJson.getJSONObject("properties");
					if(!properties.isNull("country")){
						geocode.setCountryName(properties.getString("country"));
					}
					geocode.setIso2(null);
					geocode.setBbox(null); 
					// The geocode is added before its address is built. If a later getString
					// throws, this entry stays in the list without an address and the remaining
					// features are skipped.
					found.add(geocode);
					
					// Each present property is appended after a comma. For example, name Museum,
					// city Berlin and country Germany give "Museum, Berlin, Germany".
					String address = properties.getString("name");
					if(address == null){
						address = "";
					}
					if(!properties.isNull("housenumber")){
						address += ", " + properties.getString("housenumber");
					}
					if(!properties.isNull("street")){
						address += ", " + properties.getString("street");
					}
					
					if(!properties.isNull("street")){
						address += ", " + properties.getString("street");
					}
					if(!properties.isNull("city")){
						address += ", " + properties.getString("city");
					}
					if(!properties.isNull("state")){
						address += ", " + properties.getString("state");
					}
					if(!properties.isNull("country")){
						address += ", " + properties.getString("country");
					}
					
					geocode.setAddress(address);
				}
			} catch (JSONException e) {
				// A JSON error ends parsing but keeps the geocodes collected so far, and those are
				// still bound below.
				e.printStackTrace();
			}
			
		}
		
		// 4) bind results & cache last web request & response data as DAO state
		response.bindDomain(found);
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
	@Override
	public Response<List<Geocode>> search(String q, String country, Envelope location) {
		// A null envelope becomes a null coordinate, so no lat/lon parameters are sent.
		return search(q, country, location == null ? null : location.centre());
	}
	
	@Override
	public Response<List<Geocode>> reverse(double lon, double lat, String language, int zoom) {
		return null;
	}
	
}
