/*
 * Runs queued retweet actions on an IntentService worker thread and records their outcome.
 * onHandleIntent creates any repository or helper that was not injected, then copies the intent
 * extras into fields. Only when the action is a retweet, still stored, not expired and the user is
 * logged in to Twitter does it ask the Twitter repository to retweet, with the service itself as
 * the listener. The two listener callbacks look the action up again by the actionID and campaignId
 * fields, so those fields must be set by onHandleIntent before a callback arrives. On success the
 * action is marked executed, an update event is posted, its notification is cancelled and the send
 * is reported through the memento helper; on error it is marked as an error and a toast is shown.
 */
package com.evsatix.ppapp.Notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.evsatix.ppapp.MementoUtils.IMementoUtils;
import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Twitter.ITwitterRepository;
import com.evsatix.ppapp.Twitter.ITwitterUpdateStatusRequestFinished;
import com.evsatix.ppapp.Twitter.TwitterRepository;
import com.evsatix.ppapp.Utils;

import de.greenrobot.event.EventBus;

import twitter4j.Status;
import twitter4j.Twitter;

public class NotificationsService extends IntentService implements ITwitterUpdateStatusRequestFinished {

    private static final String TAG = "NotificationService";
    private static final String PPAPP_NOTIFICATION_SERVICE = "ppapp_notification_service";
    /**
     * Per-intent values copied from the extras; each handled intent overwrites them, so callbacks
     * always read the values of the most recently handled intent.
     */
    private long actionEntityId;
    private long tweetId;
    private int actionType;
    private String actionID;
    private String campaignId;
    /**
     * Collaborators that can be passed to the constructor; any still null are created on the first
     * onHandleIntent call.
     */
    private ITwitterRepository twitterRepository;
    private ActionRepository actionRepository;
    private IMementoUtils mementoUtils;
    private UserRepository userRepository;

    public ITwitterRepository getTwitterRepository() {
        return twitterRepository;
    }

    public ActionRepository getActionRepository() {
        return actionRepository;
    }

    public void setActionRepository(ActionRepository actionRepository) {
        this.actionRepository = actionRepository;
    }

    public IMementoUtils getMementoUtils() {
        return mementoUtils;
    }

    public void setMementoUtils(IMementoUtils mementoUtils) {
        this.mementoUtils = mementoUtils;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public void setActionEntityId(long actionEntityId) {
        this.actionEntityId = actionEntityId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setActionID(String actionID) {
        this.actionID = actionID;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setTweetId(long tweetId) {
        this.tweetId = tweetId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get the running service instance through LocalBinder and can call
        // methods such as cancelNotification directly.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public NotificationsService getService() {
            return NotificationsService.this;
        }
    }


    // A constructor is required, and must call the super IntentService(String)
    // constructor with a name for the worker thread.
    public NotificationsService() {
        super(PPAPP_NOTIFICATION_SERVICE);
    }

    public NotificationsService(String name) {
        super(name);
    }

    /**
     * Keeps the dependencies given here; onHandleIntent then creates only the ones that are still
     * null.
     */
    public NotificationsService(String name, ITwitterRepository twitterRepository, ActionRepository actionRepository,
                                IMementoUtils mementoUtils, UserRepository userRepository) {
        super(name);
        this.twitterRepository = twitterRepository;
        this.actionRepository = actionRepository;
        this.mementoUtils = mementoUtils;
        this.userRepository = userRepository;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Lazy creation happens on the worker thread, and only for collaborators not supplied
        // through the constructor or setters.
        if (getTwitterRepository() == null) {
            twitterRepository = new TwitterRepository(getApplicationContext());
        }
        if (getActionRepository() == null) {
            actionRepository = new ActionRepository(getApplicationContext());
        }
        if (getMementoUtils() == null) {
            mementoUtils = MementoHelper.getInstance();
        }
        if (getUserRepository() == null) {
            userRepository = new UserRepository(getApplicationContext());
        }

        // A missing numeric extra becomes -1 and a missing string becomes null; the check below
        // treats both as "do nothing".
        setActionEntityId(intent.getExtras().getLong("actionEntityId", -1));
        setActionType(intent.getExtras().getInt("type", -1));
        setCampaignId(intent.getExtras().getString("campaignId"));
        setActionID(intent.getExtras().getString("actionId"));
        setTweetId(intent.getExtras().getLong("tweetId", -1));
        Log.d(TAG, " HANDLE INTENT.... ACTION ID: " + actionID);

        // All five conditions must hold: type RETWEET, both numeric ids present, and non-empty
        // action and campaign ids. Any other intent is ignored without feedback.
        if (actionType == Action.Type.RETWEET && tweetId != -1 && actionEntityId != -1
                && Utils.isValidString(actionID)
                && Utils.isValidString(campaignId)) {
            Action action = getActionRepository().getActionByIdAndCampaign(actionID, campaignId);
            // The action may have been removed since its notification was shown.
            if (action == null) return;
            Log.d(TAG, " Action expired? " + action.isExpired());
            Log.d(TAG, " Logged on Twitter?  " + getTwitterRepository().isLoggedInOnTwitter());

            // When the action has expired or there is no Twitter login, nothing is sent and
            // neither callback fires, so the action's stored status stays as it was.
            if (!action.isExpired() &&
                    getTwitterRepository().isLoggedInOnTwitter()) {
                sendRetweet(tweetId, actionEntityId, this);
            }
        }
    }

    /**
     * The result is reported asynchronously to the listener's success or error method; when
     * getTwitter returns null, no request is made and no callback follows.
     */
    public void sendRetweet(long tweetID, long actionEntityId, ITwitterUpdateStatusRequestFinished listener) {
        Log.d(TAG, "RETWEET SENDING... " + actionEntityId);

        Twitter twitterObj = getTwitterRepository().getTwitter();
        if (twitterObj != null) {
            getTwitterRepository().retweet(twitterObj, tweetID, listener);
        }
    }

    /**
     * The id must match the one the notification was posted with; the callbacks pass the action id
     * narrowed to int.
     */
    public void cancelNotification(int notificationId) {
        Log.d(TAG, "CANCEL NOTIFICATION: " + notificationId);
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Posting with an existing id replaces that notification, giving it the fixed auto-retweet
     * title, the given text and a count of 1.
     */
    public void updateNotification(int notificationId, String message) {
        Log.d(TAG, "UPDATE NOTIFICATION: " + notificationId);
        String mContentTitle = getString(R.string.auto_retweet_done);
        int numMessages = 1;

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ppapp_notification)
                        .setContentText(message)
                        .setNumber(numMessages)
                        .setContentTitle(mContentTitle);
        mNotificationManager.notify(notificationId, mBuilder.build());

    }


    @Override
    public void onTwitterUpdateStatusSuccess(Status status) {
        // Looks the action up again instead of keeping the instance from onHandleIntent, so the
        // status change is applied to a freshly loaded copy.
        Action action = getActionRepository().getActionByIdAndCampaign(actionID, campaignId);

        if (action != null) {
            action.setStatus(Action.Status.EXECUTED);
            getActionRepository().save(action);
            // Subscribers receive the updated action after it has been saved, so they observe the
            // EXECUTED status.
            EventBus.getDefault().post(new ActionUpdateEvent(action));
            cancelNotification((int) action.getId());
            User currentUser = this.userRepository.findOne();

            // The tweet creation time is sent as epoch milliseconds in string form, together with
            // the new status id and the saved user's identity and the action's content.
            getMementoUtils().sendTwitterActionSentEvent(
                    currentUser.getRalrinexId(),
                    currentUser.getPhone(),
                    "" + actionID,
                    campaignId,
                    "" + status.getCreatedAt().getTime(),
                    status.getId(),
                    currentUser.getName(),
                    currentUser.getTwitter_screenName(),
                    action.getData().getContent());
        }
    }

    @Override
    public void onTwitterUpdateStatusError(int errorCode, String errorMessage) {
        Log.d(TAG, " Error on retweet: " + errorMessage);
        // The status is set to ERROR only if the action can still be found; the toast is shown
        // either way.
        Action action = getActionRepository().getActionByIdAndCampaign(actionID, campaignId);

        if (action != null) {
            action.setStatus(Action.Status.ERROR);
            getActionRepository().save(action);
        }

        String message = getResources().getText(R.string.on_twitter_publish_error).toString();

        // A generic publish-error text is the default, replaced by the retweet-specific text when
        // the stored action is a retweet; a missing action keeps the generic text.
        if (action != null && action.getType() == Action.Type.RETWEET) {
            message = getResources().getText(R.string.on_twitter_publish_rt_error).toString();
        }

        if (action != null) {
            cancelNotification((int) action.getId());
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
