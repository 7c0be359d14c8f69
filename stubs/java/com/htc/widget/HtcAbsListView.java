/*
 * Forwards ListView's scroll-state changes to onScrollStateChanged, which does nothing unless
 * overridden; scroll positions are dropped.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Stand-in for the host's list base class: scroll state changes reach onScrollStateChanged.
 */
public class HtcAbsListView extends HtcAdapterView<ListAdapter> {

    public HtcAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HtcAbsListView.this.onScrollStateChanged(HtcAbsListView.this, scrollState);
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
    }
}
