// Part of the stand-in for Dalmeno's servers: the route server, GraphHopper on the map extract, with the "roadrating"
// weighting (the app's own factors) and the rated stretches of each path taken from the ratings clients posted.
package com.dalmeno.standin;

import com.dalmeno.graphhopper.fork.DalmenoGraphHopper;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.routing.util.HintsMap;
import com.graphhopper.routing.weighting.FastestWeighting;
import com.graphhopper.routing.weighting.Weighting;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.BBox;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class Routing {
    private final MapData map;
    private final Store store;
    private final Map<Integer, MapData.Road> edgeRoads = new ConcurrentHashMap<>();
    private final GraphHopper hopper;

    Routing(File osm, MapData map, Store store) throws Exception {
        this.map = map;
        this.store = store;
        hopper = new GraphHopperOSM() {
            @Override
            public Weighting createWeighting(HintsMap hints, FlagEncoder encoder) {
                if ("roadrating".equalsIgnoreCase(hints.getWeighting()))
                    return new FastestWeighting(encoder) {
                        @Override
                        public double calcWeight(EdgeIteratorState edge, boolean reverse, int prevOrNextEdgeId) {
                            return super.calcWeight(edge, reverse, prevOrNextEdgeId) * DalmenoGraphHopper.RATING_FACTORS[rating(edge)];
                        }

                        @Override
                        public String getName() {
                            return "roadrating";
                        }
                    };
                return super.createWeighting(hints, encoder);
            }
        }.forServer();
        hopper.setDataReaderFile(osm.getAbsolutePath());
        hopper.setGraphHopperLocation(Files.createTempDirectory("stand-in-graph").toString());
        hopper.setEncodingManager(new EncodingManager("car,foot"));
        hopper.setCHEnabled(false);
        hopper.setMinNetworkSize(0, 0);
        hopper.importOrLoad();
    }

    private int rating(EdgeIteratorState edge) {
        MapData.Road road = edgeRoads.computeIfAbsent(edge.getEdge(), id -> {
            PointList points = edge.fetchWayGeometry(3);
            int middle = points.size() / 2;
            double lon = (points.getLon(middle - 1) + points.getLon(middle)) / 2;
            double lat = (points.getLat(middle - 1) + points.getLat(middle)) / 2;
            return map.nearestRoad(lon, lat, 50);
        });
        return road != null ? store.rating(road.osmId) : 0;
    }

    /** GET /route, as GraphHopper's web API answers it, plus "rating" and "ratings" for each path. */
    JSONObject route(Map<String, List<String>> query) throws Exception {
        List<GHPoint> points = new ArrayList<>();
        for (String point : query.get("point"))
            points.add(GHPoint.parse(point));
        // Only one heading is read, applied to the start point, with NaN for every other point;
        // GraphHopper's web API also takes one heading per point and applies each of them.
        GHRequest request = query.containsKey("heading")
                ? new GHRequest(points, headings(points.size(), Double.parseDouble(first(query, "heading"))))
                : new GHRequest(points);
        request.setVehicle(first(query, "vehicle")).setWeighting(first(query, "weighting"))
                .setAlgorithm(first(query, "algorithm")).setLocale(first(query, "locale"));
        // Only keys containing a dot, plus heading_penalty, become hints here, while GraphHopper's
        // own servlet passes every query parameter on as a hint.
        for (Map.Entry<String, List<String>> param : query.entrySet())
            if (param.getKey().contains(".") || param.getKey().equals("heading_penalty"))
                request.getHints().put(param.getKey(), param.getValue().get(0));
        request.getHints().put("ch.disable", true);

        GHResponse response = hopper.route(request);
        if (response.hasErrors())
            return new JSONObject().put("message", response.getErrors().get(0).getMessage());
        boolean instructions = !"false".equals(first(query, "instructions"));
        JSONArray paths = new JSONArray();
        for (PathWrapper path : response.getAll())
            paths.put(path(path, instructions));
        // GraphHopper's web API puts an info object beside paths; it is absent here.
        return new JSONObject().put("paths", paths);
    }

    private static List<Double> headings(int count, double heading) {
        List<Double> headings = new ArrayList<>();
        headings.add(heading);
        for (int i = 1; i < count; i++)
            headings.add(Double.NaN);
        return headings;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    private JSONObject path(PathWrapper path, boolean instructions) throws Exception {
        BBox box = path.calcRouteBBox(BBox.createInverse(false));
        PointList points = path.getPoints();
        // Points are always calculated and always encoded, since points_encoded and calc_points
        // are ignored, and no snapped_waypoints are given, unlike GraphHopper's web API.
        JSONObject json = new JSONObject()
                .put("bbox", new JSONArray().put(box.minLon).put(box.minLat).put(box.maxLon).put(box.maxLat))
                .put("distance", path.getDistance())
                .put("time", path.getTime())
                .put("weight", path.getRouteWeight())
                .put("points", encode(points));
        if (instructions)
            json.put("instructions", new JSONArray(path.getInstructions().createJson()));

        // rated stretches: consecutive point pairs on roads of one rating
        JSONArray ratings = new JSONArray();
        double ratedLength = 0, ratingSum = 0;
        int from = 0;
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            int rating = stretchRating(points, i);
            distance += com.graphhopper.util.Helper.DIST_EARTH.calcDist(points.getLat(i - 1), points.getLon(i - 1), points.getLat(i), points.getLon(i));
            if (i == points.size() - 1 || stretchRating(points, i + 1) != rating) {
                ratings.put(new JSONObject().put("interval", new JSONArray().put(from).put(i)).put("rating", rating).put("distance", distance));
                if (rating > 0) {
                    ratedLength += distance;
                    ratingSum += rating * distance;
                }
                from = i;
                distance = 0;
            }
        }
        json.put("ratings", ratings);
        if (ratedLength > 0)
            json.put("rating", ratingSum / ratedLength);
        return json;
    }

    private int stretchRating(PointList points, int end) {
        MapData.Road road = map.nearestRoad((points.getLon(end - 1) + points.getLon(end)) / 2,
                (points.getLat(end - 1) + points.getLat(end)) / 2, 50);
        return road != null ? store.rating(road.osmId) : 0;
    }

    /** Google's encoded polyline, 1e-5 degrees, latitude first. */
    static String encode(PointList points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (int i = 0; i < points.size(); i++) {
            long lat = Math.round(points.getLat(i) * 1e5);
            long lon = Math.round(points.getLon(i) * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lon - lastLon);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
