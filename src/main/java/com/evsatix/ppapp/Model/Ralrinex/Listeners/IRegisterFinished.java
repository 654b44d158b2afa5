/*
 * Callback for registration with three outcomes: anonymous access with a user token and id, an
 * error given as a string resource id, or success with session, entity, token and id.
 */
package com.evsatix.ppapp.Model.Ralrinex.Listeners;

import android.support.annotation.StringRes;

import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.users.RalrinexSession;

public interface IRegisterFinished {
    void onAnonymousAccess(final String userToken, final String userId);
    void onRegisterError(@StringRes int stringResourceError);
    void onRegisterSucceed(final RalrinexSession session,
                           final RalrinexEntity entity,
                           final String userToken,
                           final String userId);
}
