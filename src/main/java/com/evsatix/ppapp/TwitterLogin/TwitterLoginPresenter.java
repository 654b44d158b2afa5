/*
 * Decides the Twitter login flow for a view. It cancels when no login URL was supplied, and
 * otherwise loads that URL. Once a page whose URL holds the callback marker finishes loading, it
 * finishes with RESULT_OK.
 */
package com.evsatix.ppapp.TwitterLogin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.evsatix.ppapp.APIKeys;

public class TwitterLoginPresenter implements ITwitterLoginPresenter {

    final ITwitterLoginView view;

    public TwitterLoginPresenter(ITwitterLoginView view) {
        this.view = view;
    }

    @Override
    public void start(Bundle extras) {
        // A missing bundle or a missing key cancels at once, and the view finishes with no extras.
        if (extras == null || !extras.containsKey(APIKeys.EXTRA_KEY_TWITTER_LOGIN)) {
            this.view.finishWithExtras(null, Activity.RESULT_CANCELED);
        }
        else {
            String url = extras.getString(APIKeys.EXTRA_KEY_TWITTER_LOGIN);
            this.view.loadURL(url);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Matching is by substring, so the whole finished URL, including anything after the
        // marker, is returned. It goes under the same key that carried the input URL.
        if (url.contains("oauth://t4jsample")) {
            Bundle returnBundle = new Bundle();
            returnBundle.putString(APIKeys.EXTRA_KEY_TWITTER_LOGIN, url);
            this.view.finishWithExtras(returnBundle, Activity.RESULT_OK);
        }
    }
}
