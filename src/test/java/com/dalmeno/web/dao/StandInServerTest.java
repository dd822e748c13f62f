/*
 * Starts one local server for the class and drives the app's road, route, statistic, saved-route,
 * geocode and token DAOs against it over a grid-shaped map extract. The grid helpers turn street
 * indices into coordinates, so a test can aim at a known street or at a set distance off one.
 * Ratings saved by one test stay on the shared server for the tests that follow.
 */
package com.dalmeno.web.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Geocode;
import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.domain.Statistic;
import com.dalmeno.domain.Token;
import com.dalmeno.standin.StandInServer;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The app's DAOs against the stand-in server, which computes each answer from what it was sent. */
public class StandInServerTest {
    // the extract is a grid: east-west streets every 0.00135 degrees of latitude, north-south ones every 0.002 of longitude
    static double streetLat(int i) {
        // Index 4.5 falls on 48.9127, so indices 0 to 9 spread evenly around it; for example,
        // streetLat(3) = 48.9127 - 1.5 × 0.00135 = 48.910675.
        return 48.9127 + (i - 4.5) * 0.00135;
    }

    static double streetLon(int j) {
        // Longitude follows the same scheme: streetLon(1) = 24.7511 - 3.5 × 0.002 = 24.7441.
        return 24.7511 + (j - 4.5) * 0.002;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void roadFoundByPositionThenRated() {
        // 0.00002 degrees of latitude puts the point about 2 m north of street 3, which is close
        // enough to find it at zoom 18.
        Road road = Road.web().searchByLngLat(24.7511, streetLat(3) + 0.00002, 18).toDomain();
        assertEquals("Mazepy Street", road.getName());
        assertEquals(0, road.getAssessmentsNumber());
        assertTrue(road.getGeometry().getLength() > 0);

        // Naming the road twice counts twice, so together with the 5 below it has three
        // assessments averaging 13 / 3 ≈ 4.33, which is read back as 4.
        assertEquals(200, Road.web().saveAssessments(4, road, road).getStatusCode());
        assertEquals(200, Road.web().saveAssessments(5, road).getStatusCode());
        Road rated = Road.web().searchByLngLat(24.7511, streetLat(3), 18).toDomain();
        assertEquals(3, rated.getAssessmentsNumber());
        assertEquals(4, rated.getRating());
        assertNotNull(rated.getLastUpdated());

        // 40 m from any road: nothing at zoom 18, Mazepy Street at zoom 14
        assertEquals(404, Road.web().searchByLngLat(24.7511, streetLat(3) + 0.00036, 18).getStatusCode());
        assertEquals("Mazepy Street", Road.web().searchByLngLat(24.7511, streetLat(3) + 0.00036, 14).toDomain().getName());
    }

    @Test
    public void routeCarriesInstructionsAndTheRatingsPosted() {
        // Adding 0.001, half the 0.002 spacing, puts the point mid-block on east-west street 8,
        // between north-south streets 3 and 4.
        Road bad = Road.web().searchByLngLat(streetLon(3) + 0.001, streetLat(8), 18).toDomain();
        assertEquals("Konovaltsia Street", bad.getName());
        Road.web().saveAssessments(1, bad);

        // Both ends lie mid-block on street 8, 4 × 0.002 = 0.008 degrees of longitude apart.
        Coordinate from = new Coordinate(streetLon(1) + 0.001, streetLat(8));
        Coordinate to = new Coordinate(streetLon(5) + 0.001, streetLat(8));
        Route fastest = new RouteWdao(new Route()).load(from, to).toDomain().get(0);
        // The route runs straight along street 8: 0.008 × 111195 m per degree × cos 48.91° ≈ 889.6
        // × 0.657 ≈ 585 m, with 5 m of slack.
        assertEquals(0.008 * 111195 * Math.cos(Math.toRadians(48.91)), fastest.getDistance(), 5);
        Instruction[] instructions = fastest.getInstructions();
        assertEquals(4, instructions[instructions.length - 1].getSign());
        // The whole fastest route lies on the road just rated 1, so its rating-1 intervals add up
        // to its full distance.
        assertEquals(fastest.getDistance(), lengthRated(fastest, 1), 5);

        Route byRating = new RouteWdao(new Route()).load("en_US", true, false, 0, "car", "roadrating", -1, 0, from, to)
                .toDomain().get(0);
        // Weighting by rating makes the route detour away from the rating-1 road, adding over 200
        // m while keeping under 200 m on that road.
        assertTrue(byRating.getDistance() > fastest.getDistance() + 200);
        assertTrue(lengthRated(byRating, 1) < 200);
    }

    /**
     * Adds up the distances of the route's rating intervals that carry the given rating; a route
     * with none of them gives 0.
     */
    private static double lengthRated(Route route, int rating) {
        double length = 0;
        for (RatingInterval interval : route.getRatingIntervals())
            if (interval.getRating() == rating)
                length += interval.getDistance();
        return length;
    }

    @Test
    public void statisticsSumTheRatedLengths() {
        // Totals are read before rating, since other tests may already have changed them on the
        // shared server.
        Statistic before = new StatisticWdao(new Statistic()).statistic("ua").toDomain();
        Road road = Road.web().searchByLngLat(streetLon(9), streetLat(5), 18).toDomain();
        Road.web().saveAssessments(3, road);
        Statistic after = new StatisticWdao(new Statistic()).statistic("ua").toDomain();

        assertTrue(after.getRoadlength() > 20 * road.getLength());
        // A rating of 3 lands at index 2 of the array, which gains exactly one assessment and the
        // road's length.
        assertEquals(before.getStatistic()[2].getAssessmentsNumber() + 1, after.getStatistic()[2].getAssessmentsNumber());
        assertEquals(before.getStatistic()[2].getLength() + road.getLength(), after.getStatistic()[2].getLength(), 0.01);
        assertEquals(0, new StatisticWdao(new Statistic()).statistic("pl").toDomain().getRoadlength(), 0);

        // an area is asked for by its south-west and north-east corners
        StatisticWdao area = new StatisticWdao(new Statistic());
        area.statistic(14, 24.74, 48.90, 24.76, 48.92);
        assertEquals("24.74", area.getLastRequest().getParam("minLon"));
        // 48.90 is sent as 48.9, because the parameter holds the number's plain string form
        // without trailing zeros.
        assertEquals("48.9", area.getLastRequest().getParam("minLat"));
        assertEquals("24.76", area.getLastRequest().getParam("maxLon"));
        assertEquals("48.92", area.getLastRequest().getParam("maxLat"));
    }

    @Test
    public void savedRoutesAreKeptPerToken() {
        RouteInfo info = new RouteInfo();
        info.setName("Home, work");
        info.setVehicle("car");
        info.setWeighting("roadrating");
        info.addPoint(new RouteInfo.Point("Franka Street, Ivano-Frankivsk", new Coordinate(streetLon(0), streetLat(2))));
        info.addPoint(new RouteInfo.Point("Melnyka Street, Ivano-Frankivsk", new Coordinate(streetLon(7), streetLat(2))));
        RouteInfoWdao dao = RouteInfo.web();
        // Routes are stored per token string: a load with another token sees none of them, and a
        // delete with another token gives 404.
        assertEquals(200, dao.save(info, "taras-token").getStatusCode());
        // saved to the API host that loads and deletes them
        assertEquals(Dalmeno.getDefaultApiServerHost(), dao.getLastRequest().getDomain());

        List<RouteInfo> saved = RouteInfo.web().load("taras-token").toDomain();
        assertEquals(1, saved.size());
        assertEquals("Melnyka Street, Ivano-Frankivsk", saved.get(0).getPoints().get(1).getName());
        assertEquals(0, RouteInfo.web().load("olena-token").toDomain().size());

        assertEquals(404, RouteInfo.web().delete(saved.get(0), new Token("olena-token")).getStatusCode());
        assertEquals(200, RouteInfo.web().delete(saved.get(0), new Token("taras-token")).getStatusCode());
        assertEquals(0, RouteInfo.web().load("taras-token").toDomain().size());
    }

    @Test
    public void geocodersSearchAndReverseTheExtract() {
        List<Geocode> found = Geocode.web().search("Shevchenka").toDomain();
        assertEquals(1, found.size());
        assertTrue(found.get(0).getAddress().startsWith("Shevchenka Street, Ivano-Frankivsk"));
        assertEquals(0, Geocode.web().search("Atlantis").toDomain().size());

        // The point is about 2 m east of north-south street 0 and 55 m north of street 2, so the
        // reverse lookup names street 0.
        Geocode street = Geocode.web().reverse(streetLon(0) + 0.00003, streetLat(2) + 0.0005, 18).toDomain().get(0);
        assertTrue(street.getAddress().startsWith("Franka Street,"));
        assertEquals("ua", Geocode.web(2).reverse(streetLon(0), streetLat(2), 1).toDomain().get(0).getIso2());
        // a zoom closer than the street's gives the street
        assertTrue(Geocode.web(Geocode.GOOGLE).reverse(streetLon(0) + 0.00003, streetLat(2) + 0.0005, 19).toDomain().get(0).getAddress().startsWith("Franka Street,"));
    }

    @Test
    public void savedTokenLoadsItsUser() {
        Response<Token> response = Token.web().load("olena-token");
        assertEquals(200, response.getStatusCode());
        assertEquals("Olena", response.toDomain().getUser().getFirstName());
        assertEquals(401, Token.web().load("forged").getStatusCode());
    }
}
