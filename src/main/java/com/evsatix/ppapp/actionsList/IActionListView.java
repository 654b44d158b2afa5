/*
 * Screen operations the action list presenter drives: progress, list or error display, and
 * launching an activity for a result with extras.
 */
package com.evsatix.ppapp.actionsList;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.evsatix.ppapp.Model.Entity.Action;

import java.util.List;

public interface IActionListView {

    /**
     * Messages are passed as string resource ids, not as text.
     */
    void showProgress(@StringRes int progressMessage);

    void hideProgress();

    void showActions(List<Action> actionList);

    void showError(@StringRes int errorMessage);

    void launchActivityForResultWithExtras(Class activityClass, int reqcode, Bundle extras);

}
