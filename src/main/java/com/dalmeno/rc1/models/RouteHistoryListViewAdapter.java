/*
 * Shows route history as one list that mixes date header rows with route rows, both drawn from a
 * single layout. Depending on getIsHeader, either the header part or the route part of that layout
 * is hidden. Like NavigatorListAdapter, it passes no objects to ArrayAdapter and serves add,
 * remove, addAll, getCount and getItem from the caller's itemsList. Header rows print either the
 * today string or a localized full date, and route rows fill in the endpoints, distance, time and
 * a mode icon chosen by the weighting.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RouteHistoryListViewAdapter extends ArrayAdapter<RouteHistoryListViwObject> {
    private List <RouteHistoryListViwObject> itemsList;
    private Activity activity;
    private Context context;
    /**
     * Counts getView calls for the debug log only; it grows on every call and is never reset.
     */
    private int getViewCount = 0;


    public RouteHistoryListViewAdapter(Activity activity, Context context, List<RouteHistoryListViwObject> itemsList) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's.
        super(context, 0);
        this.activity = activity;
        this.context = context;
        this.itemsList = itemsList;

    }

    @Override
    public void add(RouteHistoryListViwObject object) {
        itemsList.add(object);
    }

    @Override
    public void remove(RouteHistoryListViwObject object) {
        itemsList.remove(object);
    }

    @Override
    public void addAll(Collection<? extends RouteHistoryListViwObject> collection) {
        // Replaces the list contents instead of appending; like add and remove it does not notify,
        // so the caller must.
        itemsList.clear();
        itemsList.addAll(collection);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public RouteHistoryListViwObject getItem(int i) {
        return itemsList.get(i);
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Log.d("getView", "getViewCount: "+getViewCount+++", "+" isHeadre: "+itemsList.get(i).getIsHeader());
        if (null == view) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.navig_activ_routes_history_list_item_test, viewGroup, false);

        }

        RelativeLayout headersLayout = (RelativeLayout) view.findViewById(R.id.navig_act_routes_history_list_item_headers_layout);
        RelativeLayout routesItemLayout = (RelativeLayout) view.findViewById(R.id.details_layout_mainItems_layout);

        // Both parts are switched on every call, because a recycled view may come from the other
        // kind of row.
        if (itemsList.get(i).getIsHeader()) {
            headersLayout.setVisibility(View.VISIBLE);
            routesItemLayout.setVisibility(View.GONE);
            TextView headerTextView = (TextView) view.findViewById(R.id.history_list_header_textview);

            // Today and the route date are both cut down to year, month and day with the same Date
            // getters, so the offsets those getters use cancel out and the time of day is ignored;
            // a route from earlier today compares equal to now.
            Date date = new Date();
            GregorianCalendar today = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDate());

            // The route's getDate value is read as milliseconds since the epoch.
            Date routeDate = new Date(itemsList.get(i).getRoute().getDate());
            GregorianCalendar routeDay = new GregorianCalendar(routeDate.getYear(), routeDate.getMonth(), routeDate.getDate());
            if (today.compareTo(routeDay) == 0) {
                headerTextView.setText(context.getResources().getString(R.string.today));
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
                String header = simpleDateFormat.format(routeDate);

                // Upper-cases the first letter, since some locales format weekday names in
                // lowercase.
                header = header.substring(0, 1).toUpperCase(Locale.getDefault()) + header.substring(1);
                headerTextView.setText(header);
            }

        } else {
            TextView firstPointTopTextView;
            TextView firstPointBottomTextView;
            TextView secondPointTopTextView;
            TextView secondPointBottomTextView;
            ImageButton carImageButton;
            TextView distanseTextView;
            TextView timeTextView;

            headersLayout.setVisibility(View.GONE);
            routesItemLayout.setVisibility(View.VISIBLE);

            firstPointTopTextView = (TextView) view.findViewById(R.id.history_listview_fierst_point_top_tv);
            firstPointBottomTextView = (TextView) view.findViewById(R.id.history_listview_fierst_point_bottom_tv);
            secondPointTopTextView = (TextView) view.findViewById(R.id.history_listview_secon_point_top_tv);
            secondPointBottomTextView = (TextView) view.findViewById(R.id.history_listview_secon_point_bottom_tv);
            carImageButton = (ImageButton) view.findViewById(R.id.history_listview_car_btn);
            distanseTextView = (TextView) view.findViewById(R.id.history_listview_distance_textview);
            timeTextView = (TextView) view.findViewById(R.id.history_listview_time_textview);

            firstPointTopTextView.setText(itemsList.get(i).getRoute().getFromTopText());
            firstPointBottomTextView.setText(itemsList.get(i).getRoute().getFromBottomText());
            secondPointTopTextView.setText(itemsList.get(i).getRoute().getToTopText());
            secondPointBottomTextView.setText(itemsList.get(i).getRoute().getToBottomText());
            distanseTextView.setText(itemsList.get(i).getRoute().getDistance());
            timeTextView.setText(itemsList.get(i).getRoute().getTime());

            // The weighting picks the mode icon: "fastest" and "roadrating" each have their own
            // icon, and any other value gets the foot icon. A null weighting would throw here.
            if (itemsList.get(i).getRoute().getWeighting().equals("fastest")) {
                Log.d("ADAPTER", "WEIGHTING: "+itemsList.get(i).getRoute().getWeighting());
                carImageButton.setBackgroundResource(R.drawable.ico_tab_carmode);
            } else if (itemsList.get(i).getRoute().getWeighting().equals("roadrating")) {
                Log.d("ADAPTER", "WEIGHTING: "+itemsList.get(i).getRoute().getWeighting());
                carImageButton.setBackgroundResource(R.drawable.ico_tab_navizormode);
            } else {
                Log.d("ADAPTER", "WEIGHTING: "+itemsList.get(i).getRoute().getWeighting());
                carImageButton.setBackgroundResource(R.drawable.ico_tab_footmode);
            }

            // Disabled so the icon only shows the mode and does not react to taps.
            carImageButton.setEnabled(false);


        }

        return view;
    }
}
