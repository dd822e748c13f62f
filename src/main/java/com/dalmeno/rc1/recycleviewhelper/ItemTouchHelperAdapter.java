package com.dalmeno.rc1.recycleviewhelper;

public interface ItemTouchHelperAdapter {

    /**
     *  Вызывается, когда вы в свайпе активного item-а
     *
     * @param positionViewHolder позиция item-а в списке
     */

    void onItemDismiss(int positionViewHolder);
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemMoved();

}
