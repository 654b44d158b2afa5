package com.evsatix.ppapp.ConnectWithTwitter;

import android.support.annotation.StringRes;

/**
 * Screen side of the Twitter connect flow.
 */
public interface ITwitterConnectView {
    void showProgress(boolean show);
    void openLoginPage(String authenticationUrl);
    void showMessage(@StringRes int message);
    void launchMainAndFinish();
    void finishWithSuccess();
}
