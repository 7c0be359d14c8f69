/*
 * Exercises Utilities. cursorToPlurkList turns cursor rows into Plurk objects, falling back to the
 * nick name when the user name is missing. formatContent builds the post's spanned text. isLogin
 * and getLoginUser read the provider's account and user rows. getResolution names a screen size in
 * either orientation.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {
    /**
     * The column order must match the value order in row(); "avastar" is the name the post rows
     * use.
     */
    private static final String[] COLUMNS = {"_id", "response_seen", "qualifier", "response_count",
        "limited_to", "no_comments", "is_unreaded", "lang", "content_raw", "content", "user_id",
        "plurk_type", "posted", "owner_id", "avastar", "user_name", "nick_name", "qualifier_translated"};

    private static Object[] row(String userName) {
        // posted is in seconds (1300000000) and owner_id is the text "3".
        return new Object[] {7, 0, "says", 0, null, 0, 1, "en", "hi", "hi", 3, 0, 1300000000L, "3",
            "file:a.png", userName, "nick", "says"};
    }

    @Test
    public void cursorToPlurkListConvertsRowsAndFallsBackToTheNickName() {
        // Both a null cursor and an empty one give null rather than an empty list.
        assertNull(Utilities.cursorToPlurkList(null));
        assertNull(Utilities.cursorToPlurkList(new MatrixCursor(COLUMNS)));
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(row("Alice"));
        cursor.addRow(row(null));
        // A null user name, the text "null" and a blank name all make getUserName fall back to
        // "nick".
        cursor.addRow(row("null"));
        cursor.addRow(row("  "));
        ArrayList<Plurk> list = Utilities.cursorToPlurkList(cursor);
        assertEquals(4, list.size());
        // Seconds become a Date in milliseconds: 1300000000 becomes 1300000000000. The text
        // owner_id "3" becomes the number 3.
        assertEquals(1300000000000L, list.get(0).posted.getTime());
        assertEquals(3, list.get(0).owner_id);
        assertEquals("Alice", list.get(0).getUserName());
        for (int i = 1; i < 4; i++)
            assertEquals("nick", list.get(i).getUserName());
    }

    @Test
    public void formatContentAddsThePrivateIconAndDropsTheColonQualifier() {
        PlurkHost host = new PlurkHost();
        // A limited post gives "  bob : hi", with one private-icon image span and one qualifier
        // badge on the ":".
        Spanned text = (Spanned) Utilities.formatContent(host.activity, "bob", "loves", "loves", "hi", "|1|");
        assertEquals("  bob : hi", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), PlurkQualifierSpan.class).length);
        // null, an empty string and "null" all count as not limited. With the ":" qualifier the
        // text is "bob   hi", with neither an icon nor a badge.
        for (String notLimited : new String[] {null, "", "null"}) {
            text = (Spanned) Utilities.formatContent(host.activity, "bob", ":", ":", "hi", notLimited);
            assertEquals("bob   hi", text.toString());
            assertEquals(0, text.getSpans(0, text.length(), ImageSpan.class).length);
            assertEquals(0, text.getSpans(0, text.length(), PlurkQualifierSpan.class).length);
        }
    }

    @Test
    public void loginChecksFallBackWhenThereIsNoAccountOrDisplayName() {
        PlurkHost host = new PlurkHost();
        ContentResolver resolver = host.activity.getContentResolver();
        // With no account row, isLogin returns -1 and getLoginUser returns null.
        assertEquals(-1, Utilities.isLogin(resolver));
        assertNull(Utilities.getLoginUser(resolver));
        host.login(42, "Alice", "alice");
        assertEquals(42, Utilities.isLogin(resolver));
        assertEquals("Alice", Utilities.getLoginUser(resolver));
        // A display name of "null" or only blanks makes getLoginUser fall back to the nick name
        // "alice".
        for (String displayName : new String[] {"null", " "}) {
            ContentValues values = new ContentValues();
            values.put("display_name", displayName);
            host.provider.update(Constants.PLURK_USER_URI, values, null, null);
            assertEquals("alice", Utilities.getLoginUser(resolver));
        }
    }

    @Test
    public void resolutionMatchesEitherOrientation() {
        // 240x400 and 400x240 both give "WQVGA". A size with no match, such as 320x470, gives
        // "UNKNOW".
        assertEquals("WQVGA", Utilities.getResolution(240, 400));
        assertEquals("WQVGA", Utilities.getResolution(400, 240));
        assertEquals("QVGA", Utilities.getResolution(320, 240));
        assertEquals("HVGA", Utilities.getResolution(320, 480));
        assertEquals("WVGA", Utilities.getResolution(800, 480));
        assertEquals("UNKNOW", Utilities.getResolution(320, 470));
    }
}
