/*
 * Callbacks for a drawer view opening, closing and sliding, with its slide offset.
 */
package com.dalmeno.rc1.interfaces;

import android.view.View;

public interface DrawerListener {

    public void onDrawerOpened(View drawerView);

    public void onDrawerClosed(View drawerView);

    public void onDrawerSlide(View drawerView, float slideOffset);
}
