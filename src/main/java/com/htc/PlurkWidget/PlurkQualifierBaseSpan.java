package com.htc.PlurkWidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Replaces its text with the subclass's drawable. The drawable's bounds are measured from the
 * baseline (top negative), so the span takes its size from those bounds and draws the drawable
 * with the canvas moved to the baseline.
 */
public abstract class PlurkQualifierBaseSpan extends ReplacementSpan {

    public abstract Drawable getDrawable();

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            fm.ascent = Math.min(fm.ascent, rect.top);
            fm.top = Math.min(fm.top, rect.top);
            fm.descent = Math.max(fm.descent, rect.bottom);
            fm.bottom = Math.max(fm.bottom, rect.bottom);
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        canvas.translate(x, y);
        getDrawable().draw(canvas);
        canvas.restore();
    }
}
