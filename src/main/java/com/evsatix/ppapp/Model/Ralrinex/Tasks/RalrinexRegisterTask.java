/*
 * Registers or logs in a user identified by phone data, then makes sure a profile entity exists
 * for that user on the backend. After that it fetches the second internal token and registers the
 * device for notifications. Any step that fails ends the background work at once with a
 * PostExecuteObject carrying that error. On success the result carries the session, the profile
 * entity and the token. onPostExecute, on the UI thread, passes these with the entered name to the
 * listener, while an error becomes a single string resource.
 */
package com.evsatix.ppapp.Model.Ralrinex.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.notifications.RalrinexNotifications;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRegisterFinished;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Utils;

import java.util.ArrayList;

public class RalrinexRegisterTask extends AsyncTask<Void, Void, RalrinexRegisterTask.PostExecuteObject> {

    private final Context context;
    /**
     * This pair is the credential passed both to registerAndLoginByInternalToken and to
     * openByInternalToken; phoneAsUserId is also stored as the profile's phone.
     */
    private final String phoneMd5AsToken;
    private final String phoneAsUserId;
    private static final String USER_ENTITY = "userProfile";
    private static final String PHONES_ENTITY = "availablePhones";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Profile values copied into a new userProfile entity; they are used only when no profile
     * exists yet for the logged-in user.
     */
    private final String name;
    private final String state;
    private final boolean isSympathizer;
    private final boolean isAffiliated;
    private final String affiliatedNumber;
    private final IRegisterFinished listener;


    public RalrinexRegisterTask (
        Context context,
        String name,
        String state,
        boolean isSympathizer,
        boolean isAffiliated,
        String affiliatedNumber,
        String phoneMd5AsToken,
        String phoneAsUserId,
        IRegisterFinished listener) {

        this.context = context;
        this.name = name;
        this.state = state;
        this.isSympathizer = isSympathizer;
        this.isAffiliated = isAffiliated;
        this.affiliatedNumber = affiliatedNumber;
        this.phoneMd5AsToken = phoneMd5AsToken;
        this.phoneAsUserId = phoneAsUserId;
        this.listener = listener;

    }

    @Override
    protected PostExecuteObject doInBackground(Void... params) {

        RalrinexUser user = new RalrinexUser();
        RalrinexEntity userEntity = null;

        RalrinexResult<RalrinexSession> registerResult;
        RalrinexSession ralrinexSession = null;

        registerResult = user.registerAndLoginByInternalToken(this.phoneMd5AsToken, this.phoneAsUserId);

        if(registerResult.hasError()){
            // 403: the user already exists, so log in instead
            if(registerResult.getErrorResult().getStatusCode() == 403) {
                RalrinexResult<RalrinexSession> loginResult = RalrinexSession.openByInternalToken(this.phoneMd5AsToken, this.phoneAsUserId);
                if (loginResult.hasError()) {
                    return new PostExecuteObject(loginResult.getErrorResult());
                } else {
                    ralrinexSession = loginResult.getResult();
                }

            } else {
                // Any error other than 403 ends the task without attempting a login.
                return new PostExecuteObject(registerResult.getErrorResult());
            }
        }

        // The session is still null here only when registration itself succeeded, so the
        // registration's session is taken; after a 403 it already holds the login session.
        if(ralrinexSession == null) {
            ralrinexSession = registerResult.getResult();
        }

        RalrinexQuery userQuery = new RalrinexQuery();
        // The filter is a string built by concatenation that matches profiles whose userId equals
        // the session's user id, e.g. an id abc gives {'userId': 'abc' }.
        userQuery.where("{'userId': '" + ralrinexSession.getUserId() + "' }");
        RalrinexResult<ArrayList<RalrinexEntity>> userQueryResult = RalrinexEntity.query(USER_ENTITY, userQuery, false);
        if(userQueryResult.hasError()) {
            return new PostExecuteObject(userQueryResult.getErrorResult());
        }

        // With several matches only the first returned entity is used; with none, a new profile is
        // created below.
        if(userQueryResult.getResult().size() != 0){
            userEntity = userQueryResult.getResult().get(0);
        }

        // An existing profile is kept unchanged, so the name, state and affiliation values given
        // to this task do not update it.
        if(userEntity == null) {
            userEntity = new RalrinexEntity(USER_ENTITY, false);
            userEntity.getCustomData().put("phone", this.phoneAsUserId);
            userEntity.getCustomData().put("name", this.name);
            userEntity.getCustomData().put("userId", ralrinexSession.getUserId());
            userEntity.getCustomData().put("twitterId", "");
            userEntity.getCustomData().put("state", this.state);
            userEntity.getCustomData().put("isSympathizer", this.isSympathizer);
            userEntity.getCustomData().put("isAffiliated", this.isAffiliated);
            userEntity.getCustomData().put("afilliatedNumber", this.affiliatedNumber);
            // A failed save ends the task, but the account registered or logged into above is not
            // undone.
            RalrinexResult<RalrinexEntity> saveEntity = userEntity.save();
            if (saveEntity.hasError()) {
                return new PostExecuteObject(saveEntity.getErrorResult());
            }
        }

        // Fetched only after the profile step succeeds; on success its value reaches the listener
        // alongside the session.
        RalrinexResult<String> result = RalrinexUser.getInternalTokenTwo();
        if(result.hasError()) {
            return new PostExecuteObject(result.getErrorResult());
        }
        String internalTokenTwo = result.getResult();

        // As in the refresh task, emulators skip notification registration; on a device a failed
        // registration becomes a status 500 error and the session already obtained is discarded.
        if (!Utils.isEmulator()) {
            boolean registerDeviceResult = RalrinexNotifications.registerCurrentDevice(this.context, SENDER_ID);
            if (!registerDeviceResult) {
                RalrinexError ralrinexError = new RalrinexError(
                        500, 0, "[Ralrinex] Register Current Device for notifications has failed");

                return new PostExecuteObject(ralrinexError);
            }
        }

        return new PostExecuteObject(ralrinexSession, userEntity, internalTokenTwo);

    }

    @Override
    protected void onPostExecute(PostExecuteObject postExecuteObject) {
        super.onPostExecute(postExecuteObject);

        // Errors are checked first, so an error result, whose session is also null, never reaches
        // the anonymous branch.
        if (postExecuteObject.hasError()) {
            listener.onRegisterError(R.string.splash_register_error);

        } else if (postExecuteObject.isAnonymous()) {
            listener.onAnonymousAccess(this.name, this.phoneAsUserId);
        } else {
            // The name comes from this task's field, not from the profile, so for an existing
            // profile the listener gets the entered name rather than the stored one.
            listener.onRegisterSucceed(
                    postExecuteObject.ralrinexSession,
                    postExecuteObject.userEntity,
                    postExecuteObject.internalTokenTwo,
                    this.name);

        }

    }

    /**
     * The error constructor leaves every data field null and the success constructor leaves the
     * error null; isAnonymous is true whenever the session field is null.
     */
    public class PostExecuteObject {

        public final RalrinexSession ralrinexSession;
        public final RalrinexEntity userEntity;
        public final RalrinexError ralrinexError;
        public final String internalTokenTwo;

        public boolean hasError() { return ralrinexError != null; }
        public boolean isAnonymous() { return ralrinexSession == null; }

        @SuppressWarnings("unused")
        public PostExecuteObject() {
            ralrinexSession = null;
            userEntity = null;
            ralrinexError = null;
            this.internalTokenTwo = null;
        }

        public PostExecuteObject(RalrinexError ralrinexError) {
            this.ralrinexError = ralrinexError;
            ralrinexSession = null;
            userEntity = null;
            this.internalTokenTwo = null;
        }

        public PostExecuteObject(RalrinexSession ralrinexSession,RalrinexEntity userEntity,String internalTokenTwo) {
            this.ralrinexSession = ralrinexSession;
            this.userEntity = userEntity;
            this.internalTokenTwo = internalTokenTwo;
            ralrinexError = null;
        }

    }

}
