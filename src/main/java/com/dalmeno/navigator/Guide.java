/*
 * Builds map arrows for the turns ahead on a route. Each arrow is a stretch of the route line
 * running from one grid step before a turn to one grid step after it, and turns closer than three
 * grid steps merge into a single arrow. The grid step grows as zoom decreases. An optional
 * viewport, widened by one grid step, drops turns outside it. When built from a NavigationState,
 * arrows begin after the current instruction.
 */
package com.dalmeno.navigator;

import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.Route;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jump.algorithm.LengthSubstring;
import com.vividsolutions.jump.algorithm.LengthToPoint;

import java.util.ArrayList;
import java.util.List;

public class Guide {

	/**
	 * At zoom 16 the grid step is 0.00015 * 2^2 = 0.0006 degrees.
	 */
	private static final int DEFAULT_ZOOM = 16;

	private final Route route;
	private final Envelope envelope;
	
	private final int zoom;
	private NavigationState state;

	public Guide(Route route, Envelope viewPortEnvelope, int zoom) {
		this.route = route;
		// The envelope is copied first, so the caller's envelope is not enlarged. The extra grid
		// step keeps turns just outside the view.
		if (viewPortEnvelope != null)
			(viewPortEnvelope = new Envelope(viewPortEnvelope)).expandBy(degreesPerZoom(zoom));
		this.envelope = viewPortEnvelope;
		this.zoom = zoom;
	}
	
	public Guide(NavigationState state, Envelope viewPortEnvelope, int zoom) {
		this(state.getRoute(), viewPortEnvelope, zoom);
		this.state = state;
	}

	public static Guide of(Route route) {
		return of(route, null, DEFAULT_ZOOM);
	}

	public static Guide of(Route route, Envelope viewPortEnvelope) {
		return of(route, viewPortEnvelope, DEFAULT_ZOOM);
	}

	public static Guide of(Route route, int zoom) {
		return of(route, null, zoom);
	}

	public static Guide of(Route route, Envelope viewPortEnvelope, int zoom) {
		return new Guide(route, viewPortEnvelope, zoom);
	}
	
	public static Guide of(NavigationState state) {
		return of(state, null, DEFAULT_ZOOM);
	}

	public static Guide of(NavigationState state, Envelope viewPortEnvelope) {
		return of(state, viewPortEnvelope, DEFAULT_ZOOM);
	}

	public static Guide of(NavigationState state, int zoom) {
		return of(state, null, zoom);
	}

	public static Guide of(NavigationState state, Envelope viewPortEnvelope, int zoom) {
		return new Guide(state, viewPortEnvelope, zoom);
	}

	public MultiLineString arrows() {

		List<LineString> arrows = new ArrayList<>();

		double grid = degreesPerZoom(zoom);
		LineString line = route.getGeometry();

		int instructionIterator = 0;
		if (state != null)
			instructionIterator = state.getCurrentInstructionIndex() + 1;

		for (; instructionIterator < route.getInstructions().length; instructionIterator++) {

			Instruction instruction = route.getInstructions()[instructionIterator];

			if (!checkSign(instruction.getSign())){
				
				// The turn point is the first geometry point of the instruction, via the start
				// index set when the route was built.
				Coordinate turn = line.getCoordinateN(instruction.getStartIndex());
				
				if (envelope != null && !envelope.contains(turn))
					continue;

				// arrow meta
				double startLength = LengthToPoint.length(line, turn);
				double endLength = startLength;

				// the arrow starts one grid step before the turn
				startLength -= grid;

				// find next arrow
				while (++instructionIterator < route.getInstructions().length) {

					Instruction nextInstruction = route.getInstructions()[instructionIterator];

					// only turns can extend the arrow
					if (!checkSign(nextInstruction.getSign())){
						
						// retrieve distance
						double nextEndLength = LengthToPoint.length(line, line.getCoordinateN(nextInstruction.getStartIndex()));

						// merge turns that lie close enough to each other
						if (nextEndLength - endLength > grid * 3)
							break;
						
						endLength = nextEndLength;
					}

				}

				// Steps back so the outer loop's increment lands on the instruction that stopped
				// the merge instead of skipping it.
				instructionIterator--;
				
				arrows.add(LengthSubstring.getSubstring(route.getGeometry(), startLength, endLength + grid));
			}
		}

		return new MultiLineString(arrows.toArray(new LineString[0]), route.getGeometry().getFactory());
	}

	// returns 0.00015 degrees/px for 18 zoom modifying on each zoom by 2
	private double degreesPerZoom(int zoom) {
		// Zoom 18 gives 0.00015, zoom 16 gives 0.0006 and zoom 20 gives 0.0000375.
		return 0.00015 * Math.pow(2, 18 - zoom);
	}

	// false for turn signs (-3..3) and roundabout entry (6), which get arrows
	private boolean checkSign(int sign) {
		switch (sign) {
		case -3:
		case -2:
		case -1:
		case 0:
		case 1:
		case 2:
		case 3:
		case Instruction.USE_ROUNDABOUT:
			return false;
		default:
			return true;
		}
	}

}
