/*
 * A Spinner that clears the remembered previous selection before each selection call, so that
 * choosing the same position again is still reported as a change to the item-selected listener.
 * The remembered position is a private AdapterView field that it reaches by reflection.
 */
package com.talmetec.tapclicks.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class CustomSpinner extends Spinner
{

    public CustomSpinner(final Context context)
    {
        super(context);
    }

    public CustomSpinner(final Context context, final AttributeSet attrs, final int mode)
    {
        super(context, attrs, mode);
    }

    public CustomSpinner(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setSelection(final int position, final boolean animate)
    {
        this.ignoreOldSelectionByReflection();
        super.setSelection(position, animate);
    }

    private void ignoreOldSelectionByReflection()
    {
        try
        {
            final Class<?> superclass = this.getClass().getSuperclass();
            // For an instance of this class the chain runs Spinner, AbsSpinner, AdapterView, where
            // the field is declared; a further subclass shifts the chain by one class.
            final Field viewfield = superclass.getSuperclass().getSuperclass().getDeclaredField("mOldSelectedPosition");
            viewfield.setAccessible(true);
            viewfield.setInt(this, Spinner.INVALID_POSITION);
        }
        catch (final Exception ex)
        {
            // On failure the selection still goes ahead, only without the reset.
            Log.d("Exception Private", "ex", ex);
        }
    }

    @Override
    public void setSelection(final int position)
    {
        this.ignoreOldSelectionByReflection();
        super.setSelection(position);
    }

}
