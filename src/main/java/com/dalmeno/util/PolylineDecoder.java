/*
 * Turns encoded polyline strings into coordinates, and builds a MultiLineString from a JSON array
 * of them, one line per element, with GeometryUtil's shared factory.
 */
package com.dalmeno.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Decodes encoded polylines (Google's algorithm, 1e-5 degrees, latitude before longitude), as GraphHopper sends
 * a route's points and Dalmeno's API a road's parts.
 */
public class PolylineDecoder {

	public static Coordinate[] decodePolyline(String encoded) {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		int index = 0;
		int lat = 0;
		int lon = 0;
		// Each point is two varints, latitude then longitude, added as deltas to running totals.
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					// Each character, less 63, carries 5 bits, lowest first; 0x20 or more means
					// another chunk follows, e.g. '?' is 63, gives 0 and ends the number.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit is the sign: 3 gives ~1 = -2, 4 gives 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lon += delta[1];
			coordinates.add(new Coordinate(lon / 1e5, lat / 1e5));
		}
		return coordinates.toArray(new Coordinate[coordinates.size()]);
	}

	/**
	 * @param parts one encoded polyline per part
	 */
	public static MultiLineString decodeMultiLineString(JSONArray parts) throws JSONException {
		LineString[] lines = new LineString[parts.length()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = GeometryUtil.create().getDefaultGeometryFactory().createLineString(decodePolyline(parts.getString(i)));
		return GeometryUtil.create().getDefaultGeometryFactory().createMultiLineString(lines);
	}
}
