/*
 * Groups the two widget sizes for the home screen's widget picker and gates selection on login.
 * listSubItems returns the same array on every call, holding PlurkWidgetItem then
 * PlurkSmallWidgetItem.
 */
package com.htc.PlurkWidget;

import android.app.Activity;
import android.content.Intent;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class PlurkGroupItem implements WidgetGroupItemInterface, Constants {
    private static final String LOG_TAG = "SocialNetwork-PlurkGroupItem";
    private WidgetItemInterface[] items = {new PlurkWidgetItem(), new PlurkSmallWidgetItem()};
    private String userName;

    /**
     * When Utilities.isLogin returns a negative value, starts PLURK_LOGIN_CLASS for a result with
     * request code 1099 and returns true; otherwise returns false without starting anything.
     */
    public boolean onSelectedAt(int which, Activity activity) {
        boolean status = false;
        if (Utilities.isLogin(activity.getApplicationContext().getContentResolver()) < 0) {
            Intent intent = new Intent();
            intent.setClassName(PLURK_PKG, PLURK_LOGIN_CLASS);
            activity.startActivityForResult(intent, 1099);
            status = true;
        }

        return status;
    }

    public WidgetItemInterface[] listSubItems() {
        return items;
    }

    /**
     * The group builds no view of its own; the sub-items create the views.
     */
    public WidgetViewInterface createWidgetView() {
        return null;
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }

    public int getIconResource() {
        return R.drawable.plurk;
    }

    public String getName() {
        return "PlurkGroupItem";
    }

    public int getTextResource() {
        return R.string.widget_name;
    }

}
