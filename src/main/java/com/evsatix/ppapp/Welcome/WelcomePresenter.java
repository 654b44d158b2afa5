/*
 * Welcome presenter that forwards each user choice straight to the matching navigation method on
 * its view. The type bound requires the view to be both a Context and an IWelcomeView, and that
 * view is passed to BasePresenter as T.
 */
package com.evsatix.ppapp.Welcome;

import android.content.Context;

import com.evsatix.ppapp.Model.Ralrinex.RalrinexWrapper;
import com.evsatix.ppapp.ui.common.presenter.BasePresenter;

public class WelcomePresenter<T extends Context & IWelcomeView> extends BasePresenter<T> implements IWelcomePresenter {

    public WelcomePresenter(T view) {
        super(view);
    }

    /**
     * Takes the RalrinexWrapper from the caller for BasePresenter.
     */
    public WelcomePresenter(T context, RalrinexWrapper ralrinex) {
        super(context, ralrinex);
    }

    /**
     * No check or state is involved; each method is a direct pass-through to the view.
     */
    public void continueToRegister() {
        this.view.startRegister();
    }

    @Override
    public void openTermsAndConditions() {
        this.view.startTermsAndConditions();
    }

    @Override
    public void openPrivacyPolicy() {
        this.view.startPrivacyPolicy();
    }
}
