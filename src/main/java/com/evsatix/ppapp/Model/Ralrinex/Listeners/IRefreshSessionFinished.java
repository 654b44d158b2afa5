/*
 * Callback for a session refresh: success brings one of three statuses, and failure brings a
 * string resource id.
 */
package com.evsatix.ppapp.Model.Ralrinex.Listeners;

import android.support.annotation.StringRes;

public interface IRefreshSessionFinished {
    public enum SessionStatus {
        NOT_FOUND,
        NOT_LOGUED,
        VALID
    }

    void onRefreshSessionSuccess(SessionStatus sessionStatus);
    void onRefreshSessionError(@StringRes int stringResourceError);
}
