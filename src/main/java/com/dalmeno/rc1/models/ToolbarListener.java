/*
 * Callbacks a host gives its fragments for the toolbar title, options menu, current fragment,
 * search and starting fragments.
 */
package com.dalmeno.rc1.models;

import android.support.v4.app.Fragment;

public interface ToolbarListener {
    void changeTitle(int titleId);

    void setCurrentFragment(Fragment f);

    Fragment getCurrentFragment();

    void search(SearchListObject searchListObject);

    void reorderOptionsMenu(int... arrOfOptions);

    void startFragment(Class<? extends Fragment> fragment);
}
