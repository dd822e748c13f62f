/*
 * Declares one callback that takes no arguments and returns nothing, for callers to invoke.
 */
package com.dalmeno.rc1.interfaces;

public interface FragmentLoginListener {
    public void onLoginFromFragment();
}
