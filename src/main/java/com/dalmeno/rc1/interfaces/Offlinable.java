/*
 * Declares one callback that carries a single boolean isOffline flag to the implementer.
 */
package com.dalmeno.rc1.interfaces;

public interface Offlinable {
    public void modeChanged(boolean isOffline);
}
