/*
 * Callbacks the activation presenter uses to update the screen: progress, pin field, error
 * dialogs, success and moving to another activity.
 */
package com.evsatix.ppapp.ActivateAccount;

import android.os.Bundle;
import android.support.annotation.StringRes;

public interface IActivateAccountView {
    void checkPinSuccess();
    void checkPinError();
    void setPinCode(String code);
    void showProgressDialog(boolean show);
    void launchActivity(Class activityClass, Bundle extras);
    void showDialogMessage(@StringRes int error, boolean exclamation);
}
