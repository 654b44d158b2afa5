package com.evsatix.ppapp.TwitterAction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Presenter of one Twitter action screen; arguments pin it to one action, none follow the latest.
 */
public interface ITwitterActionPresenter {
    void start(Context context, Bundle arguments);
    void stop();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    boolean updateActionContent(String input);
    void onTwitterButtonClick();
    void showDialogPending();
}
