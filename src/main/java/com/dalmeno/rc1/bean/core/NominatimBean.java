/*
 * Holds the injected NetworkNominatim and the dependency component built to supply it. init runs
 * after injection. It creates a NetworkModule from a responses directory under the activity's
 * cache folder, the service base address and the activity, and builds NominatimDeps from that
 * module. Subclasses call getDeps to inject themselves.
 */
package com.dalmeno.rc1.bean.core;

import com.dalmeno.rc1.api.deps.DaggerNominatimDeps;
import com.dalmeno.rc1.api.deps.NominatimDeps;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.NetworkNominatim;
import com.dalmeno.rc1.api.networking.module.NetworkModule;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

/**
 * The bean of Nominatim
 */
@EBean
public class NominatimBean extends Bean<List<PlaceResponse>> {
    @Inject
    public NetworkNominatim networkNominatim;
    private NominatimDeps deps;

    /**
     * Returns null until init has run.
     */
    public NominatimDeps getDeps() {
        return deps;
    }

    @AfterInject
    public void init() {
        // Each call replaces deps with a new component, so objects injected earlier stay tied to
        // the old graph.
        deps = DaggerNominatimDeps.builder()
                .networkModule(new NetworkModule(new File(mainActivity.getCacheDir(), "responses"), "https://nominatim.openstreetmap.org/", mainActivity))
                .build();
    }
}
