/*
 * A screen that lists countries' offline map data in a RecyclerView and refreshes the list when a
 * progress-updated broadcast arrives. A broadcast receiver is registered when the view is created
 * and unregistered when it is destroyed. When AppService reports the device online, an async task
 * loads the country list. Its callback, onLoadCountriesList, sends the same broadcast, so both
 * download progress and a finished load reach the adapter through one path. The hosting activity
 * must implement ToolbarListener, because the fragment casts it to set the title, reorder the menu
 * and register itself as the current fragment.
 */
package com.dalmeno.rc1.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.rc1.interfaces.LoadCountriesListener;
import com.dalmeno.rc1.models.ManageMapFragmentRecycleViewAdapter;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.LoadCountriesListAsynkTask;
import com.dalmeno.rc1.utils.OfflineDataProgress;

import java.util.List;

/**
 * @see ToolbarListener
 */
public class ManageMapsFragment extends Fragment implements LoadCountriesListener{

    /**
     * The inflated root, kept so initCountryList can find the RecyclerView in it.
     */
    private View layout;
    /**
     * Created in initCountryList. The receiver calls it on every broadcast.
     */
    private ManageMapFragmentRecycleViewAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must stay paired with the unregister in onDestroyView. Registering again without
        // unregistering leaks the receiver, and unregistering twice throws
        // IllegalArgumentException.
        getActivity().registerReceiver(onOfflineDataProgressUpdated, new IntentFilter(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
        layout = inflater.inflate(R.layout.fragment_manage_maps, container, false);
        // Must run before the isOnline check, which reads adapter.getItemCount().
        initCountryList();
        // Whether the list is currently empty is passed as the third argument. The load starts
        // only when isOnline returns true.
        if (AppService.isOnline(getActivity(), getActivity(), adapter.getItemCount() == 0)) {
            // When finished, the task calls back onLoadCountriesList on this fragment.
            new LoadCountriesListAsynkTask(getActivity(), this).execute();
        }
        ((ToolbarListener) getActivity()).reorderOptionsMenu();
        ((ToolbarListener) getActivity()).changeTitle(R.string.manage_maps);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so the receiver cannot touch the adapter of a destroyed view.
        getActivity().unregisterReceiver(onOfflineDataProgressUpdated);
        super.onDestroyView();
    }

    private void initCountryList() {
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.fragment_managemap_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that content changes do not resize it, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        adapter = new ManageMapFragmentRecycleViewAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        // Re-applies the toolbar state when returning to this screen, for example from the back
        // stack. In that case onCreateView may not run again.
        super.onResume();
        ((ToolbarListener) getActivity()).reorderOptionsMenu();
        ((ToolbarListener)getActivity()).changeTitle(R.string.manage_maps);
        ((ToolbarListener)getActivity()).setCurrentFragment(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The loaded list is not used here. The adapter refreshes itself through updateData when the
     * broadcast arrives.
     */
    @Override
    public void onLoadCountriesList(List<OfflineData> list) {
        // The task may finish after the fragment is detached, when getActivity() returns null. The
        // broadcast is then skipped.
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
    }

    @Override
    public void onGetCountryCode(String countryCode) {

    }

    /**
     * Runs on the main thread. It depends on the adapter from initCountryList, which is set within
     * the same onCreateView that registers it.
     */
    private final BroadcastReceiver onOfflineDataProgressUpdated  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.updateData();
        }
    };
}
