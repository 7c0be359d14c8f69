package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the host's alert dialog; its builder is android.app.AlertDialog's.
 */
public class HtcAlertDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
