/*
 * A TextView that reads a typefaceType integer from its XML attributes and sets the matching
 * typeface supplied by the application instance.
 */
package com.talmetec.tapclicks.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.TapClicksApp;

public class FontTextView extends TextView
{
    private int typefaceType;

    public FontTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // Loading Font Face
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        try
        {
            // Unset means type 0.
            this.typefaceType = typedArray.getInteger(R.styleable.FontTextView_typefaceType, 0);
        }
        finally
        {
            // Recycled in finally so that the attribute array is returned even if reading it
            // fails.
            typedArray.recycle();
        }

        // Skipped in the layout editor preview, so the view renders there with the default
        // typeface.
        if (!this.isInEditMode())
        {
            this.setTypeface(TapClicksApp.getInstance().getTypeFace(this.typefaceType));
        }
    }

}
