/*
 * Describes the full widget size to the home screen with a preview icon, label resource and name,
 * and builds a new PlurkWidgetView on each createWidgetView call.
 */
package com.htc.PlurkWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class PlurkWidgetItem implements WidgetItemInterface {

    public WidgetViewInterface createWidgetView() {
        return new PlurkWidgetView();
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }

    public int getIconResource() {
        return R.drawable.preview_plurk;
    }

    public String getName() {
        return "PlurkWidgetItem";
    }

    public int getTextResource() {
        return R.string.plurk_item;
    }
}
