/*
 * Callback interface with one method that receives a NavigationServiceState; implementers decide
 * what to do with each state passed in.
 */
package com.dalmeno.rc1.navigation;

import com.dalmeno.rc1.models.NavigationServiceState;

public interface NavigationStateListener {
    void onNavigationState(NavigationServiceState state);
}
