package com.dalmeno.graphhopper.fork;

import com.dalmeno.util.PolylineDecoder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ratings of an offline-data package: lines of a rating (1 to 5) and the encoded polyline of the rated road.
 * A stretch of a path has the rating of the rated road it runs along.
 */
public class RoadRatings {

	public static final String FILE_NAME = "ratings";

	/** How near, in metres, a stretch must lie to a rated road to take its rating. */
	private static final double TOLERANCE = 10;
	private static final double METRES_PER_DEGREE = 111195;

	private final GeometryFactory factory = new GeometryFactory();
	private final List<LineString> roads = new ArrayList<LineString>();
	private final List<Integer> ratings = new ArrayList<Integer>();
	private double cosLat = 1;

	/**
	 * Reads the ratings file of the folder; a folder without one has no ratings.
	 */
	public RoadRatings(File directory) throws IOException {
		File file = new File(directory, FILE_NAME);
		if (!file.exists())
			return;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				String[] parts = line.trim().split("\\s+", 2);
				Coordinate[] coordinates = PolylineDecoder.decodePolyline(parts[1]);
				if (roads.isEmpty())
					cosLat = Math.cos(Math.toRadians(coordinates[0].y));
				roads.add(factory.createLineString(project(coordinates)));
				ratings.add(Integer.valueOf(parts[0]));
			}
		} finally {
			reader.close();
		}
	}

	private Coordinate[] project(Coordinate... coordinates) {
		Coordinate[] projected = new Coordinate[coordinates.length];
		for (int i = 0; i < coordinates.length; i++)
			projected[i] = new Coordinate(coordinates[i].x * METRES_PER_DEGREE * cosLat, coordinates[i].y * METRES_PER_DEGREE);
		return projected;
	}

	/**
	 * @return the rating of the stretch between two points, or 0 when it runs along no rated road
	 */
	public int rating(double lat1, double lon1, double lat2, double lon2) {
		Point middle = factory.createPoint(project(new Coordinate((lon1 + lon2) / 2, (lat1 + lat2) / 2))[0]);
		int rating = 0;
		double best = TOLERANCE;
		for (int i = 0; i < roads.size(); i++) {
			double distance = roads.get(i).distance(middle);
			if (distance <= best) {
				best = distance;
				rating = ratings.get(i);
			}
		}
		return rating;
	}
}
