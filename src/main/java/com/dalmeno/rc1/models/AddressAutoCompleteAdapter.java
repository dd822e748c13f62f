/*
 * Supplies address suggestions to an auto-complete field for one route point. Its filter searches
 * on the filter's worker thread, offline or online as the preferences say, then swaps in the new
 * list on the UI thread and redraws. A progress bar in the row holder is shown when a search
 * starts and hidden when its results are published.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Geocode;
import com.dalmeno.rc1.adapter.AddressRecycleViewAdapter;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for a route point: from the geocoder online, from the offline data's POI file offline.
 */
public class AddressAutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Inflates rows and reads the preferences; in offline mode it is also cast to Activity, so it
     * must be one then.
     */
    private final Context context;
    /**
     * The row whose progress bar is toggled around each search.
     */
    private final AddressRecycleViewAdapter.ItemViewHolder holder;
    /**
     * Replaced whole in publishResults and never changed in place, so getCount and getItem always
     * read the last published list.
     */
    private List<SearchListObject> results = new ArrayList<>();

    public AddressAutoCompleteAdapter(Context context, AddressRecycleViewAdapter.ItemViewHolder holder) {
        this.context = context;
        this.holder = holder;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public SearchListObject getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable across filter runs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a new row is inflated only when none is given.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.search_activity_listview_item, parent, false);
        ((TextView) convertView.findViewById(R.id.search_activity_listview_top_tv)).setText(getItem(position).getPrivateName());
        ((TextView) convertView.findViewById(R.id.search_activity_listview_botom_tv)).setText(getItem(position).getSecondaryName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns count 0, which publishResults turns into an empty
                // list.
                if (constraint == null)
                    return filterResults;
                // performFiltering runs off the UI thread, so the progress bar change is posted to
                // the row's view.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.setProgressBarVisibility(true);
                    }
                });
                // The offline setting is read on every run, so switching it takes effect on the
                // next query.
                List<Geocode> found = Preferences.of(context).isOffline()
                        ? AppService.offlineSearch(constraint.toString(), (Activity) context)
                        : Geocode.web().search(constraint.toString()).toDomain();
                // A null result from either search counts as no match.
                List<SearchListObject> list = found == null ? new ArrayList<SearchListObject>() : SearchListObject.getListOfSearchObjects(found);
                filterResults.values = list;
                filterResults.count = list.size();
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // The bar is hidden on every publish, even after a null constraint, where it was
                // never shown.
                holder.setProgressBarVisibility(false);
                // With no results the list is emptied and the data marked invalid instead of just
                // changed.
                if (filterResults != null && filterResults.count > 0) {
                    results = (List<SearchListObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    results = new ArrayList<SearchListObject>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
