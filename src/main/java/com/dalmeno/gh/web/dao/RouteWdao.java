/*
 * Answers route requests from the in-process GraphHopper engine when the app is offline, and
 * defers to the parent's load otherwise. fromMemory converts the requested coordinates into
 * GraphHopper points and builds a request with an optional start heading and optional
 * alternatives. It routes the request and maps each returned path into a Route. Each Route carries
 * its bounds, rounded distance and weight, time and line geometry. It also gets instructions with
 * geometry index ranges, the geometry indexes of the requested points, and rating intervals from
 * the DalmenoGraphHopper fork. The list is returned in a Response marked OK.
 */
package com.dalmeno.gh.web.dao;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.Helper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.TranslationMap;
import com.graphhopper.util.shapes.BBox;
import com.graphhopper.util.shapes.GHPoint;
import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Route;
import com.dalmeno.graphhopper.fork.DalmenoGraphHopper;
import com.dalmeno.graphhopper.fork.RatingInterval;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * WDAO that gets routes directly from memory without accessing Graphhopper
 * service when offline
 */
public class RouteWdao extends com.dalmeno.web.dao.RouteWdao {

	public RouteWdao(Route domain) {
		super(domain);
	}

	@Override
	public Response<List<Route>> load(String locale, boolean instructions,
			boolean alternative, int maxPaths, String vehicle,
			String weighting, double heading, int limit,
			Coordinate... coordinates) {
		if (Dalmeno.isOffline()) {
			return fromMemory(locale, instructions, alternative, maxPaths,
					vehicle, weighting, heading, limit, coordinates);
		}

		return super.load(locale, instructions, alternative, maxPaths, vehicle,
				weighting, heading, limit, coordinates);

	}

	private Response<List<Route>> fromMemory(String locale,
			boolean instructions, boolean alternative, int maxPaths,
			String vehicle, String weighting, double heading, int limit,
			Coordinate... coordinates) {

		// The shared engine builds its graph from this directory, so the check must run before
		// getGH is first called.
		if (Dalmeno.getOfflineDirectoryPath() == null)
			throw new IllegalAccessError("directory path is not found");

		GraphHopper gh = DalmenoGraphhopper.getInstance().getGH();

		List<GHPoint> points = new ArrayList<GHPoint>();
		for (Coordinate c : coordinates) {
			// JTS keeps longitude in x and latitude in y, while GHPoint takes latitude first,
			// hence the swapped order.
			points.add(new GHPoint(c.y, c.x));
		}

		GHRequest req;
		// A heading of -1 means none was given. Otherwise the heading applies to the first point
		// and NaN leaves the second point free, and contraction hierarchies are switched off for
		// this request.
		if (heading != -1) {
			List<Double> headings = new ArrayList<Double>();
			headings.add(heading);
			headings.add(Double.NaN);
			req = new GHRequest(points, headings);
			req.getHints().put("ch.disable", "true");
		} else {
			req = new GHRequest(points);
		}

		// The vehicle name is resolved through the encoder registered for it. wayPointMaxDistance
		// of 1 sets how far GraphHopper may simplify the returned point list.
		req.setVehicle(gh.getEncodingManager().getEncoder(vehicle).toString())
				.setWeighting(weighting).setAlgorithm("astarbi").setLocale(locale)
				.getHints().put("instructions", instructions)
				.put("calcPoints", true).put("wayPointMaxDistance", 1D);

		// Alternatives replace the astarbi algorithm set above and also need contraction
		// hierarchies off. A maxPaths of 0 leaves the path count to GraphHopper's default.
		if (alternative) {
			req.setAlgorithm("alternativeroute").getHints()
					.put("ch.disable", "true");
			if (maxPaths != 0)
				req.getHints().put(
					      "alternative_route.max_paths", String.valueOf(maxPaths));
		}

		GHResponse rsp = gh.route(req);

		TranslationMap tm = new TranslationMap().doImport();

		List<Route> rs = new ArrayList<Route>();

		List<PathWrapper> paths = rsp.getAll();

		for (int i = 0; i < paths.size(); i++) {

			Route r = new Route();

			// bound
			BBox carBounds = paths.get(i).calcRouteBBox(
					gh.getGraphHopperStorage().getBounds());
			// JTS Envelope takes x1, x2, y1, y2 and sorts each pair itself, so passing maxLat
			// before minLat still gives the right box.
			r.setEnvelope(new Envelope(carBounds.minLon, carBounds.maxLon,
					carBounds.maxLat, carBounds.minLat));

			// vehicle
			r.setVehicle(vehicle);

			// weigthing
			r.setWeighting(weighting);

			// distance
			r.setDistance(Helper.round(paths.get(i).getDistance(), 3));
			// Distance is rounded to 3 decimals, while weight keeps 6.
			r.setWeight(Helper.round6(paths.get(i).getRouteWeight()));

			// time
			r.setTime(paths.get(i).getTime());

			// geometry
			PointList pointList = paths.get(i).getPoints();

			Coordinate[] pathCoordinates = new Coordinate[pointList.size()];
			for (int j = 0; j < pathCoordinates.length; j++) {
				pathCoordinates[j] = new Coordinate(pointList.getLon(j),
						pointList.getLat(j));
			}

			r.setGeometry(geometryFactory.createLineString(pathCoordinates));

			// instructions
			InstructionList instrList = paths.get(i).getInstructions();

			Instruction[] instrs = new Instruction[instrList.getSize()];
			int pointIndex = 0;

			// One slot is kept per requested coordinate. The start is geometry index 0 and the end
			// is the last geometry index, and each via slot is filled by a sign-5 instruction in
			// the loop below.
			int[] pointsIndex = new int[coordinates.length];
			pointsIndex[0] = 0;
			pointsIndex[pointsIndex.length - 1] = r.getGeometry()
					.getNumPoints() - 1;
			int viaIndex = 1;

			// Each instruction starts where the previous one's points end, and its end index is
			// one past the next start, so neighbouring ranges share a point. Example with point
			// counts 4, 3, 1: instruction 0 gets [0,5], instruction 1 gets [4,8], and the last
			// goes to 8, is decremented to 7 and gets [7,8].
			for (int j = 0; j < instrList.size(); j++) {
				instrs[j] = new Instruction(r);
				instrs[j].setSign(instrList.get(j).getSign());
				instrs[j].setLength(instrList.get(j).getDistance());
				instrs[j].setText(instrList.get(j).getTurnDescription(
						tm.getWithFallBack(Helper.getLocale(locale))));
				instrs[j].setTime(instrList.get(j).getTime());

				// pointsIndex: sign 5 marks a reached via point
				int startIndex = pointIndex;
				// The via point's geometry index is the start index of the instruction that
				// reaches it.
				if (instrs[j].getSign() == 5)
					pointsIndex[viaIndex++] = pointIndex;

				// geometry index
				pointIndex += instrList.get(j).getPoints().size();
				if (j + 1 == instrList.size())
					pointIndex--;

				instrs[j].setStartIndex(startIndex);
				instrs[j].setEndIndex(pointIndex + 1);
			}
			r.setInstructions(instrs);
			r.setPointsIndexes(pointsIndex);

			// rating interval
			RatingInterval ratings = ((DalmenoGraphHopper) gh).getRatingInterval(paths.get(i));
			ratings.createJson();
			int intervalPointIndex = 0;
			com.dalmeno.domain.RatingInterval[] intervals = new com.dalmeno.domain.RatingInterval[ratings
					.size()];
			// Intervals use the same scheme as instructions: each start is the running sum of
			// earlier point counts, and each end is one past the next start. Example with counts 5
			// and 2: [0,6] and [5,8].
			for (int j = 0; j < ratings.size(); j++) {
				com.dalmeno.domain.RatingInterval ri = new com.dalmeno.domain.RatingInterval(
						r);
				ri.setRating(ratings.getRating(j));
				ri.setDistance(ratings.getDistance(j));
				ri.setStartIndex(intervalPointIndex);
				intervalPointIndex += ratings.getPointsCount(j);
				ri.setEndIndex(intervalPointIndex + 1);
				intervals[j] = ri;
			}
			r.setIntervals(intervals);
			// average rating
			r.setRating(ratings.getAvgRate());

			rs.add(r);
		}

		Response<List<Route>> response = new Response<List<Route>>();
		response.setStatusCode(Response.OK);
		response.bindDomain(rs);
		return response;
	}

}
