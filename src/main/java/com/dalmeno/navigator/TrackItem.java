/*
 * Holds one recorded track point: a time, an on-road flag, a JTS coordinate and an instruction
 * index, all set once by the constructor and serializable.
 */
package com.dalmeno.navigator;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.Serializable;

public class TrackItem implements Serializable
{
  private static final long serialVersionUID = -1377957964623899397L;

  public final long time;

  public final boolean isOnRoad;

  public final Coordinate location;

  public final int currentInstructionIndex;

  public TrackItem(long time, boolean isOnRoad, Coordinate location, int currentInstructionIndex)
  {
    super();
    this.time = time;
    this.isOnRoad = isOnRoad;
    // The coordinate is stored by reference, so later changes to the caller's Coordinate show
    // through here.
    this.location = location;
    this.currentInstructionIndex = currentInstructionIndex;
  }

}
