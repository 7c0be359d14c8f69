/*
 * Draws the options' default bitmap until a thread started by the constructor reads the URL and
 * scales the image to forceDim, then swaps the image in and invalidates on the main looper. A
 * failed load keeps the default bitmap, and setAlpha and setColorFilter do nothing here.
 */
package com.htc.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the host's URL image drawable: shows the default bitmap, loads the URL's image on
 * a worker thread, scales it to forceDim and redraws with it on the main thread.
 */
public class UrlDrawable extends Drawable implements Runnable {
    private static final String LOG_TAG = "UrlDrawable";

    public static class Dimension {
        public int width;
        public int height;
    }

    public static class Options {
        public final Dimension forceDim = new Dimension();
        public Bitmap defaultBitmap;
    }

    private final String mUrl;
    private final Options mOptions;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Bitmap mBitmap;

    public UrlDrawable(Context context, String url, Options options) {
        mUrl = url;
        mOptions = options;
        new Thread(this).start();
    }

    public void run() {
        Bitmap loaded = null;
        try {
            InputStream in = new URL(mUrl).openStream();
            try {
                loaded = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot load " + mUrl, e);
        }
        if (loaded == null)
            return;
        final Bitmap scaled = Bitmap.createScaledBitmap(
                loaded, mOptions.forceDim.width, mOptions.forceDim.height, true);
        mHandler.post(new Runnable() {
            public void run() {
                mBitmap = scaled;
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = mBitmap != null ? mBitmap : mOptions.defaultBitmap;
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, getBounds(), null);
    }

    @Override
    public int getIntrinsicWidth() {
        return mOptions.forceDim.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return mOptions.forceDim.height;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
