/*
 * Binds a list of search results to list rows, each showing the result's private name above its
 * secondary name. The superclass is given no items; add, getCount and getItem are overridden to
 * work on the caller's list, which the adapter holds by reference, so the caller's later changes
 * to that list appear on the next refresh.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<SearchListObject> {
    private List<SearchListObject> itemsList;
    private Context context;
    private int layoutResource;

    public SearchListAdapter(Context context, int layoutResource, List<SearchListObject> itemsList) {
        super(context, layoutResource);

        this.context = context;
        this.itemsList = itemsList;
        this.layoutResource = layoutResource;
    }

    @Override
    public void add(SearchListObject object) {
        // Appends to the shared list without calling notifyDataSetChanged.
        itemsList.add(object);
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public SearchListObject getItem(int i) {
        return itemsList.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a row
        // is first inflated.
        if (row == null) {
            // context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.nameTV = (TextView) row.findViewById(R.id.search_activity_listview_top_tv);
            holder.secNameTv = (TextView) row.findViewById(R.id.search_activity_listview_botom_tv);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        SearchListObject obj = itemsList.get(position);

        holder.nameTV.setText(obj.getPrivateName());
        holder.secNameTv.setText(obj.getSecondaryName());

        return row;
    }

    static class ViewHolder {
        TextView nameTV;
        TextView secNameTv;
    }
}
