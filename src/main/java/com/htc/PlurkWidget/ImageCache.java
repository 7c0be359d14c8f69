/*
 * Loads profile pictures and keeps them at two levels: an in-memory map of ProfileIconDrawable
 * objects held by soft references and keyed by URL, and PNG files stored behind PLURK_PREF_URI
 * through the ContentResolver. getProfileImage hands out a drawable whose constructor starts a
 * thread. That thread calls loadFromCache, falls back to getRemoteImage, and writes new downloads
 * back with addProfilePicToCache. Those drawables also read mHostWidget to decide whether to
 * repaint.
 */
package com.htc.PlurkWidget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class ImageCache {
    private static final String LOG_TAG = "ImageCache";

    ContentResolver mResolver = null;
    PlurkWidgetView mHostWidget = null;
    /**
     * Soft references let the garbage collector drop icons under memory pressure; a cleared entry
     * stays in the map until getProfileImage replaces it or clearCache empties it.
     */
    private  HashMap<String, SoftReference<ProfileIconDrawable>> mProfileIconCache =
        new HashMap<String, SoftReference<ProfileIconDrawable>>();

    public ImageCache(ContentResolver resolver, PlurkWidgetView hostWidget) {
        mResolver = resolver;
        mHostWidget = hostWidget;
    }

    /**
     * Downloads and decodes on the calling thread; returns null when an IOException is thrown or
     * the bytes do not decode as an image.
     */
    public static Bitmap getRemoteImage(String aURL) {
        Bitmap bm = null;
        try {
            String filename = aURL.substring(aURL.lastIndexOf('/')+1, aURL.length());
            filename = URLEncoder.encode(filename, "UTF-8");
            URL url = new URL(aURL.substring(0, aURL.lastIndexOf('/')+1) + filename);
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis, null, null);
            bis.close();
            is.close();
        } catch (IOException e) {
            Log.e("DEBUGTAG", "Remote Image Exception", e);
        }
        return bm;
    }

    public void clearCache() {
        // Each live drawable's callback is cleared before the map is emptied, so a later
        // invalidateSelf from its loader thread reaches no view.
        for (SoftReference<ProfileIconDrawable> cache : mProfileIconCache.values()) {
            ProfileIconDrawable drawable = cache.get();
            if (drawable != null)
                drawable.setCallback(null);
        }
        mProfileIconCache.clear();
    }

    public Bitmap loadFromCache(String id) {
        Uri name = Uri.withAppendedPath(Constants.PLURK_PREF_URI, id);
        Bitmap bitmap = null;
        try {
            ParcelFileDescriptor f = mResolver.openFileDescriptor(name, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(f.getFileDescriptor());
            closeStream(f);
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "File " + id + " not existed");
        }
        return bitmap;
    }

    public ProfileIconDrawable getProfileImage(
        String uid, String url, Bitmap default_bitmap, int icon_size) {

        ProfileIconDrawable icon=null;

        // Lookup is by URL alone, so two users with the same avatar URL share one drawable, built
        // with the uid of the first request.
        SoftReference<ProfileIconDrawable> r = mProfileIconCache.get(url);

        if(r!=null) {
            icon = r.get();
        }

        if (icon == null) {
            icon = new ProfileIconDrawable(this, icon_size, icon_size, uid, url, default_bitmap);
            mProfileIconCache.put(url, new SoftReference<ProfileIconDrawable>(icon));
        }

        return icon;
    }

    public boolean addProfilePicToCache(String uid, Bitmap bitmap) {
        Uri name = Uri.withAppendedPath(Constants.PLURK_PREF_URI, uid);
        BufferedOutputStream out = null;
        try {
            try {
                // Compresses as lossless PNG, where the quality 100 has no effect; the finally
                // block closes the buffered stream, which flushes the bytes, before true is
                // returned.
                ParcelFileDescriptor f = mResolver.openFileDescriptor(name, "w");
                out = new BufferedOutputStream(
                    new FileOutputStream(f.getFileDescriptor()));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                return true;
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File " + uid + " not existed");
                e.printStackTrace();
                return false;
            }
        } finally {
            closeStream(out);
        }
    }

    /**
     * Closes a possibly null stream and logs instead of throwing, so it can run inside finally
     * blocks.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not close stream", e);
            }
        }
    }
}
