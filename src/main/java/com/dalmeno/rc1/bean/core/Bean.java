/*
 * A base for AndroidAnnotations beans that receive presenter results. The MainActivity root
 * context is injected into mainActivity. onSuccess, onSuccessReverse and onFailure do nothing, so
 * subclasses override only the ones they need.
 */
package com.dalmeno.rc1.bean.core;

import com.dalmeno.rc1.activity.MainActivity;
import com.dalmeno.rc1.api.core.BaseView;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public abstract class Bean<T> implements BaseView<T> {
    @RootContext
    public MainActivity mainActivity;

    @Override
    public void onSuccess(T response) {

    }

    @Override
    public void onSuccessReverse(PlaceResponse response) {

    }

    @Override
    public void onFailure(NetworkError error) {

    }
}
