/*
 * Adapts View.OnClickListener to a shared Listener: each instance keeps a fixed source id and
 * forwards every click, with that id and the clicked view, so one Listener can tell many views
 * apart.
 */
package com.talmetec.tapclicks.generated.callback;

import android.view.View;

public final class OnClickListener implements View.OnClickListener
{
    final Listener mListener;
    final int mSourceId;
    
    public OnClickListener(final Listener mListener, final int mSourceId) {
        this.mListener = mListener;
        this.mSourceId = mSourceId;
    }
    
    public void onClick(final View view) {
        this.mListener._internalCallbackOnClick(this.mSourceId, view);
    }
    
    public interface Listener
    {
        void _internalCallbackOnClick(final int sourceId, final View view);
    }
}
