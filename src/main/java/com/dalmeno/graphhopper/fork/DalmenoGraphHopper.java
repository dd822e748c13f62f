package com.dalmeno.graphhopper.fork;

import com.graphhopper.PathWrapper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.routing.util.HintsMap;
import com.graphhopper.routing.weighting.FastestWeighting;
import com.graphhopper.routing.weighting.Weighting;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.PointList;

import java.io.File;
import java.io.IOException;

/**
 * GraphHopper on an offline-data package, with the "roadrating" weighting, which prefers well rated roads, and the
 * rated stretches of each path, both from the package's ratings.
 */
public class DalmenoGraphHopper extends GraphHopperOSM {

	public static final String ROAD_RATING = "roadrating";

	/** How much longer a road of each rating (1 to 5) seems to the "roadrating" weighting; index 0: unrated. */
	public static final double[] RATING_FACTORS = { 1.5, 4.0, 2.4, 1.6, 1.2, 1.0 };

	private RoadRatings roadRatings;

	private synchronized RoadRatings roadRatings() {
		if (roadRatings == null)
			try {
				roadRatings = new RoadRatings(new File(getGraphHopperLocation()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		return roadRatings;
	}

	@Override
	public Weighting createWeighting(HintsMap hints, FlagEncoder encoder) {
		if (!ROAD_RATING.equalsIgnoreCase(hints.getWeighting()))
			return super.createWeighting(hints, encoder);
		final RoadRatings ratings = roadRatings();
		return new FastestWeighting(encoder) {
			@Override
			public double calcWeight(EdgeIteratorState edge, boolean reverse, int prevOrNextEdgeId) {
				PointList points = edge.fetchWayGeometry(3);
				int middle = points.size() / 2;
				int rating = ratings.rating(points.getLat(middle - 1), points.getLon(middle - 1), points.getLat(middle), points.getLon(middle));
				return super.calcWeight(edge, reverse, prevOrNextEdgeId) * RATING_FACTORS[rating];
			}

			@Override
			public String getName() {
				return ROAD_RATING;
			}
		};
	}

	/**
	 * @return the rated stretches along the path
	 */
	public RatingInterval getRatingInterval(PathWrapper path) {
		return new RatingInterval(path.getPoints(), roadRatings());
	}
}
