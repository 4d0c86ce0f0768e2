/*
 * Static helpers that theme an activity and configure its action bar. setupActionBar sets the
 * ingredient database title and the up indicator. Each action bar call assumes getActionBar()
 * returns a bar, which the Holo Light theme provides.
 */
package com.ralneto.brewr;

import android.app.ActionBar;
import android.app.Activity;

public class ActivityHelper {
    public static void applyTheme(Activity activity) {
        activity.setTheme(android.R.style.Theme_Holo_Light);
    }

    public static void setupActionBar(Activity activity) {
        // Shows the up affordance next to the title
        activity.getActionBar().setTitle(R.string.ingredient_database);
        // The mask equals the flag, so only the home-as-up bit is turned on and every other
        // display option keeps its current value.
        activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Enables up navigation.
     */
    public static void enableHomeUp(Activity activity) {
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void setActionBarTitle(Activity activity, int titleRes) {
        activity.getActionBar().setTitle(titleRes);
    }
}
