/*
 * Presenter for the main screen that loads the stored user from UserRepository and, depending on
 * whether that user exists and is not anonymous, builds one of two drawer layouts. It maps drawer
 * positions, menu items, intents and back presses to the fragment shown in R.id.container, and
 * keeps badges in sync with the remaining actions. currentDrawerPosition is the shared state: each
 * navigation path reads or writes it, and it is saved into the Bundle and restored in start. start
 * must run before the other callbacks because it loads the user and sets up the drawer. start and
 * onStart register with EventBus and onStop unregisters, so an ActionUpdateEvent can refresh
 * badges and drawer counts.
 */
package com.evsatix.ppapp.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evsatix.ppapp.DrawerUser.DrawerUserAccountFragment;
import com.evsatix.ppapp.Menu.MenuFragment;
import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.NavigationDrawer.DrawerItem;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Splash.SplashActivity;
import com.evsatix.ppapp.Timeline.TimelineFragment;
import com.evsatix.ppapp.TwitterAction.TwitterActionFragment;
import com.evsatix.ppapp.TwitterAction.TwitterActionPresenter;
import com.evsatix.ppapp.Utils;
import com.evsatix.ppapp.actionsList.ActionListFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainPresenter implements IMainPresenter {
    /**
     * Bundle key for the drawer position, written in onSaveInstanceState and read back in start.
     */
    public static final String STATE_DRAWER_POSITION = "state_drawer_pos";
    final IMainView view;
    final UserRepository repository;
    final ActionRepository actionRepository;
    /**
     * Index into the current drawer list, -1 until the first selection so that start's call with
     * position 0 is not skipped by the equal-position check in onNavigationDrawerItemSelected; its
     * meaning depends on the user, e.g. the timeline is 3 for a registered user but 0 for a null
     * or anonymous one.
     */
    private int currentDrawerPosition = -1;
    /**
     * Loaded from the repository in start and again after a successful Twitter connect; null or
     * anonymous selects the reduced drawer and navigation.
     */
    private User user;

    public int getCurrentDrawerPosition() {
        return currentDrawerPosition;
    }

    public void setCurrentDrawerPosition(int currentDrawerPosition) {
        this.currentDrawerPosition = currentDrawerPosition;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Builds both repositories from the application context; the other constructor accepts
     * ready-made repositories.
     */
    public MainPresenter(Context applicationContext, IMainView view) {
        this(view, new UserRepository(applicationContext), new ActionRepository(applicationContext));
    }

    public MainPresenter(IMainView view, UserRepository repository, ActionRepository actionRepository) {
        this.view = view;
        this.repository = repository;
        this.actionRepository = actionRepository;
    }

    @Override
    public void start(Context context, Bundle savedInstanceState) {
        // The user is loaded first because the drawer items, badges, register button and header
        // fragment below all depend on it.
        this.setUser(repository.findOne());
        // set up the drawer
        view.setupDrawerWithItems(getDrawerItems());
        // Get the current position of the drawer
        int selectedDrawerPosition = 0; //Explicitly the first item of the drawer
        // Restores the position saved by onSaveInstanceState, e.g. 3 after a recreation on the
        // timeline; since currentDrawerPosition is still -1, the selection below rebuilds that
        // fragment.
        if (savedInstanceState != null) {
            selectedDrawerPosition = savedInstanceState.getInt(STATE_DRAWER_POSITION, 0);
        }
        if (getUser() != null && !getUser().isAnonymous()) {
            view.showRegisterButton(false);
            setBadges();
        } else {
            view.showBadges(false);
            view.showRegisterButton(true);
        }
        // Set up the drawer header
        view.replaceFragment(R.id.drawer_header, DrawerUserAccountFragment.newInstance(getUser()));
        // Select the current drawer position
        onNavigationDrawerItemSelected(selectedDrawerPosition, false);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        // Guarded because start already registers on first launch; after onStop has unregistered,
        // this registers again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Badges are recomputed from the repository and the highlight reapplied; null or anonymous
        // users get neither here.
        if (getUser() != null && !getUser().isAnonymous()) {
            setBadges();
            view.highlightDrawerItemAtPosition(getCurrentDrawerPosition());
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Intents are ignored for a null or anonymous user, whose position 0 is the timeline
        // rather than the challenges screen.
        if (getUser() != null && !getUser().isAnonymous()) {
            // The challenges screen is shown below, so the drawer moves to its item.
            setCurrentDrawerPosition(0);
            view.highlightDrawerItemAtPosition(0);
            // Both extras must be present and pass Utils.isValidString to open a specific action;
            // otherwise control falls through to the default challenges fragment.
            if (intent.hasExtra("actionId") && intent.hasExtra("campaignId")) {
                final String actionId = intent.getStringExtra("actionId");
                final String campaignId = intent.getStringExtra("campaignId");
                if (Utils.isValidString(actionId) && Utils.isValidString(campaignId)) {
                    view.replaceFragment(R.id.container, TwitterActionFragment.newInstance(actionId, campaignId));
                    return;
                }
            }
            // Fallback when either id is missing or invalid; unlike a drawer selection, this
            // replaces the fragment even if position 0 was already current.
            view.replaceFragment(R.id.container, new TwitterActionFragment());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the position is saved; the user is reloaded from the repository in start.
        outState.putInt(STATE_DRAWER_POSITION, getCurrentDrawerPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Twitter connect request code refreshes the user and the drawer header; other
        // results are ignored.
        if (requestCode == TwitterActionPresenter.REQCODE_TWITTERCONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                this.setUser(repository.findOne());
                // Only the header is rebuilt; drawer items, badges and the register button keep
                // the state chosen in start.
                view.replaceFragment(R.id.drawer_header, DrawerUserAccountFragment.newInstance(getUser()));
            }
        }
    }


    @Override
    public void onNavigationDrawerItemSelected(final int position, boolean initState) {
        // The drawer closes on every call, including the early return below.
        view.closeDrawer();
        // initState true, or reselecting the current position, only closes the drawer; e.g.
        // tapping item 1 while on 1 keeps the existing fragment.
        if (initState || position == getCurrentDrawerPosition())
            return;

        setCurrentDrawerPosition(position);
        view.highlightDrawerItemAtPosition(getCurrentDrawerPosition());
        // Shared by the terms and privacy cases, which differ only in the asset file passed under
        // the assets_file argument key.
        Fragment menuFragment = new MenuFragment();
        Bundle fragmentExtras;
        if (getUser() != null && !getUser().isAnonymous()) {
            // Positions follow the six-entry list from getDrawerItems; a position with no case
            // still updates and highlights currentDrawerPosition but leaves the container
            // unchanged.
            switch (position) {
                case 0: //User Challenges
                    view.replaceFragment(R.id.container, new TwitterActionFragment());
                    break;
                case 1: //Action History
                    view.replaceFragment(R.id.container, new ActionListFragment());
                    break;
                case 2: //Tutorial
                    view.replaceFragment(R.id.container, new TwitterActionFragment());
                    // The tutorial is shown over the challenges fragment, which is why
                    // onBackPressed resets the position to 0 when it closes the tutorial.
                    view.showTutorial();
                    break;
                case 3: //Timeline
                    view.replaceFragment(R.id.container, new TimelineFragment());
                    break;
                case 4: //Terms and conditions
                    fragmentExtras = new Bundle();
                    fragmentExtras.putString("assets_file", "file:///android_asset/TyC_BitmonlabSocial_App.htm");
                    menuFragment.setArguments(fragmentExtras);
                    view.replaceFragment(R.id.container, menuFragment);
                    break;
                case 5: //Privacy policy
                    fragmentExtras = new Bundle();
                    fragmentExtras.putString("assets_file", "file:///android_asset/BitmonlabSocialApp_politica_de_privacidad_final.htm");
                    menuFragment.setArguments(fragmentExtras);
                    view.replaceFragment(R.id.container, menuFragment);
                    break;
            }
        } else {
            // Three-entry list for null or anonymous users: the same screens move down, so the
            // timeline is 0 here instead of 3.
            switch (position) {
                case 0: //Timeline
                    view.replaceFragment(R.id.container, new TimelineFragment());
                    break;
                case 1: //Terms and conditions
                    fragmentExtras = new Bundle();
                    fragmentExtras.putString("assets_file", "file:///android_asset/TyC_BitmonlabSocial_App.htm");
                    menuFragment.setArguments(fragmentExtras);
                    view.replaceFragment(R.id.container, menuFragment);
                    break;
                case 2: //Privacy policy
                    fragmentExtras = new Bundle();
                    fragmentExtras.putString("assets_file", "file:///android_asset/BitmonlabSocialApp_politica_de_privacidad_final.htm");
                    menuFragment.setArguments(fragmentExtras);
                    view.replaceFragment(R.id.container, menuFragment);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(int itemId) {
        // Targets whichever position holds the timeline in the current drawer layout, replacing
        // the fragment only on a change but always highlighting it.
        if (itemId == R.id.action_timeline) {
            if (getUser() != null && !getUser().isAnonymous()) {
                if (getCurrentDrawerPosition() != 3) {
                    setCurrentDrawerPosition(3);
                    view.replaceFragment(R.id.container, new TimelineFragment());
                }
            } else {
                if (getCurrentDrawerPosition() != 0) {
                    setCurrentDrawerPosition(0);
                    view.replaceFragment(R.id.container, new TimelineFragment());
                }
            }
            view.highlightDrawerItemAtPosition(getCurrentDrawerPosition());
            return true;
        } else if (itemId == R.id.action_badge) {
            // The badge item targets position 1 and ActionListFragment regardless of user state.
            if (getCurrentDrawerPosition() != 1) {
                setCurrentDrawerPosition(1);
                view.replaceFragment(R.id.container, new ActionListFragment());
            }
            view.highlightDrawerItemAtPosition(1);
            return true;
        }
        // Returning false for any other id leaves the item to the caller.
        return false;
    }

    private List<DrawerItem> getDrawerItems() {
        List<DrawerItem> drawerItemList = new ArrayList<>();
        // The order here defines the drawer positions used by every switch and comparison in this
        // class, so reordering items means updating those too.
        if (getUser() != null && !getUser().isAnonymous()) {
            List<Action> actionList = actionRepository.getRemainingActions();
            drawerItemList.add(new DrawerItem(R.string.drawer_action_title, R.drawable.ico_user_actions, false, 0));
            // Only the history entry carries true and the current remaining-action count, e.g. 4
            // pending actions give 4.
            drawerItemList.add(new DrawerItem(R.string.drawer_action_history, R.drawable.ico_acciones_usuario, true, actionList.size()));
            drawerItemList.add(new DrawerItem(R.string.drawer_tutorial_title, R.drawable.ico_tutorial, false, 0));
            drawerItemList.add(new DrawerItem(R.string.drawer_timeline_title, R.drawable.ico_twitter_timeline, false, 0));
            drawerItemList.add(new DrawerItem(R.string.drawer_terms_title, R.drawable.ico_terms, false, 0));
            drawerItemList.add(new DrawerItem(R.string.drawer_privacy_title, R.drawable.ico_politica_privacidad, false, 0));
        } else {
            drawerItemList.add(new DrawerItem(R.string.drawer_timeline_title, R.drawable.ico_twitter_timeline, false, 0));
            drawerItemList.add(new DrawerItem(R.string.drawer_terms_title, R.drawable.ico_terms, false, 0));
            drawerItemList.add(new DrawerItem(R.string.drawer_privacy_title, R.drawable.ico_politica_privacidad, false, 0));
        }
        return drawerItemList;
    }

    @Override
    public void onBackPressed() {
        // Priority is open drawer, then tutorial, then navigation by user type; each press handles
        // only the first case that applies.
        if (view.isNavDrawerOpen()) {
            view.closeDrawer();
        } else if (view.isTutorialOpened()) {
            view.closeTutorial();
            view.highlightDrawerItemAtPosition(0);
            setCurrentDrawerPosition(0);
        } else if (getUser() != null && !getUser().isAnonymous()) {
            //If it is on the first Fragment displayed
            if (getCurrentDrawerPosition() == 0) {
                view.finishSelf();
            } else if (getCurrentDrawerPosition() == 3 && view.getCurrentFragment() instanceof TimelineFragment) {
                //If it is on Timeline and there are pages to go back in the webview history
                final TimelineFragment timelineFragment = (TimelineFragment) view.getCurrentFragment();
                // A web view with history steps back one page; only when it has none does back
                // leave the timeline for position 0.
                if (timelineFragment.getWebView() != null && timelineFragment.getWebView().canGoBack()) {
                    timelineFragment.getWebView().goBack();
                } else {
                    //Go back to the first position
                    onNavigationDrawerItemSelected(0, false);
                }
            } else {
                //Go back to the first position
                onNavigationDrawerItemSelected(0, false);
            }
        } else {
            //If it is on the first Fragment displayed, and it is Timeline
            if (getCurrentDrawerPosition() == 0) {
                // For null or anonymous users position 0 is the timeline, so the current fragment
                // is cast to TimelineFragment to reach its web view.
                final TimelineFragment timelineFragment = (TimelineFragment) view.getCurrentFragment();
                if (timelineFragment.getWebView() != null && timelineFragment.getWebView().canGoBack()) {
                    timelineFragment.getWebView().goBack();
                } else {
                    view.finishSelf();
                }
            } else {
                //Go  back to the first position
                onNavigationDrawerItemSelected(0, false);
            }
        }
    }

    private void setBadges() {
        view.showBadges(true);
        // The count is the size of the remaining-actions list, fetched on each call rather than
        // cached.
        List<Action> actionList = actionRepository.getRemainingActions();
        view.showBadgeCount(actionList.size());
    }

    /**
     * EventBus calls this on the main thread for each ActionUpdateEvent while registered; it
     * rebuilds the drawer so the history count matches the badge, then reapplies the highlight to
     * the rebuilt list.
     */
    public void onEventMainThread(ActionUpdateEvent event) {
        setBadges();
        view.setupDrawerWithItems(getDrawerItems());
        view.highlightDrawerItemAtPosition(getCurrentDrawerPosition());
    }


    @Override
    public void register() {
        // Deletes the stored user, if any, so the repository no longer holds it when
        // SplashActivity launches; then the main screen finishes.
        if (getUser() != null) {
            repository.delete(getUser());
        }
        view.launchActivity(SplashActivity.class);
        view.finishSelf();
    }
}
