package com.evsatix.ppapp.Timeline;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsatix.ppapp.R;

/**
 * The party's Twitter timeline in a web view; links open inside it, so back walks its history.
 */
public class TimelineFragment extends Fragment {
    public static final String TIMELINE_URL = "https://mobile.twitter.com/ppopular";

    public WebView getWebView() {
        return getView() == null ? null : (WebView) getView().findViewById(R.id.webview);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getWebView().setWebViewClient(new WebViewClient());
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().loadUrl(TIMELINE_URL);
    }
}
