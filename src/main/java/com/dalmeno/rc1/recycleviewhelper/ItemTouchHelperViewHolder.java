/*
 * View holder hooks called on drag or swipe selection and on release.
 */
package com.dalmeno.rc1.recycleviewhelper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();

}
