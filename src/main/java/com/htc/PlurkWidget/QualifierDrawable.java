/*
 * Draws a qualifier label: a nine-patch bitmap background stretched behind a line of white text.
 * The constructor reads the font size and margins from integer resources, measures the text with
 * the drawable's own paint and fixes the drawable's bounds from that. draw then paints the
 * background first and the text over it, reapplying the same paint settings each time.
 */
package com.htc.PlurkWidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

public class QualifierDrawable extends NinePatchDrawable {
	String mText = null;
	private int mTextSize = 0;
	private int mLeft = 0;
	private int mRight = 0;
	private int mTop = 0;

	public QualifierDrawable(Bitmap bitmap, String text, Context context) {

		super(context.getResources(), new NinePatch(bitmap,
				bitmap.getNinePatchChunk(), "Nine patch"));
		Paint paint = this.getPaint();

		this.mText = text;

		// All four fields start at zero, so the resources are read on each construction.
		if (mTextSize == 0 || mLeft == 0 || mRight == 0 || mTop == 0) {
			Resources r = context.getResources();
			mTextSize = r.getInteger(R.integer.qualifier_font_size);
			mLeft = r.getInteger(R.integer.qualifier_left_margin);
			mRight = r.getInteger(R.integer.qualifier_right_margin);
			mTop = r.getInteger(R.integer.qualifier_top_margin);
		}

		//	Set paint
		paint.setTextSize(mTextSize);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);

		//	Get height & width of the qualifier text
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Log.d("JLNDBG", "" + bounds.toString());
		// Width becomes the text width plus the right margin, and height becomes the top margin;
		// e.g. text bounds (1,-10,30,2) with mRight 6 and mTop 14 give (1,-10,36,4).
		bounds.set(bounds.left, bounds.top, bounds.right + mRight, bounds.top + mTop);

		this.setBounds(bounds);

		setFilterBitmap(true);

	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		Paint paint = this.getPaint();
		paint.setTextSize(mTextSize);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);

		//	Get height & width of the qualifier text
		Rect bounds = new Rect();
		paint.getTextBounds(mText, 0, mText.length(), bounds);

		// The y argument is the baseline: half of what remains of mTop after the text height, so
		// mTop 14 and a text height of 12 give a baseline of 1 (integer division).
		canvas.drawText(mText, mLeft, (mTop - (bounds.bottom - bounds.top)) / 2, paint);

	}

}
