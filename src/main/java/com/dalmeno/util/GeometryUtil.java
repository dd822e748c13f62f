package com.dalmeno.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.PrecisionModel;

/**
 * Geometry on the sphere: coordinates in degrees (x = longitude, y = latitude), lengths and distances in metres.
 */
public class GeometryUtil {

	public static final double EARTH_RADIUS = 6371008.8;

	private static final int CIRCLE_SEGMENTS = 32;
	private static final GeometryUtil INSTANCE = new GeometryUtil();

	private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);

	public static GeometryUtil create() {
		return INSTANCE;
	}

	public GeometryFactory getDefaultGeometryFactory() {
		return geometryFactory;
	}

	/**
	 * @return first, when not null, followed by src[from..to); a single point is given twice, so that it makes a line
	 */
	public Coordinate[] copyOfAndInsertBefore(Coordinate[] src, int from, int to, Coordinate first) {
		int offset = first != null ? 1 : 0;
		Coordinate[] result = new Coordinate[to - from + offset];
		if (first != null)
			result[0] = first;
		System.arraycopy(src, from, result, offset, to - from);
		return result.length == 1 ? new Coordinate[] { result[0], result[0] } : result;
	}

	/**
	 * @return a polygon approximating the circle of the given radius in metres around the centre
	 */
	public Geometry expandToCircle(Coordinate centre, double radius) {
		Coordinate[] ring = new Coordinate[CIRCLE_SEGMENTS + 1];
		for (int i = 0; i < CIRCLE_SEGMENTS; i++)
			ring[i] = destination(centre, 360.0 * i / CIRCLE_SEGMENTS, radius);
		ring[CIRCLE_SEGMENTS] = ring[0];
		return geometryFactory.createPolygon(geometryFactory.createLinearRing(ring), null);
	}

	public double orthodromicLength(LineString line) {
		return orthodromicLength(line.getCoordinates());
	}

	public double orthodromicLength(Coordinate[] coordinates) {
		double length = 0;
		for (int i = 1; i < coordinates.length; i++)
			length += orthodromicDistance(coordinates[i - 1], coordinates[i]);
		return length;
	}

	/**
	 * @return the great-circle distance in metres (haversine)
	 */
	public double orthodromicDistance(Coordinate from, Coordinate to) {
		double lat1 = Math.toRadians(from.y);
		double lat2 = Math.toRadians(to.y);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.x - from.x);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * @return the east-west extent in metres, measured along the envelope's middle latitude
	 */
	public double orthodromicWidthOfEnvelope(Envelope envelope) {
		double lat = (envelope.getMinY() + envelope.getMaxY()) / 2;
		return orthodromicDistance(new Coordinate(envelope.getMinX(), lat), new Coordinate(envelope.getMaxX(), lat));
	}

	public double orthodromicHeightOfEnvelope(Envelope envelope) {
		return orthodromicDistance(new Coordinate(envelope.getMinX(), envelope.getMinY()),
				new Coordinate(envelope.getMinX(), envelope.getMaxY()));
	}

	/**
	 * @return the initial bearing from one point to the other, in degrees clockwise from north, in (-180, 180]
	 */
	public double getAzimuth(Coordinate from, Coordinate to) {
		double lat1 = Math.toRadians(from.y);
		double lat2 = Math.toRadians(to.y);
		double dLon = Math.toRadians(to.x - from.x);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double azimuth = Math.toDegrees(Math.atan2(y, x));
		return azimuth == -180 ? 180 : azimuth;
	}

	private Coordinate destination(Coordinate from, double azimuth, double distance) {
		double angular = distance / EARTH_RADIUS;
		double bearing = Math.toRadians(azimuth);
		double lat1 = Math.toRadians(from.y);
		double lon1 = Math.toRadians(from.x);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular) + Math.cos(lat1) * Math.sin(angular) * Math.cos(bearing));
		double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat1),
				Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
		return new Coordinate(Math.toDegrees(lon2), Math.toDegrees(lat2));
	}
}
