package com.htc.home;

import android.content.Intent;
import android.view.ViewGroup;

/**
 * Stand-in for the home-screen host's interface of a widget view: what the host calls on it.
 */
public interface WidgetViewInterface {
    int getSpanX();

    int getSpanY();

    /**
     * Sizes hostView from the span, inflates the widget's layout into it and hands it over.
     */
    void attach(HostActivity hostActivity, ViewGroup hostView);

    void resume(int reason);

    void pause();

    void changeOrientation(boolean landscape);

    void remove();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    int getNotifyType();

    boolean isHandleDirectionalKey();
}
