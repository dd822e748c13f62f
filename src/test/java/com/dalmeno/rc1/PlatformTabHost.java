package com.dalmeno.rc1;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost run under Robolectric, in place of Robolectric's stand-in, which keeps its tabs
 * to itself: the routes screen styles and hides the real tab views.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

    /** The platform's TabSpec, likewise. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
