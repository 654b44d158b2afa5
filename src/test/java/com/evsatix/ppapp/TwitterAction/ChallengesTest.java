/*
 * Drives the challenge screen in MainActivity for a validated user against the Twitter stub.
 * Actions are stored through testsupport, the main screen is opened and idled, and sending is done
 * by clicking the Twitter button. Outcomes are read from the stored action status, the stub's
 * tweets, the drawer badge, on-screen texts, dialogs and toasts. The tests cover a retweet
 * followed by a status, a duplicate status, a retweet of a missing tweet, a missing required
 * hashtag, the input length cap, and connecting Twitter in the middle of a challenge.
 */
package com.evsatix.ppapp.TwitterAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsatix.ppapp.ConnectWithTwitter.TwitterConnectActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.NavigationDrawer.DrawerItem;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Utils;
import com.evsatix.ppapp.ui.common.widget.EnhancedEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.TwitterStub;
import testsupport.Actions;
import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.TwitterLogin;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest extends BackendTestCase {
    private TwitterStub.Account party;
    private TwitterStub.Account ana;

    @Before
    public void registeredUser() {
        // Before every test, first access is marked as done, a validated user is registered, and
        // two stub accounts are created.
        Utils.saveFirstTimeAccess(RuntimeEnvironment.getApplication(), false);
        Users.registered("600000060", true);
        ana = twitter.account("ana_pp", "Ana");
        party = twitter.account("partido", "Partido");
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static MainActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Screens.idle();
        return main;
    }

    private static void send(MainActivity main) {
        main.findViewById(R.id.twitterButton).performClick();
    }

    private static int status(Action action) {
        // Re-reads the action from the repository, since the Action held by the test is not
        // updated when it is sent.
        return Actions.repository().getActionByIdAndCampaign(action.getActionId(), action.getCampaignId()).getStatus();
    }

    private static int badge(MainActivity main) {
        // The drawer item at position 1 carries the badge, which is expected to equal the number
        // of pending actions.
        return ((DrawerItem) ((ListView) main.findViewById(R.id.drawer_list)).getAdapter().getItem(1)).badgeCount;
    }

    @Test
    public void theLatestActionIsShownWithItsInputPrefixAndCounter() {
        Actions.connectTwitter(twitter, ana);
        // The fourth argument is the tweet id, with 0 for non-retweets; the stored campaign is
        // named "Campaña " + id, as asserted below.
        Action action = Actions.store("s1", Action.Type.HASHTAG, "Apoya #si", 0, 3600000);
        MainActivity main = open();
        assertEquals("Campaña s1", text(main, R.id.actionTopic));
        assertEquals(action.getFormattedReceivedAtDate(), text(main, R.id.actionDate));
        assertEquals(main.getString(R.string.twitter_action_caption_hashtag), text(main, R.id.actionCaption));
        assertEquals("Apoya #si", text(main, R.id.editText1));
        // "Apoya #si" is 9 characters, so the counter reads 140 - 9 = 131 remaining out of 140.
        assertEquals("131/140", text(main, R.id.inputCountTV));
        assertEquals(main.getString(R.string.twitter_action_button_default), text(main, R.id.twitterButton));
    }

    @Test
    public void aRetweetAndAStatusAreSentAndTheNextActionFollows() {
        Actions.connectTwitter(twitter, ana);
        TwitterStub.Tweet original = twitter.tweet(party, "Mañana, mitin");
        Action retweet = Actions.store("r1", Action.Type.RETWEET, "Mañana, mitin", original.id, 3600000);
        Action status = Actions.store("t1", Action.Type.HASHTAG, "Vamos #juntos", 0, 7200000);
        MainActivity main = open();
        // Two pending actions give a badge of 2.
        assertEquals(2, badge(main));

        send(main);
        // The first send acts on r1, which is expected to retweet the party's tweet.
        Await.until(() -> status(retweet) == Action.Status.EXECUTED);
        assertEquals(original, twitter.tweetsBy(ana).get(0).retweeted);
        assertEquals("r1", sentEvent("twitterActionSent").getAsJsonObject("custom").getAsJsonObject("custom_data").get("actionID").getAsString());
        Screens.idle();
        assertEquals("Campaña t1", text(main, R.id.actionTopic));
        // After each action is executed the screen moves on and the badge drops by one.
        assertEquals(1, badge(main));

        send(main);
        Await.until(() -> status(status) == Action.Status.EXECUTED);
        assertEquals("Vamos #juntos", twitter.tweetsBy(ana).get(1).text);
        Screens.idle();
        assertEquals(0, badge(main));
    }

    @Test
    public void aDuplicateStatusKeepsTheActionAndAnotherErrorMarksItFailed() {
        Actions.connectTwitter(twitter, ana);
        // Ana has already posted this exact text, so storing it again makes the status a
        // duplicate.
        twitter.tweet(ana, "Otra vez #igual");
        Action duplicate = Actions.store("d1", Action.Type.HASHTAG, "Otra vez #igual", 0, 3600000);
        Action gone = Actions.store("g1", Action.Type.RETWEET, "Borrado", 999999, 7200000);
        MainActivity main = open();

        send(main);
        String duplicated = main.getString(R.string.on_twitter_publish_duplicated_error);
        Await.until(() -> duplicated.equals(text(main, R.id.twitterResult)));
        // A duplicate is reported on screen but leaves the action PENDING, not ERROR.
        assertEquals(Action.Status.PENDING, status(duplicate));

        Action stored = Actions.repository().getActionByIdAndCampaign("d1", "c-d1");
        // d1 is marked executed by hand so that the next opened screen shows g1.
        stored.setStatus(Action.Status.EXECUTED);
        Actions.repository().save(stored);
        MainActivity next = open();
        assertEquals("Campaña g1", text(next, R.id.actionTopic));
        send(next);
        // No tweet with id 999999 exists in the stub, so this retweet is expected to end in ERROR.
        Await.until(() -> status(gone) == Action.Status.ERROR);
    }

    @Test
    public void theInputCapKeepsAFullLengthPrefixAndFollowsTheCursor() {
        EnhancedEditText full = new EnhancedEditText(RuntimeEnvironment.getApplication());
        full.setMaxLength(5);
        full.setPreffix("ABCDE");
        full.append("x");
        // With a cap of 5 and a 5-character prefix, appending "x" leaves "ABCD", one character
        // below the cap.
        assertEquals("ABCD", full.getText().toString());

        EnhancedEditText input = new EnhancedEditText(RuntimeEnvironment.getApplication());
        input.setMaxLength(10);
        input.setPreffix("AB");
        input.append("1234567");
        // "AB1234567" is already 9 characters under a cap of 10, and inserting at index 9 is
        // refused, so the text again stops one below the cap.
        input.getText().insert(9, "8");
        assertEquals("AB1234567", input.getText().toString());
        input.getText().delete(2, 3);
        input.getText().insert(2, "xy");
        // Deleting index 2 removes the "1" and leaves 8 characters; inserting "xy" would make 10,
        // so it is refused whole and the text stays "AB234567".
        assertEquals("AB234567", input.getText().toString());
        // The cursor is expected to stay at the refused insert point, just after the prefix.
        assertEquals(2, input.getSelectionStart());
    }

    @Test
    public void anInputWithoutTheRequiredHashtagIsRefused() {
        Actions.connectTwitter(twitter, ana);
        Action action = Actions.store("h1", Action.Type.HASHTAG, "Apoya #si #ya", 0, 3600000);
        MainActivity main = open();
        ((EditText) main.findViewById(R.id.editText1)).setText("Apoya #si");
        send(main);
        TwitterActionFragment fragment = (TwitterActionFragment) main.getCurrentFragment();
        Screens.idle();
        // The error dialog is tagged "content_error" in the fragment's child manager, not in the
        // activity's manager.
        String shown = ((com.evsatix.ppapp.ui.widget.PPAppDialog) fragment.getChildFragmentManager().findFragmentByTag("content_error")).getMessage();
        assertTrue(shown.startsWith(main.getString(R.string.on_content_modified_error)));
        // The message is expected to name the missing hashtag after the content-modified error
        // text.
        assertTrue(shown.contains("#ya"));
        assertEquals(Action.Status.PENDING, status(action));
        assertTrue(twitter.tweetsBy(ana).isEmpty());
    }

    @Test
    public void connectingFromAChallengeSendsWhatWasTypedOnceAndTheHeaderShowsTheAccount() {
        TwitterStub.Tweet original = twitter.tweet(party, "Mitin");
        Action status = Actions.store("c1", Action.Type.HASHTAG, "Vamos #juntos", 0, 3600000);
        Actions.store("c2", Action.Type.RETWEET, "Mitin", original.id, 7200000);
        // The controller is kept so that main can be paused and stopped and can later receive the
        // connect result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Screens.idle();
        // With no Twitter connected, the send button is expected to show the connect title.
        assertEquals(main.getString(R.string.twitter_connect_title), text(main, R.id.twitterButton));
        ((EditText) main.findViewById(R.id.editText1)).setText("Vamos #juntos al mitin");
        send(main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TwitterConnectActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pausing and stopping main mirrors TwitterConnectActivity covering it.
        controller.pause().stop();

        ActivityController<TwitterConnectActivity> connect = Robolectric.buildActivity(TwitterConnectActivity.class, started.intent).setup();
        TwitterLogin.signIn(connect);
        Await.until(connect.get()::isFinishing);
        // Hands the connect activity's result code back to main as the result of the request that
        // started it.
        Screens.returnResult(controller, started.intent, shadowOf(connect.get()).getResultCode(), null);
        Await.until(() -> status(status) == Action.Status.EXECUTED);
        Screens.idle();
        // A single tweet carrying the typed text shows that it was sent exactly once after
        // connecting.
        assertEquals(1, twitter.tweetsBy(ana).size());
        assertEquals("Vamos #juntos al mitin", twitter.tweetsBy(ana).get(0).text);
        assertEquals(main.getString(R.string.twitter_message_action_success), ShadowToast.getTextOfLatestToast());
        // The header is expected to show the connected account as "@" plus its screen name.
        assertEquals("@ana_pp", text(main, R.id.userTwitter));
    }
}
