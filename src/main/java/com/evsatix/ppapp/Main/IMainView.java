/*
 * Operations the presenter drives on the main screen: drawer setup and highlighting, swapping
 * fragments into a container id, tutorial and badge display, launching another activity and
 * finishing itself, plus queries about the open drawer, the tutorial and the current fragment.
 */
package com.evsatix.ppapp.Main;

import android.support.v4.app.Fragment;

import com.evsatix.ppapp.NavigationDrawer.DrawerItem;

import java.util.List;

public interface IMainView {
    void showTutorial();
    boolean isTutorialOpened();
    void closeTutorial();
    void closeDrawer();
    void highlightDrawerItemAtPosition(int position);
    Fragment getCurrentFragment();
    void finishSelf();
    boolean isNavDrawerOpen();
    void replaceFragment(int container, Fragment fragment);
    void launchActivity(Class launch);
    void setupDrawerWithItems(List<DrawerItem> drawerItemList);
    void showBadges(boolean show);
    void showBadgeCount(int userPendingActions);
    void showRegisterButton(boolean show);
}
