/*
 * Tests the main screen's drawer, options menu, back handling, first-start tutorial and
 * notification taps, for registered and anonymous users. Helpers click drawer rows by position and
 * idle the looper, build the options menu through the activity's own create and prepare calls, and
 * step the drawer animation frame by frame. A Before hook marks the tutorial as seen before each
 * test; the tutorial test sets it again.
 */
package com.evsatix.ppapp.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Menu.MenuFragment;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.NavigationDrawer.DrawerItem;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Splash.SplashActivity;
import com.evsatix.ppapp.Timeline.TimelineFragment;
import com.evsatix.ppapp.Tutorial.TutorialFragment;
import com.evsatix.ppapp.TwitterAction.TwitterActionFragment;
import com.evsatix.ppapp.Utils;
import com.evsatix.ppapp.actionsList.ActionListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import testsupport.Actions;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestCase {

    @Before
    public void tutorialAlreadySeen() {
        // Marks the tutorial as seen so setupActivity lands on the main screen and not on the
        // tutorial.
        Utils.saveFirstTimeAccess(RuntimeEnvironment.getApplication(), false);
    }

    private static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.drawer_list);
    }

    /**
     * Clicks the row through the list's shadow and idles the main looper, so the fragment change
     * has run before the test reads the shown fragment.
     */
    private static void select(MainActivity main, int position) {
        shadowOf(drawer(main)).performItemClick(position);
        Screens.idle();
    }

    /** Runs the drawer's slide to its end, as drawing frames would. */
    private static void settle(DrawerLayout layout) {
        // 40 frames of 16 ms give about 640 ms of looper time, and each frame calls computeScroll
        // so the drawer's scroller moves on toward its end.
        for (int frame = 0; frame < 40; frame++) {
            Screens.idleFor(16);
            layout.computeScroll();
        }
    }

    private static Menu optionsMenu(MainActivity main) {
        // RoboMenu takes the items the activity inflates, and prepare runs after create so
        // whatever either call sets is in the returned menu.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Object shown(MainActivity main) {
        return main.getCurrentFragment();
    }

    @Test
    public void theRegisteredDrawerHasSixItemsWithTheRemainingBadgeAndEachOpensItsScreen() {
        Users.registered("600000050", true);
        // Two stored actions make the badge 2, both on the second drawer row and as the badge menu
        // item's title.
        Actions.store("a1", 1, "Vota #si", 0, 3600000);
        Actions.store("a2", 1, "Vota #no", 0, 3600000);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(6, drawer(main).getAdapter().getCount());
        assertEquals(2, ((DrawerItem) drawer(main).getAdapter().getItem(1)).badgeCount);
        assertEquals("2", optionsMenu(main).findItem(R.id.action_badge).getTitle().toString());

        // Registered users start on the first row; rows 1 to 5 then open the action list, the
        // tutorial, the timeline and two menu pages with their assets files.
        assertTrue(shown(main) instanceof TwitterActionFragment);
        select(main, 1);
        assertTrue(shown(main) instanceof ActionListFragment);
        select(main, 2);
        assertTrue(main.isTutorialOpened());
        // Back leaves the tutorial opened from row 2 before the next row is picked.
        main.onBackPressed();
        select(main, 3);
        assertTrue(shown(main) instanceof TimelineFragment);
        select(main, 4);
        assertEquals("file:///android_asset/TyC_BitmonlabSocial_App.htm", ((MenuFragment) shown(main)).getArguments().getString("assets_file"));
        select(main, 5);
        assertTrue(((MenuFragment) shown(main)).getArguments().getString("assets_file").endsWith("privacidad_final.htm"));

        // The timeline and badge menu items open the same screens as their drawer rows.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_timeline));
        assertTrue(shown(main) instanceof TimelineFragment);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_badge));
        assertTrue(shown(main) instanceof ActionListFragment);
    }

    @Test
    public void theAnonymousDrawerHasThreeItemsAndItsRegisterButtonStartsOver() {
        // Anonymous users get three rows, start on the timeline and have no visible badge item.
        Users.anonymous();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(3, drawer(main).getAdapter().getCount());
        assertTrue(shown(main) instanceof TimelineFragment);
        assertFalse(optionsMenu(main).findItem(R.id.action_badge).isVisible());

        // The register button must delete the stored user, open the splash screen and finish main,
        // so registration starts over.
        main.findViewById(R.id.registerButton).performClick();
        assertTrue(Screens.opens(main, SplashActivity.class));
        assertNull(new UserRepository(main).findOne());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerLeavesTheWebHistoryReturnsToTheFirstItemAndFinishes() {
        Users.registered("600000051", true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // isDrawerOpen reports true only once the slide has ended, hence the frames run by settle.
        layout.openDrawer(GravityCompat.START);
        settle(layout);
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        // First step of back: an open drawer closes.
        main.onBackPressed();
        settle(layout);
        assertFalse(layout.isDrawerOpen(GravityCompat.START));

        select(main, 3);
        WebView web = ((TimelineFragment) shown(main)).getWebView();
        // The person followed a link inside the timeline.
        shadowOf(web).pushEntryToHistory(TimelineFragment.TIMELINE_URL);
        shadowOf(web).pushEntryToHistory("https://mobile.twitter.com/otra");
        // With history to go back to, back calls goBack once and the timeline stays shown.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shown(main) instanceof TimelineFragment);
        // With no history left, back returns to the first drawer row instead of finishing; only
        // the back after that finishes.
        main.onBackPressed();
        assertTrue(shown(main) instanceof TwitterActionFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTutorialShowsOnTheFirstStartPagesAndCloses() {
        Users.registered("600000052", true);
        // Setting first-time access again makes main open the tutorial, and starting clears the
        // flag.
        Utils.saveFirstTimeAccess(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isTutorialOpened());
        assertFalse(Utils.isFirstTimeAccess(main));

        TutorialFragment tutorial = (TutorialFragment) main.getSupportFragmentManager().findFragmentById(R.id.tutorial_container);
        ViewPager pager = (ViewPager) tutorial.getView().findViewById(R.id.tutorialViewPager);
        // The right button moves from page 0 to page 1 and is then disabled there.
        tutorial.getButtonRight().performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(tutorial.getButtonRight().isEnabled());
        tutorial.getButtonLeft().performClick();
        assertEquals(0, pager.getCurrentItem());

        // Closing hides the tutorial, and a new main opens on the first drawer row because the
        // flag is now cleared.
        tutorial.getButtonClose().performClick();
        assertFalse(main.isTutorialOpened());
        assertTrue(Robolectric.setupActivity(MainActivity.class).getCurrentFragment() instanceof TwitterActionFragment);
    }

    @Test
    public void aNotificationTapOpensItsActionOnTheChallengesScreen() {
        Users.registered("600000053", true);
        Actions.store("n1", 1, "Primera #uno", 0, 3600000);
        Actions.store("n2", 2, "Segunda @dos", 0, 7200000);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The actionId and campaignId extras of a notification tap pick the stored action the
        // challenges screen shows, here n2.
        tap.putExtra("actionId", "n2");
        tap.putExtra("campaignId", "c-n2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity main = controller.get();
        assertEquals("Campaña n2", ((android.widget.TextView) main.findViewById(R.id.actionTopic)).getText().toString());

        // Moving to the timeline first means the second tap must bring the challenges screen back
        // itself.
        select(main, 3);
        Intent again = new Intent(tap).putExtra("actionId", "n1").putExtra("campaignId", "c-n1");
        // newIntent hands the tap to the running activity, which must switch to action n1.
        controller.newIntent(again);
        Screens.idle();
        assertEquals("Campaña n1", ((android.widget.TextView) main.findViewById(R.id.actionTopic)).getText().toString());
        select(main, 3);
        assertTrue(shown(main) instanceof TimelineFragment);
    }
}
