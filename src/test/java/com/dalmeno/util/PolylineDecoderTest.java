/*
 * Checks that the polyline decoder turns a known encoded string into JTS coordinates, both alone
 * and as one part of a multi-line string built from a JSON array.
 */
package com.dalmeno.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiLineString;

import org.json.JSONArray;
import org.junit.Test;

public class PolylineDecoderTest {

    // Google's documented example: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
    private static final String EXAMPLE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * Longitude goes in x and latitude in y, the reverse of the order the comment above lists them
     * in.
     */
    private static final Coordinate[] POINTS = {
            new Coordinate(-120.2, 38.5), new Coordinate(-120.95, 40.7), new Coordinate(-126.453, 43.252)};

    @Test
    public void decodesLongitudeAsXAndLatitudeAsY() {
        assertArrayEquals(POINTS, PolylineDecoder.decodePolyline(EXAMPLE));
    }

    @Test
    public void decodesOnePolylinePerPart() throws Exception {
        MultiLineString road = PolylineDecoder.decodeMultiLineString(new JSONArray().put(EXAMPLE).put("_p~iF~ps|U_ulLnnqC"));
        assertEquals(2, road.getNumGeometries());
        assertArrayEquals(POINTS, road.getGeometryN(0).getCoordinates());
        // The second string is a prefix of the example and decodes to just its first two points.
        assertEquals(2, road.getGeometryN(1).getNumPoints());
    }
}
