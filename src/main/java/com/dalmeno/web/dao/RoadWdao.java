/*
 * Reads and writes road data on the API server for the one Road the DAO holds. searchByLngLat asks
 * for the road at a position and copies the returned fields into that same Road. history fetches a
 * road's rating timeline as new Road objects. The save family posts one rating or velocity value
 * for the tokens of several roads. Each call is sent through InternalWebClient, binds a domain
 * object to the response and records the request and response as the DAO's last exchange.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.User;
import com.dalmeno.util.PolylineDecoder;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Request.Method;
import com.dalmeno.web.Response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadWdao extends Wdao {

	/**
	 * Selectors for save. ASSESSMENT picks the 1 to 5 range and the assessments path. Any other
	 * byte, VELOCITY included, picks the velocity range and path.
	 */
	private static final byte ASSESSMENT = 1;
	private static final byte VELOCITY = 2;
	
	/**
	 * Filled in place by searchByLngLat; the no-argument history and save overloads read its
	 * osmId, velocity and rating.
	 */
	private Road road;

	public RoadWdao(Road road) {
		this.road = road;
	}
	
	public Response<Road> searchByLngLat(double lng, double lat, int zoom) {
		return searchByLngLat(false, lng, lat, zoom);
	}
	
	/**
	 * With lessData the server is asked for a brief answer and the geometry is not decoded, so the
	 * road keeps its earlier geometry. Only non-null JSON keys overwrite fields; all other fields
	 * keep their previous values.
	 */
	public Response<Road> searchByLngLat(boolean lessData, double lng, double lat, int zoom) {
		Request request = new Request();
		if(User.isSignedIn()){
			request.setHeader("Authorization", "Bearer " + User.getCurrentAccessToken());
		}
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/roads");
		request.setParam("lon", String.valueOf(lng));
		request.setParam("lat", String.valueOf(lat));
		request.setParam("zoom", String.valueOf(zoom));
		if(lessData){
			request.setParam("brief", "true");
		}
	
		request.setMethod(Method.GET);
		System.out.println(request.getUrl());
		
		Response<Road> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		// On any other status the road is left untouched but is still bound and returned, so
		// callers must check the status code.
		if(response.getStatusCode() == Response.OK){
			try {
				JSONObject roadJson = new JSONObject(response.getStringBody());
				// osmId is read without a null check, so a body lacking it throws JSONException
				// before any other field is set.
				road.setOsmId(roadJson.getLong("osmId"));
				if(!roadJson.isNull("lastUpdated")){
					//2016-06-13T14:39:35Z
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			        road.setLastUpdated(df.parse(roadJson.getString("lastUpdated")));
				}
				if(!roadJson.isNull("name")) road.setName(roadJson.getString("name"));
				if(!roadJson.isNull("ref")) road.setRef(roadJson.getString("ref"));
				if(!roadJson.isNull("assessmentsNumber")) road.setAssessmentsNumber(roadJson.getInt("assessmentsNumber"));		
				if(!roadJson.isNull("velocity")) road.setVelocity(roadJson.getInt("velocity"));		
				if(!roadJson.isNull("token")) road.setToken(roadJson.getString("token"));			
				if(!roadJson.isNull("weight")) road.setWeight(roadJson.getInt("weight"));			
				if(!roadJson.isNull("rating")) road.setRating(roadJson.getInt("rating"));			
				if(!roadJson.isNull("length")) road.setLength(roadJson.getDouble("length"));			
				if(!roadJson.isNull("type")) road.setType(roadJson.getString("type"));			
				
				// Without a brief request, geometry is required. If it is missing, the fields
				// already set stay on the road and the exception is only printed.
				if(!lessData) road.setGeometry(PolylineDecoder.decodeMultiLineString(roadJson.getJSONArray("geometry")));
				
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}
		}		
		response.bindDomain(road);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
	/**
	 * Gets the rating history of this DAO's road.
	 */
	public Response<List<Road>> history() {
		// Needs the road's osmId, which a successful searchByLngLat or the caller must set first.
		return history(road.getOsmId());
	}
	/**
	 * Sends no Authorization header. Each array element becomes a fresh Road with only rating,
	 * lastUpdated and ratingCount; the DAO's own road is not touched.
	 */
	public Response<List<Road>> history(long osmId) {
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/roads/" + osmId + "/history");
		request.setMethod(Method.GET);
		
		Response<List<Road>> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		List<Road> result = new ArrayList<>();
		if(response.getStatusCode() == Response.OK){
			try {
				// parse of rating statistic
				JSONArray ratingStat = new JSONArray(response.getStringBody());
				for (int i = 0; i < ratingStat.length(); i++) {
					Road historyBit = new Road();
					JSONObject bit = ratingStat.getJSONObject(i);
					// These keys have no null checks, so one incomplete element ends the loop and
					// the list keeps only the entries before it.
					historyBit.setRating((float)bit.getDouble("rating"));
					
					//2016-06-13T14:39:35Z
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			        historyBit.setLastUpdated(df.parse(bit.getString("lastUpdated")));

					historyBit.setAssessmentsNumber(bit.getInt("ratingCount"));
					
					result.add(historyBit);
				}
			} catch (ParseException | JSONException e) {
				e.printStackTrace();
			}
		}		
		response.bindDomain(result);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
	/* ######################## Saving Velocity ######################## */
	public Response<Road> saveVelocity(int velocinty, Road...roads) {
		return save(VELOCITY, velocinty, roads);
	}

	public Response<Road> saveVelocity(int velocity) {
		return saveVelocity(velocity, road);
	}
	
	public Response<Road> saveVelocity() {
		return saveVelocity(road.getVelocity());
	}
	
	/* ######################## Saving Assessment ######################## */
	public Response<Road> saveAssessments(int rating, Road...roads) {
		return save(ASSESSMENT, rating, roads);
	}

	public Response<Road> saveAssessment(int rating) {
		return saveAssessments(rating, road);
	}
	
	public Response<Road> saveAssessment() {
		return saveAssessment(road.getRating());
	}

	/**
	 * Validation runs first and throws Error, which the JSONException handler below does not
	 * catch. A rating must be 1 to 5 inclusive. A velocity int is compared with 2.73 and 69, so 3
	 * is the smallest value that passes and 2 fails.
	 */
	public Response<Road> save(byte type, int value, Road...roads) {
		if(type == ASSESSMENT){
			if(value < 1 || value > 5)
				throw new Error("Rating can't be less then 1 or greater then 5");
		}else{
			if(value < 2.73 || value > 69){
				throw new Error("Velocity can't be less then 2.73 or greater then 69");				
			}
		}
		
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		if(User.isSignedIn()){
			request.setHeader("Authorization", "Bearer " + User.getCurrentAccessToken());
		}
		// An empty roads array is rejected only after the value check. Null entries are allowed
		// and skipped in the token list.
		if(roads.length == 0) throw new Error("You should indicate some Roads to save");
		try {
			JSONObject object = new JSONObject();
			object.put("value", value);
			JSONArray tokens = new JSONArray();
			// The loop variable shadows the field. With value 4 and roads holding tokens t1 and
			// t2, the body is {"value":4,"tokens":["t1","t2"]}.
			for (Road road : roads) {
				if(road != null)
					tokens.put(road.getToken());
			}
			object.put("tokens", tokens);
			request.setBody(object.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setMethod(Method.POST);
		if(type == ASSESSMENT){
			request.setPath("api/roads/assessments");
		}else{
			request.setPath("api/roads/velocities");
		}

		Response<Road> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		// Here road is the DAO's field, not the roads that were sent, and the response body is not
		// parsed.
		response.bindDomain(road);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
}
