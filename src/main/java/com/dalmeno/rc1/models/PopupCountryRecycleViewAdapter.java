/*
 * Shows OfflineData entries as rows, each with a toggle, and works as a single-choice list. A tap
 * unchecks the toggles on screen, checks the tapped one and stores that row's OfflineData as the
 * activity's selected country. Binding reads that selection back from the activity, so rows
 * scrolled into view later are checked from it rather than from old toggle state.
 */
package com.dalmeno.rc1.models;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.rc1.activity.MainActivity;

import java.util.List;

public class PopupCountryRecycleViewAdapter extends RecyclerView.Adapter<PopupCountryRecycleViewAdapter.ViewHolder> implements View.OnClickListener {
    private MainActivity activity;
    private List<OfflineData> data;
    /**
     * Held so onClick can reach the rows currently attached to its layout manager.
     */
    private RecyclerView recycler;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ToggleButton toggleBtn;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.country_popup_listview_item_textview);
            toggleBtn = (ToggleButton) v.findViewById(R.id.country_popup_listview_item_toggleBtn);
        }
    }

    @Override
    public void onClick(View view) {
        // Only attached children are visited; rows off screen get their toggle state from
        // onBindViewHolder when they are bound again.
        for (int i = 0; i < recycler.getLayoutManager().getChildCount(); i++) {
            ToggleButton tBtn = (ToggleButton) recycler.getLayoutManager().getChildAt(i)
                    .findViewById(R.id.country_popup_listview_item_toggleBtn);

            tBtn.setChecked(false);
        }

        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.country_popup_listview_item_toggleBtn);
        toggleButton.setChecked(true);
        // The tag is the OfflineData that onBindViewHolder stored for this row.
        activity.setSelectedCountry((OfflineData) view.getTag());

    }

    public PopupCountryRecycleViewAdapter(MainActivity activity, RecyclerView recycler, List<OfflineData> data) {
        this.activity = activity;
        this.data = data;
        this.recycler = recycler;
    }

    @Override
    public PopupCountryRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_popup_listview_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PopupCountryRecycleViewAdapter.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(data.get(position));

        holder.textView.setText(activity.getReadableName(data.get(position).getDataCode()));

        // With no selection, selected stays null and equals returns false, so every toggle is
        // unchecked.
        String selected = null;

        if (activity.getSelectedCountry() != null)
            selected = activity.getSelectedCountry().getDataCode();

        if (data.get(position).getDataCode().equals(selected))
            holder.toggleBtn.setChecked(true);
        else
            holder.toggleBtn.setChecked(false);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
