/*
 * Holds one post's fields, filled from the provider columns named in Constants, plus two lazily
 * built display strings. getDate and getFormattedContent each compute their text once through
 * Utilities and keep it. Later changes to posted, content_raw or the qualifier fields do not show
 * until a setter replaces the kept value.
 */
package com.htc.PlurkWidget;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class Plurk {

    private CharSequence mDate;
    private CharSequence mFormattedContent;
    public  String mUserName = null;

    public long id = -1;
    public long pid = 0;
    public int responses_seen = -1;
    public String qualifier = null;
    public int response_count = 0;
    public int no_comments = -1;
    public int is_unread = -1;
    public String lang = null;
    public String content_raw = null;
    public String content = null ;

    public long user_id = -1;
    public int plurk_type = 0;
    public Date posted = null;
    public long owner_id = -1;
    public String avatar = null;
    public String user_name = null;
    public String nick_name = null;

    public String qualifier_translated = null;

    public String  limited_to;

    public static DateFormat mTimeFormat = null;
    public static long offset = 0;
    public Plurk() {

    }
    public void setUserName(String userName) {
        mUserName=userName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setDate(CharSequence date) {
        mDate=date;
    }

    public CharSequence getDate() {
        // posted must be set before the first call; the formatted date is then reused on every
        // later call.
        if (mDate==null) {
            mDate=Utilities.formatDate(posted);
        }

        return mDate;
    }

    public void setFormattedContent(CharSequence content) {
        mFormattedContent=content;
    }

    public CharSequence getFormattedContent(Context c) {
        // Formatting reads mUserName, set through setUserName, not the user_name field.
        if(mFormattedContent==null) {
            mFormattedContent=
                Utilities.formatContent(
                    c, mUserName,  qualifier, qualifier_translated, content_raw, limited_to);
        }
        return mFormattedContent;
    }
}
