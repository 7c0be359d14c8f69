/*
 * Draws a qualifier label as white text over a nine-patch background stretched to fit that text.
 * The constructor measures the text with the drawable's own Paint and sets the bounds once. draw
 * paints the nine-patch across those bounds and then the text on top.
 */
package com.htc.PlurkWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;

public class PlurkQualifierDrawable extends NinePatchDrawable {
    private static final String LOG_TAG ="PlurkQualifierDrawable";
    private static final boolean LOG_ENABLED = false;

    private static final int MARGIN_WIDTH = 4;
    /**
     * Static, so it is shared and reloaded from R.integer.qualifier_margin_height by every
     * constructor.
     */
    private static int sMarginHeight;
    private static final int QUALIFIER_FORETEXT_COLOR = Color.WHITE;

    private Paint.FontMetricsInt mFontBounds;
    private Rect mIntrinsicBounds;
    private Rect mTextBounds;
    private float mFontDimension;
    private String mText;

    public PlurkQualifierDrawable(Context context, Bitmap bitmap, String text, float font_dimension) {
        
        super(context.getResources(), new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));

        mText = text;
        mFontDimension = font_dimension;
        sMarginHeight = context.getResources().getInteger(R.integer.qualifier_margin_height);
        final Paint paint = getPaint();
        paint.setColor(QUALIFIER_FORETEXT_COLOR);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        
        paint.setTextSize(mFontDimension);
        mFontBounds = paint.getFontMetricsInt();
        
        mTextBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), mTextBounds);

        // Bounds wrap the text plus margins around baseline 0: text left 0 and right 50, ascent
        // -12, descent 3 and margin height 2 give Rect(0, -14, 58, 5), so width 58 and height 19.
        mIntrinsicBounds = new Rect(mTextBounds.left,
                mFontBounds.ascent - sMarginHeight,
                mTextBounds.right + PlurkQualifierDrawable.MARGIN_WIDTH * 2,
                mFontBounds.descent + sMarginHeight);
        setBounds(mIntrinsicBounds);
        setFilterBitmap(true);
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The Paint is set up again because the nine-patch is drawn with this same Paint; x is
        // MARGIN_WIDTH to match the left padding and y 0 is the baseline.
        final Paint paint = getPaint();
        paint.setColor(QUALIFIER_FORETEXT_COLOR);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        paint.setTextSize(mFontDimension);
        canvas.drawText(mText, PlurkQualifierDrawable.MARGIN_WIDTH, 0, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        // Reports the text-fitted size instead of the nine-patch image size once bounds exist.
        return mIntrinsicBounds != null ? mIntrinsicBounds.height() : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicBounds != null ? mIntrinsicBounds.width() : super.getIntrinsicWidth();
    }
}
