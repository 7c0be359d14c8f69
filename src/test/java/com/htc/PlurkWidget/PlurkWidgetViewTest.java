/*
 * Exercises the 4x4 widget on top of WidgetViewTestBase, with resume reason 30. The tests cover
 * the rows built from the provider's posts, the formats of the last-sync label, requeries and
 * syncs after broadcasts or a resume, taps and long presses, the input expanding and shrinking
 * with focus, the WQVGA sizes and background colours, and the release of the list on remove. Rows
 * are read through the list's adapter only after idleUntil has seen the expected count, because
 * they arrive from worker threads. idleFor moves time forward to reach delayed work.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetViewInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

/**
 * The 4x4 widget: the post list, the last-sync label, refresh, broadcasts, expand and shrink.
 */
public class PlurkWidgetViewTest extends WidgetViewTestBase {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    WidgetItemInterface item() {
        return new PlurkWidgetItem();
    }

    int resumeReason() {
        return 30;
    }

    /**
     * The list is found as the panel's first child, not by id, and is looked up afresh on each
     * call because remove empties the panel.
     */
    private ListView list() {
        return (ListView) ((ViewGroup) view.findViewById(R.id.list_panel)).getChildAt(0);
    }

    /**
     * Waits up to about five seconds for the adapter to hold exactly count rows; a null adapter
     * counts as not there yet.
     */
    private boolean rows(int count) {
        return PlurkHost.idleUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == count);
    }

    private String label() {
        return ((TextView) view.findViewById(R.id.refreshTime)).getText().toString();
    }

    @Test
    public void listShowsPostsNewestFirstWithNameBadgePrivateIconAndTime() {
        // Two posts are loaded, and the newest, bob's "second", comes first.
        assertTrue(rows(2));
        View row = list().getAdapter().getView(0, null, list());
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();
        // In "  bob : second", index 0 carries the private-icon image span and index 1 is a space.
        // "bob" at indexes 2 to 4 is bold, and the ":" at index 6 carries the qualifier badge.
        assertEquals("  bob : second", text.toString());
        assertEquals(0, text.getSpanStart(text.getSpans(0, 1, ImageSpan.class)[0]));
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("bob", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        PlurkQualifierSpan badge = text.getSpans(0, text.length(), PlurkQualifierSpan.class)[0];
        assertEquals(6, text.getSpanStart(badge));
        // getSize with a null paint and null metrics only reads the drawable's bounds and returns
        // their right edge, so a positive size means the badge drawable has bounds.
        assertTrue(badge.getSize(null, text, 6, 7, null) > 0);
        assertEquals("1 minute ago", ((TextView) row.findViewById(R.id.date_source)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable().getIntrinsicWidth() > 0);
        assertEquals("first", ((Plurk) list().getAdapter().getItem(1)).content_raw);
    }

    @Test
    public void emptyTableShowsAnEmptyList() {
        assertTrue(rows(2));
        // With every post deleted, PLURK_FINISH makes the widget requery and set a null adapter;
        // cursorToPlurkList gives null for an empty cursor.
        host.provider.delete(Constants.PLURK_CONTENT_URI, null, null);
        broadcast(new Intent(Constants.PLURK_FINISH));
        assertTrue(PlurkHost.idleUntil(() -> list().getAdapter() == null));
    }

    /**
     * Stores a sync time and broadcasts PLURK_FINISH so the label is rebuilt from it. substring(2)
     * drops the two leading spaces that the label keeps, as "  Updating." shows.
     */
    private String labelFor(long syncTime) {
        host.setPref(Constants.PREF_SYNC_ALL_TIME, syncTime);
        broadcast(new Intent(Constants.PLURK_FINISH));
        PlurkHost.idle();
        return label().substring(2);
    }

    /**
     * Covers all four label forms: a sync today shows the time alone, one yesterday shows
     * "Yesterday, " and the time, one three days back shows the short weekday and the time, and
     * one thirty days back shows the full date and the time. Each instant is taken at noon, so
     * taking whole days off never lands on a different date, even across a one-hour clock change.
     */
    @Test
    public void syncLabelShowsTimeYesterdayWeekdayOrDate() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        java.text.DateFormat time = DateFormat.getTimeFormat(host.activity);
        long noon = today + DAY / 2;
        assertEquals(time.format(new Date(noon)), labelFor(noon));
        assertEquals("Yesterday, " + time.format(new Date(noon - DAY)), labelFor(noon - DAY));
        long week = noon - 3 * DAY;
        assertEquals(DateFormat.format("EE", week) + ", " + time.format(new Date(week)), labelFor(week));
        long old = noon - 30 * DAY;
        assertEquals(DateFormat.format("EE, MMM dd, yyyy", old) + " " + time.format(new Date(old)),
                labelFor(old));
    }

    @Test
    public void newerSyncTimeRequeriesAndAnElapsedIntervalStartsASync() {
        assertTrue(rows(2));
        java.text.DateFormat time = DateFormat.getTimeFormat(host.activity);
        long shown = System.currentTimeMillis();
        // The label may have been set a few seconds before this check, so the time from ten
        // seconds earlier is accepted too, in case a minute boundary passed in between.
        assertTrue(label().endsWith(time.format(new Date(shown)))
                || label().endsWith(time.format(new Date(shown - 10000))));
        host.addPlurk(3, "carol", "is", "is", "third", now, null, null);
        // A sync time ten minutes old with an interval of 5 counts as elapsed, so resume(0) both
        // requeries (three rows) and starts the SYNC_PLURK service.
        host.setPref(Constants.PREF_SYNC_ALL_TIME, System.currentTimeMillis() - 10 * 60 * 1000);
        host.setPref(Constants.PREF_UPDATE_INTERVAL, 5);
        widget.resume(0);
        idleFor(1800);
        assertTrue(rows(3));
        assertEquals(Constants.SYNC_PLURK, app.getNextStartedService().getAction());
    }

    @Test
    public void tapOnLabelStartsSyncAndAnimatesWhileLoggedInElseOpensLogin() {
        TextView refresh = view.findViewById(R.id.refreshTime);
        // While logged in, a tap on the label starts the background service with SYNC_PLURK. The
        // label then shows "Updating." and gains a dot after 1500 ms.
        refresh.performClick();
        Intent sync = app.getNextStartedService();
        assertEquals(Constants.SYNC_PLURK, sync.getAction());
        assertEquals(Constants.PLURK_BACKGROUND_SERVICE, sync.getComponent().getClassName());
        PlurkHost.idle();
        assertEquals("  Updating.", label());
        idleFor(1500);
        assertEquals("  Updating..", label());
        // With the account deleted, the same tap opens the login activity instead.
        host.logout();
        refresh.performClick();
        assertEquals(Constants.PLURK_LOGIN_CLASS,
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnRowOpensThePostWhileLoggedIn() {
        assertTrue(rows(2));
        // Tapping row 0 opens the reply activity with that post's id 2, its content and its
        // limited_to value "|42|".
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        Intent reply = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Constants.PLURK_REPLY_CLASS, reply.getComponent().getClassName());
        assertEquals(2, reply.getLongExtra("_id", -1));
        assertEquals("second", reply.getStringExtra("content"));
        assertEquals("|42|", reply.getStringExtra("limited_to"));
        // The logout broadcast alone, with the account row still in place, is enough to make a row
        // tap start nothing.
        broadcast(new Intent(Constants.PLURK_LOGOUT));
        PlurkHost.idle();
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void logoutBroadcastThenResumeClearsDraftHidesNameAndDisablesSend() {
        input.setText("draft");
        assertTrue(send.isEnabled());
        host.logout();
        broadcast(new Intent(Constants.PLURK_LOGOUT));
        widget.resume(0);
        idleFor(1800);
        // The check after resume is delayed, so this waits for the name to be hidden before the
        // three asserts.
        PlurkHost.idleUntil(() -> name.getVisibility() == View.GONE);
        assertEquals(View.GONE, name.getVisibility());
        assertEquals("", input.getText().toString());
        assertFalse(send.isEnabled());
    }

    private void focus(View v) {
        v.requestFocus();
        idleFor(300);
    }

    @Test
    public void focusExpandsTheInputAndLeavingItEmptyShrinksIt() {
        // A second EditText next to the host view gives focus somewhere to go when it leaves the
        // input.
        EditText elsewhere = new EditText(host.activity);
        ((ViewGroup) view.getParent()).addView(elsewhere);
        focus(input);
        // Focus on the input shows the send button, the counter and the lower divider.
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.divider_lower).getVisibility());
        // A non-empty draft keeps the input expanded when focus moves away.
        input.setText("x");
        focus(elsewhere);
        assertEquals(View.VISIBLE, send.getVisibility());
        focus(input);
        input.setText("");
        focus(elsewhere);
        // An empty input that loses focus hides send and the counter, and leaves the divider
        // invisible rather than gone.
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.divider_lower).getVisibility());
    }

    @Test
    public void syncAndPlurkFinishRequeryAndAHiddenKeyboardCollapsesTheInput() {
        assertTrue(rows(2));
        // The cancel-notify broadcast has been sent by the time the first rows appear.
        assertFalse(broadcasts(Constants.PLURK_CANCEL_NOTIFY).isEmpty());
        host.addPlurk(3, "carol", "is", "is", "third", now, null, null);
        broadcast(new Intent(Constants.SYNC_FINISH));
        idleFor(1000);
        // SYNC_FINISH does not requery at once: after 1000 ms the list still holds two rows, and
        // the third appears within the next wait.
        assertEquals(2, list().getAdapter().getCount());
        idleFor(500);
        assertTrue(rows(3));
        host.addPlurk(4, "carol", "is", "is", "fourth", now, null, null);
        broadcast(new Intent(Constants.PLURK_FINISH));
        assertTrue(rows(4));

        focus(input);
        Intent ime = new Intent(Constants.IME_CURRENT_STATE).putExtra("SIP_VISIBLE", true);
        broadcast(ime);
        // Showing and then hiding the keyboard collapses the input even though it still has focus.
        broadcast(new Intent(ime).putExtra("SIP_VISIBLE", false));
        PlurkHost.idle();
        assertEquals(View.GONE, send.getVisibility());
    }

    @Test
    public void resumeRequeriesLaterOrSyncsAndPauseDropsThePendingQuery() throws Exception {
        assertTrue(rows(2));
        host.addPlurk(3, "carol", "is", "is", "third", now, null, null);
        host.setPref(Constants.PREF_SYNC_ALL_TIME, System.currentTimeMillis());
        widget.resume(0);
        // pause straight after resume(0) drops the pending requery, so the third post is still
        // missing after 1800 ms.
        widget.pause();
        idleFor(1800);
        // A real sleep gives any worker thread time to finish before the last idle, so a query
        // that ran anyway would show up.
        Thread.sleep(200);
        PlurkHost.idle();
        assertEquals(2, list().getAdapter().getCount());
        widget.resume(0);
        idleFor(1800);
        assertTrue(rows(3));
        // The sync time was just set to now, yet resume(10) still starts a SYNC_PLURK service.
        widget.resume(10);
        PlurkHost.idle();
        assertEquals(Constants.SYNC_PLURK, app.getNextStartedService().getAction());
    }

    @Test
    public void longPressOnLabelOrListPicksUpTheWidgetFrame() {
        // A long press on either the label or the list panel must hand the widget_frame view, not
        // the pressed view, to the host's onLongClick.
        for (int id : new int[] {R.id.refreshTime, R.id.list_panel}) {
            host.activity.pickedUp = null;
            assertTrue(view.findViewById(id).performLongClick());
            assertSame(view.findViewById(R.id.widget_frame), host.activity.pickedUp);
        }
    }

    @Test
    @Config(qualifiers = "w240dp-h400dp")
    public void wqvgaTakesSizesFromResourcesAndTheBackgroundFromTheOrientation() {
        View main = view.findViewById(R.id.main_layout);
        View background = view.findViewById(R.id.bg_view);
        assertEquals(240, main.getLayoutParams().width);
        assertEquals(290, main.getLayoutParams().height);
        // The portrait background's centre colour is compared before and after a switch to "+land"
        // followed by changeOrientation(true).
        assertEquals(0xFF263238, centreColor(background.getBackground()));
        RuntimeEnvironment.setQualifiers("+land");
        widget.changeOrientation(true);
        assertEquals(0xFF311B92, centreColor(background.getBackground()));
    }

    @Test
    public void removalBeforeAQueuedSyncTimeCheckRunsDropsTheCheck() {
        // The widget is attached but never resumed, then removed before the looper runs. The idle
        // afterwards must leave the label text as it was.
        host.setPref(Constants.PREF_SYNC_ALL_TIME, System.currentTimeMillis());
        WidgetViewInterface fresh = item().createWidgetView();
        FrameLayout frame = new FrameLayout(host.activity);
        fresh.attach(host.activity, frame);
        TextView label = frame.findViewById(R.id.refreshTime);
        String blank = label.getText().toString();
        fresh.remove();
        PlurkHost.idle();
        assertEquals(blank, label.getText().toString());
    }

    @Test
    public void removalReleasesTheList() {
        assertTrue(rows(2));
        PlurkAdapter adapter = (PlurkAdapter) list().getAdapter();
        widget.remove();
        // remove empties the list panel and clears the adapter's mPlurkList.
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.list_panel)).getChildCount());
        assertNull(adapter.mPlurkList);
    }
}
