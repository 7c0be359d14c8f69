/*
 * Exercises ImageCache's three ways of getting a profile icon. A repeated user id and URL returns
 * the same drawable. A URL with no cached file is read, scaled to the requested 40 pixels and
 * written back to the files dir under the user id plus the URL's hashCode plus ".png". An existing
 * file with that name is used instead of the URL. The test ends by calling loadFromCache twenty
 * times and checking that the open file descriptor count has not grown with it.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void profileIconsAreCachedByUrlReadFromFilesOrDownloadedAndWrittenBack() throws Exception {
        PlurkHost host = new PlurkHost();
        PlurkWidgetView widget = new PlurkWidgetView();
        widget.attach(host.activity, new FrameLayout(host.activity));
        ContentResolver resolver = host.activity.getContentResolver();
        ImageCache cache = new ImageCache(resolver, widget);
        File files = host.provider.getContext().getFilesDir();

        // The "remote" image is a local file URI, so the fetch path runs without a network; the
        // 48-pixel blue square is expected back 40 pixels wide.
        String url = PlurkHost.solidPng(new File(files, "remote.png"), 48, Color.BLUE).toURI().toString();
        ProfileIconDrawable icon = cache.getProfileImage("7", url, null, 40);
        assertSame(icon, cache.getProfileImage("7", url, null, 40));
        // The cache name joins the user id and the URL's hashCode, for example "7" followed by the
        // hash digits, then ".png".
        File written = new File(files, "7" + url.hashCode() + ".png");
        assertTrue(PlurkHost.idleUntil(() -> written.length() > 0));
        assertEquals(40, icon.getBitmap().getWidth());
        assertEquals(Color.BLUE, icon.getBitmap().getPixel(20, 20));

        String missing = new File(files, "gone.png").toURI().toString();
        // The URL names a file that is never written, so a green bitmap can only come from the
        // pre-written cache file for user 8.
        PlurkHost.solidPng(new File(files, "8" + missing.hashCode() + ".png"), 40, Color.GREEN);
        ProfileIconDrawable fromFile = cache.getProfileImage("8", missing, null, 40);
        assertTrue(PlurkHost.idleUntil(() -> fromFile.getBitmap() != null));
        assertEquals(Color.GREEN, fromFile.getBitmap().getPixel(20, 20));

        // /proc/self/fd lists this process's open descriptors; staying under open + 10 after
        // twenty reads shows the reads do not each leave a file open.
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        for (int i = 0; i < 20; i++)
            cache.loadFromCache("8" + missing.hashCode() + ".png");
        assertTrue(fds.list().length < open + 10);
    }
}
