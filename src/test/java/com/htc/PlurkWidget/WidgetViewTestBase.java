/*
 * Shared tests for both widgets, run once for each concrete subclass, which supplies the item to
 * build and the resume reason. Every test starts from setUp: user 42 named Alice logged in, two
 * plurks stored, the Plurk app installed, and the widget attached through PlurkHost and idled
 * until its name field reads Alice. The tests then drive the widget's views with clicks and text
 * edits. They check the toasts, broadcasts, started activities and dialogs that Robolectric
 * records.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetViewInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What both widgets do alike (compose, qualifier choice, send, open app, long press, removal),
 * each widget driven by the host stand-in as the host drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WidgetViewTestBase {
    /**
     * Epoch seconds, not milliseconds, as the plurks' posted times use them: the first plurk is
     * two hours old (now - 7200) and the second one minute old (now - 60).
     */
    final long now = System.currentTimeMillis() / 1000;
    PlurkHost host;
    ShadowApplication app;
    WidgetViewInterface widget;
    ViewGroup view;
    EditText input;
    TextView name;
    TextView counter;
    Button qualifier;
    Button send;

    /**
     * The subclass picks the widget item; setUp calls its createWidgetView to get the widget under
     * test.
     */
    abstract WidgetItemInterface item();

    /**
     * The reason that setUp hands to host.attach for this subclass's widget.
     */
    abstract int resumeReason();

    @Before
    public void setUp() {
        host = new PlurkHost();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Login and plurks are set up before the widget is created and attached, so its first load
        // already finds this account and data.
        host.login(42, "Alice", "alice");
        host.addPlurk(1, "Alice", "says", "says", "first", now - 7200, null, null);
        host.addPlurk(2, "bob", "loves", "loves", "second", now - 60, "|42|", null);
        // The Plurk app is installed before attach; the send and open tests later remove its
        // package to check the case where it is absent.
        PlurkHost.installPlurkApp();
        widget = item().createWidgetView();
        view = host.attach(widget, resumeReason());
        input = view.findViewById(R.id.input_field);
        name = view.findViewById(R.id.name);
        counter = view.findViewById(R.id.remainingWords);
        qualifier = view.findViewById(R.id.qualifier);
        send = view.findViewById(R.id.update_btn);
        // Attach leaves work queued on the main looper, so setUp idles it until the name field
        // shows the logged-in name; if that never happens, setUp fails here rather than inside a
        // test.
        assertTrue(PlurkHost.idleUntil(() -> "Alice".contentEquals(name.getText())));
    }

    /**
     * Advances the paused main looper's clock by millis and runs the tasks that fall due in that
     * time, for delayed posts.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Every broadcast the application has sent during the test, in order, filtered to one action;
     * get(0) in the tests is the first such broadcast.
     */
    List<Intent> broadcasts(String action) {
        return app.getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Renders the drawable for real (the class runs with native graphics) into a 40 by 20 bitmap
     * and returns the ARGB value of its centre pixel (20, 10), so a background's colour can be
     * compared.
     */
    static int centreColor(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 10);
    }

    @Test
    public void counterAndSendButtonFollowThe140And239Limits() {
        // The counter shows 140 minus the length: "hi" gives 138, in white.
        input.setText("hi");
        assertEquals("138", counter.getText().toString());
        assertEquals(Color.WHITE, counter.getCurrentTextColor());
        assertTrue(send.isEnabled());
        // At exactly 140 characters the counter reads 0 and turns red, yet send stays enabled; one
        // more character disables it.
        input.setText("x".repeat(140));
        assertEquals("0", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        assertTrue(send.isEnabled());
        input.setText("x".repeat(141));
        assertFalse(send.isEnabled());
        // Input is cut at 239 characters, so 250 typed characters keep 239 and the counter reads
        // 140 - 239 = -99.
        input.setText("x".repeat(250));
        assertEquals(239, input.getText().length());
        assertEquals("-99", counter.getText().toString());
        assertFalse(send.isEnabled());
        input.setText("");
        assertFalse(send.isEnabled());
    }

    @Test
    public void nameAndQualifierShowOnlyWhileTheTextFits() {
        // Forty copies of "word " make 200 characters, which hide both the name and the qualifier;
        // replacing them with short text shows both again.
        input.append("word ".repeat(40));
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.GONE, qualifier.getVisibility());
        input.getText().replace(0, input.length(), "short");
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, qualifier.getVisibility());
    }

    /**
     * Opens the qualifier dialog and selects item choice without confirming it, leaving the caller
     * to press OK or Cancel, or to cancel the dialog.
     */
    private AlertDialog openQualifierDialog(int choice) {
        qualifier.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        return dialog;
    }

    @Test
    public void qualifierDialogOkSetsTheQualifierCancelAndBackKeepIt() {
        // A click on the name also opens the qualifier list, which has 19 items.
        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(19, shadowOf(dialog).getItems().length);
        // While that dialog is up, a click on the qualifier shows no second dialog.
        qualifier.performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Item 0 is loves. Only OK applies it, once the looper has run, and the button's
        // background turns to the red 0xE53935 read at its centre.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlurkHost.idle();
        assertEquals("loves", qualifier.getText().toString());
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), centreColor(qualifier.getBackground()));

        // Choosing item 1 and then pressing Cancel, or cancelling the dialog as the back key does,
        // keeps loves, and the next send still carries it.
        openQualifierDialog(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PlurkHost.idle();
        assertEquals("loves", qualifier.getText().toString());
        openQualifierDialog(1).cancel();
        PlurkHost.idle();
        assertEquals("loves", qualifier.getText().toString());
        input.setText("hello");
        send.performClick();
        assertEquals("loves", broadcasts(Constants.ADD_PLURK).get(0).getStringExtra("qualifier"));
    }

    @Test
    public void sendBroadcastsThePlurkClearsTheFieldAndSaysSending() {
        // With no qualifier chosen, a send carries the default says and the language en, empties
        // the field and shows the sending toast.
        input.setText("hello");
        send.performClick();
        Intent sent = broadcasts(Constants.ADD_PLURK).get(0);
        assertEquals("says", sent.getStringExtra("qualifier"));
        assertEquals("hello", sent.getStringExtra("content"));
        assertEquals("en", sent.getStringExtra("lang"));
        assertEquals("", input.getText().toString());
        assertEquals(host.activity.getString(R.string.sending_plurk), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWithoutNetworkLoginOrPlurkApp() {
        // The active network is kept so it can be restored after the no-network case.
        ConnectivityManager cm = (ConnectivityManager) view.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        input.setText("hello");
        // With no active network, send only shows the connection-disabled toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(host.activity.getString(R.string.connection_disabled), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Logged out but online, send starts the Plurk login activity instead of posting.
        host.logout();
        send.performClick();
        assertEquals(Constants.PLURK_LOGIN_CLASS,
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        // Without the Plurk app, send starts nothing and shows no toast, so the toast count stays
        // at the one from the first case; none of the three sends broadcasts a plurk.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(Constants.PLURK_PKG);
        send.performClick();
        // getNextStartedActivity removes what it returns, so the login start read above does not
        // count here.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(broadcasts(Constants.ADD_PLURK).isEmpty());
    }

    @Test
    public void openButtonStartsThePlurkAppWhenInstalled() {
        // The open button starts the Plurk app's main class; once the package is removed, it
        // starts nothing.
        View open = view.findViewById(R.id.open_plurk);
        open.performClick();
        assertEquals(Constants.PLURK_CLASS,
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(Constants.PLURK_PKG);
        open.performClick();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void longPressOnAnyPartPicksUpTheWidgetFrame() {
        for (int id : new int[] {R.id.header, R.id.logo, R.id.open_plurk}) {
            // pickedUp is cleared before each press, so assertSame proves that this press set it;
            // each of the three parts must report the press as handled and hand the widget frame
            // to the host.
            host.activity.pickedUp = null;
            assertTrue(view.findViewById(id).performLongClick());
            assertSame(view.findViewById(R.id.widget_frame), host.activity.pickedUp);
        }
    }

    @Test
    public void removalUnregistersTheReceiverAndDropsListeners() {
        // Removal must unregister exactly one receiver and drop the long-click listeners, so a
        // later long press on the header picks nothing up.
        int receivers = app.getRegisteredReceivers().size();
        widget.remove();
        assertEquals(receivers - 1, app.getRegisteredReceivers().size());
        host.activity.pickedUp = null;
        view.findViewById(R.id.header).performLongClick();
        assertNull(host.activity.pickedUp);
    }
}
