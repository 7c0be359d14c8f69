/*
 * Turns a Plurk qualifier into an inline image span and picks a language tag from the device
 * locale. getQualifierSpan finds a drawable by field name through reflection and decodes it once
 * per qualifier into a static cache. It then wraps the bitmap in a QualifierDrawable that carries
 * the translated text. extractLang looks the locale's language up in LANGMAP and falls back to
 * "en"; for Chinese it resolves the tag by country instead.
 */
package com.htc.PlurkWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class QualifierUtil {

	final static String QUAL_PREFIX = "qualifier_s_";
	/**
	 * Pairs each of the 19 English qualifier words with a drawable resource id; slot 18 holds ":"
	 * rather than a word.
	 */
	final static QualifierData[] ENGLISH_QUAL = new QualifierData[19];

	static {

		ENGLISH_QUAL[0] = new QualifierData(0x02020050, "loves");
		ENGLISH_QUAL[1] = new QualifierData(0x0202004F, "likes");
		ENGLISH_QUAL[2] = new QualifierData(0x02020053, "shares");
		ENGLISH_QUAL[3] = new QualifierData(0x0202004A, "gives");
		ENGLISH_QUAL[4] = new QualifierData(0x0202004C, "hates");
		ENGLISH_QUAL[5] = new QualifierData(0x02020055, "wants");
		ENGLISH_QUAL[6] = new QualifierData(0x0202004B, "has");
		ENGLISH_QUAL[7] = new QualifierData(0x02020057, "will");
		ENGLISH_QUAL[8] = new QualifierData(0x02020047, "asks");
		ENGLISH_QUAL[9] = new QualifierData(0x02020058, "wishes");
		ENGLISH_QUAL[10] = new QualifierData(0x02020056, "was");
		ENGLISH_QUAL[11] = new QualifierData(0x02020048, "feels");
		ENGLISH_QUAL[12] = new QualifierData(0x02020054, "thinks");
		ENGLISH_QUAL[13] = new QualifierData(0x02020052, "says");
		ENGLISH_QUAL[14] = new QualifierData(0x0202004E, "is");
		ENGLISH_QUAL[15] = new QualifierData(0x0202004D, "hopes");
		ENGLISH_QUAL[16] = new QualifierData(0x02020051, "needs");
		ENGLISH_QUAL[17] = new QualifierData(0x02020059, "wonders");
		ENGLISH_QUAL[18] = new QualifierData(0x02020049, ":");

	}

	/**
	 * Keys are mostly lowercase language codes. The uppercase keys CN, HK, TW and SG are country
	 * codes, reached only through the Chinese branch of extractLang.
	 */
	static final HashMap<String, String> LANGMAP = new HashMap<String, String>();

	static {
		LANGMAP.put("en", "en");
		LANGMAP.put("pt", "pt_BR");
		LANGMAP.put("CN", "cn");
		LANGMAP.put("HK", "tr_ch");
		LANGMAP.put("de", "de");
		LANGMAP.put("es", "es");
		LANGMAP.put("sv", "sv");
		LANGMAP.put("nb", "nb");
		LANGMAP.put("ro", "ro");
		LANGMAP.put("hr", "hr");
		LANGMAP.put("fr", "fr");
		LANGMAP.put("ru", "ru");
		LANGMAP.put("it", "it");
		LANGMAP.put("hu", "hu");
		LANGMAP.put("nl", "ne");
		LANGMAP.put("pl", "pl");
		LANGMAP.put("ar", "ar");
		LANGMAP.put("TW", "tr_ch");
		LANGMAP.put("SG", "tr_ch");
		LANGMAP.put("tr", "tr");
		LANGMAP.put("sk", "sk");
		LANGMAP.put("zh", "zh");

	}

	/**
	 * Keyed by qualifier, filled on first use and never cleared, so each decoded bitmap is reused
	 * by every later span for the same qualifier.
	 */
	static final HashMap<String, Bitmap> BITMAP_CACHE = new HashMap<String, Bitmap>();

	public static ImageSpan getQualifierSpan(Context context, String qualifier, String trans_qualifier) {

		ImageSpan imgSpn = null;

		try {
			// The field name is QUAL_PREFIX plus the qualifier, so "likes" looks up
			// qualifier_s_likes. An unknown qualifier throws NoSuchFieldException and the method
			// returns null.
			int id = com.htc.R.drawable.class.getField(QUAL_PREFIX + qualifier).getInt(null);
			
			Bitmap bmap = BITMAP_CACHE.get(qualifier);
			if (bmap == null) {
				bmap = BitmapFactory.decodeResource(context.getResources(), id);
				BITMAP_CACHE.put(qualifier, bmap);
			}

			QualifierDrawable d = new QualifierDrawable(bmap, trans_qualifier, context);
			imgSpn = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			// No drawable for this qualifier; return null.
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Null whenever one of the caught exceptions occurred.
		return imgSpn;

	}

	public static String extractLang(Context context) {
		Locale systemLocale = context.getResources().getConfiguration().locale;
		String systemLanguage = systemLocale.getLanguage();
		String systemCountry = systemLocale.getCountry();

		Log.v("QualifierUtil", "systemLanguage = " + systemLanguage);

		String lang = LANGMAP.get(systemLanguage);

		if (lang == null) {
			lang = "en";
		} else if ( "zh".equals(lang) ) {
			lang = LANGMAP.get(systemCountry);
			if ( lang==null ) {
				lang = "tr_ch";
			}
		}
		return lang;
	}

}
