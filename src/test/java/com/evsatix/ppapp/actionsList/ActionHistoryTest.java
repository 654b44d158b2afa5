/*
 * Drives the action history screen inside MainActivity, opening it from the drawer. It checks that
 * the remaining and performed tabs each show their actions or their empty message. It also checks
 * that tapping a pending action starts TwitterActionActivity for a result, and that the list
 * reloads when that result comes back. Actions are written straight into the app's database
 * through the Actions helper, and BackendTestCase empties the backend before each test.
 */
package com.evsatix.ppapp.actionsList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TwitterAction.TwitterActionActivity;
import com.evsatix.ppapp.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Actions;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class ActionHistoryTest extends BackendTestCase {

    /**
     * Runs before every test: it marks first access as done and registers user 600000070, so
     * MainActivity starts with a registered user.
     */
    @Before
    public void registeredUser() {
        Utils.saveFirstTimeAccess(RuntimeEnvironment.getApplication(), false);
        Users.registered("600000070", true);
    }

    /**
     * Sets up a fresh MainActivity and clicks the drawer entry at position 1, which these tests
     * treat as the history screen. It then advances the main looper by 50 ms so work the screen
     * posted can run before any assertion.
     */
    private static ActivityController<MainActivity> history() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((android.widget.ListView) controller.get().findViewById(R.id.drawer_list)).performItemClick(1);
        Screens.idleFor(50);
        return controller;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.listview);
    }

    private static String message(MainActivity main) {
        TextView error = (TextView) main.findViewById(R.id.errorMessage);
        // Returns null when the error view is hidden, so comparing it with an empty-list string
        // fails whenever the list is shown instead.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void eachTabShowsItsActionsOrItsEmptyMessage() {
        // With nothing stored, the remaining tab is shown first with its empty message, and
        // performedBtn switches to the performed tab's own message.
        MainActivity empty = history().get();
        assertEquals(empty.getString(R.string.on_remaining_action_list_empty), message(empty));
        empty.findViewById(R.id.performedBtn).performClick();
        assertEquals(empty.getString(R.string.on_performed_action_list_empty), message(empty));

        // Stores two pending actions, each expiring 3600000 ms (one hour) from now. The second is
        // then marked executed, so each tab should hold exactly one action.
        Actions.store("p1", Action.Type.HASHTAG, "Uno #a", 0, 3600000);
        Actions.store("p2", Action.Type.HASHTAG, "Dos #b", 0, 3600000);
        // Actions.store derives the campaign id as "c-" plus the action id, so p2's campaign is
        // c-p2.
        Action stored = Actions.repository().getActionByIdAndCampaign("p2", "c-p2");
        stored.setStatus(Action.Status.EXECUTED);
        Actions.repository().save(stored);

        // A new activity is built so the list is loaded from the updated database. The three
        // counts cover the remaining tab, the performed tab, and the remaining tab again after
        // switching back.
        MainActivity main = history().get();
        assertEquals(1, list(main).getAdapter().getItemCount());
        main.findViewById(R.id.performedBtn).performClick();
        assertEquals(1, list(main).getAdapter().getItemCount());
        main.findViewById(R.id.remainingBtn).performClick();
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    @Test
    public void aTapOnAPendingActionOpensItAndTheListReloadsOnReturn() {
        Actions.store("q1", Action.Type.HASHTAG, "Uno #a", 0, 3600000);
        ActivityController<MainActivity> controller = history();
        MainActivity main = controller.get();
        // A further 50 ms idle lets the list's rows be laid out before the first one is tapped.
        Screens.idleFor(50);
        list(main).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TwitterActionActivity.class.getName(), started.intent.getComponent().getClassName());
        // The extras carry the action id and its derived campaign id c-q1, the same pair the
        // repository lookup uses.
        assertEquals("q1", started.intent.getStringExtra("extra_actionId"));
        assertEquals("c-q1", started.intent.getStringExtra("extra_campaignId"));
        // Pausing and stopping the history screen mirrors Android while another screen is in
        // front. Screens.returnResult expects this state before it delivers the result.
        controller.pause().stop();
        // Builds the opened screen from the same intent to confirm it finds the action: its topic
        // shows the campaign name Actions.store gave it, "Campaña q1".
        TwitterActionActivity opened = Robolectric.buildActivity(TwitterActionActivity.class, started.intent).setup().get();
        assertEquals("Campaña q1", ((TextView) opened.findViewById(R.id.actionTopic)).getText().toString());

        // The action is marked executed before the result is returned, so the reload on return
        // finds no remaining action and shows the empty message.
        Action stored = Actions.repository().getActionByIdAndCampaign("q1", "c-q1");
        stored.setStatus(Action.Status.EXECUTED);
        Actions.repository().save(stored);
        Screens.returnResult(controller, started.intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.on_remaining_action_list_empty), message(main));
    }
}
