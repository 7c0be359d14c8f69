/*
 * attach sizes the host view to span times 80 dp, inflates the layout into it and calls
 * onLayoutInflated with a null back intent. resume posts message 1, with the reason in arg1, and
 * pause posts message 2 to handleMessage on the main looper. remove only calls onLayoutRemoved.
 */
package com.htc.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the home-screen host's widget base class. The host side is attach, resume, pause,
 * changeOrientation and remove; the widget side is the fields and the callbacks it overrides.
 * Both handlers run on the main looper.
 */
public abstract class AbstractWidgetView implements WidgetViewInterface {
    /** Size of one home-screen cell, in dp. */
    private static final int CELL_SIZE = 80;

    protected HostActivity mHostActivity;
    protected View mHostView;
    protected Application mApplication;
    protected Context mResContext;
    protected Handler mHandler;
    protected Handler mUiHandler;
    private int mInflateCount;

    public abstract int getLayoutResource();

    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
    }

    public void onLayoutRemoved() {
    }

    public void handleMessage(Message msg) {
    }

    public void handleUiMessage(Message msg) {
    }

    public boolean isFirstInflated() {
        return mInflateCount == 1;
    }

    protected void onLandscape() {
    }

    protected void onPortrait() {
    }

    public void attach(HostActivity hostActivity, ViewGroup hostView) {
        mHostActivity = hostActivity;
        mHostView = hostView;
        mApplication = hostActivity.getApplication();
        mResContext = hostActivity;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AbstractWidgetView.this.handleMessage(msg);
            }
        };
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
        float density = hostActivity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = hostView.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(0, 0);
        lp.width = (int) (getSpanX() * CELL_SIZE * density);
        lp.height = (int) (getSpanY() * CELL_SIZE * density);
        hostView.setLayoutParams(lp);
        View view = LayoutInflater.from(mResContext).inflate(getLayoutResource(), hostView, false);
        hostView.addView(view);
        mInflateCount++;
        onLayoutInflated(view, hostView.getId(), null);
    }

    public void resume(int reason) {
        mHandler.sendMessage(mHandler.obtainMessage(1, reason, 0));
    }

    public void pause() {
        mHandler.sendEmptyMessage(2);
    }

    public void changeOrientation(boolean landscape) {
        if (landscape)
            onLandscape();
        else
            onPortrait();
    }

    public void remove() {
        onLayoutRemoved();
    }
}
