/*
 * Fragment that inflates a layout holding a WebView and loads a URL passed in its arguments.
 * newInstance stores the URL under EXTRA_ASSETS_FILE, and onActivityCreated reads it back and
 * loads it into the WebView that getWebView finds.
 */
package com.evsatix.ppapp.Menu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsatix.ppapp.R;

public class MenuFragment extends Fragment {

    public static final String EXTRA_ASSETS_FILE = "assets_file";

    public static MenuFragment newInstance(String assetsFile) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ASSETS_FILE, assetsFile);

        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    public MenuFragment() {
    }

    /**
     * Throws unless the fragment is added and its view has been inflated. The load therefore has
     * to wait until onActivityCreated, which runs after onCreateView has returned the view.
     */
    public WebView getWebView() throws Exception {
        if (isAdded() && getView() != null) {
            return (WebView) getView().findViewById(R.id.webview);
        } else {
            throw new Exception("View not attached");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment built with the bare constructor has no arguments, so it loads nothing. A
        // failed lookup is only printed and leaves the WebView blank.
        if (getArguments() != null) {
            String assetsFile = getArguments().getString(EXTRA_ASSETS_FILE);
            try {
                getWebView().loadUrl(assetsFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
