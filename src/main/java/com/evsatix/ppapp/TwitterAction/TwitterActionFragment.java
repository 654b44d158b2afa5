package com.evsatix.ppapp.TwitterAction;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TwitterInput.TwitterInputFragment;
import com.evsatix.ppapp.ui.common.ProgressFragment;
import com.evsatix.ppapp.ui.widget.PPAppDialog;

/**
 * Challenges screen: one Twitter action with its input and send button. Without arguments it shows
 * the latest available action; with an action and campaign id it shows that one.
 */
public class TwitterActionFragment extends Fragment implements ITwitterActionView {
    private ITwitterActionPresenter presenter;
    private ProgressFragment progress;
    private Runnable pendingResult;

    public TwitterActionFragment() {
    }

    public static TwitterActionFragment newInstance(String actionId, String campaignId) {
        Bundle args = new Bundle();
        args.putString(TwitterActionPresenter.EXTRA_ACTIONID, actionId);
        args.putString(TwitterActionPresenter.EXTRA_CAMPAIGNID, campaignId);
        TwitterActionFragment fragment = new TwitterActionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ITwitterActionPresenter getPresenter() {
        if (presenter == null) {
            presenter = new TwitterActionPresenter(getActivity().getApplicationContext(), this);
        }
        return presenter;
    }

    private Button getTwitterButton() {
        return (Button) getView().findViewById(R.id.twitterButton);
    }

    private TextView getTwitterResult() {
        return (TextView) getView().findViewById(R.id.twitterResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_twitter_action, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTwitterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onTwitterButtonClick();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        getPresenter().start(getActivity(), getArguments());
    }

    @Override
    public void onStop() {
        super.onStop();
        getPresenter().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        takePendingResult();
    }

    /**
     * A result handed over before onResume waits for it: while stopped no child fragment can be
     * committed, and after onStart the input is one that start made and has not attached yet. The
     * text typed before leaving goes into the input that is shown then, so a resumed send goes out
     * as typed.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final TextView shown = (TextView) getView().findViewById(R.id.editText1);
        final String typed = shown == null ? null : shown.getText().toString();
        pendingResult = new Runnable() {
            @Override
            public void run() {
                TextView input = (TextView) getView().findViewById(R.id.editText1);
                if (typed != null && input != null) {
                    input.setText(typed);
                }
                getPresenter().onActivityResult(requestCode, resultCode, data);
            }
        };
        if (isResumed()) {
            takePendingResult();
        }
    }

    private void takePendingResult() {
        if (pendingResult != null) {
            pendingResult.run();
            pendingResult = null;
        }
    }

    @Override
    public void setTopic(String topic) {
        ((TextView) getView().findViewById(R.id.actionTopic)).setText(topic);
    }

    @Override
    public void setDateText(String date) {
        ((TextView) getView().findViewById(R.id.actionDate)).setText(date);
    }

    @Override
    public void setAction(int caption, int image) {
        ((TextView) getView().findViewById(R.id.actionCaption)).setText(caption);
        ((ImageView) getView().findViewById(R.id.actionImage)).setImageResource(image);
    }

    @Override
    public void setTwitterInput(TwitterInputFragment twitterInputFragment) {
        getChildFragmentManager().beginTransaction().replace(R.id.twitter_input_container, twitterInputFragment).commit();
    }

    @Override
    public void setTwitterButtonText(int text) {
        getTwitterButton().setText(text);
    }

    @Override
    public void enableTwitterButton(boolean enabled) {
        getTwitterButton().setEnabled(enabled);
    }

    @Override
    public void showTwitterResult(int result) {
        getTwitterResult().setText(result);
        getTwitterResult().setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTwitterResult() {
        getTwitterResult().setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progress = ProgressFragment.newInstance(getString(R.string.twitter_sending));
        getChildFragmentManager().beginTransaction().add(R.id.action_content, progress).commit();
    }

    @Override
    public void hideProgress() {
        if (progress != null && isAdded()) {
            getChildFragmentManager().beginTransaction().remove(progress).commit();
            progress = null;
        }
    }

    @Override
    public void showErrorMessage(int id) {
        Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessMessage(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        getPresenter().showDialogPending();
    }

    @Override
    public void showPendingMessage(String message) {
        PPAppDialog.newInstance(message, 1).show(getChildFragmentManager(), "pending");
    }

    @Override
    public void showContentModifiedError(int message, String requiredKeys) {
        PPAppDialog.newInstance(getString(message) + "\n" + requiredKeys, 1).show(getChildFragmentManager(), "content_error");
    }

    @Override
    public void launchActivityWithResult(Class activityClass, int requestCode) {
        getActivity().startActivityForResult(new Intent(getActivity(), activityClass), requestCode);
    }
}
