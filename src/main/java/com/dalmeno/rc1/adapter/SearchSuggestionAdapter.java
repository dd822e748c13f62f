/*
 * Shows search suggestions in a list: each cursor row is inflated into a list-item layout, its two
 * text views get the row's first and second suggestion text columns, and refill swaps in a new
 * cursor.
 */
package com.dalmeno.rc1.adapter;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;

public class SearchSuggestionAdapter extends CursorAdapter {

    public SearchSuggestionAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false for attachToRoot leaves adding the row to the list itself; the parent only
        // supplies layout params.
        return LayoutInflater.from(context).inflate(R.layout.search_activity_listview_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LinearLayout llItem = (LinearLayout) view;
        TextView tvTop = (TextView) llItem.findViewById(R.id.search_activity_listview_top_tv);
        TextView tvBot = (TextView) llItem.findViewById(R.id.search_activity_listview_botom_tv);
        // Column indexes are looked up on every bind, so the cursor must carry both suggestion
        // text columns; a missing one yields -1.
        int textTopIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int textBotIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
        tvTop.setText(cursor.getString(textTopIndex));
        tvBot.setText(cursor.getString(textBotIndex));
    }

    /**
     * changeCursor also closes the cursor it replaces.
     */
    public void refill(Context context, Cursor cursor) {
        changeCursor(cursor);
    }
}
