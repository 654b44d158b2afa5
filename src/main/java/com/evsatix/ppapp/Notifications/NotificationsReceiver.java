/*
 * Handles the app's push broadcasts, whose actions are the package name plus a GCM suffix, and
 * only a message does more than log. The message's "custom" extra is parsed into an Action. If
 * that action has not expired and a non-anonymous user is stored, the receipt is reported through
 * the memento utils. createNotification then saves the action and posts a system notification that
 * opens MainActivity, and for retweets it adds a retweet button handled by NotificationsService
 * when the user is logged in on Twitter. Retweets also start a status lookup whose callback posts
 * the ActionUpdateEvent, while other types post it at once. Dependencies can be injected, and
 * onReceive creates defaults for any still null.
 */
package com.evsatix.ppapp.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.MementoUtils.IMementoUtils;
import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TweetActionGeneratorService;
import com.evsatix.ppapp.Twitter.ITwitterGetStatusesRequestFinished;
import com.evsatix.ppapp.Twitter.TwitterRepository;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.Twitter;

public class NotificationsReceiver extends BroadcastReceiver {

    private Context context;
    private static final String TAG = "NotificationsReceiver";
    public static final String ACTION_NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED_ACTION";

    private TwitterRepository twitterRepository;
    private ActionRepository actionRepository;
    /**
     * Carries the parsed message through onReceive. When it is already set, for example through
     * setReceivedAction, onReceive uses it as it is and skips parsing.
     */
    private Action receivedAction;

    public TwitterRepository getTwitterRepository() {
        return twitterRepository;
    }

    public void setTwitterRepository(TwitterRepository twitterRepository) {
        this.twitterRepository = twitterRepository;
    }

    public ActionRepository getActionRepository() {
        return actionRepository;
    }

    public void setActionRepository(ActionRepository actionRepository) {
        this.actionRepository = actionRepository;
    }

    public Action getReceivedAction() {
        return receivedAction;
    }

    public void setReceivedAction(Action receivedAction) {
        this.receivedAction = receivedAction;
    }

    private UserRepository userRepository;

    public IMementoUtils getMementoUtils() {
        return mementoUtils;
    }

    public void setMementoUtils(IMementoUtils mementoUtils) {
        this.mementoUtils = mementoUtils;
    }

    private IMementoUtils mementoUtils;

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * In this class it returns false, so messages are parsed from the intent and reported. When it
     * returns true, a random action from TweetActionGeneratorService is used and no report is
     * sent.
     */
    public boolean isTesting(Intent launchIntent) {
        return false;
    }

    /**
     * Default constructor
     */
    public NotificationsReceiver() {
    }

    /**
     * Dependencies left out here, the Twitter repository among them, are created by onReceive from
     * its context.
     */
    public NotificationsReceiver(IMementoUtils mementoUtils, UserRepository userRepository, ActionRepository actionRepository) {
        this.mementoUtils = mementoUtils;
        this.userRepository = userRepository;
        this.actionRepository = actionRepository;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults are created lazily from the broadcast's context, since the no-argument
        // constructor supplies none.
        this.context = context;
        if(getUserRepository() == null)
            setUserRepository(new UserRepository(context));
        if(getMementoUtils() == null)
            setMementoUtils(MementoHelper.getInstance());
        if(getActionRepository() == null)
            setActionRepository(new ActionRepository(context));
        if(getTwitterRepository() == null)
            setTwitterRepository(new TwitterRepository(context));
        String action = intent.getAction();
        Log.d("TweetActionGenerator", "Received action " + action);

        // The checks are independent ifs, but because their suffixes differ, at most one branch
        // runs per broadcast.
        if (action.equals(context.getPackageName() + ".GCMRegistered")) {
            // Registered
            Log.i("RALRINEX NOTIFICATION", action);
        }

        if (action.equals(context.getPackageName() + ".GCMMessage")) {
            // Message

            Log.i("RALRINEX NOTIFICATION", action);
            if (getReceivedAction() == null) {
                if (isTesting(intent)) {
                    setReceivedAction(TweetActionGeneratorService.generateRandomAction());
                } else {
                    // The payload is the JSON string in the "custom" extra. A null or malformed
                    // string yields null, and the message is then dropped without a notification.
                    setReceivedAction(parseNotificationMessage((String) intent.getExtras().get("custom")));
                }
            }
            if (getReceivedAction() != null) {
                // Expired actions are neither saved nor shown, and neither are messages that
                // arrive with no stored user or an anonymous one.
                if (!getReceivedAction().isExpired()) {
                    User currentUser = getUserRepository().findOne();
                    if (currentUser != null && !currentUser.isAnonymous()) {
                        // Report the received notification
                        if (!isTesting(intent)) {
                            getMementoUtils().init(context);
                            getMementoUtils().sendNotificationReceivedEvent(currentUser.getRalrinexId(), currentUser.getPhone(), "" + getReceivedAction().getReceivedAt(), "" + getReceivedAction().getActionId(), getReceivedAction().getCampaignId(), getReceivedAction().getTypeName(), getReceivedAction().getData().getContent());
                        }

                        createNotification(context, getReceivedAction());
                    }
                }
            }
        }

        if (action.equals(context.getPackageName() + ".GCMUnregistered")) {
            // Unregistered
            Log.i("RALRINEX NOTIFICATION", action);
        }
        if (action.equals(context.getPackageName() + ".GCMRecoverableError")) {
            // Recoverable Error
            Log.i("RALRINEX NOTIFICATION", action);
        }

        if (action.equals(context.getPackageName() + ".GCMError")) {
            // Error
            Log.i("RALRINEX NOTIFICATION", action);
        }

    }

    /**
     * Saves the action before building the notification. The id read afterwards becomes both the
     * notification id and the request code of the content PendingIntent, so notifying again with
     * the same id replaces that notification instead of adding a new one.
     */
    private void createNotification(Context ctx, Action twitterAction) {
        // Saving action received in DB
        getActionRepository().save(twitterAction);

        // ID of the notification created
        int notificationID = (int) twitterAction.getId();

        // Get a Resources object from your context.
        Resources res = ctx.getResources();

        // Decode the launcher icon for the large notification icon
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);

        // build intent for starting the app from the notification
        Intent resultIntent = new Intent(ctx, MainActivity.class);
        resultIntent.putExtra("actionId", twitterAction.getActionId());
        resultIntent.putExtra("campaignId", twitterAction.getCampaignId());
        resultIntent.setAction("android.intent.action.MAIN");
        resultIntent.addCategory("android.intent.category.LAUNCHER");
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent for the same request code and intent
        // is kept but takes the new actionId and campaignId extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // rebuild the Notification

        String mContentText = "";
        // The massive caption is the default, so a type that matches no case gets that title with
        // empty text.
        String mContentTitle = ctx.getString(R.string.twitter_action_caption_massive);


        switch (twitterAction.getType()) {
            case Action.Type.RETWEET:
                mContentTitle = ctx.getString(R.string.twitter_action_caption_retweet);
                mContentText = twitterAction.getData().getContent();
                // For retweets the author's screen name is looked up separately. The action is
                // already saved at this point, so the lookup's callback can find it by tweet id.
                getTweetScreenName(twitterAction.getData().getId());
                break;
            case Action.Type.HASHTAG:
                mContentTitle = ctx.getString(R.string.twitter_action_caption_hashtag);
                mContentText = twitterAction.getData().getContent();
                break;
            case Action.Type.TWEET:
                mContentTitle = ctx.getString(R.string.twitter_action_caption_user);
                mContentText = twitterAction.getData().getContent();
                break;
            case Action.Type.MASSIVE:
                mContentTitle = ctx.getString(R.string.twitter_action_caption_massive);
                break;
        }

        // BigTextStyle repeats the content text so the full text shows when the notification is
        // expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ppapp_notification).setLargeIcon(bm).setWhen(System.currentTimeMillis()).setAutoCancel(true).setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setTicker(res.getString(R.string.app_name)).setContentIntent(resultPendingIntent).setContentText(mContentText).setContentTitle(mContentTitle).setNumber(0).setStyle(new NotificationCompat.BigTextStyle().bigText(mContentText));
        // support secondary action (only RT available)
        if (twitterAction.getType() == Action.Type.RETWEET) {
            // only add action button if the twitter session is active and valid
            TwitterRepository twitterRepository = new TwitterRepository(ctx);
            if (twitterRepository.isLoggedInOnTwitter()) {
                Intent serviceIntent = new Intent(ctx, NotificationsService.class);
                // unique action per pending intent, so the extras are not shared
                serviceIntent.setAction("" + twitterAction.getId());
                // attach retweet id
                serviceIntent.putExtra("type", twitterAction.getType());
                serviceIntent.putExtra("actionEntityId", twitterAction.getId());
                serviceIntent.putExtra("actionId", twitterAction.getActionId());
                serviceIntent.putExtra("campaignId", twitterAction.getCampaignId());
                serviceIntent.putExtra("tweetId", twitterAction.getData().getId());
                // Request code 0 is shared by all of these service intents, so only the per-action
                // action string keeps each PendingIntent and its extras separate.
                PendingIntent contentIntent = PendingIntent.getService(ctx, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.addAction(R.drawable.ic_retweet_action, res.getString(R.string.retweet), contentIntent);
            }
        }

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(notificationID, mBuilder.build());

        // Retweets skip this post because the screen-name lookup's callback posts the
        // ActionUpdateEvent instead, on success or on error, once the lookup answers.
        if (twitterAction.getType() != Action.Type.RETWEET) {
            EventBus.getDefault().post(new ActionUpdateEvent(twitterAction));
        }
    }

    /**
     * Returns null for a null message or for any JSONException, including a missing top-level
     * "action" object or a value of the wrong type. Otherwise fields are read from the nested
     * object only when they are present and not JSON null. If the nested object lacks its own
     * "action" type key, no fields are set. Any Action that is returned gets the current clock
     * time in milliseconds as its received time.
     */
    public Action parseNotificationMessage(String message) {
        JSONObject json;
        Action action = new Action();
        if (message == null) {
            action = null;
        } else {
            try {
                json = new JSONObject(message);
                json = json.getJSONObject(NotificationsKeys.KEY_ACTION);

                if (json != null && contains(json, NotificationsKeys.KEY_ACTION)) {
                    int type = json.getInt(NotificationsKeys.KEY_ACTION);
                    action.setType(type);

                    if (contains(json, NotificationsKeys.KEY_ACTION_ID)) {
                        String actionId = json.getString(NotificationsKeys.KEY_ACTION_ID);
                        action.setActionId(actionId);
                    }

                    if (contains(json, NotificationsKeys.KEY_CAMPAIGN_ID))
                        action.setCampaignId(json.getString(NotificationsKeys.KEY_CAMPAIGN_ID));

                    if (contains(json, NotificationsKeys.KEY_CAMPAIGN_NAME))
                        action.setCampaignName(json.getString(NotificationsKeys.KEY_CAMPAIGN_NAME));

                    if (contains(json, NotificationsKeys.KEY_DATA)) {
                        JSONObject jsonData = json.getJSONObject(NotificationsKeys.KEY_DATA);
                        if (contains(jsonData, NotificationsKeys.KEY_TWEET_ID))
                            action.getData().setId(jsonData.getLong(NotificationsKeys.KEY_TWEET_ID));
                        if (contains(jsonData, NotificationsKeys.KEY_TWEET_CONTENT))
                            action.getData().setContent(jsonData.getString(NotificationsKeys.KEY_TWEET_CONTENT));
                    }
                    if (contains(json, NotificationsKeys.KEY_TIME_INTERVAL)) {
                        long timeInterval = json.getLong(NotificationsKeys.KEY_TIME_INTERVAL);
                        // Converting timeInterval to milliseconds if necessary
                        if (String.valueOf(timeInterval).length() < 13) {
                            timeInterval *= 1000;
                        }

                        Date expirationDate = new Date(timeInterval);
                        action.setExpirationDate(expirationDate);
                    }

                }

                // At this point json holds the nested action object, not the whole message.
                Log.d(TAG, json.toString());
            } catch (JSONException ex) {
                System.out.println("Error: " + ex);
                Log.e(TAG, "Could not parse malformed JSON: \"" + message + "\"");
                return null;
            }
            action.setReceivedAt(System.currentTimeMillis());
        }
        return action;
    }

    /**
     * True only when the object is non-null and holds the key with a value other than JSON null,
     * so a null object or an explicit null value counts as absent.
     */
    public static boolean contains(JSONObject jsonObject, String key) {
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }


    /**
     * Does nothing if the repository has no Twitter client. On success, the stored action is found
     * by the returned status's id, given the author's screen name, saved and announced. On error,
     * the action stored for tweetID is announced unchanged.
     */
    public void getTweetScreenName(final long tweetID) {
        Log.d(TAG, "GET SCREEN NAME: " + tweetID);
        Twitter twitterObj = getTwitterRepository().getTwitter();
        if (twitterObj != null) {
            getTwitterRepository().getStatusesById(twitterObj, tweetID, new ITwitterGetStatusesRequestFinished() {
                @Override
                public void onTwitterGetStatusesSuccess(Status status) {
                    // Retrieve action with this tweetID
                    Action action = getActionRepository().getActionByTweetId(status.getId());
                    if (action != null) {
                        action.getData().setScreenName(status.getUser().getScreenName());
                        Log.d("RT", "SCREEN NAME: " + status.getUser().getScreenName());
                        getActionRepository().save(action);
                        EventBus.getDefault().post(new ActionUpdateEvent(action));
                    } else {
                        Log.d("RT", "SCREEN NAME FAIL ACTION NULL! ");
                    }
                }

                @Override
                public void onTwitterGetStatusesError(int errorCode, String errorMessage) {
                    Log.d("RT", "FAIL GETTING SCREEN NAME: " + errorMessage);
                    Action action = getActionRepository().getActionByTweetId(tweetID);
                    if (action != null) {
                        EventBus.getDefault().post(new ActionUpdateEvent(action));
                    }
                }
            });
        }
    }


}
