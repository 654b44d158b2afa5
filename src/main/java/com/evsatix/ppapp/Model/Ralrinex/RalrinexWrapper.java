/*
 * Starts the Ralrinex session refresh and registration for callers. Each method builds a new task
 * from its arguments and listener and calls execute on it. Each call gets its own task instance.
 */
package com.evsatix.ppapp.Model.Ralrinex;

import android.content.Context;

import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRefreshSessionFinished;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRegisterFinished;
import com.evsatix.ppapp.Model.Ralrinex.Tasks.RalrinexRefreshSessionTask;
import com.evsatix.ppapp.Model.Ralrinex.Tasks.RalrinexRegisterTask;

public class RalrinexWrapper {
    /**
     * The listener is handed to the task, since this method itself returns nothing.
     */
    public void refreshSession(final Context context, final String sessionToken, final String internalToken,
                               final IRefreshSessionFinished listener){
        final RalrinexRefreshSessionTask task =
                new RalrinexRefreshSessionTask(context, sessionToken, internalToken, listener);
        task.execute();
    }

    /**
     * Passes every argument, listener included, to a new register task in the same order and
     * executes it; this method returns nothing.
     */
    public void registerByInternalToken(final Context context,
                                        final String name,
                                        final String state,
                                        final boolean isSympathizer,
                                        final boolean isAffiliated,
                                        final String affiliatedNumber,
                                        final String token,
                                        final String userId,
                                        final IRegisterFinished listener) {
        final RalrinexRegisterTask task =
                new RalrinexRegisterTask(context,
                                        name,
                                        state,
                                        isSympathizer,
                                        isAffiliated,
                                        affiliatedNumber,
                                        token,
                                        userId,
                                        listener);
        task.execute();
    }
}
