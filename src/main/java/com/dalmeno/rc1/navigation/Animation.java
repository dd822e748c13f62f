/*
 * Animates a map marker and the map surface toward the latest position and heading, easing each
 * change over 300 ms. Callers give targets through setPosition, setHeading and setVelocity, then
 * call start; the setters only store values and raise flags, and start turns the raised flags into
 * animated properties. onAnimationUpdate applies the interpolated values each frame, and
 * onAnimationEnd snaps to the exact target, clears the flags, picks a zoom from velocity and
 * applies any pending mode switch. In navigation mode the map follows and rotates with the marker;
 * otherwise only the marker moves.
 */
package com.dalmeno.rc1.navigation;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dalmeno.rc1.mapsforge.RotateMarker;
import com.dalmeno.rc1.mapsforge.SurfacedMapView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mapsforge.core.model.LatLong;

public class Animation implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private ValueAnimator animator = new ValueAnimator();
    private final RotateMarker marker;
    private final SurfacedMapView mapView;
    // animation flags
    private AtomicBoolean positionChanged = new AtomicBoolean(false);
    private AtomicBoolean headingChanged = new AtomicBoolean(false);
    /**
     * Starts true, so the map follows and rotates with the marker until setNavigationMode switches
     * it off.
     */
    private AtomicBoolean isNavigationMode = new AtomicBoolean(true);
    /**
     * Set by setNavigationMode and cleared at the end of the next run, when nextNavigationMode is
     * copied into isNavigationMode.
     */
    private AtomicBoolean isChangeMode = new AtomicBoolean(false);
    private AtomicBoolean nextNavigationMode = new AtomicBoolean(false);
    // destination state
    private LatLong position;
    private float heading;
    private double velocity;
    public Animation(SurfacedMapView mapView, RotateMarker marker) {
        this.mapView = mapView;
        this.marker = marker;
        animator.setDuration(300);
        animator.addUpdateListener(this);
        animator.addListener(this);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    public void start() {
        if (animator.isRunning()) {
            // stop where it is, without snapping to the new target
            animator.removeListener(this);
            // The listener is detached during the cancel so onAnimationCancel and onAnimationEnd
            // don't run; the raised flags stay set and the new run starts from the current
            // interpolated state.
            animator.cancel();
            animator.addListener(this);
        }
        ArrayList<PropertyValuesHolder> holders = new ArrayList<PropertyValuesHolder>(3);
        if (positionChanged.get()) {
            LatLong target = this.position;
            LatLong current = marker.getLatLong();
            // A missing endpoint clears the flag, so onAnimationUpdate never asks for a latitude
            // value that was not added.
            if (target == null || current == null) {
                positionChanged.set(false);
            } else {
                // When switching into navigation mode the move starts from the current map center,
                // so the map pans from where it is onto the target.
                if(isChangeMode.get() && nextNavigationMode.get()) {
                    current = mapView.getModel().mapViewPosition.getCenter();
                }
                // Coordinates are animated as integer millionths of a degree, e.g. 48.1234567
                // becomes 48123456 because the cast truncates; onAnimationEnd later sets the exact
                // target.
                holders.add(PropertyValuesHolder.ofInt("latitude", (int) (current.latitude * 1e6),  (int) (target.latitude * 1e6)));
                holders.add(PropertyValuesHolder.ofInt("longitude", (int) (current.longitude * 1e6), (int) (target.longitude * 1e6)));
            }
        }
        if (headingChanged.get()) {
            // In navigation mode the current angle is read back from the surface rotation, negated
            // because rotate() stores -degree.
            float from = isNavigationMode.get() ? - mapView.getLayerManager().getSurfaceRotation() : marker.getHeading();
            float to = this.heading;
            if(isChangeMode.get() && nextNavigationMode.get()) from = 0;
            if(!isChangeMode.get()) {
                float diff = Math.abs(to - from);
                // Takes the short way round: from 170 to -170 differs by 340, so to becomes 1 *
                // (360 - 170) = 190 and the turn is 20 degrees; heading is updated too so
                // onAnimationEnd lands on the same angle.
                if (diff > 180) {
                    to = Math.signum(from) * (360 - Math.abs(to));
                    this.heading = to;
                }
            }
            holders.add(PropertyValuesHolder.ofFloat("heading", from, to));
        }
        // With no raised flag nothing starts, so onAnimationEnd does not run and a pending mode
        // switch waits for a later start.
        if (holders.size() > 0) {
            animator.setValues(holders.toArray(new PropertyValuesHolder[1]));
            animator.start();
        }
    }
    public void setHeading(float heading) {
        headingChanged.set(true);
        this.heading = heading;
    }
    public void setPosition(LatLong latLong) {
        positionChanged.set(true);
        this.position = latLong;
    }
    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }
    /**
     * During a mode switch only the map surface turns, in navigation mode both marker and surface,
     * otherwise only the marker.
     */
    private void rotate(float degree) {
        if(isChangeMode.get()) mapView.getLayerManager().setSurfaceRotation(-degree);
        else if(isNavigationMode.get()) {
            marker.setHeading(-degree);
            mapView.getLayerManager().setSurfaceRotation(-degree);
        }
        else marker.setHeading(-degree);
    }
    /**
     * Only records the requested mode; it takes effect when the next started animation ends.
     */
    public void setNavigationMode(boolean isNavigationMode) {
        isChangeMode.set(true);
        nextNavigationMode.set(isNavigationMode);
    }
    /**
     * Above 22 gives 16, below 3 gives 18 and 3 up to below 22 gives 17, e.g. 10 gives 17; exactly
     * 22 keeps the current zoom level.
     */
    private byte getZoomByVelocity(double velocity) {
        byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();
        if (velocity > 22) zoom = 16;
        else if (velocity < 3) zoom = 18;
        else if (velocity < 22) zoom = 17;
        return zoom;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame divides the interpolated integers by 1e6 to rebuild the LatLong.
        if (positionChanged.get()) {
            double lat = (int) animation.getAnimatedValue("latitude") / 1e6d;
            double lng = (int) animation.getAnimatedValue("longitude") / 1e6d;
            LatLong latLong = new LatLong(lat, lng);
            if(isChangeMode.get() && nextNavigationMode.get()) mapView.getModel().mapViewPosition.setCenter(latLong);
            else if (isNavigationMode.get()) {
                mapView.getModel().mapViewPosition.setCenter(latLong);
                marker.setLatLong(latLong);
            } else marker.setLatLong(latLong);
        }
        if (headingChanged.get()) {
            rotate((float) animation.getAnimatedValue("heading"));
            marker.requestRedraw();
        }
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        // Setting the exact target removes the truncation left by the integer interpolation.
        if (positionChanged.get()) {
            marker.setLatLong(position);
            if (isNavigationMode.get() || (isChangeMode.get() && nextNavigationMode.get())) {
                mapView.getModel().mapViewPosition.setCenter(position);
            } else {
                marker.requestRedraw();
            }
            positionChanged.set(false);
        }
        if (headingChanged.get()) {
            rotate(heading);
            marker.requestRedraw();
            headingChanged.set(false);
        }
        // Navigation mode
        if (isNavigationMode.get()) {
            // Zoom follows the mode in force before any pending switch, since that switch is
            // applied last.
            byte zoom = getZoomByVelocity(velocity);
            if (zoom != mapView.getModel().mapViewPosition.getZoomLevel()) {
                mapView.getModel().mapViewPosition.setZoomLevel(zoom, true);
            }
        }
        // Applying the switch only here keeps isChangeMode true for every frame of the run that
        // performs the transition.
        if(isChangeMode.get()) {
            isNavigationMode.set(nextNavigationMode.get());
            isChangeMode.set(false);
        }
    }
    /**
     * An early end still snaps to the target and clears the flags; start avoids this path by
     * detaching the listener first.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) { }
    @Override
    public void onAnimationRepeat(Animator animation) { }
}
