/*
 * Renders route instructions as list rows, each showing its text, a distance, an optional time and
 * an icon chosen by the instruction's sign. It keeps its own list instead of ArrayAdapter's
 * storage: the super constructor gets no objects, and add, remove, addAll, getCount and getItem
 * all work on itemsList. itemsList is the list the caller passed in, held directly, so the
 * caller's list and the adapter's contents are the same object.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Instruction;

import java.util.Collection;
import java.util.List;

public class NavigatorListAdapter extends ArrayAdapter<NavigatorListObject> {

    private List <NavigatorListObject> itemsList;
    private int layoutResource;
    private Activity activity;

    public NavigatorListAdapter(Activity activity, Context context, int resource, List<NavigatorListObject> objects) {
        super(context, resource);
        this.activity = activity;
        this.itemsList = objects;
        this.layoutResource = resource;
    }

    @Override
    public void add(NavigatorListObject object) {
        // Changes the shared list only; none of these mutators calls notifyDataSetChanged, so the
        // caller must do that to refresh the view.
        itemsList.add(object);
    }

    @Override
    public void remove(NavigatorListObject object) {
        itemsList.remove(object);
    }

    @Override
    public void addAll(Collection<? extends NavigatorListObject> collection) {
        // Replaces the contents instead of appending to them.
        itemsList.clear();
        itemsList.addAll(collection);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public NavigatorListObject getItem(int i) {
        return itemsList.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view state that getView sets must be set again on each call.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layoutResource, parent, false);
        }

        ImageButton leftBtn = (ImageButton) convertView.findViewById(R.id.navigator_listview_item_left_btn);
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.navigator_listview_item_textview);
        TextView distanceTextView = (TextView) convertView.findViewById(R.id.navigator_listview_item_distance_textview);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.navigator_listview_item_time_textview);

        Log.d("getView", "position "+position+": "+itemsList.get(position).toString());
        descriptionTextView.setText(itemsList.get(position).getText());
        // Distance is made visible again because signs 4 and 5 hide it, and a recycled row may
        // still carry that hidden state.
        distanceTextView.setVisibility(View.VISIBLE);
        distanceTextView.setText(itemsList.get(position).getDistance());
        // The first character of the time decides whether it shows: "0:15" gives "0" and hides the
        // time, while "1:05" shows it. An empty time string would throw here.
        String hours = itemsList.get(position).getTime().substring(0,1);

        if ("0".equals(hours)) {
            timeTextView.setVisibility(View.GONE);
        } else {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(itemsList.get(position).getTime());
        }

        // Instruction sign codes
        switch (itemsList.get(position).getSign()) {
            // Signs 4 and 5 get the orange and blue marker icons and hide the distance; a sign not
            // listed here leaves whatever icon the recycled row already had.
            case 0:
                leftBtn.setImageResource(R.drawable.ico_straight);
                break;
            case -2:
                leftBtn.setImageResource(R.drawable.ico_left);
                break;
            case 2:
                leftBtn.setImageResource(R.drawable.ico_right);
                break;
            case Instruction.USE_ROUNDABOUT:
                leftBtn.setImageResource(R.drawable.ico_circle);
                break;
            case 4:
                leftBtn.setImageResource(R.drawable.marker_map_orange_normal);
                distanceTextView.setVisibility(View.INVISIBLE);
                break;
            case 5:
                leftBtn.setImageResource(R.drawable.marker_map_blue_normal);
                distanceTextView.setVisibility(View.INVISIBLE);
                break;
            case -1:
                leftBtn.setImageResource(R.drawable.ico_left_smooth);
                break;
            case 1:
                leftBtn.setImageResource(R.drawable.ico_right_smooth);
                break;
            case -3:
                leftBtn.setImageResource(R.drawable.ico_left_sharp);
                break;
            case 3:
                leftBtn.setImageResource(R.drawable.ico_right_sharp);
                break;
        }

        return convertView;
    }
}
