/*
 * Declares one callback that returns a boolean answer to the caller that invokes it.
 */
package com.dalmeno.rc1.interfaces;

public interface BackPressListener {
    boolean onBackPressed();
}
