/*
 * Helpers for the widget: cursorToPlurkList copies rows from a Plurk content-provider cursor into
 * Plurk objects, and formatContent builds the styled line shown for one plurk. isLogin and
 * getLoginUser query the account and user tables through URIs from Constants. The rest check for
 * an installed package or a connected network, format a post time with Plurk's shared formatter,
 * and name a screen size by matching it against the resolution constants.
 */
package com.htc.PlurkWidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class Utilities implements Constants {

    private static final String LOG_TAG = "PlurkWidget-Utilities";

    /**
     * Returns null, not an empty list, for a null or empty cursor. Reads every row from the first
     * onward and leaves the cursor past the last row and still open, so closing it is up to the
     * caller. Columns read with getColumnIndexOrThrow must exist; the others are looked up with
     * getColumnIndex.
     */
    public static ArrayList<Plurk> cursorToPlurkList(Cursor c) {
        ArrayList<Plurk> list = new ArrayList<Plurk>();

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Plurk p = new Plurk();
                p.id = c.getLong(c.getColumnIndexOrThrow("_id"));
                p.responses_seen = c.getInt(c.getColumnIndex("response_seen"));
                p.qualifier = c.getString(c.getColumnIndexOrThrow("qualifier"));
                p.response_count = c.getInt(c.getColumnIndex("response_count"));
                p.limited_to = c.getString(c.getColumnIndexOrThrow("limited_to"));
                p.no_comments = c.getInt(c.getColumnIndex("no_comments"));
                p.is_unread = c.getInt(c.getColumnIndex("is_unreaded"));
                p.lang = c.getString(c.getColumnIndex("lang"));
                p.content_raw = c.getString(c.getColumnIndex("content_raw"));
                p.content = c.getString(c.getColumnIndex("content"));
                p.user_id = c.getLong(c.getColumnIndex("user_id"));
                p.plurk_type = c.getInt(c.getColumnIndex("plurk_type"));
                // The column holds seconds and Date wants milliseconds, so 1300000000 becomes
                // 1300000000000.
                p.posted = new Date(c.getLong(c.getColumnIndex("posted")) * 1000);
                // owner_id is stored as text; a non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                p.owner_id = Long.valueOf(c.getString(c.getColumnIndexOrThrow("owner_id")));
                p.avatar = c.getString(c.getColumnIndexOrThrow("avastar"));
                p.user_name = c.getString(c.getColumnIndex("user_name"));
                p.nick_name = c.getString(c.getColumnIndex("nick_name"));

                p.qualifier_translated = c.getString(c.getColumnIndexOrThrow("qualifier_translated"));

                p.setUserName(p.user_name);
                // A missing, literal "null" or blank user name falls back to the nick name.
                if (p.user_name == null || "null".equals(p.user_name) || p.user_name.trim().length() == 0) {
                    p.setUserName(p.nick_name);
                }

                list.add(p);
                c.moveToNext();
            }
        } else {
            list = null;
        }
        return list;
    }

    public static CharSequence formatDate(Date posted) {
        return Plurk.mTimeFormat.format(posted);
    }

    /**
     * Builds "name : text" with the name bold and white. The colon is a placeholder that becomes
     * the qualifier image when one exists, or a space otherwise. A private-plurk icon is put in
     * front when limited_to is set to something other than empty or "null".
     */
    public static CharSequence formatContent(Context context, String userName,
            String qualifier, String qualifier_translated, String plurk, String limited_to) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder st = new SpannableStringBuilder(userName);
        st.setSpan(colorSpan, 0,
                userName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        st.setSpan(styleSpan, 0,
                userName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        st.append(" ");
        st.append(":");

        // Index of the ":" placeholder; for userName "amy" the builder holds "amy :" and this is
        // 4.
        int ispanInsert = st.length() - 1;

        PlurkQualifierSpan qSpan = new PlurkQualifierSpan(context, qualifier, qualifier_translated, context.getResources().getInteger(R.integer.qualifier_font_size));

        if (qSpan.getDrawable() != null) {
            st.setSpan(qSpan, ispanInsert, ispanInsert + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            st.replace(ispanInsert, ispanInsert + 1, " ");
        }

        st.append(" ");
        st.append(plurk);

        if (limited_to != null && !limited_to.equals("") && !limited_to.equals("null")) {

            // Private-plurk icon from the framework resources
            ImageSpan pspan = new ImageSpan(context, 0x020201EF, ImageSpan.ALIGN_BASELINE);
            // Inserting two spaces shifts every earlier span right by two. The icon span then
            // covers only the first space, leaving the second as a gap before the name.
            st.insert(0, "  ");
            st.setSpan(pspan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return st.subSequence(0, st.length());
    }

    /**
     * Check if a certain package exists in the phone.
     * @return true if yes, otherwise false.
     */
    public static boolean isPackageAvailable(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean res = false;
        try {
            // Throws NameNotFoundException when the package is not installed, which skips setting
            // res.
            packageManager.getPackageInfo(packageName, 0);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, packageName + " Not Found");
        }
        return res;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                // Only a CONNECTED active network counts; CONNECTING or any other state returns
                // false.
                if (info.getState() == NetworkInfo.State.CONNECTED) {                    
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Query db to get current default account.
     *
     * @param mResolver
     * @return user's id (Long type)
     */
    public static long isLogin(ContentResolver mResolver) {
        // Takes the first row marked default_account = 1 and returns its user_id. A missing
        // cursor, no matching row or no user_id column all give -1. The cursor is closed whenever
        // it was opened.
        Cursor cursor = mResolver.query(PLURK_ACCOUNT_URI,
                new String[] {"user_id"},
                "default_account = 1", null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
                }
            } catch (IllegalArgumentException e) {
                Log.d("PlurkWidget-Utilities", "IllegalArgumentException");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Not login, intentionally return -1.
        return -1;
    }

    public static String getLoginUser(ContentResolver mResolver) {
        String userName = null;
        long loginId = Utilities.isLogin(mResolver);
        // Only positive ids are looked up, so the -1 from isLogin (and 0) leaves the result null.
        if (loginId > 0) {
            Cursor c = mResolver.query(PLURK_USER_URI, null, "_id=" + loginId, null, null);
            if (c.moveToNext()) {
                userName = c.getString(c.getColumnIndexOrThrow("display_name"));
                // Same fallback as for plurks: a missing, "null" or blank display name is replaced
                // by the nick name.
                if (userName == null || "null".equals(userName) || userName.trim().length() == 0) {
                    userName = c.getString(c.getColumnIndexOrThrow("nick_name"));
                }
                c.close();
                c = null;
            } else if (c != null) {
                c.close();
                c = null;
            }
        }
        return userName;
    }

    public static String getResolution(int x, int y) {
        // Each size matches in either orientation, so swapped width and height match too. The
        // first matching constant wins, and anything else gives "UNKNOW".
        if ((x == QVGA.x && y == QVGA.y) ||
                (x == QVGA.y && y == QVGA.x)) {
            return "QVGA";
        }
        if ((x == WQVGA.x && y == WQVGA.y) ||
                (x == WQVGA.y && y == WQVGA.x)) {
            return "WQVGA";
        }
        if ((x == HVGA.x && y == HVGA.y) ||
                (x == HVGA.y && y == HVGA.x)) {
            return "HVGA";
        }
        if ((x == WVGA.x && y == WVGA.y) ||
                (x == WVGA.y && y == WVGA.x)) {
            return "WVGA";
        }
        return "UNKNOW";
    }
}
