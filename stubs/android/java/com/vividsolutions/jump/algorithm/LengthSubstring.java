// Stand-in for JUMP's LengthSubstring (not served), over JTS's LengthIndexedLine.
package com.vividsolutions.jump.algorithm;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

public class LengthSubstring {

    /**
     * @return the part of the line between two lengths along it; a start before the line's beginning is its beginning
     */
    public static LineString getSubstring(LineString line, double startLength, double endLength) {
        return (LineString) new LengthIndexedLine(line).extractLine(Math.max(0, startLength), endLength);
    }
}
