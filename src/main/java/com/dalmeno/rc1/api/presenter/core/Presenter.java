package com.dalmeno.rc1.api.presenter.core;

import com.dalmeno.rc1.api.core.BaseView;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the presenters: calls a service and hands its answers to a view.
 */
public abstract class Presenter<S, T> {
    protected final S service;
    protected final BaseView<T> baseView;
    /**
     * stop() clears this, disposing every subscription. A cleared container still accepts new
     * ones, so the presenter can be used again.
     */
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public Presenter(S service, BaseView<T> baseView) {
        this.service = service;
        this.baseView = baseView;
    }

    public void stop() {
        compositeDisposable.clear();
    }
}
