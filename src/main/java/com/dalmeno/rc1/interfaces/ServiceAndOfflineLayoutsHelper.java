/*
 * Declares four members: three void methods taking no arguments, and one query that returns a
 * boolean.
 */
package com.dalmeno.rc1.interfaces;

public interface ServiceAndOfflineLayoutsHelper {
    void showOfflineLayout();
    void showOfflineLoginLayout();
    void showServiceLayout();
    boolean isServiceLayoutShown();
}
