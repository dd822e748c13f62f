/*
 * Checks GeometryUtil's spherical measures: distances and envelope sizes in metres, azimuths in
 * degrees, and a circle built around a point. Coordinates are (longitude, latitude), as in JTS.
 */
package com.dalmeno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.junit.Test;

public class GeometryUtilTest {
    private final GeometryUtil util = GeometryUtil.create();

    /**
     * 111195 m per degree of meridian equals 6,371 km × π / 180, so the expected values assume a
     * sphere of about that radius; Kyiv to Lviv may be off by up to 2 km.
     */
    @Test
    public void measuresOnTheSphere() {
        // one degree of a meridian, and Kyiv to Lviv (about 468 km)
        assertEquals(111195, util.orthodromicDistance(new Coordinate(24, 48), new Coordinate(24, 49)), 1);
        assertEquals(468000, util.orthodromicDistance(new Coordinate(30.5234, 50.4501), new Coordinate(24.0297, 49.8397)), 2000);

        // At latitude 60.5, cos(60.5°) is about 0.4924, so the expected width is about 54,750 m,
        // give or take 20 m. The height spans one full degree of latitude, 111195 m.
        Envelope envelope = new Envelope(24, 25, 60, 61);
        // along latitude 60.5, where a degree of longitude is cos(60.5) of one of latitude
        assertEquals(111195 * Math.cos(Math.toRadians(60.5)), util.orthodromicWidthOfEnvelope(envelope), 20);
        assertEquals(111195, util.orthodromicHeightOfEnvelope(envelope), 1);

        // East gives 90 and north-to-south gives 180, while west gives -90, so azimuths run from
        // -180 to 180 rather than from 0 to 360.
        assertEquals(90, util.getAzimuth(new Coordinate(0, 0), new Coordinate(1, 0)), 1e-9);
        assertEquals(-90, util.getAzimuth(new Coordinate(0, 0), new Coordinate(-1, 0)), 1e-9);
        assertEquals(180, util.getAzimuth(new Coordinate(0, 1), new Coordinate(0, 0)), 1e-9);
    }

    @Test
    public void circleHasTheRadiusInMetres() {
        Coordinate centre = new Coordinate(24.7511, 48.9127);
        // Every vertex of the circle must lie 23 m from the centre, to within 1 cm.
        Geometry circle = util.expandToCircle(centre, 23);
        for (Coordinate c : circle.getCoordinates())
            assertEquals(23, util.orthodromicDistance(centre, c), 0.01);
        // A point 0.0001 degrees north, about 11 m away, must fall inside the 23 m circle.
        assertTrue(circle.contains(util.getDefaultGeometryFactory().createPoint(new Coordinate(24.7511, 48.9128))));
    }
}
