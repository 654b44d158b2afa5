/*
 * Hosts a WebView for the Twitter login flow and leaves the decisions to a presenter. onCreate
 * builds the presenter and hands it the launch extras. The presenter then calls back either
 * loadURL or finishWithExtras. Each finished page load is forwarded to the presenter, which
 * decides when to finish.
 */
package com.evsatix.ppapp.TwitterLogin;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsatix.ppapp.BaseActivity;
import com.evsatix.ppapp.R;

public class TwitterLoginActivity extends BaseActivity implements ITwitterLoginView {

    /**
     * Launch intent, reused as the result intent, so the caller gets back its own extras plus any
     * added by finishWithExtras.
     */
    private Intent mIntent;

    private ITwitterLoginPresenter presenter;

    private WebView webView;

    /**
     * Looks up the WebView on first use and caches it for later calls.
     */
    public WebView getWebView() {
        if (webView == null) {
            webView = (WebView) findViewById(R.id.webview);
        }
        return webView;
    }

    public ITwitterLoginPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);

        mIntent = getIntent();

        if (getPresenter() == null) presenter = new TwitterLoginPresenter(this);
        getPresenter().start(getIntent().getExtras());
    }

    @Override
    public void loadURL(String url) {
        // The client is set before loadUrl, so the first page's completion is forwarded too.
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The presenter sees every finished page, not only the first one.
                getPresenter().onPageFinished(view, url);
            }
        });
        getWebView().loadUrl(url);
    }

    @Override
    public void finishWithExtras(Bundle extras, int resultCode) {
        // Cancelled logins pass no extras
        if (extras != null) {
            mIntent.putExtras(extras);
        }
        // setResult must come before finish for the caller to receive the result code and intent.
        setResult(resultCode, mIntent);
        finish();
    }
}
