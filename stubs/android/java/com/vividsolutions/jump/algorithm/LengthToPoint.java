// Stand-in for JUMP's LengthToPoint (not served), over JTS's LengthIndexedLine.
package com.vividsolutions.jump.algorithm;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

public class LengthToPoint {

    /**
     * @return the length along the line up to the point of the line nearest to pt
     */
    public static double length(LineString line, Coordinate pt) {
        return new LengthIndexedLine(line).project(pt);
    }
}
