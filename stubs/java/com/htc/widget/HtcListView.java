package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Stand-in for the host's list view. The host's own look (filling empty space with dividers, a
 * rounded top and its border) is not drawn here: those setters keep ListView's plain look.
 */
public class HtcListView extends HtcAbsListView {

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillEmpty(boolean fillEmpty) {
    }

    public void setTopRound(Drawable topRound) {
    }

    public void setTopBorderHeight(int height) {
    }
}
