/*
 * Callbacks a presenter uses to drive the registration screen: dialogs from text or a string
 * resource, and navigation after registration or anonymous entry.
 */
package com.evsatix.ppapp.Register;

import android.support.annotation.StringRes;

import com.evsatix.ppapp.ui.common.IAsynchronousView;

public interface IRegisterView extends IAsynchronousView {
    void createUserSuccess();

    void showDialogMessage(String message, boolean isError);

    void showDialogMessage(@StringRes int message, boolean isError);

    void openMainActivity();
}
