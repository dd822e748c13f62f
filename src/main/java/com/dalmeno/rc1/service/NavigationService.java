/*
 * Runs turn-by-turn navigation as a started Android service. Intents with the start, pause,
 * resume, toggle and stop actions move it between playing and paused. A location helper feeds
 * position fixes into a Navigator, and the Navigator reports each NavigationState back through
 * onUpdate. From onUpdate a state can trigger an asynchronous re-route when off route. Otherwise
 * it is turned into voice prompts, a listener broadcast through the application object, a
 * refreshed notification and, for plausible speeds, a row in a velocities table. The prompt logic
 * keeps per-instruction indices and a halving distance threshold in fields, so each kind of prompt
 * plays once per instruction.
 */
package com.dalmeno.rc1.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.Route;
import com.dalmeno.navigator.NavigationListener;
import com.dalmeno.navigator.NavigationState;
import com.dalmeno.navigator.Navigator;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.activity.DummyActivity;
import com.dalmeno.rc1.activity.NavigatorActivity;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.interfaces.GetRouteHandling;
import com.dalmeno.rc1.interfaces.InternalLocationListener;
import com.dalmeno.rc1.models.NavigationServiceState;
import com.dalmeno.rc1.utils.AppConstants;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GetRouteAssyncTask;
import com.dalmeno.rc1.utils.PlayVoicesNotifications;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.location.LocationHelper;
import com.dalmeno.rc1.utils.location.LocationHelperNative;
import com.dalmeno.rc1.utils.location.LocationServiceAvailabilityListener;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One object serves as navigator listener, route-lookup callback, location listener and
 * location-availability listener, so every callback reads and writes the same fields.
 */
public class NavigationService extends Service implements NavigationListener,
        GetRouteHandling, InternalLocationListener, LocationServiceAvailabilityListener {
  /**
   * Actions read by onStartCommand; a START intent must carry a serializable Route under the extra
   * "route".
   */
  public static final String ACTION_START = "com.dalmeno.navigation.START";
  public static final String ACTION_PAUSE = "com.dalmeno.navigation.PAUSE";
  public static final String ACTION_RESUME = "com.dalmeno.navigation.RESUME";
  public static final String ACTION_TOGGLE = "com.dalmeno.navigation.TOGGLE";
  public static final String ACTION_STOP = "com.dalmeno.navigation.STOP";
  /**
   * Broadcast action handled by debugBroadcastReceiver; registration in onCreate requires senders
   * to hold the package's DEBUG_LOCATION permission.
   */
  public static final String ACTION_DEBUG_LOCATION_UPDATE = "com.dalmeno.navigation.DEBUG_LOCATION_UPDATE";

  /**
   * Shared by startForeground and notify, so every update replaces the one notification instead of
   * adding another.
   */
  private static final int NOTIFICATION_ID = 1;
  /**
   * Recreated on every start or resume and destroyed on pause and stop, so at most one helper
   * delivers fixes at a time.
   */
  private LocationHelper locationHelper;
  private Navigator navigator;
  /**
   * True between a start or resume and the next pause or stop; onLocationChanged drops fixes while
   * false, and the notification picks the pause or play icon from it.
   */
  private boolean isPlaying = false;
  /**
   * Rating-interval index for which the caution prompt last played; it keeps that prompt to once
   * per interval.
   */
  private int lastAngryRoadIndex = -1;
  /**
   * These four hold the current-instruction index at which the last-call, first, continue and
   * off-route prompts last played; -1 means none has played yet, and getRouteHandling resets them
   * for a new route.
   */
  private int indexOfInstructionWasPlayedLastTime = -1;
  private int indexOfInstructionWasPlayedFirstTime = -1;
  private int indexOfInstructionWasPlayedContinue = -1;
  private int indexOfInstructionWasPlayedOffRoute = -1;

  /**
   * Opened for writing in onCreate; db stays null if opening fails.
   */
  private DBAdapter dbAdapter;
  private SQLiteDatabase db;

  /**
   * START_NOT_STICKY is returned on every path, so after being killed the system does not recreate
   * the service with a null intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A null intent stops the service rather than leaving it running without a route.
    if (intent == null) {
      processStop();
      return START_NOT_STICKY;
    }

    // Actions not listed here fall through and do nothing.
    switch (intent.getAction()) {
      case ACTION_START:

        // A START intent without a route stops the service instead of starting it.
        Route route = (Route) intent.getSerializableExtra("route");
        if (route != null) {
          processStart(route);
        } else processStop();

        break;
      case ACTION_TOGGLE:
        processToggle();
        break;
      case ACTION_STOP:
        processStop();
        break;
      case ACTION_PAUSE:
        processPause();
        break;
      case ACTION_RESUME:
        processResume();
        break;
    }
    return START_NOT_STICKY;
  }

  /**
   * With a route, replaces the location helper, builds a fresh Navigator and registers this
   * service as its listener. With null (resume or toggle), only the location helper is recreated
   * and the existing navigator is kept, so guidance continues on the same route.
   */
  private void processStart(Route route) {
    if (route == null) {
      if (this.locationHelper != null) locationHelper.destroy();
      this.locationHelper = LocationHelper.of(((DalmenoApplication) getApplication()), this, this);
    } else {
      if (locationHelper != null) locationHelper.destroy();
      locationHelper = LocationHelper.of(((DalmenoApplication) getApplication()), this, this);
      this.navigator = new Navigator(route);
      navigator.registerListener(this);

      // Seeding the navigator with the route's first point produces an initial state before any
      // real fix arrives.
      navigator.update(route.getPoints()[0], false);
    }

    this.isPlaying = true;

    // A new route passes false, so updateNotification calls startForeground. A resume passes true
    // and only replaces the existing notification.
    broadcast(route == null);
  }

  /**
   * Listeners receive a null state so they can tear down navigation UI before the service stops
   * itself.
   */
  private void processStop() {
    this.isPlaying = false;
    if (this.locationHelper != null) this.locationHelper.destroy();
    ((DalmenoApplication) getApplication()).notifyNavigationStateListeners(null);
    this.stopSelf();
  }

  /**
   * Reached from the notification's play/pause button through the ACTION_TOGGLE pending intent.
   */
  private void processToggle() {
    if (this.isPlaying)
      processPause();
    else processStart(null);
  }

  private void processResume() {
    processStart(null);
  }

  /**
   * Only the location source is destroyed; the navigator and prompt indices survive, so a later
   * resume picks up where guidance stopped.
   */
  private void processPause() {
    if (this.locationHelper != null) this.locationHelper.destroy();
    this.isPlaying = false;
    broadcast(true);
  }

  /**
   * Pairs the play flag with the navigation state last stored in the application, so a pause or
   * resume re-announces the same position with the new flag.
   */
  private void broadcast(boolean alreadyForeground) {
    NavigationServiceState state = new NavigationServiceState(this.isPlaying,
            ((DalmenoApplication) getApplication()).getNavigationState().navigationState);

    ((DalmenoApplication) getApplication()).notifyNavigationStateListeners(state);

    updateNotification(alreadyForeground);
  }

  /**
   * Re-routing is checked first and returns early: while a new route is requested, no prompts,
   * broadcast, notification update or velocity row happen for this state.
   */
  @Override
  public void onUpdate(NavigationState state) {
    // The application-wide searching flag blocks another lookup until getRouteHandling clears it,
    // so repeated off-route updates start only one request.
    if (!((DalmenoApplication) getApplication()).getIsSearchingRoute() && state.isOffRoute()) {
      // A lookup is attempted when the offline preference is set or the device reports being
      // online.
      if (Preferences.of(this).isOffline() || AppService.isOnline(this, null)) {
        Toast.makeText(getApplicationContext(), getString(R.string.looking_for_route), Toast.LENGTH_LONG).show();
        ((DalmenoApplication) getApplication()).setIsSearchingRoute(true);
        routeFrom(state.getLocation(), state.getHeading(), state.getRemainingPoints());
        return;
      }
    }

    Log.e("onUpdate", "NavigationService: velocity - " + state.getVelocity());

    // Prompts run before the broadcast because they can change the state itself: the caution
    // prompt sets the isAngryRoadsNear metadata and a finish prompt sets onFinish. Listeners and
    // the finish check below see those changes.
    playAlarms(state);

    NavigationServiceState serviceState = new NavigationServiceState(this.isPlaying, state);

    ((DalmenoApplication) getApplication()).notifyNavigationStateListeners(serviceState);

    updateNotification(true);

    // Only velocities strictly between 3 and 240 are stored; for example 2.5 or 250 are skipped.
    if ((state.getVelocity() > 3) && (state.getVelocity() < 240)) {
      saveVelocityToDB(state.getLocation(), state.getVelocity());
    }

    // onFinish may have just been set by getVoicesForLastPlay when the finish instruction was
    // announced.
    if (state.isOnFinish()) {
      processStop();
    }
  }

  /**
   * Reuses the vehicle and weighting of the route being followed, so it needs a navigator already
   * built by processStart. The result arrives asynchronously in getRouteHandling.
   */
  public void routeFrom(Coordinate location, double heading, Coordinate ... otherPoints) {
    List<Coordinate> points = new ArrayList<>();
    // The current location goes first so the new route starts where the user is and then passes
    // through the remaining points in order.
    points.add(0, location);
    points.addAll(Arrays.asList(otherPoints));
    new GetRouteAssyncTask(((DalmenoApplication) getApplication()), this,
            navigator.getRoute().getVehicle(), navigator.getRoute().getWeighting(),
            heading, points, this).execute();
  }

  /**
   * The searching flag is cleared on both outcomes. After a failure, the next off-route update can
   * therefore try again while guidance stays on the old route.
   */
  @Override
  public void getRouteHandling(Route route) {
    ((DalmenoApplication) getApplication()).setIsSearchingRoute(false);
    if (route != null && route.getGeometry() != null) {
      new PlayVoicesNotifications(this, new ArrayList<Integer>(){{
        add(R.raw.built_new_route);
      }}).execute();
      // Clearing the indices lets first, last-call, continue and off-route prompts play again for
      // the new route's instruction indices, which restart from the beginning.
      indexOfInstructionWasPlayedOffRoute = -1;
      indexOfInstructionWasPlayedContinue = -1;
      indexOfInstructionWasPlayedFirstTime = -1;
      indexOfInstructionWasPlayedLastTime = -1;
      // Goes through the route branch of processStart, which builds a new Navigator and calls
      // startForeground again via broadcast(false).
      processStart(route);
    } else {
      Toast.makeText(this, R.string.cannot_build_route, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Real fixes from the location helper and simulated ones from the debug receiver both enter
   * here.
   */
  @Override
  public void onLocationChanged(Location location) {
    // Fixes that arrive after a pause, before the helper has stopped, are ignored.
    if (!isPlaying) {
      return;
    }

    ((DalmenoApplication) getApplication()).setCurrentLastLocation(location);

    // Any throwable from the navigator is logged to Crashlytics and swallowed, so one bad fix does
    // not stop the service.
    try {
      Log.e("onLocationChanged", "Coordinate: " + location.getLongitude() + ", " + location.getLatitude());
      // The JTS Coordinate is built with longitude as x and latitude as y, the same order
      // saveVelocityToDB reads back.
      navigator.update(new Coordinate(location.getLongitude(), location.getLatitude()));
    } catch (Throwable t) {
      Crashlytics.logException(t);
      Log.e("NavigationService", "onLocationChanged: " + t.getLocalizedMessage() + "\nstack: " + Arrays.asList(t.getStackTrace()));
    }
  }

  private void playAlarms(NavigationState state) {
    voiceNotificationAnalyser(state);
  }

  /**
   * Set once the first continue prompt plays for a run of continue-straight instructions, and
   * cleared when the next instruction is a real maneuver, so that run's opening announcement is
   * not repeated.
   */
  private boolean wasPlayedContinueMoveOnStreen = false;
  /**
   * Remaining distance at which the next continue prompt is due; 0 means none is pending.
   */
  private double distanceForNextContinueNotification = 0;
  /**
   * Instruction stored when the first-play or combined prompts announce the next maneuver; it
   * drives the quiet zone just after that maneuver is passed.
   */
  private Instruction previousInstruction = null;

  /**
   * Chooses prompts for one state in priority order. The off-route warning comes first and
   * silences everything else. A caution for an upcoming badly rated interval can play alongside
   * later prompts. A quiet zone just after a maneuver comes next. After that come either the
   * continue-straight announcements or the approach prompts for the next turn. Distance
   * preferences are multiplied by 100 before comparison.
   */
  private void voiceNotificationAnalyser(NavigationState state) {

    // The tiny offset keeps distance/speed a finite time when standing still, instead of Infinity
    // or NaN.
    double speed = state.getVelocity() + 0.00000001;

    // The off-route warning plays once per current instruction index. While still off road, the
    // branch below returns without any other prompt.
    if (!state.isOnRoad() && indexOfInstructionWasPlayedOffRoute != state.getCurrentInstructionIndex()) {
      new PlayVoicesNotifications(this, new ArrayList<Integer>(){{
        add(R.raw.you_out_of_route);
      }}).execute();
      indexOfInstructionWasPlayedOffRoute = state.getCurrentInstructionIndex();
      return;
    } else if (!state.isOnRoad()){
      return;
    }

    // The caution needs four things: the current rating interval is not the last, the caution has
    // not played for this interval, the next rating is 1, and the time to the next interval is
    // within twice the seconds-before-instruction setting. For example, with a setting of 5, a
    // distance of 80 at speed 10 gives 8 ≤ 10, so it plays.
    if (state.getCurrentRatingIntervalIndex() != state.getRoute().getRatingIntervals().length - 1 &&
            lastAngryRoadIndex != state.getCurrentRatingIntervalIndex() &&
            state.getDistanceToTheNextRatingInterval() / speed <= Preferences.of(this).getSecondsBeforeInstruction() * 2 &&
            state.getNextRoadRating() == 1) {
      new PlayVoicesNotifications(this, new ArrayList<Integer>(){{
        add(R.raw.be_carefull);
      }}).execute();
      lastAngryRoadIndex = state.getCurrentRatingIntervalIndex();
      // There is no return here, so a turn prompt can still follow in the same update.
      state.setMetaData("isAngryRoadsNear", true);
    }

    Log.e("Analyser", "getCurrentInstruction().getLength(): " + state.getCurrentInstruction().getLength() + ", passedDistance: " + (state.getCurrentInstruction().getLength() - state.getDistanceToTheNextInstruction()));
    // Past the first instruction, nothing plays until enough distance has been covered on the
    // current instruction (its length minus the remaining distance) after the previously announced
    // maneuver.
    if (previousInstruction != null && state.getCurrentInstructionIndex() != 0) {
      if (previousInstruction.getSign() != Instruction.USE_ROUNDABOUT) {
        // After an ordinary turn the quiet zone is 20; for example, length 150 with 140 remaining
        // means 10 passed, so it returns.
        if (state.getCurrentInstruction().getLength() - state.getDistanceToTheNextInstruction() <= 20) {
          return;
        }
      } else {
        // Roundabouts get 35 per exit taken, up to 4 exits, and 70 otherwise. For exit 3 the zone
        // is 105: length 300 with 220 remaining means 80 passed, which still returns.
        int maxDistance;
        switch (previousInstruction.exitFromRoundabout()) {
          case 1:
            maxDistance = 35;
            break;
          case 2:
            maxDistance = 70;
            break;
          case 3:
            maxDistance = 105;
            break;
          case 4:
            maxDistance = 140;
            break;
          default:
            maxDistance = 70;
            break;
        }
        if (state.getCurrentInstruction().getLength() - state.getDistanceToTheNextInstruction() <= maxDistance) {
          return;
        }
      }
    }


    // sign 0: continue on the same street
    if (state.getNextInstruction().getSign() == 0) {
      // The starting value is the distance to the next instruction, and the loop adds the lengths
      // of the consecutive continue instructions that begin with it.
      double distance = state.getDistanceToTheNextInstruction();

      // Example: 400 remaining, then continue instructions of 1500 and 800, then a right turn,
      // gives a total of 2700.
      for (int i = state.getCurrentInstructionIndex() + 1; i < state.getRoute().getInstructions().length; i++) {
        if (state.getRoute().getInstructions()[i].getSign() == 0) {
          distance += state.getRoute().getInstructions()[i].getLength();
        } else {
          break;
        }
      }
      Log.e("Analyser", "distance: " + distance + ", distanceForNextContinueNotification: " + distanceForNextContinueNotification);
      // The opening announcement needs nothing pending, a run longer than the threshold, and no
      // announcement yet for this run. With a setting of 5 the threshold is 500, so 2700 plays and
      // sets the next one due at 1350.
      if (distanceForNextContinueNotification == 0 && distance > Preferences.of(this).getDistanceForContinueNotification() * 100 && !wasPlayedContinueMoveOnStreen) {
        Log.e("Analyser", "11111, distanceForNextContinueNotification: " + distanceForNextContinueNotification + ", distance: " + distance);
        new PlayVoicesNotifications(this, getVoicesForContinueNotification(distance)).execute();
        wasPlayedContinueMoveOnStreen = true;

        // Halving spaces the reminders out. From 2700 they come at 1350 and then 675; halving 675
        // gives 337.5, which is not above 500, so it becomes 0 and reminders end.
        distanceForNextContinueNotification = distance / 2;
        if (distanceForNextContinueNotification <= Preferences.of(this).getDistanceForContinueNotification() * 100) {
          distanceForNextContinueNotification = 0;
        }
      } else if (distanceForNextContinueNotification != 0
              && distanceForNextContinueNotification > Preferences.of(this).getDistanceForContinueNotification() * 100
              && distance <= distanceForNextContinueNotification) {
        // A reminder fires once the remaining run drops to the pending half-distance, and then it
        // halves again.
        Log.e("Analyser", "2222222222222222222");
        new PlayVoicesNotifications(this, getVoicesForContinueNotification(distance)).execute();
        distanceForNextContinueNotification = distance / 2;
        if (distanceForNextContinueNotification <= Preferences.of(this).getDistanceForContinueNotification() * 100) {
          distanceForNextContinueNotification = 0;
        }
      }
    } else {
      // The next instruction is a real maneuver, so the next run of continue instructions gets its
      // own opening announcement.
      wasPlayedContinueMoveOnStreen = false;

      // Close enough to the maneuver for approach prompts; farther away, the branches below give
      // continue-straight prompts instead.
      if (state.getDistanceToTheNextInstruction()
              <= Preferences.of(this).getDistanceForContinueNotification() * 100) {

        // Approach prompts start inside the first-notification setting times 100 plus 50, so a
        // setting of 3 gives 350. They skip the final instruction and continue-straight next
        // instructions.
        if (state.getDistanceToTheNextInstruction()
                <= Preferences.of(this).getDistanceForFirstNotification() * 100 + 50 &&
                state.getCurrentInstructionIndex() != state.getRoute().getInstructions().length - 1 &&
                state.getNextInstruction().getSign() != 0) {

          // The first prompt (distance plus maneuver) plays once per instruction and only while
          // more than 100 remains, so it does not collide with the last call.
          if (indexOfInstructionWasPlayedFirstTime != state.getCurrentInstructionIndex()
                  && state.getDistanceToTheNextInstruction() > 100) {
            Log.e("Analyser", "IF 11111111");
            List<Integer> voices = getVoicesForFirstPlay(state, false);
            new PlayVoicesNotifications(this, voices).execute();
            indexOfInstructionWasPlayedFirstTime = state.getCurrentInstructionIndex();

            // The announced maneuver becomes the reference for the quiet zone after it is passed.
            previousInstruction = state.getNextInstruction();
            return;
          }


          // If the first prompt was missed, for example with a fix first seen under 80, one
          // combined prompt replaces both it and the last call. Both indices are then marked so
          // neither plays later.
          if (indexOfInstructionWasPlayedFirstTime != state.getCurrentInstructionIndex()
                  && state.getDistanceToTheNextInstruction() < 80) {
            Log.e("Analyser", "IF 22222222");
            // From 30 up, the distance phrase is kept; below 30 only the bare maneuver is spoken.
            if (state.getDistanceToTheNextInstruction() >= 30) {
              List<Integer> voices = getVoicesForFirstPlay(state, false);
              voices.addAll(getVoicesForThenPlay(state));
              new PlayVoicesNotifications(this, voices).execute();
            } else {
              // Finish and via-point prompts are held back until 25 or less remains; the same rule
              // guards the two last-call branches below.
              if ((state.getNextInstruction().getSign() == 4 || state.getNextInstruction().getSign() == 5)
                      && state.getDistanceToTheNextInstruction() > 25) {
                return;
              }
              List<Integer> voices = getVoicesForLastPlay(state, state.getNextInstruction().getSign(),
                      state.getNextInstruction().exitFromRoundabout());
              voices.addAll(getVoicesForThenPlay(state));
              new PlayVoicesNotifications(this, voices).execute();
            }
            indexOfInstructionWasPlayedFirstTime = state.getCurrentInstructionIndex();
            indexOfInstructionWasPlayedLastTime = state.getCurrentInstructionIndex();

            previousInstruction = state.getNextInstruction();
            return;
          }
          // The last call is timed. With a setting of 6, a distance of 60 at speed 12 gives 5 ≤ 6,
          // so it plays; setting the first index too stops an earlier prompt from replaying.
          if (indexOfInstructionWasPlayedLastTime != state.getCurrentInstructionIndex() &&
                  state.getDistanceToTheNextInstruction() / speed
                          <= Preferences.of(this).getSecondsBeforeInstruction()) {
            Log.e("Analyser", "IF 33333333");

            if ((state.getNextInstruction().getSign() == 4 || state.getNextInstruction().getSign() == 5)
                    && state.getDistanceToTheNextInstruction() > 25) {
              return;
            }

            List<Integer> voices = getVoicesForLastPlay(state, state.getNextInstruction().getSign(),
                    state.getNextInstruction().exitFromRoundabout());
            voices.addAll(getVoicesForThenPlay(state));
            new PlayVoicesNotifications(this, voices).execute();
            indexOfInstructionWasPlayedLastTime = state.getCurrentInstructionIndex();
            indexOfInstructionWasPlayedFirstTime = state.getCurrentInstructionIndex();
            return;
          } else if (indexOfInstructionWasPlayedLastTime != state.getCurrentInstructionIndex() &&
                  state.getDistanceToTheNextInstruction() / speed
                          > Preferences.of(this).getSecondsBeforeInstruction() &&
                  state.getDistanceToTheNextInstruction() <= 45) {
            // This fallback catches slow approaches where the time test would come too late. At
            // speed 1, a distance of 40 is 40 seconds away, but being within 45 triggers the last
            // call.
            Log.e("Analyser", "IF 44444444");

            if ((state.getNextInstruction().getSign() == 4 || state.getNextInstruction().getSign() == 5)
                    && state.getDistanceToTheNextInstruction() > 25) {
              return;
            }

            List<Integer> voices = getVoicesForLastPlay(state, state.getNextInstruction().getSign(),
                    state.getNextInstruction().exitFromRoundabout());
            voices.addAll(getVoicesForThenPlay(state));
            new PlayVoicesNotifications(this, voices).execute();
            indexOfInstructionWasPlayedLastTime = state.getCurrentInstructionIndex();
            indexOfInstructionWasPlayedFirstTime = state.getCurrentInstructionIndex();
            return;
          }
        } else if (state.getCurrentInstructionIndex() == 0 &&
                indexOfInstructionWasPlayedContinue != state.getCurrentInstructionIndex()) {
          // On the first instruction, outside the approach range, a single continue prompt with
          // the remaining distance plays once.
          new PlayVoicesNotifications(this, getVoicesForContinueNotification(state.getDistanceToTheNextInstruction())).execute();
          indexOfInstructionWasPlayedContinue = state.getCurrentInstructionIndex();
        }
      } else if (distanceForNextContinueNotification == 0
              && state.getDistanceToTheNextInstruction() > Preferences.of(this).getDistanceForContinueNotification() * 100
              && indexOfInstructionWasPlayedContinue != state.getCurrentInstructionIndex()) {
        // Far from the next turn, this uses the same halving schedule as the continue-run logic
        // above, but measured on the distance to the next instruction alone.
        Log.e("Analyser", "33333333333333333333333");
        new PlayVoicesNotifications(this, getVoicesForContinueNotification(state.getDistanceToTheNextInstruction())).execute();
        distanceForNextContinueNotification = state.getDistanceToTheNextInstruction() / 2;
        indexOfInstructionWasPlayedContinue = state.getCurrentInstructionIndex();
        if (distanceForNextContinueNotification <= Preferences.of(this).getDistanceForContinueNotification() * 100) {
          distanceForNextContinueNotification = 0;
        }
      } else if (distanceForNextContinueNotification != 0
              && distanceForNextContinueNotification > Preferences.of(this).getDistanceForContinueNotification() * 100
              && state.getDistanceToTheNextInstruction() <= distanceForNextContinueNotification) {
        // Reminder for a long stretch before a turn, fired when the remaining distance reaches the
        // pending half-distance.
        Log.e("Analyser", "444444444444444444444444");
        new PlayVoicesNotifications(this, getVoicesForContinueNotification(state.getDistanceToTheNextInstruction())).execute();
        indexOfInstructionWasPlayedContinue = state.getCurrentInstructionIndex();
        distanceForNextContinueNotification = state.getDistanceToTheNextInstruction() / 2;
        if (distanceForNextContinueNotification <= Preferences.of(this).getDistanceForContinueNotification() * 100) {
          distanceForNextContinueNotification = 0;
        }
      }
    }
  }

  /**
   * Adds "and then" plus the maneuver after next when the next maneuver is short (under 70).
   * Example: next is a right turn 40 long, followed by a left turn, giving "and then, turn left".
   */
  private List<Integer> getVoicesForThenPlay(NavigationState state) {
    List<Integer> result = new ArrayList<>();
    // Finish, via-point and continue instructions after the next maneuver are never chained, and
    // neither are chains starting from a finish or via point.
    if (state.getNextInstruction().getSign() != 4 && state.getNextInstruction().getSign() != 5 &&
            state.getRoute().getInstructions()[state.getCurrentInstructionIndex() + 2].getSign() != 4 &&
            state.getRoute().getInstructions()[state.getCurrentInstructionIndex() + 2].getSign() != 5 &&
            state.getRoute().getInstructions()[state.getCurrentInstructionIndex() + 2].getSign() != 0 &&
            state.getNextInstruction().getLength() < 70) {
      result.add(R.raw.and_then);
      result.addAll(getVoicesForLastPlay(state, state.getRoute().getInstructions()[state.getCurrentInstructionIndex() + 2].getSign(),
              state.getRoute().getInstructions()[state.getCurrentInstructionIndex() + 2].exitFromRoundabout()));
    }

    return result;
  }

  /**
   * Builds a spoken distance by splitting it into hundreds, tens and units of 1000 plus a leftover
   * below 1000. Example: 23650 gives 0, 2, 3 and 650, which is spoken as "twenty and", then "three
   * km and" plus the 600 clip when the total is within MAX_DISTANCE_FOR_METERS_NOTIFICATION,
   * otherwise "three km".
   */
  private List<Integer> getVoicesForContinueNotification(double distance) {
    List<Integer> result = new ArrayList<>();
    final double totalDistance = distance;

    result.add(R.raw.continue_move_and);
    int hundreds = 0;
    // The cast applies before the division, so this is integer division of the truncated distance;
    // 250400 gives 2.
    if (distance / 1000 >= 100) {
      hundreds = (int) distance / 100000;
    }

    // Each step subtracts what it extracted, so the next step sees only the remainder.
    distance -= hundreds * 100000;

    int dozens = 0;
    if (distance / 1000 >= 10) {
      dozens = (int) distance / 10000;
    }
    distance -= dozens * 10000;

    int units = 0;
    if (distance / 1000 >= 1) {
      units = (int) distance /1000;
    }
    distance -= units * 1000;

    int meters = 0;
    if (distance >= 1){
      meters = (int) distance;
    }

    Log.e("Analyser", "hundreds: " + hundreds + ", dozens: " + dozens + ", units: " + units + ", meters: " + meters);

    // Under 1000 only a rounded meters clip follows the opening phrase.
    if (hundreds == 0 && dozens == 0 && units == 0 && meters != 0) {
      result.add(getMetersVoiceForContinueNotification(meters));
      return result;
    }

    // 500,000 and above is spoken with one fixed phrase and nothing finer.
    if (hundreds >= 5) {
      result.add(R.raw.five_hundred_and);
      result.add(R.raw.kilometers);
      return result;
    }
    
    // A hundreds group of 1 to 4 adds its clip and then falls through to the tens and units.
    switch (hundreds) {
      case 1:
        result.add(R.raw.one_hundred_and);
        break;
      case 2:
        result.add(R.raw.two_hundred_and);
        break;
      case 3:
        result.add(R.raw.three_hundred_and);
        break;
      case 4:
        result.add(R.raw.four_hundred_and);
        break;
    }

    // A tens digit of 1 uses a teen clip that already includes the unit, so it returns straight
    // away. For tens of 2 to 9, an exact multiple returns its own clip; otherwise an "and" form is
    // added and the units follow.
    switch (dozens) {
      case 1:
        switch (units) {
          case 0:
            result.add(R.raw.ten_km);
            return result;
          case 1:
            result.add(R.raw.eleven_km);
            return result;
          case 2:
            result.add(R.raw.twelwe_km);
            return result;
          case 3:
            result.add(R.raw.thirteen_km);
            return result;
          case 4:
            result.add(R.raw.fourteen_km);
            return result;
          case 5:
            result.add(R.raw.fifteen_km);
            return result;
          case 6:
            result.add(R.raw.sixteen_km);
            return result;
          case 7:
            result.add(R.raw.seventeen_km);
            return result;
          case 8:
            result.add(R.raw.eighteen_km);
            return result;
          case 9:
            result.add(R.raw.nineteen_km);
            return result;
        }
        break;
      case 2:
        if (units == 0) {
          result.add(R.raw.twenty_km);
          return result;
        } else {
          result.add(R.raw.twenty_and);
        }
        break;
      case 3:
        if (units == 0) {
          result.add(R.raw.thirty_km);
          return result;
        } else {
          result.add(R.raw.thirty_and);
        }
        break;
      case 4:
        if (units == 0) {
          result.add(R.raw.forty_km);
          return result;
        } else {
          result.add(R.raw.fourty_and);
        }
        break;
      case 5:
        if (units == 0) {
          result.add(R.raw.fifty_km);
          return result;
        } else {
          result.add(R.raw.fifty_and);
        }
        break;
      case 6:
        if (units == 0) {
          result.add(R.raw.sixty_km);
          return result;
        } else {
          result.add(R.raw.sixty_and);
        }
        break;
      case 7:
        if (units == 0) {
          result.add(R.raw.seventy_km);
          return result;
        } else {
          result.add(R.raw.seventy_and);
        }
        break;
      case 8:
        if (units == 0) {
          result.add(R.raw.eighty_km);
          return result;
        } else {
          result.add(R.raw.eighty_and);
        }
        break;
      case 9:
        if (units == 0) {
          result.add(R.raw.ninety_km);
          return result;
        } else {
          result.add(R.raw.ninety_and);
        }
        break;
    }

    // A units digit of 0 is reached only when tens is 0. For example, 100000 becomes "one hundred
    // and" plus "kilometers".
    switch (units) {
      case 0:
        if (dozens == 0) {
          result.add(R.raw.kilometers);
          return result;
        }
        break;
      case 1:
        if (meters < 50) {
          result.add(R.raw.one_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          // A leftover of 50 or more is spoken only within the meters limit, so a 2650 total may
          // say "two km and" plus the 600 clip.
          result.add(R.raw.one_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.one_km);
        }
        break;
      case 2:
        if (meters < 50) {
          result.add(R.raw.two_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.two_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.two_km);
        }
        break;
      case 3:
        if (meters < 50) {
          result.add(R.raw.three_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.three_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.three_km);
        }
        break;
      case 4:
        if (meters < 50) {
          result.add(R.raw.four_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.four_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.four_km);
        }
        break;
      case 5:
        if (meters < 50) {
          result.add(R.raw.five_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.five_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.five_km);
        }
        break;
      case 6:
        if (meters < 50) {
          result.add(R.raw.six_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.six_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.six_km);
        }
        break;
      case 7:
        if (meters < 50) {
          result.add(R.raw.seven_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.seven_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.seven_km);
        }
        break;
      case 8:
        if (meters < 50) {
          result.add(R.raw.eight_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.eight_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.eight_km);
        }
        break;
      case 9:
        if (meters < 50) {
          result.add(R.raw.nine_km);
          return result;
        } else if (totalDistance <= AppConstants.MAX_DISTANCE_FOR_METERS_NOTIFICATION) {
          result.add(R.raw.nine_km_and);
          result.add(getMetersVoiceForContinueNotification(meters));
        } else {
          result.add(R.raw.nine_km);
        }
        break;
    }




    return result;
  }

  // Instruction signs: -3..-1 left turns, 0 continue, 1..3 right turns,
  // 4 finish, 5 via point, 6 roundabout, 4003 warning.
  private List<Integer> getVoicesForFirstPlay(NavigationState state, boolean beReady) {
    // Speaks a banded distance phrase first and then the maneuver. A continue sign replaces the
    // whole list with the empty voice, so no distance is spoken for it.
    List<Integer> result = new ArrayList<>();
    if (beReady) {
      result.add(R.raw.be_ready);
    }
    // The bands come from getMetersVoiceNotofication; below 30 it yields the empty voice.
    result.add(getMetersVoiceNotofication(state.getDistanceToTheNextInstruction()));

    switch (state.getNextInstruction().getSign()) {
      case -2:
          result.add(R.raw.turn_left);
        break;
      case 2:
          result.add(R.raw.turn_right);
        break;
      case -3:
        result.add(R.raw.turn_left_sharp);
        break;
      case 3:
        result.add(R.raw.turn_right_sharp);
        break;
      case -1:
        result.add(R.raw.turn_left_slight);
        break;
      case 1:
        result.add(R.raw.turn_right_slight);
        break;
      case Instruction.USE_ROUNDABOUT:
        result.add(R.raw.roundabout_enter);
        result.add(getRoundaboutExitVoice(state.getNextInstruction().exitFromRoundabout()));
        break;
      case AppConstants.BAD_ROAD_SIGNAL:
        result.add(R.raw.be_carefull);
        break;
      case 4:
        result.add(R.raw.arrive_to_destination);
        break;
      case 5:
        result.add(R.raw.arrive_to_middle_point);
        break;
      case 0:
        result.clear();
        result.add(R.raw.empty_voice);
        break;
      default:
        result.add(R.raw.alarm_instruction);
        break;
    }


    return result;
  }

  /**
   * Speaks only the maneuver for the sign it is given. Exit is read only for roundabouts, which
   * lets getVoicesForThenPlay pass the sign of the instruction after next.
   */
  private List<Integer> getVoicesForLastPlay(NavigationState state, int sign, int exit) {
    List<Integer> result = new ArrayList<>();

    switch (sign) {
      case -2:
          result.add(R.raw.turn_left);
        break;
      case 2:
        result.add(R.raw.turn_right);
        break;
      case -3:
        result.add(R.raw.turn_left_sharp);
        break;
      case 3:
        result.add(R.raw.turn_right_sharp);
        break;
      case -1:
        result.add(R.raw.turn_left_slight);
        break;
      case 1:
        result.add(R.raw.turn_right_slight);
        break;
      case Instruction.USE_ROUNDABOUT:
        result.add(R.raw.roundabout_enter);
        result.add(getRoundaboutExitVoice(exit));
        break;
      case AppConstants.BAD_ROAD_SIGNAL:
        result.add(R.raw.be_carefull);
        break;
      case 5:
        result.add(R.raw.you_arrive_to_miidle_point);
        break;
      case 0:
        result.add(R.raw.empty_voice);
        break;
      case 4:
        result.add(R.raw.finish_voice);
        // Marking the state finished here is what makes onUpdate stop the service after this
        // update's prompts and broadcast.
        state.setOnFinish(true);
        break;
      default:
        result.add(R.raw.alarm_instruction);
        break;
    }


    return result;
  }

  private Uri getUriForPlayAlarm(int sign) {
    Uri uri = null;
    switch (sign) {
      case -2:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case 2:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case -3:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case 3:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case -1:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case 1:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case Instruction.USE_ROUNDABOUT:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case AppConstants.BAD_ROAD_SIGNAL:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492883");
        break;
      case 4:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case 5:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      case 0:
        uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131492884");
        break;
      default:
        break;
    }

    return uri;
  }

  @Override
  public void saveRouteHandling(boolean success) {

  }

  /**
   * Fine location updates start only once a helper reports that its provider is available.
   */
  @Override
  public void available(LocationHelper locationHelper) {
    Log.e("available", "" + locationHelper);
    locationHelper.startLocationUpdatesFine();
  }

  /**
   * Only a failing helper whose type is "google-play" triggers a fallback; failures from other
   * helper types leave things as they are.
   */
  @Override
  public void unavailable(LocationHelper locationHelper) {
    Log.e("unavailable", "" + locationHelper);
    if (locationHelper.type().equals("google-play")) {
      if (this.locationHelper != null) this.locationHelper.destroy();
      // The overload with an explicit type asks for the native helper. GPS is enabled only if the
      // helper created really reports that type.
      this.locationHelper = LocationHelper.of(((DalmenoApplication) getApplication()), LocationHelper.NATIVE, this, this);
      if (this.locationHelper.type().equals(LocationHelper.NATIVE)) {
        ((LocationHelperNative) this.locationHelper).enableGPS();
      }
    }
  }

  /**
   * Started-only service: binding is not supported, and clients talk to it through intents and
   * application-level listeners.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registered for the whole service lifetime; onDestroy unregisters the same receiver object.
    registerReceiver(this.debugBroadcastReceiver, new IntentFilter(ACTION_DEBUG_LOCATION_UPDATE), getPackageName() + ".permission.DEBUG_LOCATION", null);

    this.dbAdapter = null;
    this.db = null;

    // Opening failures are logged and not rethrown, so the service still runs navigation without a
    // writable database.
    try {
      this.dbAdapter = DBAdapter.getInstance(this);
      this.db = dbAdapter.openToWrite();
    } catch (SQLException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onDestroy() {
    // Unregistering the receiver balances onCreate, since unregistering a receiver that was never
    // registered throws.
    unregisterReceiver(this.debugBroadcastReceiver);
    if (this.db != null && this.db.isOpen()) {
      this.db.close();
    }
    super.onDestroy();
  }

  /**
   * Builds a custom notification from the navigation state last stored in the application, with an
   * icon and text for the next instruction. Without an instruction, it uses a fixed title and a
   * default icon.
   */
  @TargetApi(21)
  private void updateNotification(boolean alreadyForeground) {
    NavigationState navigationState = ((DalmenoApplication) getApplication()).getNavigationState().navigationState;

    String contentTitle;
    Bitmap instructionBitmap;
    if ((navigationState != null) && (navigationState.getNextInstruction() != null)) {
      instructionBitmap = AppService.getInstructionBitmap(this, navigationState.getNextInstruction().getSign());
      contentTitle = navigationState.getNextInstruction().getText();
    } else {
      contentTitle = "Dalmeno Navigation";
      instructionBitmap = AppService.getInstructionBitmap(this, 101);
    }

    // All three pending intents use request code 0 but differ in target or action, so each keeps
    // its own identity instead of replacing the others.
    PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), NavigationService.class).setAction(NavigationService.ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);

    PendingIntent resultIntentPlayPause = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), NavigationService.class).setAction(NavigationService.ACTION_TOGGLE), PendingIntent.FLAG_UPDATE_CURRENT);

    // Tapping the notification body opens the navigator activity; the stop and play/pause buttons
    // send actions back to this service.
    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), NavigatorActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

    RemoteViews rv = new RemoteViews("com.bvblogic.dalmeno", R.layout.notification);

    rv.setImageViewBitmap(R.id.cover, instructionBitmap);
    rv.setTextViewText(R.id.songName, contentTitle);
    rv.setImageViewResource(R.id.play_pause, this.isPlaying ? R.drawable.dark_pause_large : R.drawable.dark_play_large);
    rv.setContentDescription(R.id.play_pause, getString(this.isPlaying ? R.string.service_pause : R.string.service_resume));

    rv.setOnClickPendingIntent(R.id.play_pause, resultIntentPlayPause);
    rv.setOnClickPendingIntent(R.id.stop, deleteIntent);

    rv.setOnClickPendingIntent(R.id.content, pendingIntent);

    // The channel id must match the channel created below. Auto-cancel is enabled only while
    // paused, the notification stays ongoing, and dismissing it sends the stop action.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.dalmeno")
            .setSmallIcon(R.drawable.notification_icon)
            .setTicker("Navigation Started")
            .setAutoCancel(!this.isPlaying)
            .setOngoing(true)
            .setDeleteIntent(deleteIntent)
            .setSound(null)
            .setContent(rv);

    // Public visibility shows the full notification on the lock screen from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = builder.build();

    // This runs on every update; creating a channel with an existing id does not add a duplicate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(
              new NotificationChannel("com.dalmeno", "Background Service", NotificationManager.IMPORTANCE_LOW));
    }

    // Only a start with a new route passes false and enters the foreground; pause, resume and
    // navigation updates reuse the notification id to replace it.
    if (alreadyForeground) {
      notificationManager.notify(NOTIFICATION_ID, notification);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Delivers a Location carried in the broadcast's "location" extra through the same path as a
   * real fix, including the isPlaying check.
   */
  private BroadcastReceiver debugBroadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Location location = intent.getParcelableExtra("location");
      onLocationChanged(location);
    }
  };

  /**
   * When the app's task is removed from recents, the service starts DummyActivity in a new task.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Intent intent = new Intent(NavigationService.this, DummyActivity.class);
    // A new-task flag is required when starting an activity from a non-activity context such as
    // the application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getApplicationContext().startActivity(intent);
  }

  /**
   * Writes one row of longitude, latitude and velocity into the velocities table; it returns true
   * whatever the insert yields.
   */
  private boolean saveVelocityToDB(Coordinate coordinate, double velocity) {
    ContentValues initialValues = new ContentValues();

    // Coordinates are stored as x for longitude and y for latitude, matching how onLocationChanged
    // builds them.
    initialValues.put("longitude", coordinate.x);
    initialValues.put("latitude", coordinate.y);
    // Velocity is narrowed to float before storage.
    initialValues.put("velocity", (float)velocity);

    // A handle closed elsewhere is reopened before the insert; a reopen failure is only logged.
    try {
      if (!this.db.isOpen()) {
        this.db = dbAdapter.openToWrite();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }

    // SQLiteDatabase.insert returns -1 on failure instead of throwing; that row id is only logged.
    long rowID = this.db.insert("velocities", null, initialValues);
    Log.e("writeToDB", "velocities: rowId: "+rowID);

    return true;
  }

  /**
   * Exits 1 to 6 have their own clips; any other exit falls back to the generic alarm clip.
   */
  private int getRoundaboutExitVoice(int exit) {
    switch (exit) {
      case 1:
        return R.raw.use_1_exit;
      case 2:
        return R.raw.use_2_exit;
      case 3:
        return R.raw.use_3_exit;
      case 4:
        return R.raw.use_4_exit;
      case 5:
        return R.raw.use_5_exit;
      case 6:
        return R.raw.use_6_exit;
      default:
        return R.raw.alarm_instruction;
    }
  }

  /**
   * Rounds down to a hundred band, so 650 gives the 600 clip. Everything under 200, including 50
   * to 99, gives the 100 clip; callers pass the remainder below 1000.
   */
  private int getMetersVoiceForContinueNotification(int meters) {
    if (meters < 1000 && meters >= 900) {
      return R.raw.m900;
    } else if (meters < 900 && meters >= 800) {
      return R.raw.m800;
    } else if (meters < 800 && meters >= 700) {
      return R.raw.m700;
    } else if (meters < 700 && meters >= 600) {
      return R.raw.m600;
    } else if (meters < 600 && meters >= 500) {
      return R.raw.m500;
    } else if (meters < 500 && meters >= 400) {
      return R.raw.m400;
    } else if (meters < 400 && meters >= 300) {
      return R.raw.m300;
    } else if (meters < 300 && meters >= 200) {
      return R.raw.m200;

    } else {
      return R.raw.m100;
    }
  }

  /**
   * Bands are 100 wide from 600 up to 1200 and above, and 50 wide from 100 to 600; for example 420
   * gives the 400 clip. Values of 50 to 99 and 30 to 49 get their own clips, and anything under 30
   * is silent.
   */
  private int getMetersVoiceNotofication(double distance) {
    if (distance >= 1200) {
      return R.raw.after_1200m;
    } else if (distance < 1200 && distance >= 1100) {
      return R.raw.after_1100m;
    } else if (distance < 1100 && distance >= 1000) {
      return R.raw.after_1000m;
    } else if (distance < 1000 && distance >= 900) {
      return R.raw.after_900m;
    } else if (distance < 900 && distance >= 800) {
      return R.raw.after_800m;
    } else if (distance < 800 && distance >= 700) {
      return R.raw.after_700m;
    } else if (distance < 700 && distance >= 600) {
      return R.raw.after_600m;
    } else if (distance < 600 && distance >= 550) {
      return R.raw.after_550m;
    } else if (distance < 550 && distance >= 500) {
      return R.raw.after_500m;
    } else if (distance < 500 && distance >= 450) {
      return R.raw.after_450m;
    } else if (distance < 450 && distance >= 400) {
      return R.raw.after_400m;
    } else if (distance < 400 && distance >= 350) {
      return R.raw.after_350m;
    } else if (distance < 350 && distance >= 300) {
      return R.raw.after_300m;
    } else if (distance < 300 && distance >= 250) {
      return R.raw.after_250m;
    } else if (distance < 250 && distance >= 200) {
      return R.raw.after_200m;
    } else if (distance < 200 && distance >= 150) {
      return R.raw.after_150m;
    } else if (distance < 150 && distance >= 100) {
      return R.raw.after_100m;
    } else if (distance < 100 && distance >= 50) {
      return R.raw.after_50m;
    } else if (distance < 50 && distance >= 30) {
      return R.raw.after_30m;
    } else {
      return R.raw.empty_voice;
    }
  }
}
