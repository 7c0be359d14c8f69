/*
 * Runs the 4x2 widget's checks on top of WidgetViewTestBase, with resume reason 10. resume(10)
 * checks the login at once, while resume(0) checks it after a delay that pause cancels. A
 * keyboard-height broadcast of 0 clears the draft, and after a remove and re-attach the widget
 * still receives keyboard broadcasts without an extra receiver being registered. The w240dp-h400dp
 * configuration takes sizes and margins from resources.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.home.WidgetItemInterface;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The 4x2 widget: login checks on resume, the keyboard state and the WQVGA layout.
 */
public class PlurkSmallWidgetViewTest extends WidgetViewTestBase {

    WidgetItemInterface item() {
        return new PlurkSmallWidgetItem();
    }

    /**
     * 10 is the reason under which this widget checks the login immediately; a single idle after
     * resume(10) is enough.
     */
    int resumeReason() {
        return 10;
    }

    @Test
    public void resumeChecksTheLoginClearsTheDraftAndDisablesSend() {
        input.setText("draft");
        host.logout();
        widget.resume(10);
        PlurkHost.idle();
        // With no account, the name label is hidden, the draft is emptied and the send button is
        // disabled.
        assertEquals(View.GONE, name.getVisibility());
        assertEquals("", input.getText().toString());
        assertFalse(send.isEnabled());
    }

    @Test
    public void resumeChecksLaterAndPauseDropsThePendingCheck() {
        host.logout();
        widget.resume(0);
        // pause right after resume(0) must cancel the pending check: after 1800 ms of idle time
        // the name is still visible.
        widget.pause();
        idleFor(1800);
        assertEquals(View.VISIBLE, name.getVisibility());
        widget.resume(0);
        // After a fresh resume(0) the name is still shown at 1000 ms and gone by 1800 ms, so the
        // delayed check fires between one and 1.8 seconds after resume.
        idleFor(1000);
        assertEquals(View.VISIBLE, name.getVisibility());
        idleFor(800);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void hiddenKeyboardClearsTheDraft() {
        input.setText("draft");
        // SIP_HEIGHT 0 is the keyboard-hidden case, which empties the input.
        broadcast(new Intent(Constants.IME_CURRENT_STATE).putExtra("SIP_HEIGHT", 0));
        PlurkHost.idle();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void inflatedAgainAfterRemovalItStillHearsTheKeyboardAndCanBeRemovedAgain() {
        // The count is taken with one widget attached. An equal count after remove and re-attach
        // means the receiver was registered again rather than twice, and the final remove takes it
        // down by one.
        int receivers = app.getRegisteredReceivers().size();
        widget.remove();
        view = host.attach(widget, 10);
        assertEquals(receivers, app.getRegisteredReceivers().size());
        input = view.findViewById(R.id.input_field);
        input.setText("draft");
        broadcast(new Intent(Constants.IME_CURRENT_STATE).putExtra("SIP_HEIGHT", 0));
        PlurkHost.idle();
        assertEquals("", input.getText().toString());
        widget.remove();
        assertEquals(receivers - 1, app.getRegisteredReceivers().size());
    }

    @Test
    @Config(qualifiers = "w240dp-h400dp")
    public void wqvgaTakesSizesAndMarginsFromResources() {
        View main = view.findViewById(R.id.main_layout);
        // Under w240dp-h400dp the main layout is 240 by 145. changeOrientation(true) leaves the
        // width at 240.
        assertEquals(240, main.getLayoutParams().width);
        assertEquals(145, main.getLayoutParams().height);
        RelativeLayout.LayoutParams edit =
                (RelativeLayout.LayoutParams) view.findViewById(R.id.edit_layout).getLayoutParams();
        assertEquals(4, edit.leftMargin);
        assertEquals(2, view.findViewById(R.id.upd_btn_layout).getPaddingBottom());
        widget.changeOrientation(true);
        assertEquals(240, main.getLayoutParams().width);
    }
}
