/*
 * Keeps the view a presenter drives, plus one RalrinexWrapper held in a static field that every
 * presenter shares. The normal constructor creates that wrapper only if none exists yet. The test
 * constructor replaces it for all presenters.
 */
package com.evsatix.ppapp.ui.common.presenter;

import android.support.annotation.VisibleForTesting;

import com.evsatix.ppapp.Model.Ralrinex.RalrinexWrapper;

public class BasePresenter<T> {
    protected static RalrinexWrapper ralrinex;
    protected final T view;

    public BasePresenter(T view) {
        if(ralrinex == null) {
            ralrinex = new RalrinexWrapper();
        }

        this.view = view;
    }

    @VisibleForTesting
    public BasePresenter(T view, RalrinexWrapper ralrinex) {
        this.view = view;
        // Assigns the static field, so the wrapper also changes for presenters built earlier.
        BasePresenter.ralrinex = ralrinex;
    }
}
