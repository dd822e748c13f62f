/*
 * Tracks a vehicle's progress along a Route from a stream of coordinates. Each update call builds
 * a NavigationState in a fixed order. checkOnRoad snaps the position to the route and picks the
 * current instruction, and the distance left on that instruction decides whether to advance. Then
 * come either rating-interval distances (on the road) or the off-route test (off it), followed by
 * azimuth, heading and velocity, and finally listeners are notified. The track list is the shared
 * history: checkOnRoad restores the instruction index from its newest item, and heading, velocity
 * and off-route detection read past items, so the current fix is appended only after all of them
 * ran.
 */
package com.dalmeno.navigator;

import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Route;
import com.dalmeno.util.GeometryUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

public class Navigator
{
  /**
   * Created lazily by registerListener and null until the first registration, a case the
   * unregister methods and fireEvent each check for.
   */
  private List<NavigationListener> listeners;
  
  private Route                    route;

  /**
   * Earlier fixes, newest last; while update runs it never contains the fix being processed.
   */
  private ArrayList<TrackItem>          track;

  public Navigator(Route route)
  {
    super();
    this.route = route;
    this.track = new ArrayList<TrackItem>();
  }

  public boolean registerListener(NavigationListener listener)
  {
    if (listeners == null)
    {
      listeners = new ArrayList<NavigationListener>();
    }
    return listeners.add(listener);
  }

  public boolean unregisterListener(NavigationListener listener)
  {
    if (listeners == null)
    {
      return false;
    }
    return listeners.remove(listener);
  }

  public NavigationListener unregisterListener(int index)
  {
    if (listeners == null)
    {
      return null;
    }
    // List.remove(int) throws IndexOutOfBoundsException for an index outside the list.
    return listeners.remove(index);
  }

  public NavigationState update(Coordinate coord)
  {
    return update(coord, true);
  }

  /**
   * With addToTrack false the state is still computed and broadcast but kept out of history, so
   * later updates neither restore its instruction index nor use it for heading, velocity or
   * off-route checks.
   */
  public NavigationState update(Coordinate coord, boolean addToTrack)
  {
    NavigationState state = new NavigationState();
    state.setLocation(coord);
    state.setNavigator(this);
    checkOnRoad(state);
    calculateDistanceToTheNextInstruction(state);
    // close enough to the next instruction: advance to it
    if (state.getDistanceToTheNextInstruction() < 6.0)
    {
      // Past the last instruction the route is finished. Otherwise the location jumps to the new
      // instruction's first route coordinate and the remaining path and its distance are rebuilt
      // from that instruction's start to end index.
      state.setCurrentInstructionIndex(state.getCurrentInstructionIndex() + 1);
      if (state.getCurrentInstructionIndex() < this.route.getInstructions().length)
      {
        state.setLocation(this.route.getGeometry().getCoordinateN(state.getCurrentInstruction().getStartIndex()));
        GeometryUtil geomUtil = GeometryUtil.create();
        GeometryFactory geomFactory = geomUtil.getDefaultGeometryFactory();
        state.setRemainingPath(geomFactory.createLineString(geomUtil.copyOfAndInsertBefore(this.route.getGeometry().getCoordinates(),
          state.getCurrentInstruction().getStartIndex(), state.getCurrentInstruction().getEndIndex(), null)));
        calculateDistanceToTheNextInstruction(state);
      }
      else
      {
        state.setOnFinish(true);
      }
    }
    // Being on the road during the last instruction also counts as finishing; off the road, rating
    // distances are not computed and only the off-route test runs.
    if (state.isOnRoad())
    {
      if (state.getCurrentInstructionIndex() == this.route.getInstructions().length - 1)
      {
        state.setOnFinish(true);
      }
      calculateRoadRatings(state);
    }
    else
    {
      checkIsOffRoute(state);
    }

    calculateAzimuthAndHeading(state);
    calculateVelocity(state);

    // Done after heading and velocity so those read only earlier fixes; the item is built from the
    // raw coord, not the snapped location.
    if (addToTrack)
    {
      track.add(state.toHistoryItem(coord));
    }
    fireEvent(state);
    return state;
  }
  
  /**
   * Finds the rating interval that strictly contains the next route coordinate (start < index <
   * end) and measures the path from the snapped location to that interval's end index. With no
   * intervals both fields are set to 0.
   */
  private void calculateRoadRatings(NavigationState state)
  {
    RatingInterval[] items = this.route.getRatingIntervals();
    if (items.length == 0)
    {
      state.setNextRatingIntervalIndex(0);
      state.setDistanceToTheNextRatingInterval(0.0);
      return;
    }
    
    // Scans down to index 1 only, so when no interval contains the index, i ends at 0. Example:
    // intervals [0,5], [5,12], [12,20] with next coordinate 8 stop at i=1; the next index becomes
    // 2 and the distance runs to coordinate 12.
    int i = items.length - 1;
    for (; i > 0; i--)
    {
      if (items[i].getEndIndex() > state.getNextCoordinateIndex() && state.getNextCoordinateIndex() > items[i].getStartIndex())
      {
        break;
      }
    }
    if (state.isOnRoad() && !state.isOnFinish())
    {
      state.setNextRatingIntervalIndex(i + 1);
    }
    else
    {
      state.setNextRatingIntervalIndex(i);
    }
    GeometryUtil geomUtil = GeometryUtil.create();
    GeometryFactory geomFactory = geomUtil.getDefaultGeometryFactory();
    LineString pathToInterval = geomFactory.createLineString(geomUtil.copyOfAndInsertBefore(this.route.getGeometry().getCoordinates(), state.getNextCoordinateIndex(), items[i].getEndIndex(), state.getLocation()));
    state.setDistanceToTheNextRatingInterval(geomUtil.orthodromicLength(pathToInterval));
  }

  /**
   * Snaps the location onto the nearest route segment if that segment touches a circle of radius
   * 23.0 around the fix, and sets nextCoordinateIndex to the segment's end vertex. It then sets
   * the remaining path from there to the current instruction's end index.
   */
  private void checkOnRoad(NavigationState state)
  {
    boolean onRoad = false;
    GeometryUtil geomUtil = GeometryUtil.create();
    GeometryFactory geomFactory = geomUtil.getDefaultGeometryFactory();
    Coordinate location = state.getLocation();
    Geometry circle = geomUtil.expandToCircle(location, 23.0);
    Coordinate[] coords = this.route.getGeometry().getCoordinates();
    if (track.size() > 0)
    {
      // Without history the index stays at whatever the new NavigationState starts with.
      state.setCurrentInstructionIndex(track.get(track.size() - 1).currentInstructionIndex);
    }
    int startIndex = state.getCurrentInstruction().getStartIndex();
    int endIndex = state.getCurrentInstruction().getEndIndex();
    LineSegment seg = null;
    LineSegment closestSeg = null;
    double distToClosestSeg = Double.MAX_VALUE;

    // Checks segments from (startIndex, startIndex+1) up to (endIndex-2, endIndex-1). An
    // instruction spanning one step gives no segment, leaving closestSeg null and forcing the full
    // search. On equal distances the higher-index segment is kept.
    for (int i = endIndex - 1; i > startIndex; i--)
    {
      seg = new LineSegment(coords[i - 1], coords[i]);
      double distToSeg = seg.distance(location);
      if (distToSeg < distToClosestSeg)
      {
        state.setNextCoordinateIndex(i);
        closestSeg = seg;
        distToClosestSeg = distToSeg;
      }
    }

    if (closestSeg == null || !circle.intersects(closestSeg.toGeometry(geomFactory)))
    {
      // not near the current instruction: search the whole route
      closestSeg = null;
      distToClosestSeg = Double.MAX_VALUE;
      for (int i = coords.length-1; i > 0; i--)
      {
        seg = new LineSegment(coords[i - 1], coords[i]);
        double distToSeg = seg.distance(location);
        if (distToSeg < distToClosestSeg)
        {
          state.setNextCoordinateIndex(i);
          closestSeg = seg;
          distToClosestSeg = distToSeg;
        }
      }
      Instruction[] instructions = this.route.getInstructions();
      // Only an instruction whose start < index < end is taken; if none matches, the restored
      // instruction index stays.
      for (int i = instructions.length - 1; i >= 0; i--)
      {
        if (instructions[i].getEndIndex() > state.getNextCoordinateIndex() && state.getNextCoordinateIndex() > instructions[i].getStartIndex())
        {
          state.setCurrentInstructionIndex(i);
          break;
        }
      }
      if (circle.intersects(closestSeg.toGeometry(geomFactory)))
      {
        onRoad = true;
        state.setLocation(closestSeg.closestPoint(state.getLocation()));
      }
      // Built even when off the road, so it then starts at the raw, unsnapped location.
      state.setRemainingPath(geomFactory.createLineString(geomUtil.copyOfAndInsertBefore(coords, state.getNextCoordinateIndex(), state.getCurrentInstruction().getEndIndex(), state.getLocation())));
    }
    else
    {
      onRoad = true;
      state.setLocation(closestSeg.closestPoint(state.getLocation()));
      state.setRemainingPath(geomFactory.createLineString(geomUtil.copyOfAndInsertBefore(coords, state.getNextCoordinateIndex(), endIndex, state.getLocation())));
    }
    state.setOnRoad(onRoad);
  }

  /**
   * Collects track locations backward from the newest until and including the latest on-road item,
   * then flags off-route when that stretch lasts over 10 seconds, is longer than 100.0, and its
   * bounding box is wider or taller than 110.
   */
  private void checkIsOffRoute(NavigationState state)
  {
    if (track.size() == 0)
    {
      return;
    }
    int end = track.size() - 1;
    int idx = end;
    long tm = track.get(idx).time;
    List<Coordinate> pts = new ArrayList<Coordinate>(20);
    pts.add(track.get(idx).location);
    GeometryUtil geomUtil = GeometryUtil.create();
    LineString path;
    GeometryFactory factory = geomUtil.getDefaultGeometryFactory();
    for (int i = end - 1; i >= 0; i--)
    {
      if (track.get(i).isOnRoad)
      {
        tm -= track.get(i).time;
        pts.add(track.get(i).location);
        break;
      }
      else
      {
        pts.add(track.get(i).location);
      }
    }
    if (pts.size() > 1)
    {
      path = factory.createLineString(pts.toArray(new Coordinate[0]));
      Envelope env = path.getEnvelopeInternal();
      // Integer division: 10999 ms gives 10 and fails, 11000 ms gives 11 and passes.
      if (tm / 1000 > 10 && geomUtil.orthodromicLength(path) > 100.0 && (geomUtil.orthodromicWidthOfEnvelope(env) > 110 ||geomUtil.orthodromicHeightOfEnvelope(env) > 110))
      {
        state.setOffRoute(true);
      }
    }
  }

  private void calculateDistanceToTheNextInstruction(NavigationState state)
  {
    state.setDistanceToTheNextInstruction(GeometryUtil.create().orthodromicLength(state.getRemainingPath()));
  }

  private void calculateAzimuthAndHeading(NavigationState stats)
  {
    double azimuth;
    // For an instruction spanning at most one coordinate step there is no usable segment of its
    // own, so the direction points from the remaining path's start toward the next instruction's
    // start, or from the previous instruction's start toward it, else 0.
    if (stats.isOnRoad() &&
      stats.getCurrentInstruction().getEndIndex() - stats.getCurrentInstruction().getStartIndex() <= 1)
    {
      Instruction prev = stats.getPreviousInstruction();
      Instruction next = stats.getNextInstruction();
      if (next != null)
      {
        azimuth = GeometryUtil.create().getAzimuth(stats.getRemainingPath().getCoordinateN(0), this.route.getGeometry().getCoordinateN(next.getStartIndex()));
      }
      else if (prev != null)
      {
        azimuth = GeometryUtil.create().getAzimuth(this.route.getGeometry().getCoordinateN(prev.getStartIndex()), stats.getRemainingPath().getCoordinateN(0));
      }
      else
      {
        azimuth = 0.0;
      }
    }
    else
    {
      azimuth = GeometryUtil.create().getAzimuth(stats.getRemainingPath().getCoordinateN(0), stats.getRemainingPath().getCoordinateN(1));
    }
    double heading;
    // Heading is the bearing between the two newest track fixes, shifted into 0–360; -1.0 marks
    // that fewer than two fixes exist.
    if (track.size() > 1)
    {
      heading = GeometryUtil.create().getAzimuth(track.get(track.size() - 2).location, track.get(track.size() - 1).location);
      if (heading < 0.0)
      {
        heading = 360.0 + heading;
      }
    }
    else
    {
      heading = -1.0;
    }
    stats.setHeading(heading);
    stats.setAzimuth(azimuth);
  }

  /**
   * Speed is the path length over the newest three fixes, or the straight distance for two,
   * divided by their timestamp span converted from milliseconds to seconds. Example: 20 over 4000
   * ms gives 5 per second; with under two fixes it is 0.
   */
  private void calculateVelocity(NavigationState stats)
  {
    double distance;
    double time;
    if (track.size() > 2)
    {
      int n = 3;
      Coordinate[] pts = new Coordinate[n];
      for (int i = 0; i < pts.length; i++)
      {
        pts[i] = track.get(track.size() - i - 1).location;
      }
      time = (track.get(track.size() - 1).time - track.get(track.size() - 3).time) / 1000.0;
      distance = GeometryUtil.create().orthodromicLength(pts);
    }
    else if (track.size() == 2)
    {
      time = (track.get(track.size() - 1).time - track.get(track.size()-2).time)/1000.0;
      distance = GeometryUtil.create().orthodromicDistance(track.get(track.size() - 1).location, track.get(track.size() - 2).location);
    }
    else
    {
      time = 1.0;
      distance = 0.0;
    }
    stats.setVelocity(distance / time);
  }

  private void fireEvent(NavigationState stats)
  {
    if (listeners != null)
    {
      // Listeners are called in registration order on the caller's thread.
      for (NavigationListener l : listeners)
      {
        l.onUpdate(stats);
      }
    }
  }

  public Route getRoute()
  {
    return route;
  }

  /**
   * Returns the live list, so changes made through it affect later updates.
   */
  public ArrayList<TrackItem> getTrack()
  {
    return track;
  }

  /**
   * Replacing the history changes which instruction index the next update restores.
   */
  public void setTrack(ArrayList<TrackItem> track)
  {
    this.track = track;
  }

  public List<NavigationListener> getListeners()
  {
    return listeners;
  }

}
