/*
 * Feeds Navigator hand-made GPS fixes along one small L-shaped route and checks the
 * NavigationState each update returns: snapping to the road, the current instruction, distances
 * ahead, the finish, and when a detour counts as off the route. It also runs a NavigationSimulator
 * to the finish and checks the Guide arrows for the whole route and for a state part-way along it.
 * Each test builds its own route() and Navigator, so no test shares navigator state with another.
 */
package com.dalmeno.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Route;
import com.dalmeno.util.GeometryUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NavigatorTest {
    /**
     * At this latitude 0.001 degree of longitude is about 73 m and 0.001 degree of latitude about
     * 111 m, which gives the leg lengths below.
     */
    private static final double LAT = 48.91;
    // east 293 m, then a left turn and north 400 m
    private static final Coordinate[] LINE = {
            new Coordinate(24.750, LAT), new Coordinate(24.752, LAT), new Coordinate(24.754, LAT),
            new Coordinate(24.754, LAT + 0.0018), new Coordinate(24.754, LAT + 0.0036)};

    /** A route as the DAOs build it: instructions and rating intervals with exclusive end indexes. */
    static Route route() {
        Route route = new Route();
        route.setGeometry(GeometryUtil.create().getDefaultGeometryFactory().createLineString(LINE));
        // Instruction 0 covers points 0 to 2, the left turn (sign -2) covers points 2 to 4, and
        // the finish (sign 4) covers point 4 alone; end indexes are exclusive, so 5 is one past
        // the last point.
        route.setInstructions(new Instruction[] {
                instruction(route, 0, 0, 3), instruction(route, -2, 2, 5), instruction(route, 4, 4, 5)});
        route.setIntervals(new RatingInterval[] {interval(route, 2, 0, 2), interval(route, 5, 1, 5)});
        route.setPointsIndexes(new int[] {0, 4});
        return route;
    }

    private static Instruction instruction(Route route, int sign, int start, int end) {
        Instruction instruction = new Instruction(route);
        instruction.setSign(sign);
        instruction.setStartIndex(start);
        instruction.setEndIndex(end);
        return instruction;
    }

    private static RatingInterval interval(Route route, int rating, int start, int end) {
        RatingInterval interval = new RatingInterval(route);
        interval.setRating(rating);
        interval.setStartIndex(start);
        interval.setEndIndex(end);
        return interval;
    }

    @Test
    public void followsTheRouteFromTheRoadToTheNextInstructionAndTheFinish() {
        Navigator navigator = new Navigator(route());

        // 10 m south of the first road
        NavigationState state = navigator.update(new Coordinate(24.751, LAT - 0.00009));
        // The fix is snapped onto the first leg. From 24.751 the corner is 0.003 degree, about 220
        // m, away. The rating 5 interval starts at point 1 (24.752), which is 0.001 degree, about
        // 73 m, away.
        assertTrue(state.isOnRoad());
        assertEquals(LAT, state.getLocation().y, 1e-9);
        assertEquals(0, state.getCurrentInstructionIndex());
        assertEquals(220, state.getDistanceToTheNextInstruction(), 2);
        assertEquals(5, state.getNextRoadRating());
        assertEquals(73, state.getDistanceToTheNextRatingInterval(), 2);
        assertFalse(state.isOffRoute());

        // About 1.5 m short of the corner the left turn is already current, with the whole 400 m
        // north leg as the distance to the next instruction.
        state = navigator.update(new Coordinate(24.75398, LAT));
        assertEquals(1, state.getCurrentInstructionIndex());
        assertEquals(-2, state.getCurrentInstruction().getSign());
        assertEquals(400, state.getDistanceToTheNextInstruction(), 2);
        assertFalse(state.isOnFinish());

        state = navigator.update(new Coordinate(24.754, LAT + 0.0036));
        assertEquals(2, state.getCurrentInstructionIndex());
        assertTrue(state.isOnFinish());

        // a further fix while on the finish, whose instruction spans a single point
        assertTrue(navigator.update(new Coordinate(24.754, LAT + 0.0036)).isOnFinish());
    }

    @Test
    public void simulatorDrivesAlongTheRouteToTheFinish() throws InterruptedException {
        Navigator navigator = new Navigator(route());
        CountDownLatch finished = new CountDownLatch(1);
        // The latch opens at the first state on the finish; the test fails if that takes over 10
        // s.
        navigator.registerListener(state -> {
            if (state.isOnFinish())
                finished.countDown();
        });
        NavigationSimulator simulator = new NavigationSimulator(navigator);
        simulator.start();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        simulator.stop();
    }

    @Test
    public void isOffRouteOnlyAfterALongEnoughDetour() {
        long now = System.currentTimeMillis();

        // 20 s off the road and 200 m away from it
        Navigator navigator = new Navigator(route());
        // The rider was on the road 20 s ago, then 100 m and 200 m south of it (0.0009 degree of
        // latitude is about 100 m), so both the detour's time and its distance count.
        navigator.setTrack(track(now, 20000, 0.0009));
        assertTrue(navigator.update(new Coordinate(24.752, LAT - 0.0018)).isOffRoute());

        // as far, but for 5 s only
        navigator = new Navigator(route());
        // The fix is as far away, but the rider left the road only 5 s ago: off the road, yet not
        // off the route.
        navigator.setTrack(track(now, 5000, 0.0009));
        NavigationState state = navigator.update(new Coordinate(24.752, LAT - 0.0018));
        assertFalse(state.isOnRoad());
        assertFalse(state.isOffRoute());

        // as long, but 50 m away only
        navigator = new Navigator(route());
        // Again 20 s, but steps of about 25 m leave the fix about 50 m from the road, too close to
        // be off the route.
        navigator.setTrack(track(now, 20000, 0.00022));
        assertFalse(navigator.update(new Coordinate(24.752, LAT - 0.00045)).isOffRoute());
    }

    /** On the road at p1 {@code offFor} ms ago, then two fixes going south by {@code step} degrees each. */
    private static ArrayList<TrackItem> track(long now, long offFor, double step) {
        return new ArrayList<>(Arrays.asList(
                new TrackItem(now - offFor, true, LINE[1], 0),
                new TrackItem(now - offFor / 2, false, new Coordinate(24.752, LAT - step), 0),
                new TrackItem(now, false, new Coordinate(24.752, LAT - 2 * step), 0)));
    }

    @Test
    public void arrowsMarkTheTurnsAhead() {
        Route route = route();
        double grid = 0.00015; // degrees at zoom 18

        // Three instructions give two arrows; the first runs from the route's first point to one
        // grid step east of it.
        MultiLineString all = Guide.of(route, 18).arrows();
        assertEquals(2, all.getNumGeometries());
        LineString start = (LineString) all.getGeometryN(0);
        assertEquals(LINE[0], start.getCoordinateN(0));
        assertEquals(24.750 + grid, start.getCoordinateN(start.getNumPoints() - 1).x, 1e-9);

        // From a fix at 24.751 only one arrow is left: it starts one grid step west of the corner,
        // passes through LINE[2] and ends one grid step north of it.
        NavigationState state = new Navigator(route).update(new Coordinate(24.751, LAT));
        MultiLineString ahead = Guide.of(state, 18).arrows();
        assertEquals(1, ahead.getNumGeometries());
        LineString turn = (LineString) ahead.getGeometryN(0);
        assertEquals(new Coordinate(24.754 - grid, LAT), turn.getCoordinateN(0));
        assertTrue(Arrays.asList(turn.getCoordinates()).contains(LINE[2]));
        assertEquals(LAT + grid, turn.getCoordinateN(turn.getNumPoints() - 1).y, 1e-9);
    }
}
