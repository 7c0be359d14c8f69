/*
 * Drives the widget plug-in end to end under Robolectric. A PlurkHost first seeds the Plurk
 * provider with a logged-in account, three posts, a sync time ten minutes back and an update
 * interval, and marks the Plurk package installed, so that the views attached afterwards find the
 * data already present. The group item then lists its sub-items, and each sub-item's widget view
 * is attached to its own host view. For each widget the code waits for the name label and, where
 * the layout has a list panel, for three rows, printing what they show. It then renders the host
 * view to a PNG under target.
 */
package com.htc.PlurkWidget;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: plays the home-screen host that loads the plug-in through PlurkGroupItem, with the
 * Plurk app's provider holding one logged-in account and three posts. Prints what both widgets
 * show and writes target/plurk-widget.png and target/plurk-small-widget.png.
 * Run: mvn test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenExample {

    @Test
    public void run() throws Exception {
        PlurkHost host = new PlurkHost();
        // now is in milliseconds, while posts store posted times in seconds, hence now / 1000; the
        // three posts end up 300, 3600 and 86400 seconds old, that is five minutes, one hour and
        // one day.
        long now = System.currentTimeMillis();
        host.login(42, "Alice", "alice");
        host.addPlurk(1, "Alice", "says", "says", "Hello from the home screen", now / 1000 - 300,
                null, avatar("alice.png", Color.rgb(0xE9, 0x1E, 0x63)));
        // Only this post passes a limited_to value, "|42|", so it is the one row that
        // formatContent gives the private-icon image span; the others pass null.
        host.addPlurk(2, "bob", "loves", "loves", "this widget", now / 1000 - 3600,
                "|42|", avatar("bob.png", Color.rgb(0x3F, 0x51, 0xB5)));
        // A ":" qualifier is the free-style case: formatContent puts no qualifier badge in its
        // place.
        host.addPlurk(3, "bob", ":", ":", "free-style post", now / 1000 - 86400,
                null, avatar("bob.png", Color.rgb(0x3F, 0x51, 0xB5)));
        // The sync time is in milliseconds, unlike the posts' seconds, and is set ten minutes
        // before now.
        host.setPref(Constants.PREF_SYNC_ALL_TIME, now - 10 * 60 * 1000);
        host.setPref(Constants.PREF_UPDATE_INTERVAL, 60);
        // Registers a PackageInfo for Constants.PLURK_PKG with the shadow package manager, so the
        // Plurk app counts as installed.
        PlurkHost.installPlurkApp();

        PlurkGroupItem group = new PlurkGroupItem();
        // onSelectedAt returns true only while no account is logged in, so after login above this
        // prints false.
        System.out.println("Group: " + group.getName() + ", login needed: "
                + group.onSelectedAt(0, host.activity));
        String[] pictures = {"plurk-widget.png", "plurk-small-widget.png"};
        WidgetItemInterface[] items = group.listSubItems();
        for (int n = 0; n < items.length; n++) {
            WidgetViewInterface widget = items[n].createWidgetView();
            // 30 is the resume reason that the 4x4 widget's tests use; here both widgets are
            // attached and resumed with it.
            ViewGroup hostView = host.attach(widget, 30);
            System.out.println("== " + items[n].getName() + " ("
                    + host.activity.getString(items[n].getTextResource()) + ", "
                    + widget.getSpanX() + "x" + widget.getSpanY() + ")");
            TextView name = hostView.findViewById(R.id.name);
            // Results come back from worker threads through the main looper, so the loop idles
            // until the name label has text instead of reading it at once.
            PlurkHost.idleUntil(() -> name.getText().length() > 0);
            System.out.println("user: " + name.getText() + ", qualifier: "
                    + ((TextView) hostView.findViewById(R.id.qualifier)).getText());
            ViewGroup panel = hostView.findViewById(R.id.list_panel);
            // A layout without a list panel gives null here, and that widget goes straight to its
            // picture.
            if (panel != null) {
                ListView list = (ListView) panel.getChildAt(0);
                // Waits for exactly three rows, one for each seeded post; a null adapter counts as
                // not loaded yet.
                PlurkHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
                System.out.println("last sync: "
                        + ((TextView) hostView.findViewById(R.id.refreshTime)).getText());
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Plurk plurk = (Plurk) list.getAdapter().getItem(i);
                    // A null convertView makes the adapter build a fresh row just for printing.
                    ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
                    System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.content)).getText()
                            + " [qualifier " + plurk.qualifier_translated + "] ("
                            + ((TextView) row.findViewById(R.id.date_source)).getText() + ")");
                }
                // A short real-time sleep followed by one more idle lets late results posted from
                // worker threads land before the view is drawn.
                Thread.sleep(300);
                PlurkHost.idle();
            }
            File picture = new File("target", pictures[n]);
            PlurkHost.writePng(hostView, picture);
            System.out.println("picture: " + picture);
        }
    }

    /**
     * Writes a 48-pixel square of the given colour into the app's cache dir and returns its file:
     * URI, which the post stores as its avatar URL.
     */
    private static String avatar(String fileName, int color) throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        return PlurkHost.solidPng(new File(cache, fileName), 48, color).toURI().toString();
    }
}
