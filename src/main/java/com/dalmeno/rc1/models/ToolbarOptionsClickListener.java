/*
 * Callback that receives the toolbar menu item the user selected.
 */
package com.dalmeno.rc1.models;

import android.view.MenuItem;

public interface ToolbarOptionsClickListener {
    void onOptionClick(MenuItem item);
}
