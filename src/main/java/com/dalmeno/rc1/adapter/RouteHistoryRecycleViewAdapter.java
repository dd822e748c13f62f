/*
 * Shows routes in a RecyclerView, where each row is either a date header or a route with its
 * endpoints, distance, time and travel-mode icon, and handles swipe-to-delete through the
 * ItemTouchHelperAdapter callbacks. The current mode decides what a tap does and how a swipe
 * deletes. In history mode the fragment removes the route from its database at once. In my-routes
 * mode the row disappears locally and a Snackbar offers undo before a RouteDeleteAsynkTask is
 * started. Binding, click listeners, swipes and undo all read and change the same list, so each
 * change to it is paired with a notify call.
 */
package com.dalmeno.rc1.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.rc1.fragment.RoutesFragment;
import com.dalmeno.rc1.models.RouteHistoryListViwObject;
import com.dalmeno.rc1.recycleviewhelper.ItemTouchHelperAdapter;
import com.dalmeno.rc1.recycleviewhelper.ItemTouchHelperViewHolder;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.RouteDeleteAsynkTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RouteHistoryRecycleViewAdapter extends
        RecyclerView.Adapter<RouteHistoryRecycleViewAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Compared only by equality against the two constants below; starts in history mode until
     * updateAdapter supplies another.
     */
    private int mode = HISTORY_LIST_MODE;
    public static final int HISTORY_LIST_MODE = 0b101110000;
    public static final int MY_ROUTES_LIST_MODE = 0b101110010;

    /**
     * The constructor keeps the caller's list itself, while updateAdapter replaces it with a
     * private copy; getItems hands out whichever is current.
     */
    private List<RouteHistoryListViwObject> itemsList;
    private RoutesFragment fragment;
    private Activity activity;

    public RouteHistoryRecycleViewAdapter(Activity activity, RoutesFragment fragment,
                                          List<RouteHistoryListViwObject> itemsList) {
        this.activity = activity;
        this.fragment = fragment;
        this.itemsList = itemsList;
    }

    public void updateAdapter(List<RouteHistoryListViwObject> itemsList, int mode) {
        // The new list is created before copying, and the parameter still points at the old one.
        // Passing the current list back in, as the undo handler does, therefore copies its
        // contents rather than emptying it.
        this.itemsList = new ArrayList<>(0);
        this.itemsList.addAll(itemsList);
        this.mode = mode;
        // Redraws every row, since the whole list and possibly the mode have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    @Override
    public void onItemDismiss(final int position) {
        // History deletes take effect immediately with no undo, and header rows are never deleted.
        if (mode == HISTORY_LIST_MODE){
            if (!itemsList.get(position).getIsHeader()){
                fragment.deleteRouteFromDB(itemsList.get(position));
                itemsList.remove(position);
                notifyItemRemoved(position);
            } else {
                // A swiped header stays in the list, so the row is rebound to slide it back into
                // place.
                notifyItemChanged(position);
            }

        } else {
            // Kept so the undo action and the delayed delete can still reach the route after it
            // has left the list.
            final RouteHistoryListViwObject tempObject = itemsList.get(position);

            itemsList.remove(position);
            notifyItemRemoved(position);

            // The Snackbar is anchored to the activity's view with id main.
            Snackbar snackbar = Snackbar
                    .make(activity.findViewById(R.id.main),
                            activity.getResources().getString(R.string.route_was_deleted),
                            Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Puts the route back at its old index, then updateAdapter copies the
                            // list and redraws all rows in my-routes mode.
                            itemsList.add(position, tempObject);
                            updateAdapter(itemsList, MY_ROUTES_LIST_MODE);
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Only a dismissal caused by the UNDO action counts as clicked; timeout,
                    // swipe, replacement by another Snackbar or a manual dismiss all lead to
                    // deletion.
                    boolean isClicked = false;
                    switch(event){
                        case Snackbar.Callback.DISMISS_EVENT_ACTION:
                            //Handle snackbar action being hit.
                            isClicked = true;
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_TIMEOUT:
                            //Snackbar.LENGTH_LONG has expired.
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_SWIPE:
                            // The snackbar was swiped away.
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE:
                            // The previous snackbar closed in order to show the new one.
                            break;
                        case Snackbar.Callback.DISMISS_EVENT_MANUAL:
                            // snackbar.dismiss() was called.
                            break;
                    }
                    // Unless undone, delete the route for good
                    if (!isClicked){
                        // The task receives this adapter together with the index and route
                        // captured at swipe time.
                        new RouteDeleteAsynkTask(
                                RouteHistoryRecycleViewAdapter.this, position, tempObject).execute();
                    }
                }
            });
            snackbar.show();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false reports that no move took place, so rows cannot be reordered by
        // dragging.
        return false;
    }



    /**
     * View holder for a route list row, showing either a date header or the route details.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder{

        public final RelativeLayout headerLayout;
        public final TextView textTV;

        public final RelativeLayout itemsLayout;
        public final TextView fromTopTextTV;
        public final TextView fromBottomTextTV;
        public final TextView toTopTextTV;
        public final TextView toBottomTextTV;
        public final TextView distanceTV;
        public final TextView timeTV;
        public final ImageButton carBtn;


        /**
         * The header section and the route-details section live in one inflated layout, and
         * binding shows one while hiding the other.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            headerLayout = (RelativeLayout) itemView
                    .findViewById(R.id.navig_act_routes_history_list_item_headers_layout);
            itemsLayout = (RelativeLayout) itemView
                    .findViewById(R.id.details_layout_mainItems_layout);
            textTV = (TextView) itemView.findViewById(R.id.history_list_header_textview);
            fromTopTextTV = (TextView) itemView
                    .findViewById(R.id.history_listview_fierst_point_top_tv);
            fromBottomTextTV = (TextView) itemView
                    .findViewById(R.id.history_listview_fierst_point_bottom_tv);
            toTopTextTV = (TextView) itemView
                    .findViewById(R.id.history_listview_secon_point_top_tv);
            toBottomTextTV = (TextView) itemView
                    .findViewById(R.id.history_listview_secon_point_bottom_tv);
            carBtn = (ImageButton) itemView.findViewById(R.id.history_listview_car_btn);
            distanceTV = (TextView) itemView
                    .findViewById(R.id.history_listview_distance_textview);
            timeTV = (TextView) itemView.findViewById(R.id.history_listview_time_textview);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is being touched; onItemClear resets it to 0, which is a
            // fully transparent colour.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row, header or not, uses this single layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.navig_activ_routes_history_list_item_test, parent, false);
        return new ItemViewHolder(view);
    }

    public RouteHistoryListViwObject getItem(int position){
        return itemsList.get(position);
    }

    /**
     * Returns the live list rather than a copy, so callers that change it must notify the adapter
     * themselves.
     */
    public List<RouteHistoryListViwObject> getItems(){
        return itemsList;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        if (itemsList.get(position).getIsHeader()) {
            // Holders are recycled, so a listener left over from an earlier route row must be
            // cleared or tapping a header would build a route.
            holder.itemView.setOnClickListener(null);
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.itemsLayout.setVisibility(View.GONE);
            Date dateOfToday = new Date();
            // Both calendars come from the deprecated Date getters, which give year minus 1900 and
            // a zero-based month for both dates. The offsets match, so the day-level comparison
            // holds and the time of day is dropped.
            GregorianCalendar gCalendarForTODAY = new GregorianCalendar(
                    dateOfToday.getYear(), dateOfToday.getMonth(), dateOfToday.getDate());
            Date checkDate = new Date(itemsList.get(position).getRoute().getDate());
            GregorianCalendar gCalendarForCurrentDate = new GregorianCalendar(
                    checkDate.getYear(),
                    checkDate.getMonth(),
                    checkDate.getDate()
            );
            // Equal only when year, month and day all match, so any route from earlier today shows
            // the localized today label.
            if (gCalendarForTODAY.compareTo(gCalendarForCurrentDate) == 0) {
                holder.textTV.setText(activity.getResources().getString(R.string.today));
            } else {
                java.text.DateFormat dateForm = new SimpleDateFormat(
                        "EEEE, dd MMMM yyyy",
                        Locale.getDefault()
                );
                String strDate = dateForm.format(checkDate);
                // Upper-cases only the first character, so a weekday name that the default locale
                // writes in lowercase gets a capital while the rest stays as formatted.
                strDate = strDate.substring(0, 1).toUpperCase(Locale.getDefault()) + strDate.substring(1);
                holder.textTV.setText(strDate);
            }
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps act only when the offline preference is set or AppService reports a
                    // connection; otherwise they are ignored.
                    if (Preferences.of(activity).isOffline() ||
                            AppService.isOnline(activity, activity)) {
                        if (mode == HISTORY_LIST_MODE){
                            // The position is read at tap time rather than captured at bind time,
                            // so it stays correct after rows above have been removed.
                            fragment.buildRouteFromHistoryRecycleView(itemsList.get(holder.getAdapterPosition()));
                        } else if (mode == MY_ROUTES_LIST_MODE){
                            fragment.buildRouteFromMyRoutesRecycleView(itemsList.get(holder.getAdapterPosition()));
                        }
                    }
                }
            });
            holder.headerLayout.setVisibility(View.GONE);
            holder.itemsLayout.setVisibility(View.VISIBLE);
            holder.fromTopTextTV
                    .setText(itemsList.get(position).getRoute().getFromTopText());
            holder.fromBottomTextTV
                    .setText(itemsList.get(position).getRoute().getFromBottomText());
            holder.toTopTextTV
                    .setText(itemsList.get(position).getRoute().getToTopText());
            holder.toBottomTextTV
                    .setText(itemsList.get(position).getRoute().getToBottomText());
            holder.distanceTV
                    .setText(itemsList.get(position).getRoute().getDistance());
            holder.timeTV
                    .setText(itemsList.get(position).getRoute().getTime());
            // "fastest" gets the car icon, "roadrating" the other mode icon, and every other
            // weighting falls back to the foot icon.
            if (itemsList.get(position).getRoute().getWeighting().equals("fastest")) {
                holder.carBtn.setBackgroundResource(R.drawable.ico_tab_carmode);
            } else if (itemsList.get(position).getRoute().getWeighting().equals("roadrating")) {
                holder.carBtn.setBackgroundResource(R.drawable.ico_tab_navizormode);
            } else {
                holder.carBtn.setBackgroundResource(R.drawable.ico_tab_footmode);
            }
            // Disabled so the icon only shows the travel mode and does not take taps.
            holder.carBtn.setEnabled(false);
        }
    }

    /**
     * Left empty, so nothing happens after a move.
     */
    @Override
    public void onItemMoved() {
    }
}
