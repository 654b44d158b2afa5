/*
 * Presenter side of Twitter login: starts from launch extras, then watches each finished page
 * load.
 */
package com.evsatix.ppapp.TwitterLogin;

import android.os.Bundle;
import android.webkit.WebView;

public interface ITwitterLoginPresenter {

    void start(Bundle extras);

    void onPageFinished(WebView view, String url);

}
