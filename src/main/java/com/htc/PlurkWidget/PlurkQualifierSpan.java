/*
 * Builds the drawable for a qualifier span: the background bitmap is found by the resource name
 * qualifier_s_ plus the qualifier, then wrapped with the translated text in a
 * PlurkQualifierDrawable. getDrawable returns that drawable, or null when construction was skipped
 * or threw.
 */
package com.htc.PlurkWidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;

public class PlurkQualifierSpan extends PlurkQualifierBaseSpan {
    private PlurkQualifierDrawable mDrawable = null;

    /**
     * Decoded backgrounds shared by all spans and keyed by qualifier; entries are never removed,
     * and whatever decodeResource returned, null included, is cached and reused.
     */
    private static final HashMap<String, Bitmap> sQualBitmapCache =
    new HashMap<String, Bitmap>();
    
    private static final String LOG_TAG = "PlurkQualifierSpan";
    private static final String QUALIFIER_PREFIX = "qualifier_s_";
    
    public PlurkQualifierSpan(Context context, String qualifier, String trans_qualifier, float font_dimension) {
        try {
            // A null qualifier or ":" leaves mDrawable null.
            if(qualifier == null || qualifier.equals(":")) return;
            
            Resources res = context.getResources();
            Bitmap bitmap;
            int res_id = res.getIdentifier(QUALIFIER_PREFIX + qualifier, "drawable", "com.htc");
            if (!sQualBitmapCache.containsKey(qualifier)) {
                bitmap = BitmapFactory.decodeResource(res, res_id);
                sQualBitmapCache.put(qualifier, bitmap);
            } else {
                bitmap = sQualBitmapCache.get(qualifier);
            }
            mDrawable = new PlurkQualifierDrawable(context, bitmap, trans_qualifier, font_dimension);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Instantiated without a valid PlurkQualifierDrawable!", e);
        }
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }
}
