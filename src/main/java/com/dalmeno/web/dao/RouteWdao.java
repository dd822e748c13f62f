/*
 * Requests routes between waypoints from the route server and turns the JSON paths into Route
 * objects. The short overload and the RouteBuilder overload both end in the full load. It puts the
 * waypoints, heading and algorithm choices into query parameters and sends the request through
 * InternalWebClient. Each returned path then becomes a Route with its envelope, distance, time,
 * decoded geometry, rating intervals, instructions and the geometry index of every waypoint.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Route;
import com.dalmeno.util.PolylineDecoder;
import com.dalmeno.util.RouteBuilder;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads routes from the route server.
 *
 */
public class RouteWdao extends Wdao {

	/**
	 * Builds each path's LineString from the decoded polyline coordinates.
	 */
	protected GeometryFactory geometryFactory = new GeometryFactory(
			new PrecisionModel(9.007199254740992E15), 4326);

	private Route route;

	/**
	 * Contructs a new instance of this DAO. Give an instance of Route to
	 * specify object to work with.
	 * 
	 * @param route
	 */
	public RouteWdao(Route route) {
		this.route = route;
	}

	/**
	 * Construct the route from given coordinates
	 * 
	 * @param points
	 */
	public Response<List<Route>> load(Coordinate... points) {
		// Default locale, instructions on, no alternatives, car and fastest, and heading -1, so no
		// heading parameters are sent.
		return load(Locale.getDefault().toString(), true, false, 0, "car",
				"fastest", -1, 0, points);
	}
	
	

	/**
	 * Use this method to simplify routes creation.
	 */
	public RouteBuilder builder() {
		return new RouteBuilder();
	}

	/**
	 * Loads a route configured by the given builder.
	 */
	public Response<List<Route>> load(RouteBuilder rbuilder) {
		return load(rbuilder.getLocale(), rbuilder.isInstructionsEnabled(),
				rbuilder.isAlternativeRouteEnabled(),
				rbuilder.getNumberOfAlternativeRoute(), rbuilder.getVehicle(),
				rbuilder.getWeighting(), rbuilder.getHeading(), rbuilder.getHeadingPenalty(),
				rbuilder.getCoordinates());
	}

	/**
	 * Constructs a route by given coordinates.
	 */
	public Response<List<Route>> load(String locale, boolean instructions,
			boolean calcPoints, int maxPaths, String vehicle, String weighting, double angle, int headingPenalty,
			Coordinate... points) {
		// Targets the route server host and port, not the API server the other DAOs use.
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultRouteServerHost());
		request.setPort(Dalmeno.getDefaultRouteServerPort());
		request.setPath("route");

		// Each waypoint becomes a y,x string, so Coordinate(13.4, 52.5) is sent as 52.5,13.4. At
		// least one point is needed, because pointIndexes[0] is written for every path.
		List<String> params = new ArrayList<>(points.length);
		for (Coordinate point : points) {
			StringBuilder paramValue = new StringBuilder();
			paramValue.append(point.y).append(',').append(point.x);
			params.add(paramValue.toString());
		}
		
		// -1 means no heading. Any other angle also sends ch.disable=true and the penalty.
		if(angle != -1.0){
			request.setParam("ch.disable", "true");
			request.setParam("heading", String.valueOf(angle));
			request.setParam("heading_penalty", String.valueOf(headingPenalty));
		}

		request.setParam("point", params);
		request.setParam("locale", locale);
		request.setParam("instructions", String.valueOf(instructions));
		// astarbi is set first and set again to alternativeroute when alternatives are asked for.
		// A maxPaths of 0 leaves max_paths out.
		request.setParam("algorithm", "astarbi");
		if (calcPoints) {
			request.setParam("algorithm", "alternativeroute");
			if (maxPaths != 0) {
				request.setParam("alternative_route.max_paths", String.valueOf(maxPaths));
			}
		}
		// A null vehicle or weighting leaves the parameter out, and that null is still stored on
		// each Route.
		if (vehicle != null) {
			request.setParam("vehicle", vehicle);
		}
		if (weighting != null) {
			request.setParam("weighting", weighting);
		}
		request.setParam("type", "json");

		System.out.println(request.getUrl());

		Response<List<Route>> response = new Response<List<Route>>();
		response = InternalWebClient.makeRequest(request, response);
		List<Route> routes = new ArrayList<>();

		if (response.getStatusCode() == Response.OK) {
			try {
				JSONObject jsonResponse = new JSONObject(
						response.getStringBody());
				// A body without paths changes the status to NOT_FOUND and returns at once. It
				// binds no domain and records no last request or response.
				if(jsonResponse.isNull("paths")){
					response.setStatusCode(Response.NOT_FOUND);
					return response;
				}
				JSONArray paths = jsonResponse.getJSONArray("paths");
				for (int i = 0; i < paths.length(); i++) {
					// There is one slot per waypoint. Slot 0 is the geometry start and the last
					// slot is the final geometry index. The slots between come in order from the
					// sign-5 instructions. With three waypoints, 120 decoded points and one sign-5
					// instruction starting at 57, the array is [0, 57, 119].
					int[] pointIndexes = new int[points.length];
					pointIndexes[0] = 0;
					Route route = new Route();
					route.setVehicle(vehicle);
					route.setWeighting(weighting);
					int counter = 1;
					JSONObject jsonPath = paths.getJSONObject(i);
					// bbox is read as minX, minY, maxX, maxY and reordered, because Envelope takes
					// x1, x2, y1, y2.
					JSONArray bbox = jsonPath.getJSONArray("bbox");
					route.setEnvelope(new Envelope(bbox.getDouble(0), bbox
							.getDouble(2), bbox.getDouble(1), bbox
							.getDouble(3)));
					route.setDistance(jsonPath.getDouble("distance"));
					if(!jsonPath.isNull("rating")){
						route.setRating(jsonPath.getDouble("rating"));
					}
					route.setTime(jsonPath.getLong("time"));
					route.setGeometry(geometryFactory
							.createLineString(PolylineDecoder
									.decodePolyline(jsonPath
											.getString("points"))));
					// Must come after setGeometry, since the last index is taken from the decoded
					// point count.
					pointIndexes[pointIndexes.length - 1] = route.getGeometry()
							.getNumPoints() - 1;
					route.setWeight(jsonPath.getDouble("weight"));
					// ratings and instructions are optional. Without them the route gets no
					// intervals or instructions.
					if(!jsonPath.isNull("ratings")){
						JSONArray ratingsArray = jsonPath.getJSONArray("ratings");
						RatingInterval[] intervals = new RatingInterval[ratingsArray.length()];
						for (int j = 0; j < ratingsArray.length(); j++) {
							JSONObject ratingsObject = ratingsArray.getJSONObject(j);
							RatingInterval interval = new RatingInterval(route);
							interval.setStartIndex(ratingsObject.getJSONArray("interval").getInt(0));
							// The end is stored one past the server's second interval value, so
							// [3, 7] gives start 3 and end 8. Instructions below do the same.
							interval.setEndIndex(ratingsObject.getJSONArray("interval").getInt(1) + 1);
							interval.setRating(ratingsObject.getInt("rating"));
							interval.setDistance(ratingsObject.getDouble("distance"));
							intervals[j] = interval;
						}
						route.setIntervals(intervals);
					}
					
					if (!jsonPath.isNull("instructions")) {
						JSONArray instructionsArray = jsonPath
								.getJSONArray("instructions");
						Instruction[] routeInstructions = new Instruction[instructionsArray
								.length()];
						for (int j = 0; j < instructionsArray.length(); j++) {
							JSONObject instructionObject = instructionsArray
									.getJSONObject(j);
							Instruction instruction = new Instruction(route);
							instruction.setLength(instructionObject
									.getDouble("distance"));
							instruction.setSign(instructionObject.getInt("sign"));
							instruction.setText(instructionObject.getString("text"));
							instruction.setTime(instructionObject.getLong("time"));
							int pointIndex = instructionObject.getJSONArray("interval")
									.getInt(0);
							instruction.setStartIndex(pointIndex);
							// sign 5 marks a reached intermediate point
							if (instruction.getSign() == 5) {
								pointIndexes[counter] = pointIndex;
								counter++;
							}
							instruction.setEndIndex(instructionObject
									.getJSONArray("interval").getInt(1) + 1);
							routeInstructions[j] = instruction;
						}
						route.setInstructions(routeInstructions);
					}
					
					route.setPointsIndexes(pointIndexes);
					routes.add(route);
				}
			} catch (JSONException e) {
				// A JSONException stops parsing. Routes finished before it stay in the list, and
				// the status stays OK.
				e.printStackTrace();
			}
		}

		response.bindDomain(routes);
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}

}
