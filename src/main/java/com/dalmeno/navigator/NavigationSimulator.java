/*
 * Replays a route by feeding each vertex of its geometry to the Navigator as the user's location,
 * on one background thread. start sends the current vertex synchronously, then hands run to the
 * executor. run advances one vertex per update until the navigator reports the finish, stop is
 * called, or the last vertex is reached. The vertex index is never reset, so a later start resumes
 * from where the replay stopped.
 */
package com.dalmeno.navigator;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NavigationSimulator implements Runnable {

	// main dependencies
	private Navigator navigator;

	// simulation state
	private volatile boolean isRunning = false;
	private int currentRouteCoordinateIndex = 0;
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	// state of the system
	private Coordinate lastUserLocation;
	private NavigationState navigationEvent;

	public NavigationSimulator(Navigator navigator) {
		this.navigator = navigator;
	}

	public void start() {

		this.lastUserLocation = navigator.getRoute().getGeometry().getCoordinateN(currentRouteCoordinateIndex);
		this.navigationEvent = navigator.update(this.lastUserLocation);
		this.isRunning = true;

		// stop shuts the executor down, and a shut-down executor rejects new tasks, so start
		// replaces it.
		if (executorService.isShutdown())
			executorService = Executors.newSingleThreadExecutor();
		executorService.execute(this);
	}

	public void stop() {
		this.isRunning = false;
		executorService.shutdown();
	}

	@Override
	public void run() {

		int last = navigator.getRoute().getGeometry().getNumPoints() - 1;
		// Checking the index against the last vertex keeps getCoordinateN in range. Updates follow
		// each other with no delay between them.
		while (!navigationEvent.isOnFinish() && isRunning && currentRouteCoordinateIndex < last) {
			this.lastUserLocation = navigator.getRoute().getGeometry().getCoordinateN(++currentRouteCoordinateIndex);
			this.navigationEvent = navigator.update(this.lastUserLocation);
		}

	}

}
