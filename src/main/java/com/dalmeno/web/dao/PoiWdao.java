package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Poi;
import com.dalmeno.domain.PoiTag;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Envelope;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web data access object representing a single POI. 
 * 
 */
public class PoiWdao extends Wdao {

	/**
	 * The POI given at construction. save, update and delete bind this object, not their poi
	 * argument, as the response domain.
	 */
	private Poi poi;
	
	public PoiWdao(Poi poi) {
		this.poi = poi;
	}

	/**
	 * Retrieves POIs within bounding box without sending an access token. <br>
	 * An {@link Error} is thrown if bbox is null.
	 * 
	 * @param bbox
	 * @return {@link Response} with DAO retrieved POIs as domain 
	 */
	public Response<List<Poi>> load(Envelope bbox){
		// An empty token sends no Authorization header, the same as null in the main load.
		return load("",bbox);
	}
	
	/**
	 * Retrieves POIs within bounding box using the given token. <br>
	 * An {@link Error} is thrown if bbox is null.
	 * 
	 * @param token
	 * @param bbox
	 * @return {@link Response} with DAO retrieved POIs as domain 
	 */
	public Response<List<Poi>> load(Token token, Envelope bbox){
		// The token must be non-null, because its access token is read here.
		return load(token.getAccessToken(),bbox);
	}

	/**
	 * Retrieves POIs associated with given accessToken within bounding box. If accessToken is empty, 
	 * no authorization header is sent. <br>
	 * An {@link Error} is thrown if bbox is null.
	 * 
	 * @param accessToken
	 * @return {@link Response} with DAO retrieved POIs as domain 
	 */
	public Response<List<Poi>> load(Envelope bbox, String accessToken){
		// Only reorders the arguments into the varargs overload, with no tags.
		return load(accessToken, bbox);
	}
	
	/**
	 * Retrieves POIs within bounding box filtered by tags, without sending an access token. <br>
	 * An {@link Error} is thrown if bbox is null.
	 * 
	 * @param bbox
	 * @return {@link Response} with DAO retrieved POIs as domain 
	 */
	public Response<List<Poi>> load(Envelope bbox, PoiTag... poiTag){
		return load(null, bbox, poiTag);
	}
	
	/**
	 * Retrieves POIs that within bounding box filtered by tags and belongs to given user. <br>
	 * <p><code>acessToken</code> should be set to null if want to load all public POIs.</p>
	 * An {@link Error} is thrown if bbox is null.
	 * 
	 * @param accessToken
	 * @return {@link Response} with DAO retrieved POIs as domain 
	 */
	public Response<List<Poi>> load(String accessToken, Envelope bbox, PoiTag... poiTags){
		
		// 1) build request
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("roadrating/api/poi");
		
		// 1.1) bbox is required
		if(bbox == null)
			throw new Error("bbox is required");
		else{
			// Envelope X is longitude and Y is latitude, hence minX becomes minLon.
			request.setParam("minLon", String.valueOf(bbox.getMinX()));
			request.setParam("minLat", String.valueOf(bbox.getMinY()));
			request.setParam("maxLon", String.valueOf(bbox.getMaxX()));
			request.setParam("maxLat", String.valueOf(bbox.getMaxY()));
		}
		
		// 1.1.1) user's access token if set
		if(accessToken != null && !accessToken.equals("")){
			request.setHeader("Authorization", "Bearer " + accessToken);
		}
		
		// 1.2) add tag filters if set
		if(poiTags != null){
			// One poi_tag parameter per tag, in argument order. An empty varargs array adds no
			// filter.
			for(PoiTag poiTag : poiTags){
				request.setParam("poi_tag", poiTag.getName());
			}
		}

		System.out.println(request.getUrl());
		// 2) run request
		Response<List<Poi>> response = InternalWebClient.makeRequest(request, new Response<List<Poi>>());
		
		// 3) parse response
		List<Poi> found = new ArrayList<Poi>();
		if(response.getStatusCode() == Response.OK){
			try {
				JSONArray array = new JSONArray(response.getStringBody());
				for(int i=0; i < array.length(); i++){
					Poi poi = new Poi();
					JSONObject json = array.getJSONObject(i);
					
					// Every key below is required. A missing field throws and ends parsing,
					// keeping the POIs parsed before it.
					poi.setId(json.getLong("id"));
					poi.setDescription(json.getString("description"));
					poi.setImage(json.getString("image"));
					poi.setName(json.getString("name"));
					poi.setLat(json.getDouble("lat"));
					poi.setLon(json.getDouble("lon"));
					
					// 'Z' is a quoted literal, not a zone, so the timestamp is read in the JVM
					// default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					Date dateCreated = sdf.parse(json.getString("dateCreated"));
					poi.setDateCreated(dateCreated);
					// Only the tag id is read from the nested "tag" object.
					PoiTag tag = new PoiTag(json.getJSONObject("tag").getLong("id"));
					poi.setPoiTag(tag);
					
					found.add(poi);
				}
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		
		// 4) bind results & cache last web request & response data as DAO state
		response.bindDomain(found);
		
		setLastRequest(request);
		setLastResponse(response);
		
		// 5) return response
		return response;
	}

	/*******************************************************
	*	DAO methods for POI CRUD operations
	*******************************************************/
	
	/**
	 * Sends request to update DAO POI. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with updated POI as domain 
	 */
	public Response<Poi> update(Poi poi){
		return update(poi, User.getCurrentAccessToken());
	}
	
	/**
	 * Sends request to update DAO POI. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with updated POI as domain 
	 */
	public Response<Poi> update(Poi poi, String accessToken){
		// update sends POST to the collection path, and save sends PUT to the id path (see
		// saveOrUpdate).
		return saveOrUpdate(poi, accessToken, Request.Method.POST);
	}

	/**
	 * Sends request to save the DAO POI for current user. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with updated POI as domain 
	 */
	public Response<Poi> save(Poi poi){
		return save(poi, User.getCurrentAccessToken());
	}
	
	/**
	 * Sends request to save given POI. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with updated POI as domain 
	 */
	public Response<Poi> save(Poi poi, String accessToken){
		return saveOrUpdate(poi, accessToken, Request.Method.PUT);
	}
	
	/**
	 * @return {@link Poi} with given <code>method</code> applied
	 */
	private Response<Poi> saveOrUpdate(Poi poi, String accessToken, Request.Method method) {
		
		// 1) build request
		Request request = new Request();
		// If building the JSON fails, the request has no body but is still sent.
		try {
			JSONObject json = new JSONObject();
			json.put("id", poi.getId());
			json.put("description", poi.getDescription());
			json.put("image", poi.getImage());
			json.put("name", poi.getName());
			json.put("isPrivate", poi.isPrivate());
			// dateCreated is omitted when null. It uses the same literal-'Z' pattern as load.
			if(poi.getDateCreated() != null){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				json.put("dateCreated", sdf.format(poi.getDateCreated()));
			}
			json.put("lat", poi.getLat());
			json.put("lon", poi.getLon());
			if(poi.getPoiTag() != null){
				JSONObject poiTag = new JSONObject();
				poiTag.put("id", poi.getPoiTag().getId());
				json.put("tag", poiTag);
			}
			request.setBody(json.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
			

		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setMethod(method);
		request.setHeader("Authorization", "Bearer " + accessToken);
		// PUT addresses poi/{id}, and every other method uses the collection path.
		request.setPath(method == Request.Method.PUT ? "roadrating/api/poi/" + poi.getId() : "roadrating/api/poi");
		
		System.out.println(request.getUrl());
		// 2) run request
		Response<Poi> response = InternalWebClient.makeRequest(request, new Response<Poi>());

		// 3) bind parsed response, cache it & return
		response.bindDomain(this.poi);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
	/**
	 * Sends request to delete the DAO POI with current user. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with deleted POI as domain 
	 */
	public Response<Poi> delete(Poi poi) {
		return delete(poi, User.getCurrentAccessToken());
	}
	
	/**
	 * Sends request to delete the DAO POI with given user. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with deleted POI as domain 
	 */
	public Response<Poi> delete(Poi poi, Token token) {
		return delete(poi, token.getAccessToken());
	}
	
	/**
	 * Sends request to delete the DAO POI with given access token. <br>
	 * An authenticated user must be signed in to perform this operation.
	 * 
	 * @return {@link Response} with deleted POI as domain 
	 */
	public Response<Poi> delete(Poi poi, String accessToken) {

		// 1) build request
		Request request = new Request();
		
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setMethod(Request.Method.DELETE);
		// poi must be non-null, since its id forms the last path segment.
		request.setPath("roadrating/api/poi/" + poi.getId());
		request.setHeader("Authorization", "Bearer " + accessToken);
		
		System.out.println(request.getUrl());
		// 2) run request
		Response<Poi> response = InternalWebClient.makeRequest(request, new Response<Poi>());
		System.out.println(response);
		// 3) bind parsed response, cache it & return
		response.bindDomain(this.poi);
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}

}
