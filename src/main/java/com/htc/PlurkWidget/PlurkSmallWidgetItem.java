/*
 * Describes the small widget size to the home screen with a preview icon, label resource and name,
 * and builds a new PlurkSmallWidgetView on each createWidgetView call.
 */
package com.htc.PlurkWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class PlurkSmallWidgetItem implements WidgetItemInterface {

    public WidgetViewInterface createWidgetView() {
        return new PlurkSmallWidgetView();
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }

    public int getIconResource() {
        return R.drawable.preview_plurk_small;
    }

    public String getName() {
        return "PlurkSmallWidgetItem";
    }

    public int getTextResource() {
        return R.string.plurk_small_item;
    }

}
