/*
 * Shows the tweet text field for one action, with a character counter and a button that opens a
 * Twitter page for a screen name. newInstance packs the action into the arguments. Once the view
 * exists, onViewCreated creates a TwitterInputPresenter, passes it those arguments and wires the
 * focus, text and click listeners. Each edit goes through afterTextChanged to the presenter, which
 * calls back into the view methods here. The widget getters throw while the fragment is detached
 * or has no view, and every caller catches and prints that, so calls made at such times change
 * nothing.
 */
package com.evsatix.ppapp.TwitterInput;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.ui.common.widget.EnhancedEditText;

public class TwitterInputFragment extends Fragment implements ITwitterInputView, TextWatcher {

    public static final String KEY_ACTION = "key_action";
    /**
     * openTwitterStatus builds its URL from this prefix with the current screen name appended as
     * is.
     */
    public static final String TWITTER_HOME = "http://twitter/";
    private ITwitterInputPresenter presenter;
    /**
     * Set by the presenter in start: the action's screen name for a retweet that has one,
     * otherwise empty.
     */
    private String currentScreenName;

    public ITwitterInputPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void setCurrentScreenName(String screenName) {
        this.currentScreenName = screenName;
    }

    @Override
    public String getCurrentScreenName(){
        return this.currentScreenName;
    }

    /**
     * Widgets are looked up in the current root view on each call; a detached fragment or one
     * without a view throws instead.
     */
    public EnhancedEditText getEditText() throws Exception {
        if (isAdded() && getView() != null)
            return (EnhancedEditText) getView().findViewById(R.id.editText1);
        else
            throw new Exception("View not attached!");
    }

    public TextView getCountTextView() throws Exception {
        if (isAdded() && getView() != null)
            return (TextView) getView().findViewById(R.id.inputCountTV);
        else
            throw new Exception("View not attached!");
    }

    /**
     * Returns null instead of throwing when the text field is not available.
     */
    public String getCurrentInput() {
        String input = null;
        try {
            input = getEditText().getText().toString();
        } catch (Exception ignored) { }
        return input;
    }

    public Button getScreenNameButton() throws Exception {
        if (isAdded() && getView() != null)
            return (Button) getView().findViewById(R.id.screenNameBtn);
        else
            throw new Exception("View not attached!");
    }

    /**
     * Opens the URL with ACTION_VIEW. A screen name "abc" gives TWITTER_HOME followed by "abc"; an
     * empty name opens TWITTER_HOME itself.
     */
    public void openTwitterStatus(){
        String url = TWITTER_HOME+getCurrentScreenName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public TwitterInputFragment() {
    }

    /**
     * The action travels as a Parcelable in the arguments; the presenter reads it back from there
     * when onViewCreated calls start.
     */
    public static TwitterInputFragment newInstance(Action action){
        TwitterInputFragment f = new TwitterInputFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ACTION,action);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_twitter_action_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An existing presenter is kept, so only the first view creation builds one. start still
        // runs on every view creation to fill the new widgets.
        if (getPresenter() == null) {
            presenter = new TwitterInputPresenter(this);
        }
        getPresenter().start(getArguments());

        try {
            getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        // When the field loses focus, the soft keyboard is hidden from the field's
                        // window.
                        if (v.getId() == getEditText().getId() && !hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getEditText().getWindowToken(), 0);
                        }
                    } catch(Exception e){ e.printStackTrace(); }
                }
            });
        } catch(Exception e){ e.printStackTrace(); }

        // The watcher is added after start, so the setup done there runs before any change is
        // reported.
        try { getEditText().addTextChangedListener(this); } catch(Exception e){ e.printStackTrace(); }

        try {
            getScreenNameButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTwitterStatus();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStatusTextCount(String text) {
        try { getCountTextView().setText(text); } catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void setStatusActionPreffix(String text) {
        try { getEditText().setPreffix(text); } catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The only TextWatcher hook that does anything: after each change, the full text goes to the
     * presenter, which redraws the counter.
     */
    @Override
    public void afterTextChanged(Editable s) {
        getPresenter().onTextChanged(s.toString());
    }

    @Override
    public void setMaxInputLength(int max) {
        try { getEditText().setMaxLength(max); } catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void enableUserInput(boolean enabled) {
        try { getEditText().setEnabled(enabled); } catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void setTextScreenNameButton(String screenName) {
        try {
            // String.replace fills every occurrence of #SCREEN_NAME# in the resource text with the
            // screen name.
            String formatted = getResources().getString(R.string.screen_name_formatted).replace("#SCREEN_NAME#",screenName);
            getScreenNameButton().setText(formatted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showHideScreenNameButton(int visibility){
        try {
            getScreenNameButton().setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
