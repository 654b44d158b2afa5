/*
 * Callbacks that APIClient calls on the main thread when a send ends. A failure carries a status
 * code and a string resource to show.
 */
package com.evsatix.ppapp.Model.APIHandler;

import android.support.annotation.StringRes;

public interface ISendSMSRequestFinished {
    void onSendSMSRequestFinishedSuccess(SMSRequestResponse smsRequestResponse);

    void onSendSMSRequestFinishedFailure(int statusCode, @StringRes int message);
}
