/*
 * Holds one drawer row's data: a string resource for the title, a drawable resource for the icon,
 * and a badge count that is shown only when showBadge is true.
 */
package com.evsatix.ppapp.NavigationDrawer;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public class DrawerItem {

    public int name;
    public int imageId;
    public boolean showBadge;
    public int badgeCount;

    public DrawerItem(@StringRes int name, @DrawableRes int imageId, boolean showBadge, int badgeCount) {
        this.name = name;
        this.imageId = imageId;
        this.showBadge = showBadge;
        this.badgeCount = badgeCount;
    }

}
