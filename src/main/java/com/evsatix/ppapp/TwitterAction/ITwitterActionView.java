package com.evsatix.ppapp.TwitterAction;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.evsatix.ppapp.TwitterInput.TwitterInputFragment;
import com.evsatix.ppapp.ui.common.IAsynchronousView;

/**
 * Screen side of one Twitter action: its texts, the input, the send button and the messages.
 */
public interface ITwitterActionView extends IAsynchronousView {
    void setTopic(String topic);
    void setDateText(String date);
    void setAction(@StringRes int caption, @DrawableRes int image);
    void setTwitterInput(TwitterInputFragment twitterInputFragment);
    void setTwitterButtonText(@StringRes int text);
    void enableTwitterButton(boolean enabled);
    void showTwitterResult(@StringRes int result);
    void hideTwitterResult();
    void showSuccessMessage(@StringRes int message);
    void showPendingMessage(String message);
    void showContentModifiedError(@StringRes int message, String requiredKeys);
    void launchActivityWithResult(Class activityClass, int requestCode);
}
