/*
 * Refreshes a session in the background. It looks up the stored session by its token, and if that
 * lookup fails or the session is no longer active, it opens a new one with the second internal
 * token. On a real device it then registers the device for notifications. doInBackground packs
 * either the session or an error into a PostExecuteObject. onPostExecute, on the UI thread, turns
 * that object into one listener call: an error with a string resource, or a VALID status.
 */
package com.evsatix.ppapp.Model.Ralrinex.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.notifications.RalrinexNotifications;
import com.ralrinex.org.users.RalrinexSession;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRefreshSessionFinished;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Utils;

public class RalrinexRefreshSessionTask extends AsyncTask<Void, Void, RalrinexRefreshSessionTask.PostExecuteObject> {

    private final Context context;
    private final String sessionToken;
    private final String internalToken2;
    final IRefreshSessionFinished listener;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public RalrinexRefreshSessionTask (
            Context context,
            String sessionToken,
            String internalToken2,
            IRefreshSessionFinished listener) {

        this.context = context;
        this.sessionToken = sessionToken;
        this.internalToken2 = internalToken2;
        this.listener = listener;
    }

    @Override
    protected PostExecuteObject doInBackground(Void... params) {
        RalrinexResult<RalrinexSession> result = RalrinexSession.getSession(this.sessionToken);

        // Short-circuit evaluation means getResult() is read only when the lookup had no error; an
        // inactive session is handled the same way as a failed lookup.
        if(result.hasError() || !result.getResult().isActive()) {

            result = RalrinexSession.openByInternalTokenTwo(this.internalToken2);

            if (result.hasError()) {
                return new PostExecuteObject(result.getErrorResult());
            }

        }

        // Emulators skip notification registration, so there a usable session alone counts as
        // success; on a device a failed registration turns the whole refresh into an error with
        // status 500, even though a session was obtained.
        if (!Utils.isEmulator()) {
            boolean registerDeviceResult = RalrinexNotifications.registerCurrentDevice(this.context, SENDER_ID);
            if (!registerDeviceResult) {
                RalrinexError ralrinexError = new RalrinexError(
                        500, 0, "[Ralrinex] Register Current Device for notifications has failed");

                return new PostExecuteObject(ralrinexError);
            }
        }

        return new PostExecuteObject(result.getResult());
    }

    @Override
    protected void onPostExecute(PostExecuteObject postExecuteObject) {
        super.onPostExecute(postExecuteObject);

        // Only a fixed splash string is passed on; neither the error's details nor the session
        // object reach the listener.
        if (postExecuteObject.hasError()) {
            listener.onRefreshSessionError(R.string.splash_sessionCheck_error);
        } else {
            listener.onRefreshSessionSuccess(IRefreshSessionFinished.SessionStatus.VALID);
        }

    }

    /**
     * Exactly one of the two fields is non-null, depending on which constructor built the object,
     * and hasError tests the error field.
     */
    public class PostExecuteObject {

        public final RalrinexSession ralrinexSession;
        public final RalrinexError ralrinexError;

        public boolean hasError() { return ralrinexError != null; }

        public PostExecuteObject(RalrinexSession ralrinexSession) {
            this.ralrinexSession = ralrinexSession;
            ralrinexError = null;
        }

        public PostExecuteObject(RalrinexError ralrinexError) {
            this.ralrinexError = ralrinexError;
            ralrinexSession = null;
        }

    }

}
