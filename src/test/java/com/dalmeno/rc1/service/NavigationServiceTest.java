/*
 * Drives NavigationService with simulated GPS fixes along a route loaded through RouteWdao. It
 * checks instruction progress, the finish, the rebuild after a detour, the upload of stored
 * speeds, and the navigation screen. startNavigation runs before each test: it starts the server,
 * gives Robolectric the voice clips' durations, loads a car route from FROM to TO, and starts the
 * service with it. The running state is then read from app.getNavigationState(). fix delivers one
 * location and moves the main looper on by a second, while drive lays fixes along a polyline;
 * velocities counts the rows of the stored speed table.
 */
package com.dalmeno.rc1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.Route;
import com.dalmeno.gh.web.dao.RouteWdao;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.activity.NavigatorActivity;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.utils.GetAllVelocityFromDBAsyncTask;
import com.dalmeno.standin.StandInServer;
import com.dalmeno.util.GeometryUtil;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {
    // from Franka Street, on the extract's west edge, to Dnistrovska Street, two streets east and four north
    private static final Coordinate FROM = new Coordinate(24.7421, 48.9127 - 2 * 0.00135);
    /**
     * FROM is longitude 24.7421, latitude 48.91 (48.9127 - 0.0027), and TO is 24.7461, 48.9154;
     * JTS coordinates are (longitude, latitude).
     */
    private static final Coordinate TO = new Coordinate(24.7461, 48.9127 + 2 * 0.00135);

    private DalmenoApplication app;
    private NavigationService service;

    @Before
    public void startNavigation() throws Exception {
        StandInServer.start();
        app = (DalmenoApplication) RuntimeEnvironment.getApplication();
        readVoiceClips();
        // The first route of the loaded list is the one navigated.
        Route route = new RouteWdao(new Route()).load("en_US", true, false, 0, "car", "fastest", -1, 0, FROM, TO).toDomain().get(0);
        Intent start = new Intent(app, NavigationService.class).setAction(NavigationService.ACTION_START).putExtra("route", route);
        // buildService with create() only creates the service, so onStartCommand is called by
        // hand, and idle() runs the work it posts to the main thread.
        service = Robolectric.buildService(NavigationService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives Robolectric's media reader each voice clip's length, read from its WAV header, as the device's reads it. */
    private void readVoiceClips() throws Exception {
        // Every field of R.raw is a static int resource id, so getInt takes null as its object.
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            // The first 44 bytes are read as a WAV header; readFully throws if a clip is shorter.
            byte[] header = new byte[44];
            try (InputStream in = app.getResources().openRawResource(id)) {
                new DataInputStream(in).readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // In the WAV header, offset 40 holds the data size and offset 28 the byte rate, both
            // little-endian. The duration is size × 1000 / rate; for example 88,200 bytes at
            // 44,100 bytes a second give 2000 ms. Multiplying by 1000L first keeps the product in
            // a long.
            long millis = wav.getInt(40) * 1000L / wav.getInt(28);
            // The duration is registered under the android.resource URI of the clip's id, so a
            // player that opens the clip by that URI gets this length.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
    }

    /** A GPS fix at the position, a second after the last one; the navigator times its track by the wall clock. */
    private void fix(Coordinate c, long wallMillis) throws InterruptedException {
        // The real sleep moves the wall clock that the navigator times its track by, while idleFor
        // moves the looper's clock one second per fix.
        TimeUnit.MILLISECONDS.sleep(wallMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(c.x);
        location.setLatitude(c.y);
        // Both the wall time and the elapsed realtime are set, so the fix carries current times on
        // either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Robolectric's location manager passes the fix to the registered listeners, and idle()
        // then runs what they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fixes every so many metres along the line, so many wall-clock milliseconds apart. */
    private void drive(Coordinate[] line, double step, long wallMillis) throws InterruptedException {
        for (int i = 1; i < line.length; i++) {
            double length = GeometryUtil.create().orthodromicDistance(line[i - 1], line[i]);
            for (double d = 0; d < length; d += step)
                fix(new Coordinate(line[i - 1].x + (line[i].x - line[i - 1].x) * d / length, line[i - 1].y + (line[i].y - line[i - 1].y) * d / length), wallMillis);
        }
        fix(line[line.length - 1], wallMillis);
    }

    @Test
    public void fixesAlongTheRouteFollowItsInstructionsToTheFinish() throws Exception {
        Route route = app.getNavigationState().navigationState.getRoute();
        assertTrue(route.getInstructions().length > 2);
        Coordinate[] line = route.getGeometry().getCoordinates();

        // copyOfRange excludes its end, so the +1 takes the line up to and including the point
        // where instruction 1 starts.
        drive(Arrays.copyOfRange(line, 0, route.getInstructions()[1].getStartIndex() + 1), 10, 0);
        assertTrue(app.getNavigationState().navigationState.getCurrentInstructionIndex() >= 1);

        // The second leg starts again at that same point and runs to the end of the line.
        drive(Arrays.copyOfRange(line, route.getInstructions()[1].getStartIndex(), line.length), 10, 0);
        // Reaching the finish clears the navigation state and makes the service stop itself.
        assertNull(app.getNavigationState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void detourRebuildsTheRouteFromWhereTheCarIs() throws Exception {
        fix(FROM, 0);
        // 11 s later, 150 m and then 250 m east of the route, along Shevchenka Street
        Coordinate away = new Coordinate(FROM.x + 0.002, 48.9127 - 3.5 * 0.00135);
        // away is longitude 24.7441 (FROM.x + 0.002) and latitude 48.907975 (48.9127 - 0.004725);
        // the 11,000 ms sleep comes before this fix.
        fix(away, 11000);
        fix(new Coordinate(away.x + 0.0014, away.y), 0);
        // The rebuild is asynchronous. The loop polls up to 200 times, 20 ms apart, about 4 s in
        // all, while the route's first point is still within 0.001 degrees of FROM.
        for (int i = 0; i < 200 && app.getNavigationState().navigationState.getRoute().getGeometry().getCoordinateN(0).distance(FROM) < 0.001; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Coordinate newStart = app.getNavigationState().navigationState.getRoute().getGeometry().getCoordinateN(0);
        // The new route must start within 0.0005 degrees of the last fix, not of the first point
        // off the route.
        assertEquals(away.x + 0.0014, newStart.x, 0.0005);
        assertEquals(away.y, newStart.y, 0.0005);
    }

    @Test
    public void speedsStoredWhileDrivingReachTheServer() throws Exception {
        // The route's first two points make up its first segment. Fixes 7 m and 1000 wall-clock ms
        // apart along it give 7 m a second.
        Route route = app.getNavigationState().navigationState.getRoute();
        // 7 m a second along the route's first street
        drive(Arrays.copyOfRange(route.getGeometry().getCoordinates(), 0, 2), 7, 1000);
        assertTrue(velocities() > 0);

        // get waits up to 30 seconds for the background upload, and idle() then runs its
        // main-thread completion.
        new GetAllVelocityFromDBAsyncTask(app).execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are removed once uploaded, so the table ends empty.
        assertEquals(0, velocities());
        int velocity = Road.web().searchByLngLat(FROM.x, FROM.y + 0.0003, 18).toDomain().getVelocity();
        // The server's stored speed must land between 4 and 7 m/s.
        assertTrue("about 7 m/s: " + velocity, velocity >= 4 && velocity <= 7);
    }

    @Test
    public void navigationScreenShowsTheNextTurnAndItsDistance() throws Exception {
        // Location permission is granted before the activity is set up, so it starts with access
        // to location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        NavigatorActivity screen = Robolectric.buildActivity(NavigatorActivity.class).setup().get();
        fix(FROM, 0);
        TextView distance = (TextView) screen.findViewById(R.id.navigator_activity_top_layout_textviews_layout_distance_textview);
        // After one fix, the distance line already has text and the rating button is shown.
        assertTrue(distance.getText().length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.navigator_activity_rate_btn).getVisibility());
        String street = app.getNavigationState().navigationState.getNextInstruction().getStreetName();
        // The top line names the street of the service's next instruction.
        assertEquals(street, ((TextView) screen.findViewById(R.id.navigator_activity_top_layout_textviews_layout_top_textview)).getText().toString());
        // the notification with the play, pause and stop controls is not blocked
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("com.dalmeno").getImportance());
    }

    private int velocities() {
        // Counts every row of the "velocities" table and closes the cursor afterwards.
        Cursor cursor = DBAdapter.getInstance(app).openToRead().query("velocities", null, null, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }
}
