/*
 * Collects the string keys, component names, content URIs and screen sizes shared across the
 * widget package. Classes such as PlurkGroupItem implement the interface so they can use these
 * names without qualification. ImageCache builds its image file URIs from PLURK_PREF_URI. The
 * component and action names are derived from PLURK_PKG, so changing that one value moves every
 * class name and broadcast action built from it.
 */
package com.htc.PlurkWidget;

import android.graphics.Point;
import android.net.Uri;

public interface Constants {
    public static final int MAX_WORDS = 140;
    public static final boolean DEBUG = false;

    public static final String LIMITED_TO = "limited_to";
    public static final String USER_NAME ="user_name";
    public static final String PLURK_PKG = "com.htc.socialnetwork.plurk";
    /**
     * Fully qualified activity names inside PLURK_PKG; PlurkGroupItem passes PLURK_PKG and
     * PLURK_LOGIN_CLASS to Intent.setClassName to open the login screen.
     */
    public static final String PLURK_CLASS = PLURK_PKG+".HtcPlurkMainActivity";
    public static final String PLURK_LOGIN_CLASS = PLURK_PKG+ ".Plurk_login";
    public static final String PLURK_REPLY_CLASS = PLURK_PKG + ".PlurkReplyActivity";

    public static final String  PLURK_MESSAGE = "PLURK_MESSAGE";
    public static final String  PLURK_RESULT = "PLURK_RESULT";
    public static final String  PLURK_CONTENT = "content";
    public static final String  PLURK_QUALIFIER = "qualifier";
    public static final String  PLURK_LANG = "lang";
    public static final String  PLURK_CANCEL_NOTIFY = PLURK_PKG + ".CANCELNOTIFY";
    public static final String  PLURK_FINISH = PLURK_PKG + ".PLURK_FINISH";
    public static final String  PLURK_LOGOUT = PLURK_PKG + ".LOGOUT";
    public static final String  SYNC_FINISH = PLURK_PKG + ".SYNC_FINISH";

    /**
     * ADD_PLURK spells its package out in full instead of joining PLURK_PKG, so it does not follow
     * a change to PLURK_PKG; SYNC_PLURK sits under the android.intent.action namespace.
     */
    public static final String  ADD_PLURK = "com.htc.socialnetwork.plurk.ADD_PLURK";
    public static final String  IME_CURRENT_STATE = "HTC_IME_CURRENT_STATE";
    public static final String  SYNC_PLURK = "android.intent.action.SYNC_PLURK";

    public static final String  PLURK_BACKGROUND_SERVICE = PLURK_PKG + ".remote.PlurkBackgroundService";

    //preference

    public static final String PREF_ENABLE_REALNAMES = "enableRealNames";
    public static final String PREF_UPDATE_INTERVAL = "update_interval";
    public static final String PREF_SYNC_ALL_TIME = "sync_all_time";

    // Qualifier index
    public static final String PLURK_TYPE = "plurk_type";
    public static final int DEFAULT_QUALIFIER_INDEX = 13;

    /**
     * Column keys for plurk rows, most matching a Plurk field of the same name. Some share values
     * with earlier constants, e.g. CONTENT and PLURK_CONTENT are both "content", so either one
     * names the same column.
     */
    public static final String QUALIFIER_TRANSLATED = "qualifier_translated";
    public static final String RESPONSE_COUNT = "response_count";
    public static final String NO_COMMENTS = "no_comments";
    public static final String LANG = "lang";
    public static final String CONTENT_RAW = "content_raw";
    public static final String CONTENT = "content";
    public static final String USER_ID = "user_id";
    public static final String POSTED = "posted";
    public static final String OWNER_ID ="owner_id";
    public static final String AVATAR ="avastar";
    public static final String PID = "pid";
    public static final String RESPONSE_SEEN = "response_seen";
    public static final String IS_UNREAD = "is_unreaded";
    public static final String QUALIFIER = "qualifier";
    public static final String _ID = "_id";

    public static final String AUTHORITY = "plurks";
    public static final Uri PLURK_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri PLURK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/plurks");
    public static final Uri PLURK_USER_URI = Uri.parse("content://"+ AUTHORITY + "/users");
    public static final Uri PLURK_PREF_URI = Uri.parse("content://"+ AUTHORITY + "/prefs");

    public static final String ACCOUNTS_ID = "_id";
    public static final String ACCOUNTS_USERID = "user_id";
    public static final String ACCOUNTS_USERNAME = "username";
    /**
     * ACCOUNTS_ACTIVE maps to the column named default_account, not to a name containing "active".
     */
    public static final String ACCOUNTS_ACTIVE = "default_account";
    public static final String ACCOUNTS_PASSWORD = "password";

    public static final String NICK_NAME =  "nick_name";

    /**
     * Each Point holds the short side then the long side, paired by name with a DIMEN_ label
     * below, e.g. WVGA is 480 by 800 and DIMEN_WVGA is "WVGA".
     */
    public static final Point WQVGA = new Point(240, 400);
    public static final Point QVGA = new Point(240, 320);
    public static final Point HVGA = new Point(320, 480);
    public static final Point WVGA = new Point(480, 800);

    public static final String USERS_ID = "_id";
    public static final String USERS_NICK_NAME = "nick_name";
    public static final String USERS_DISPLAY_NAME = "display_name";
    public static final String USERS_FULLNAME = "fullname";

    /**
     * DIMEN_UNKNOW is the only label with no matching Point.
     */
    public static final String DIMEN_UNKNOW = "UNKNOW";
    public static final String DIMEN_QVGA = "QVGA";
    public static final String DIMEN_WQVGA = "WQVGA";
    public static final String DIMEN_HVGA = "HVGA";
    public static final String DIMEN_WVGA = "WVGA";
}
