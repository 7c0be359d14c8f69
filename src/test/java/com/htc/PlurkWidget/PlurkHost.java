/*
 * Stands in for the home-screen host and the Plurk app in tests. It sets up a PlurkProvider under
 * the "plurks" authority and builds a Host activity whose content view is a vertical LinearLayout
 * that serves as the screen. login, addPlurk and setPref write account, user, post and preference
 * rows into that provider. attach gives each widget its own FrameLayout on the screen and resumes
 * it. idle and idleUntil run the main looper so that work posted from worker threads arrives, and
 * writePng and solidPng write a rendered view or a plain square to a PNG file.
 */
package com.htc.PlurkWidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.htc.home.HostActivity;
import com.htc.home.WidgetViewInterface;
import com.htc.socialnetwork.plurk.PlurkProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays the home-screen host and the Plurk app for the example and the tests: the Plurk app's
 * provider, the host activity and a host view for each widget.
 */
class PlurkHost {
    /**
     * Each PlurkHost gets its own provider, so rows from one test's host never carry over to
     * another host.
     */
    final PlurkProvider provider = Robolectric.setupContentProvider(PlurkProvider.class, "plurks");
    final Host activity;
    private final LinearLayout screen;

    /** The host activity, remembering what a long press handed it. */
    static class Host extends HostActivity {
        /**
         * Holds the last view handed to onLongClick; tests reset it to null and then compare it
         * with the widget frame.
         */
        View pickedUp;

        @Override
        public boolean onLongClick(View v) {
            pickedUp = v;
            // The superclass still runs, so the host's own long-press handling is kept as well as
            // the recording.
            return super.onLongClick(v);
        }
    }

    PlurkHost() {
        // setup() takes the activity through create, start and resume, so views can be added
        // straight away.
        activity = Robolectric.buildActivity(Host.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    void login(long userId, String displayName, String nickName) {
        // An account row flagged default_account 1, plus a user row keyed by the same id, is what
        // Utilities.isLogin and getLoginUser read back (42 and "Alice" in UtilitiesTest).
        insert(Constants.PLURK_ACCOUNT_URI, "user_id", userId, "username", nickName,
                "password", "secret", "default_account", 1);
        insert(Constants.PLURK_USER_URI, "_id", userId, "display_name", displayName,
                "nick_name", nickName);
    }

    void logout() {
        // Deleting every account row is how a logout is simulated; the user row stays.
        provider.delete(Constants.PLURK_ACCOUNT_URI, null, null);
    }

    void addPlurk(long id, String userName, String qualifier, String translated, String text,
            long postedSeconds, String limitedTo, String avatar) {
        // The post id doubles as pid and user_id, and its text form as owner_id. The user name
        // fills both user_name and nick_name, and posted is in seconds.
        insert(Constants.PLURK_CONTENT_URI, "_id", id, "pid", id, "qualifier", qualifier,
                "qualifier_translated", translated, "content_raw", text, "content", text,
                "user_id", id, "posted", postedSeconds, "owner_id", "" + id,
                "limited_to", limitedTo, "avastar", avatar, "user_name", userName,
                "nick_name", userName, "lang", "en");
    }

    void setPref(String name, Object value) {
        // Deleting by name first keeps one row per preference, so a later call replaces the value
        // instead of adding a second one.
        provider.delete(Constants.PLURK_PREF_URI, "name = ?", new String[] {name});
        insert(Constants.PLURK_PREF_URI, "name", name, "value", value);
    }

    /**
     * pairs alternates column name and value, so it needs an even length. Each value is stored as
     * its toString() text, and a null value stays null.
     */
    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        provider.insert(uri, values);
    }

    static void installPlurkApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = Constants.PLURK_PKG;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Attaches the widget to a new host view on the screen and resumes it, as the host does. */
    ViewGroup attach(WidgetViewInterface widget, int reason) {
        FrameLayout hostView = new FrameLayout(activity);
        // The widget is attached to its host view before the view joins the screen. resume then
        // takes the caller's reason (10 or 30 in the tests), and the idle afterwards runs whatever
        // resume posted to the main looper.
        widget.attach(activity, hostView);
        screen.addView(hostView);
        widget.resume(reason);
        idle();
        return hostView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post back to it). */
    static boolean idleUntil(BooleanSupplier condition) {
        // Tries up to 200 rounds of idle then a 25 ms sleep, about five seconds, before returning
        // false; an interrupt also ends the wait with false.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static void writePng(View view, File file) throws IOException {
        // Uses the view's layout-param width and height as exact measure specs, lays it out at the
        // measured size and draws it onto an ARGB_8888 bitmap of the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, file);
    }

    /** Writes a size x size PNG of one colour, such as an avatar. */
    static File solidPng(File file, int size, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so any sampled pixel reads back the given colour.
        bitmap.eraseColor(color);
        save(bitmap, file);
        return file;
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        // try-with-resources closes the stream even if compress throws; PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
