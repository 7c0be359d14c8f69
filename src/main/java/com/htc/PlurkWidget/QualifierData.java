/*
 * Pairs a background value with a qualifier string in two public fields.
 */
package com.htc.PlurkWidget;

public class QualifierData {
    public int mBackground = -1;
    public String mQualifier = null;

    public QualifierData(int base, String qual_str) {
        mBackground = base;
        mQualifier = qual_str;
    }
}
