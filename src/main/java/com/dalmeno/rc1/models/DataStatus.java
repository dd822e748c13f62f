package com.dalmeno.rc1.models;

import com.bvblogic.dalmeno.R;

/**
 * State of one offline-data package. Every state from VERIFYING on means that usable data is on the device.
 */
public enum DataStatus {
    NOT_DOWNLOADED(R.string.data_status_not_downloaded),
    DOWNLOADING(R.string.data_status_downloading),
    VERIFYING_PACKAGE(R.string.data_status_verifying_package),
    UNPACKING(R.string.data_status_unpacking),
    VERIFYING(R.string.data_status_verifying),
    UPDATING(R.string.data_status_updating),
    AVAILABLE(R.string.data_status_available),
    UPDATE_AVAILABLE(R.string.data_status_update_available);

    private final int id;

    DataStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
