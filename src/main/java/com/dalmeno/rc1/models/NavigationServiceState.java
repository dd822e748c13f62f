/*
 * Immutable snapshot pairing a playback flag with a navigation state; both values are fixed at
 * construction and read through public final fields.
 */
package com.dalmeno.rc1.models;

import com.dalmeno.navigator.NavigationState;

public class NavigationServiceState {
    public final boolean isPlaying;
    public final NavigationState navigationState;

    public NavigationServiceState(final boolean isPlaying,
                                  final NavigationState navigationState) {
        this.isPlaying = isPlaying;
        // Stored as passed, with no null check.
        this.navigationState = navigationState;
    }
}
