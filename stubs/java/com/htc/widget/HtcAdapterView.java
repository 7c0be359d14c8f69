/*
 * A plain ListView whose listener interfaces cast AdapterView callbacks to HtcAdapterView and pass
 * them to the Htc-typed methods.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Stand-in for the host's adapter view. The list behaviour is android.widget.ListView's; the
 * listeners take an HtcAdapterView and are handed ListView's calls.
 */
public abstract class HtcAdapterView<T> extends ListView {

    public HtcAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }

    public interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }
}
