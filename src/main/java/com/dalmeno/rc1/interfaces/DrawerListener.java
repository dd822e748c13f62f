package com.dalmeno.rc1.interfaces;

import android.view.View;

public interface DrawerListener {

    public void onDrawerOpened(View navMenu);

    public void onDrawerClosed(View navMenu);

    public void onDrawerSlide(View slideBottom, float offset);
}
