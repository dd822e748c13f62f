/*
 * Manages a user's saved routes on the API server and turns a saved route back into a routed path.
 * save posts a RouteInfo's settings and named waypoints. load fetches every saved route for a
 * token and rebuilds them. delete removes one by id. buildRoute feeds the waypoints to a fresh
 * RouteWdao. The overloads only fill in the DAO's RouteInfo or the current user's access token
 * before calling the full versions, and each full version records its request and response as the
 * DAO's last exchange.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.domain.RouteInfo.Point;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Request.Method;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteInfoWdao extends Wdao {

	/**
	 * Default RouteInfo for the save and delete overloads that take none.
	 */
	private RouteInfo route;

	public RouteInfoWdao(RouteInfo route) {
		this.route = route;
	}
	
	/**
	 * Returns null, not a Response, for null input. Waypoints go in list order with the default
	 * locale, instructions on, no alternatives and heading -1, so no heading parameters are sent
	 * and the 300 penalty is dropped.
	 */
	public Response<List<Route>> buildRoute(RouteInfo routeInfo){
		if(routeInfo == null) return null;
		Coordinate[] wayPoints = new Coordinate[routeInfo.getPoints().size()];
		List<Point> points = routeInfo.getPoints();
		for (int i = 0; i < wayPoints.length; i++) {
			wayPoints[i] = points.get(i).getPoint();
		}
		// A new RouteWdao per call records its own last request and response, not this DAO's.
		RouteWdao routeWdao = routeWdao();
		return routeWdao.load(Locale.getDefault().toString(), true, false, 0, routeInfo.getVehicle(), 
				routeInfo.getWeighting(), -1, 300, wayPoints);
	}
	
	private RouteWdao routeWdao(){
		return new RouteWdao(new Route());
	}
	
	public Response<RouteInfo> save(){
		return save(User.getCurrentAccessToken());
	}
	
	public Response<RouteInfo> save(RouteInfo routeInfo){
		return save(routeInfo, User.getCurrentAccessToken());
	}

	/**
	 * The Token and String overloads without a RouteInfo save the DAO's own route. The RouteInfo
	 * overloads use the current user's token.
	 */
	public Response<RouteInfo> save(Token token){
		return save(route, token.getAccessToken());
	}
	
	public Response<RouteInfo> save(RouteInfo routeInfo, Token token){
		return save(routeInfo, token.getAccessToken());
	}
	
	public Response<RouteInfo> save(String accessToken){
		return save(route, accessToken);
	}
	
	public Response<RouteInfo> save(RouteInfo routeInfo, String accessToken){
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		// A null RouteInfo throws Error, which the JSONException handler does not catch.
		if(routeInfo == null) throw new Error("You should indicate a RoutInfo to save");
		
		try {
			JSONObject object = new JSONObject();
			object.put("vehicle", routeInfo.getVehicle());
			object.put("weighting", routeInfo.getWeighting());
			object.put("distance", routeInfo.getDistance());
			object.put("time", routeInfo.getTime());
			object.put("name", routeInfo.getName());
			JSONArray points = new JSONArray();
			JSONArray pointsNames = new JSONArray();
			

			// Coordinates go into one flat array as x then y per point, with the names in a
			// parallel array. Points A at (10, 50) and B at (11, 51) give points [10,50,11,51] and
			// pointsNames ["A","B"]. load reads them back in this same layout.
			List<Point> rawPoints = routeInfo.getPoints();
			for (int i = 0; i < rawPoints.size(); i++) {
				Point point = rawPoints.get(i);
				pointsNames.put(point.getName());
				points.put(point.getPoint().x);
				points.put(point.getPoint().y);
			}
			object.put("pointsNames", pointsNames);
			object.put("points", points);
			request.setBody(object.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Set from whatever accessToken was passed, with no signed-in check.
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setMethod(Method.POST);
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPath("api/routes");

		Response<RouteInfo> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		// The response body is not parsed; the caller's RouteInfo is bound as is.
		response.bindDomain(routeInfo);
		
        setLastRequest(request);
        setLastResponse(response);
        return response;
	}
	
	public Response<RouteInfo> delete() {
		return delete(route, User.getCurrentAccessToken());
	}
	
	public Response<RouteInfo> delete(String accessToken) {
		return delete(route, accessToken);
	}
	
	public Response<RouteInfo> delete(RouteInfo routeInfo) {
		return delete(routeInfo, User.getCurrentAccessToken());
	}
	public Response<RouteInfo> delete(RouteInfo routeInfo, Token token) {
		return delete(routeInfo, token.getAccessToken());
	}
	/**
	 * The route must already carry the server id used in the path. The body is not parsed.
	 */
	private Response<RouteInfo> delete(RouteInfo routeInfo, String accessToken) {
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/routes/" + routeInfo.getId());
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setMethod(Method.DELETE);
		Response<RouteInfo> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		response.bindDomain(routeInfo);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
	public Response<List<RouteInfo>> load(){
		return load(User.getCurrentAccessToken());
	}

	public Response<List<RouteInfo>> load(Token token){
		return load(token.getAccessToken());
	}
	
	/**
	 * Each saved route comes back as a new RouteInfo, in the server's order. The DAO's own route
	 * is not changed.
	 */
	public Response<List<RouteInfo>> load(String accessToken){
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/routes");
		request.setHeader("Authorization", "Bearer " + accessToken);
		
		System.out.println(request.getUrl());
		
		Response<List<RouteInfo>> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		List<RouteInfo> result = new ArrayList<>();
		if(response.getStatusCode() == Response.OK){
			try {
				// parse of saved routes
				JSONArray bodyJson = new JSONArray(response.getStringBody());
				// A missing key or a short coordinate array throws JSONException. That ends
				// parsing and keeps only the routes finished before it.
				for (int i = 0; i < bodyJson.length(); i++) {
					JSONObject bodyObject = bodyJson.getJSONObject(i);
					RouteInfo routeInfo = new RouteInfo();
					routeInfo.setId(bodyObject.getLong("id"));
					routeInfo.setDistance(bodyObject.getDouble("distance"));
					routeInfo.setTime(bodyObject.getInt("time"));
					routeInfo.setName(bodyObject.getString("name"));
					routeInfo.setVehicle(bodyObject.getString("vehicle"));
					routeInfo.setWeighting(bodyObject.getString("weighting"));
					JSONArray pointsNames = bodyObject.getJSONArray("pointsNames");
					JSONArray pointsCoords = bodyObject.getJSONArray("points");
					// The name array sets the point count, and point p reads coordinates 2p and
					// 2p+1. With two names, indexes 0,1 and then 2,3 are read.
					for (int pIndx = 0; pIndx < pointsNames.length(); pIndx++) {
						int poiOffset = pIndx * 2;
						routeInfo.addPoint(new Point(pointsNames.getString(pIndx), 
								new Coordinate(pointsCoords.getDouble(poiOffset), pointsCoords.getDouble(poiOffset + 1))));
					}
					result.add(routeInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An empty list is bound when the status is not OK.
		response.bindDomain(result);
		
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
	
}
