/*
 * Lists each offline map code that OfflineDataProgress reports, except "ratings", one row per
 * code, and lets the user download, update, activate or delete that map. Rows are bound from the
 * status and active code held in OfflineDataProgress. Each clickable view carries its row position
 * as a string tag, which onClick parses back into an index into dataList. Each status change in
 * onClick is followed by updateData, which rebuilds, reorders and redraws the list. Deletion is
 * staged: the status flips at once, a Snackbar offers undo, and the files are removed on a
 * background task only when the Snackbar closes without its action.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.activity.MainActivity;
import com.dalmeno.rc1.interfaces.ServiceAndOfflineLayoutsHelper;
import com.dalmeno.rc1.utils.Downloader;
import com.dalmeno.rc1.utils.DalmenoDirectory;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageMapFragmentRecycleViewAdapter extends RecyclerView.Adapter<ManageMapFragmentRecycleViewAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Map codes in display order; updateData replaces the whole list, so positions stored in view
     * tags match it only until the next rebuild.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * Used for every OfflineDataProgress lookup and cast to MainActivity for readable names, so
     * the adapter expects a MainActivity; the row-click path also casts it to
     * ServiceAndOfflineLayoutsHelper.
     */
    private Activity activity;

    /**
     * Caches the child views of one country row so binding does not repeat the view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView status;
        public ProgressBar spinner;
        public ImageButton deleteBtn;
        public ImageView downloadView;
        public RelativeLayout layout;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.country_listview_item_layout_textview);
            status = (TextView) v.findViewById(R.id.country_listview_item_layout_status_textview);
            spinner = (ProgressBar) v.findViewById(R.id.country_listview_item_layout_progress_bar);
            deleteBtn = (ImageButton) v.findViewById(R.id.country_listview_item_layout_delete_btn);
            downloadView = (ImageView) v.findViewById(R.id.country_listview_item_layout_down_view);
            layout = (RelativeLayout) v.findViewById(R.id.country_listview_item_layout);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the row position that onBindViewHolder stored as a string, so a tag of "3"
        // yields index 3.
        int position = Integer.valueOf(String.valueOf(view.getTag()));

        switch (view.getId()) {
            case R.id.country_listview_item_layout_delete_btn:
                // The status and the active flag are captured before the status is overwritten, so
                // the undo action can put both back.
                final DataStatus tempStatus = OfflineDataProgress.of(activity).getDataStatus(dataList.get(position));
                final String tempCode = dataList.get(position);

                final boolean isActive = tempCode.equals(OfflineDataProgress.of(activity).getActiveCode());

                Log.e("+++++ onClick +++++",
                        "position: " + position + ", tempCode: " + tempCode + ", tempStatus = " + tempStatus.name());

                // The row shows as not downloaded at once, while its files stay on disk until the
                // Snackbar closes without undo.
                OfflineDataProgress.of(activity).setStatus(tempCode, DataStatus.NOT_DOWNLOADED);
                OfflineDataProgress.of(activity).flush();

                updateData();

                // Message to user
                String msg = activity.getResources().getString(R.string.map_for_was_deleted) + " " +
                        ((MainActivity) activity).getReadableName(tempCode) + " " +
                        activity.getResources().getString(R.string.map_was_deleted);

                Snackbar snackbar = Snackbar
                        .make(activity.findViewById(R.id.main), msg, Snackbar.LENGTH_LONG)
                        .setAction(activity.getResources().getString(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Define undo action
                                OfflineDataProgress.of(activity).setStatus(tempCode, tempStatus);

                                // The active code is set again only when this map was the active
                                // one at the moment of deletion.
                                if (isActive) OfflineDataProgress.of(activity).setActiveCode(tempCode);

                                OfflineDataProgress.of(activity).flush();
                                updateData();
                            }
                        });
                snackbar.setActionTextColor(Color.RED);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        // Files are removed only when the deletion was not undone
                        boolean isUndone = (event == Snackbar.Callback.DISMISS_EVENT_ACTION);
                        // DISMISS_EVENT_ACTION means the undo action was pressed; any other
                        // dismissal event, such as a timeout or swipe, goes on to delete the
                        // files.
                        if (!isUndone) {
                            new AsyncTask<String, Void, String>() {
                                // Deletes depth-first, because a directory can be deleted only
                                // once it is empty; it stops and returns false at the first entry
                                // that fails, and returns false for null.
                                private boolean deleteFile(final File root) {
                                    if (root != null) {
                                        if (root.isDirectory()) {
                                            for (String child : root.list()) {
                                                final File file = new File(root, child);
                                                if (!deleteFile(file))
                                                    return false;
                                            }
                                        }

                                        return root.delete();
                                    }

                                    return false;
                                }

                                @Override
                                protected String doInBackground(String... params) {
                                        // The map folder is the code's name inside the app
                                        // directory on external storage; the code is returned so
                                        // onPostExecute knows which entry to update.
                                        final File dalmenoDir = new File(Environment.getExternalStorageDirectory(), DalmenoDirectory.DALMENO_DIRECTORY_NAME);

                                        final File codeRoot = new File(dalmenoDir.getAbsolutePath(), params[0]);
                                        deleteFile(codeRoot);
                                        return params[0];
                                }

                                @Override
                                protected void onPostExecute(String code) {
                                    // Back on the main thread, the status is set to NOT_DOWNLOADED
                                    // again, whether or not every file was removed, then persisted
                                    // and redrawn.
                                    OfflineDataProgress.of(activity).setStatus(code, DataStatus.NOT_DOWNLOADED);
                                    OfflineDataProgress.of(activity).flush();
                                    updateData();

                                    // When no offline data is left after the deletion, offline
                                    // mode is switched off in both the preferences and the
                                    // activity.
                                    if (!OfflineDataProgress.of(activity).isOfflineDataAvailable()) {
                                        Preferences.of(activity).setOffline(false);
                                        ((MainActivity) activity).changeOfflineMode(false);
                                    }
                                }
                            }.execute(tempCode);
                        }
                    }
                });


                snackbar.show();

                break;
            case R.id.country_listview_item_layout:
                // A row tap acts on the map's current status; statuses other than the three cases
                // below change nothing.
                String code = dataList.get(position);

                DataStatus dataStatus = OfflineDataProgress.of(activity).getDataStatus(code);
                switch ( dataStatus ) {
                    case AVAILABLE:
                        // A downloaded map becomes the active one, and the redraw moves the active
                        // icon onto this row.
                        OfflineDataProgress.of(activity).setActiveCode(code);
                        updateData();
                        break;

                    case NOT_DOWNLOADED:
                    case UPDATE_AVAILABLE:
                        // Downloads and updates need a signed-in user; otherwise the offline login
                        // layout is shown and nothing changes.
                        if (!User.isSignedIn()) {
                            ((ServiceAndOfflineLayoutsHelper) activity).showOfflineLoginLayout();
                            return;
                        }

                        // Starts the zip download for this code and keeps the returned task id for
                        // the data info record written below.
                        long taskId = Downloader.of(activity).downloadZip(OfflineData.web(code).generateDownloadLink(), code,
                                ((MainActivity) activity).getReadableName(code));

                        final List<OfflineData> availables = OfflineData.getAvailable();
                        String actualHash = null;

                        // Looks up the expected hash among the available data; if several entries
                        // share the code the last one wins, and if none matches the hash stays
                        // null.
                        for (OfflineData offlineData : availables) {
                            if (offlineData.getDataCode().equals(code))
                                actualHash = offlineData.getHash();
                        }

                        DalmenoDirectory.getInstance().updateDataInfo(code, actualHash, taskId);
                        DalmenoDirectory.getInstance().flushDataInfo();

                        // A first download shows DOWNLOADING, and a refresh of an existing map
                        // shows UPDATING.
                        OfflineDataProgress.of(activity)
                                .setStatus(code, (dataStatus == DataStatus.NOT_DOWNLOADED) ? DataStatus.DOWNLOADING : DataStatus.UPDATING);

                        updateData();
                        break;
                }
            default:
                break;
        }

    }

    /**
     * Splits codes into two groups at VERIFYING's ordinal: codes whose status ordinal is
     * VERIFYING's or higher come before the rest, and codes within one group are ordered
     * alphabetically.
     */
    public void sort() {
        Collections.sort(dataList, new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                final DataStatus os1 = OfflineDataProgress.of(activity).getDataStatus(o1);
                final DataStatus os2 = OfflineDataProgress.of(activity).getDataStatus(o2);

                // Statuses are ordered only across the VERIFYING boundary, otherwise by code
                int os = 0;
                if (!(
                        (os2.ordinal() >= DataStatus.VERIFYING.ordinal() && os1.ordinal() >= DataStatus.VERIFYING.ordinal()) ||
                        (os2.ordinal() < DataStatus.VERIFYING.ordinal() && os1.ordinal() < DataStatus.VERIFYING.ordinal())
                   )) {
                    // For example, if o1's status ordinal is at or above VERIFYING's and o2's is
                    // below it, Integer.compare(os2, os1) is negative, so o1 sorts first; two
                    // codes on the same side leave os at 0 and fall back to o1.compareTo(o2).
                    os = Integer.compare(os2.ordinal(), os1.ordinal());
                }

                return (os == 0) ? o1.compareTo(o2) : os;
            }
        });
    }

    /**
     * Rebuilds from OfflineDataProgress instead of editing in place, so every stored status change
     * is picked up; "ratings" is left out, then the list is sorted and every row is rebound.
     */
    public void updateData() {
        dataList = new ArrayList<>(OfflineDataProgress.of(activity).getCodes());
        dataList.remove("ratings");
        sort();

        notifyDataSetChanged();
    }

    /**
     * Builds the starting list the same way updateData does, without the notify call.
     */
    public ManageMapFragmentRecycleViewAdapter(final Activity activity) {
        dataList = new ArrayList<>(OfflineDataProgress.of(activity).getCodes());
        dataList.remove("ratings");
        sort();
        this.activity = activity;
    }

    @Override
    public ManageMapFragmentRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_listview_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ManageMapFragmentRecycleViewAdapter.ViewHolder holder, int position) {
        String code = dataList.get(position);

        holder.title.setText(((MainActivity) activity).getReadableName(code));
        // Defaults are reset first because the holder may be recycled from a row in another state.
        // Statuses not handled in the switch keep these defaults, so they show the spinner and
        // their status text.
        holder.spinner.setVisibility(View.VISIBLE);
        holder.downloadView.setVisibility(View.INVISIBLE);

        DataStatus dataStatus = OfflineDataProgress.of(activity).getDataStatus(code);
        holder.status.setText(dataStatus.getId());
        holder.status.setVisibility(View.VISIBLE);
        holder.deleteBtn.setVisibility(View.GONE);

        switch (dataStatus) {
            case NOT_DOWNLOADED:
                holder.spinner.setVisibility(View.GONE);
                holder.downloadView.setVisibility(View.VISIBLE);
                holder.downloadView.setImageResource(R.drawable.btn_off_country_download);
                break;
            case AVAILABLE:
                holder.downloadView.setVisibility(View.VISIBLE);
                holder.downloadView.setImageResource(R.drawable.btn_off_country_downloaded2);
                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.GONE);
                // A downloaded map shows no status text, only its icon and the delete button.
                holder.status.setVisibility(View.GONE);
                break;
            case UPDATE_AVAILABLE:
                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.downloadView.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.GONE);
                holder.downloadView.setImageResource(R.drawable.btn_off_country_downloaded2);
                break;
        }

        // The active map overrides the status icon and shows the delete button whatever its status
        // is.
        if (code.equals(OfflineDataProgress.of(activity).getActiveCode())) {
            holder.deleteBtn.setVisibility(View.VISIBLE);
            holder.downloadView.setImageResource(R.drawable.btn_off_country_active);
        }


        // The adapter itself handles both clicks, and the position tag lets onClick find the code
        // without keeping the holder.
        holder.deleteBtn.setOnClickListener(this);
        holder.deleteBtn.setTag(String.valueOf(position));

        holder.layout.setTag(String.valueOf(position));
        holder.layout.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

}
