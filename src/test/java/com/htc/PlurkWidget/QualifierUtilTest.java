/*
 * Exercises QualifierUtil. getQualifierSpan returns an ImageSpan holding a QualifierDrawable with
 * a non-zero width for a known qualifier such as "loves", and null for an unknown one such as
 * "sings". extractLang maps the application's locale to the language code shown in each assertion.
 */
package com.htc.PlurkWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualifierUtilTest {

    @Test
    public void qualifierSpanForAKnownQualifierNullForAnUnknownOne() {
        PlurkHost host = new PlurkHost();
        ImageSpan span = QualifierUtil.getQualifierSpan(host.activity, "loves", "loves");
        assertTrue(span.getDrawable() instanceof QualifierDrawable);
        assertTrue(span.getDrawable().getBounds().width() > 0);
        assertNull(QualifierUtil.getQualifierSpan(host.activity, "sings", "sings"));
    }

    /**
     * setQualifiers changes the application's configuration, so extractLang reads the new locale.
     */
    private static String langFor(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return QualifierUtil.extractLang(RuntimeEnvironment.getApplication());
    }

    @Test
    public void languageCodeComesFromTheLocale() {
        // Taiwan and Macau both give "tr_ch", mainland China gives "cn", Dutch gives "ne", and
        // Japanese falls back to "en".
        assertEquals("tr_ch", langFor("zh-rTW"));
        assertEquals("cn", langFor("zh-rCN"));
        assertEquals("tr_ch", langFor("zh-rMO"));
        assertEquals("ne", langFor("nl-rNL"));
        assertEquals("en", langFor("ja-rJP"));
    }
}
