/*
 * Shows a profile picture that loads in the background. The full constructor stores size and URL
 * and starts a thread running run, while draw paints the default bitmap until mBitmap is set. run
 * tries the stored copy through ImageCache, downloads and rescales on a miss, then asks a Handler
 * to invalidate the drawable. The single-bitmap constructor wraps a ready bitmap and starts no
 * thread.
 */
package com.htc.PlurkWidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

public class ProfileIconDrawable extends Drawable
        implements Runnable {

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Set by the first draw; run repaints only after a draw has happened.
     */
    private boolean mDrawn = false;
    private String mURL = null;
    private Bitmap mBitmap = null;
    private Bitmap mDefaultBitmap = null;
    String mUserId = null;
    private Handler mHandler;
    private ImageCache mImgCache;

    public ProfileIconDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            mWidth  = mBitmap.getWidth();
            mHeight = mBitmap.getHeight();
        }
    }

    public ProfileIconDrawable(
        ImageCache imgCache,
        int width,
        int height,
        String uid,
        String profileIconURL,
        Bitmap defaultBitmap) {

        mWidth = width;
        mHeight = height;
        mURL = profileIconURL;
        mImgCache = imgCache;
        mUserId =uid;
        // Handler() binds to the constructing thread's Looper, so invalidateSelf runs there rather
        // than on the loader thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                invalidateSelf();
            }
        };
        mDefaultBitmap = defaultBitmap;
        new Thread(this).start();
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawn = true;
        // Bitmaps are drawn at 0,0 without scaling, so the default bitmap shows at its own size.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else if (mDefaultBitmap != null) {
            canvas.drawBitmap(mDefaultBitmap, 0, 0, null);
        }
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

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getMinimumWidth() {
        return mWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mHeight;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void run() {
        // The file name is the uid followed by the URL's hashCode, e.g. uid "42" and hash 1234
        // give "421234.png"; a new URL for the same user gets a new file.
        String pathName = mUserId + mURL.hashCode() + ".png";
        boolean addToCache = false;
        mBitmap = mImgCache.loadFromCache(pathName);
        if (mBitmap == null) {
            Bitmap bitmap = ImageCache.getRemoteImage(mURL);
            if (bitmap != null) {
                // Downloaded images are scaled to exactly mWidth by mHeight, and the unscaled copy
                // is recycled. Only the final bitmap is handed to draw.
                if (bitmap.getWidth() != mWidth ||
                    bitmap.getHeight() != mHeight) {
                    Bitmap old = bitmap;
                    bitmap = Bitmap.createScaledBitmap(
                            old, mWidth, mHeight, false);
                    old.recycle();
                }
                mBitmap = bitmap;
                addToCache = true;
            }
        }

        // mIsShown on the host widget also gates the repaint; a hidden widget picks up mBitmap on
        // its next draw.
        if (mDrawn && mImgCache.mHostWidget.mIsShown)
            mHandler.sendEmptyMessage(0); // handler calls invalidateSelf() -> draw()

        // Only fresh downloads are written back; bitmaps read from the stored copy are not
        // rewritten.
        if (addToCache && mBitmap !=null) mImgCache.addProfilePicToCache(pathName, mBitmap);
    }
}
