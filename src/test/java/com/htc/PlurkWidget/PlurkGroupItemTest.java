/*
 * Exercises the group item that the host loads. Its label resource reads "Plurk", it has an icon
 * drawable, and it makes no widget view of its own. It lists two sub-items, whose views are
 * PlurkWidgetView and PlurkSmallWidgetView, each with a label, an icon and extra properties. A
 * second test shows that selecting the group asks for a login only while no account row exists.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import com.htc.home.WidgetItemInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlurkGroupItemTest {

    @Test
    public void groupListsTheTwoWidgetsWithTheirViewsAndResources() {
        PlurkHost host = new PlurkHost();
        Resources res = host.activity.getResources();
        PlurkGroupItem group = new PlurkGroupItem();
        assertEquals("Plurk", res.getString(group.getTextResource()));
        assertNotNull(res.getDrawable(group.getIconResource()));
        // Only the sub-items create views; the group itself returns null.
        assertNull(group.createWidgetView());
        WidgetItemInterface[] items = group.listSubItems();
        assertEquals(2, items.length);
        assertTrue(items[0].createWidgetView() instanceof PlurkWidgetView);
        assertTrue(items[1].createWidgetView() instanceof PlurkSmallWidgetView);
        for (WidgetItemInterface item : items) {
            assertNotNull(res.getString(item.getTextResource()));
            assertNotNull(res.getDrawable(item.getIconResource()));
            assertNotNull(item.getExtraProperties());
        }
    }

    @Test
    public void addingStartsTheLoginOnlyWhenNoAccountIsLoggedIn() {
        PlurkHost host = new PlurkHost();
        PlurkGroupItem group = new PlurkGroupItem();
        // With no account row yet, onSelectedAt returns true and starts the login activity for a
        // result.
        assertTrue(group.onSelectedAt(0, host.activity));
        // The shadow activity records the intent started for a result, so its request code and
        // target class can be read back.
        ShadowActivity.IntentForResult login = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1099, login.requestCode);
        assertEquals(Constants.PLURK_LOGIN_CLASS, login.intent.getComponent().getClassName());
        // Once login has inserted the account and user rows, the same call returns false.
        host.login(42, "Alice", "alice");
        assertFalse(group.onSelectedAt(0, host.activity));
    }
}
