package com.htc.home;

import android.app.Activity;

/**
 * Stand-in for the home-screen host's interface of a group entry: the class the host loads from
 * the plug-in, which lists the widget items it offers.
 */
public interface WidgetGroupItemInterface extends WidgetItemInterface {
    /**
     * Called when the user picks a sub-item; true means the plug-in started an activity instead.
     */
    boolean onSelectedAt(int which, Activity activity);

    WidgetItemInterface[] listSubItems();
}
