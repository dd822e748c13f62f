// Part of the stand-in for Dalmeno's servers: the roads and places of the map extract it ships, found by position and name.
package com.dalmeno.standin;

import com.dalmeno.util.GeometryUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MapData {
    static final String CITY = "Ivano-Frankivsk";
    static final String STATE = "Ivano-Frankivsk Oblast";
    static final String COUNTRY = "Ukraine";
    static final String COUNTRY_CODE = "ua";

    /** A named way of the extract with highway=*. */
    static class Road {
        final long osmId;
        final String name, ref, type;
        final Coordinate[] coordinates;
        final LineString projected;
        final double length;

        Road(long osmId, String name, String ref, String type, Coordinate[] coordinates, LineString projected) {
            this.osmId = osmId;
            this.name = name;
            this.ref = ref;
            this.type = type;
            this.coordinates = coordinates;
            this.projected = projected;
            this.length = GeometryUtil.create().orthodromicLength(coordinates);
        }

        String token() {
            return "road-" + osmId;
        }

        Envelope envelope() {
            Envelope envelope = new Envelope();
            for (Coordinate c : coordinates)
                envelope.expandToInclude(c);
            return envelope;
        }
    }

    /** A node of the extract with place=*. */
    static class Place {
        final String name, type;
        final Coordinate location;

        Place(String name, String type, Coordinate location) {
            this.name = name;
            this.type = type;
            this.location = location;
        }
    }

    private static final double METRES_PER_DEGREE = Math.PI * GeometryUtil.EARTH_RADIUS / 180;

    final List<Road> roads = new ArrayList<>();
    final Map<Long, Road> roadsById = new LinkedHashMap<>();
    final List<Place> places = new ArrayList<>();
    private final GeometryFactory factory = new GeometryFactory();
    private double cosLat;

    MapData(File osm) throws Exception {
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm);
        Element bounds = (Element) doc.getElementsByTagName("bounds").item(0);
        cosLat = Math.cos(Math.toRadians((Double.parseDouble(bounds.getAttribute("minlat")) + Double.parseDouble(bounds.getAttribute("maxlat"))) / 2));
        Map<String, Coordinate> nodes = new HashMap<>();
        NodeList nodeList = doc.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);
            Coordinate c = new Coordinate(Double.parseDouble(node.getAttribute("lon")), Double.parseDouble(node.getAttribute("lat")));
            nodes.put(node.getAttribute("id"), c);
            Map<String, String> tags = tags(node);
            if (tags.containsKey("place"))
                places.add(new Place(tags.get("name"), tags.get("place"), c));
        }
        NodeList ways = doc.getElementsByTagName("way");
        for (int i = 0; i < ways.getLength(); i++) {
            Element way = (Element) ways.item(i);
            Map<String, String> tags = tags(way);
            if (!tags.containsKey("highway"))
                continue;
            NodeList refs = way.getElementsByTagName("nd");
            Coordinate[] coordinates = new Coordinate[refs.getLength()];
            for (int j = 0; j < coordinates.length; j++)
                coordinates[j] = nodes.get(((Element) refs.item(j)).getAttribute("ref"));
            Road road = new Road(Long.parseLong(way.getAttribute("id")), tags.get("name"), tags.get("ref"), tags.get("highway"),
                    coordinates, factory.createLineString(project(coordinates)));
            roads.add(road);
            roadsById.put(road.osmId, road);
        }
    }

    private static Map<String, String> tags(Element element) {
        Map<String, String> tags = new HashMap<>();
        NodeList list = element.getElementsByTagName("tag");
        for (int i = 0; i < list.getLength(); i++)
            tags.put(((Element) list.item(i)).getAttribute("k"), ((Element) list.item(i)).getAttribute("v"));
        return tags;
    }

    /** Degrees to metres on a plane tangent to the extract, good enough for distances of a few kilometres. */
    private Coordinate[] project(Coordinate... coordinates) {
        Coordinate[] projected = new Coordinate[coordinates.length];
        for (int i = 0; i < coordinates.length; i++)
            projected[i] = new Coordinate(coordinates[i].x * METRES_PER_DEGREE * cosLat, coordinates[i].y * METRES_PER_DEGREE);
        return projected;
    }

    /** @return the road nearest to the position, if it lies within the given metres, else null */
    Road nearestRoad(double lon, double lat, double maxMetres) {
        com.vividsolutions.jts.geom.Point point = factory.createPoint(project(new Coordinate(lon, lat))[0]);
        Road nearest = null;
        double best = maxMetres;
        for (Road road : roads) {
            double distance = road.projected.distance(point);
            if (distance <= best) {
                best = distance;
                nearest = road;
            }
        }
        return nearest;
    }

    /** @return the point of the road nearest to the position */
    Coordinate snap(Road road, double lon, double lat) {
        Coordinate p = project(new Coordinate(lon, lat))[0];
        Coordinate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 1; i < road.coordinates.length; i++) {
            Coordinate[] segment = project(road.coordinates[i - 1], road.coordinates[i]);
            Coordinate c = new com.vividsolutions.jts.geom.LineSegment(segment[0], segment[1]).closestPoint(p);
            if (c.distance(p) < bestDistance) {
                bestDistance = c.distance(p);
                best = c;
            }
        }
        return new Coordinate(best.x / METRES_PER_DEGREE / cosLat, best.y / METRES_PER_DEGREE);
    }

    Place nearestPlace(double lon, double lat) {
        Place nearest = null;
        for (Place place : places)
            if (nearest == null || distance(place.location, lon, lat) < distance(nearest.location, lon, lat))
                nearest = place;
        return nearest;
    }

    private static double distance(Coordinate c, double lon, double lat) {
        return GeometryUtil.create().orthodromicDistance(c, new Coordinate(lon, lat));
    }

    /** A place or street the geocoders can find: its name, kind, position and the box around it. */
    static class Found {
        final String name, kind;
        final Coordinate location;
        final Envelope box;

        Found(String name, String kind, Coordinate location, Envelope box) {
            this.name = name;
            this.kind = kind;
            this.location = location;
            this.box = box;
        }

        boolean isRoad() {
            return "road".equals(kind);
        }
    }

    /** @return the places and streets whose names contain the query's first part, places first */
    List<Found> search(String query, int limit) {
        String part = query.split(",")[0].trim().toLowerCase(Locale.ROOT);
        List<Found> found = new ArrayList<>();
        if (part.isEmpty())
            return found;
        for (Place place : places)
            if (place.name.toLowerCase(Locale.ROOT).contains(part))
                found.add(found(place));
        for (Road road : roads)
            if (road.name != null && road.name.toLowerCase(Locale.ROOT).contains(part))
                found.add(found(road));
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    /** @return the nearest street, or the nearest place when no street lies within 200 m */
    Found reverse(double lon, double lat) {
        Road road = nearestRoad(lon, lat, 200);
        return road != null ? found(road) : found(nearestPlace(lon, lat));
    }

    Found found(Road road) {
        return new Found(road.name, "road", road.coordinates[road.coordinates.length / 2], road.envelope());
    }

    Found found(Place place) {
        Envelope box = new Envelope(place.location);
        box.expandBy(0.01);
        return new Found(place.name, place.type, place.location, box);
    }

    Envelope bounds() {
        Envelope envelope = new Envelope();
        for (Road road : roads)
            envelope.expandToInclude(road.envelope());
        return envelope;
    }
}
