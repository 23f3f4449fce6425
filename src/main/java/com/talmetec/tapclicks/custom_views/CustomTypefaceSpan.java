/*
 * A text span that sets a given typeface and subpixel text positioning on the paint, both when
 * text is measured and when it is drawn, so layout widths match the rendered glyphs.
 */
package com.talmetec.tapclicks.custom_views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan
{
    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);
    private Typeface mTypeface;

    public CustomTypefaceSpan(final Typeface typeface)
    {
        this.mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(final TextPaint p)
    {
        p.setTypeface(this.mTypeface);

        // OR keeps the paint's existing flags.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(final TextPaint tp)
    {
        tp.setTypeface(this.mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
