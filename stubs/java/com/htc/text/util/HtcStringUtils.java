package com.htc.text.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Stand-in for the host's string utilities: the relative time comes from
 * android.text.format.DateUtils.
 */
public class HtcStringUtils {
    public static final int SOCIAL_NETWORK_RELATIVE_TIME = 1;

    public static CharSequence getTimeStr(Context context, int type, long time) {
        return DateUtils.getRelativeTimeSpanString(
                time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }
}
