/*
 * Declares a single callback through which implementers receive NavigationState updates.
 */
package com.dalmeno.navigator;

public interface NavigationListener {

	public void onUpdate(NavigationState state);

}
