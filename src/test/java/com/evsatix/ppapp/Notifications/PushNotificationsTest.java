/*
 * Drives push messages end to end under Robolectric. push broadcasts a GCM receive intent, starts
 * the GCMIntentService that the receiver asks for, and drains that service's looper and then the
 * main looper, so that afterwards any stored Action, notification and event-bus update already
 * exists. payload builds the JSON that most tests push. A registered user with Twitter connected
 * gets a retweet action that is stored and shown with a retweet button, while expired, malformed
 * and anonymous pushes leave nothing behind. The button's intent is replayed into
 * NotificationsService to retweet through the stub, and the alarm set by the test action generator
 * is checked to reach the same receiver.
 */
package com.evsatix.ppapp.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TweetActionGeneratorService;
import com.google.gson.JsonObject;
import com.ralrinex.org.notifications.GCMIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.TwitterStub;
import testsupport.Actions;
import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest extends BackendTestCase {
    /**
     * updates collects each ActionUpdateEvent posted on the default EventBus; it is registered in
     * listen and unregistered in stopListening, so events from one test do not land in the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Updates updates = new Updates();
    private TwitterStub.Account party;
    private TwitterStub.Account ana;

    public static class Updates {
        public final List<ActionUpdateEvent> events = new ArrayList<>();

        /**
         * greenrobot's EventBus finds subscriber methods by the onEvent name and the event
         * parameter type, so this method must keep that name.
         */
        public void onEvent(ActionUpdateEvent event) {
            events.add(event);
        }
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(updates);
        party = twitter.account("partido", "Partido");
        ana = twitter.account("ana_pp", "Ana");
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(updates);
    }

    /**
     * Example: payload(0, "p1", 7, "Hi", t) yields
     * {"action":{"action":0,"actionID":"p1","campaignID":"c-p1","campaignName":"Campaña
     * p1","timeInterval":t,"data":{"id":7,"content":"Hi"}}}; stored relies on the same "c-"
     * prefix.
     */
    private static String payload(int type, String id, long tweetId, String content, long expiresAtSeconds) {
        JsonObject data = new JsonObject();
        data.addProperty("id", tweetId);
        data.addProperty("content", content);
        JsonObject action = new JsonObject();
        action.addProperty("action", type);
        action.addProperty("actionID", id);
        action.addProperty("campaignID", "c-" + id);
        action.addProperty("campaignName", "Campaña " + id);
        // timeInterval carries an absolute expiry in epoch seconds: inAnHour passes now plus 3600,
        // and the expired test passes now minus 60.
        action.addProperty("timeInterval", expiresAtSeconds);
        action.add("data", data);
        JsonObject custom = new JsonObject();
        custom.add("action", action);
        return custom.toString();
    }

    private static long inAnHour() {
        // Epoch seconds plus one hour; for example, at 1,700,000,000 s it returns 1,700,003,600.
        return System.currentTimeMillis() / 1000 + 3600;
    }

    /** Delivers a GCM message as the device does: to GCMReceiver, which hands it to GCMIntentService. */
    private void push(String custom) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // GCM receive intents carry the target app's package as their category, so the same
        // tagging is used here.
        gcm.addCategory(app.getPackageName());
        gcm.putExtra("custom", custom);
        app.sendBroadcast(gcm);
        // Lets the queued broadcast reach its receiver so that the service it starts can be
        // fetched on the next line.
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Builds the service with the receiver's intent and runs onCreate and then onStartCommand
        // with flags 0 and start id 1.
        GCMIntentService started = Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1).get();
        // It hands the message on from its own thread: that thread finishes, then the main looper delivers.
        shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is expected to be the message handed on, limited to this app's
        // package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        // A second drain delivers that package-limited broadcast and whatever it posts.
        Screens.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Action stored(String id) {
        // The campaign id follows payload's "c-" + id rule.
        return Actions.repository().getActionByIdAndCampaign(id, "c-" + id);
    }

    // A registered user with Twitter connected gets a retweet push of a fresh tweet of the party's.
    private TwitterStub.Tweet retweetPushed(String phone, String id, String text) {
        Users.registered(phone, true);
        Actions.connectTwitter(twitter, ana);
        TwitterStub.Tweet original = twitter.tweet(party, text);
        // Type 0 goes with retweet pushes in this file and 1 with the others; the tweet id in the
        // data is the party tweet that was just posted.
        push(payload(0, id, original.id, text, inAnHour()));
        return original;
    }

    @Test
    public void aRetweetPushIsStoredNotifiedWithItsButtonAndGetsItsScreenName() {
        retweetPushed("600000080", "p1", "Mitin mañana");

        Action action = stored("p1");
        // The notification id is expected to be the stored action's row id, cast to int.
        Notification shown = shadowOf(notifications()).getNotification((int) action.getId());
        assertEquals(app.getString(R.string.twitter_action_caption_retweet), shadowOf(shown).getContentTitle().toString());
        assertEquals("Mitin mañana", shadowOf(shown).getContentText().toString());
        // Tapping is expected to open MainActivity with the action and campaign ids as extras.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra("actionId"));
        assertEquals("c-p1", tap.getStringExtra("campaignId"));
        // The first action button is expected to be the retweet button.
        assertEquals(app.getString(R.string.retweet), shown.actions[0].title.toString());

        // The screen name is filled in later, from the tweet's author, so the test polls until the
        // stored action has it.
        Await.until(() -> "partido".equals(stored("p1").getData().getScreenName()));
        Screens.idle();
        // The first update collected since listen is expected to be for p1.
        assertEquals("p1", updates.events.get(0).getReceivedAction().getActionId());
        // The backend is expected to have recorded a notificationReceived event.
        sentEvent("notificationReceived");
    }

    // Robolectric keeps one instance of a manifest receiver, where a device makes one a message:
    // each test below delivers a single push.
    private void assertNothingStoredOrShown(String id) {
        assertNull(stored(id));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void anExpiredPushStoresAndShowsNothing() {
        Users.registered("600000081", true);
        // The expiry is 60 seconds in the past.
        push(payload(1, "old", 0, "Ya pasó #ayer", System.currentTimeMillis() / 1000 - 60));
        assertNothingStoredOrShown("old");
    }

    @Test
    public void aMalformedPushStoresAndShowsNothing() {
        Users.registered("600000084", true);
        // The top-level key is not "action", so this payload lacks the object that payload builds.
        push("{\"accion\":{\"actionID\":\"bad\"}}");
        // With no action stored, findAll is expected to return null rather than an empty list.
        assertNull(Actions.repository().findAll());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushForAnAnonymousUserStoresAndShowsNothing() {
        // Same push shape as the others, but the stored user is anonymous.
        Users.anonymous();
        push(payload(1, "anon", 0, "Hola #todos", inAnHour()));
        assertNothingStoredOrShown("anon");
    }

    private Intent retweetButtonOf(String id) {
        Notification shown = shadowOf(notifications()).getNotification((int) stored(id).getId());
        // The button's PendingIntent is unwrapped to the intent it would send.
        return shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void theRetweetButtonRetweets() {
        TwitterStub.Tweet original = retweetPushed("600000082", "b1", "Mitin");
        int notificationId = (int) stored("b1").getId();

        // Replays the button's intent into NotificationsService as the system would when the
        // button is pressed.
        Robolectric.buildService(NotificationsService.class, retweetButtonOf("b1")).create().startCommand(0, 1);
        Await.until(() -> stored("b1").getStatus() == Action.Status.EXECUTED);
        assertEquals(original, twitter.tweetsBy(ana).get(0).retweeted);
        // Once the retweet succeeds, the action's notification is expected to be gone.
        assertNull(shadowOf(notifications()).getNotification(notificationId));
        sentEvent("twitterActionSent");
    }

    @Test
    public void theRetweetButtonOfARemovedActionDoesNothingAndTheDoneNotificationHasItsIcon() {
        retweetPushed("600000086", "b3", "Mitin");
        Intent button = retweetButtonOf("b3");
        // Deleting the action before handling means the service finds nothing for the button's
        // ids.
        Actions.repository().delete(stored("b3"));

        NotificationsService service = Robolectric.buildService(NotificationsService.class).create().get();
        // onHandleIntent is called directly on the test thread instead of through startCommand,
        // and no Await is used before checking that nothing was retweeted.
        service.onHandleIntent(button);
        assertTrue(twitter.tweetsBy(ana).isEmpty());
        // Id 7 matches no action; the check is only that a notification posted this way carries a
        // small icon.
        service.updateNotification(7, "Hecho");
        assertNotNull(shadowOf(notifications()).getNotification(7).getSmallIcon());
    }

    @Test
    public void aFailedRetweetFromTheButtonMarksTheActionFailed() {
        Users.registered("600000085", true);
        Actions.connectTwitter(twitter, ana);
        // The stub holds no tweet with id 424242, so the retweet from the button is expected to
        // fail.
        push(payload(0, "b2", 424242, "Borrado", inAnHour()));
        Robolectric.buildService(NotificationsService.class, retweetButtonOf("b2")).create().startCommand(0, 1);
        Await.until(() -> stored("b2").getStatus() == Action.Status.ERROR);
        // The failure is also expected to show the retweet-error toast.
        assertEquals(app.getString(R.string.on_twitter_publish_rt_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTestActionGeneratorReachesTheReceiverUnderTheGcmMessageName() {
        Users.registered("600000083", true);
        TweetActionGeneratorService.scheduleThis(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to see what would be broadcast when it fires.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(app.getPackageName() + ".GCMMessage", fired.getAction());
        // Fires the alarm by broadcasting its intent directly instead of advancing the clock.
        app.sendBroadcast(fired);
        Screens.idle();
        // Exactly one action is expected to be generated, and it is expected to be shown under its
        // row id.
        assertEquals(1, Actions.repository().findAll().size());
        assertNotNull(shadowOf(notifications()).getNotification((int) Actions.repository().findAll().get(0).getId()));
    }
}
