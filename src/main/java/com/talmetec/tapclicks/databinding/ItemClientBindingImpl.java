/*
 * Binds one client row. It shows the model's name in the title view and sends a click on the row
 * to the listener, together with the current model. Setters mark what changed in a bit set and
 * request a rebind. executeBindings later reads and clears those bits and refreshes only the
 * affected views. Bit 0x1 marks the model, 0x2 the listener, and 0x4 a full refresh, which is also
 * the only path that attaches the click handler.
 */
package com.talmetec.tapclicks.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.talmetec.tapclicks.BR;
import com.talmetec.tapclicks.adapters.ClientAdapter;
import com.talmetec.tapclicks.custom_views.FontTextView;
import com.talmetec.tapclicks.generated.callback.OnClickListener;
import com.talmetec.tapclicks.models.ClientModel;

public class ItemClientBindingImpl extends ItemClientBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback1;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces this with 0x4 before
     * any binding pass runs.
     */
    private long mDirtyFlags = -1;

    /**
     * This constructor does binding without attempting to set arbitrary attributes on the root.
     */
    public ItemClientBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 2 covers the root LinearLayout at index 0 and the title view at index 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemClientBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (FontTextView) bindings[1]
            );


        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);

        // listeners
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // 0x4 matches both masks tested in executeBindings, so the next pass sets the
                // title and attaches the click handler.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((ClientModel) variable);
        }
        else if (BR.listener == variableId) {
            setListener((ClientAdapter.Listener) variable);
        }
        else {
            variableSet = false;
        }
            // Returns false for any other id, so the caller can tell that this layout has no such
            // variable; a value of the wrong type for model or listener throws ClassCastException.
            return variableSet;
    }

    public void setModel(@Nullable ClientModel Model) {
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }
    public void setListener(@Nullable ClientAdapter.Listener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x2 is never tested in executeBindings. The click callback reads mListener when
            // the click happens, so a new listener works without any view update.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copying and clearing under the lock means a setter called during this pass leaves
            // its bit for the next pass instead of losing it.
            mDirtyFlags = 0;
        }
        java.lang.String modelName = null;
        ClientModel Model = mModel;
        ClientAdapter.Listener Listener = mListener;

        // Mask 0x5 means a model change or a full refresh. For example, after setModel alone the
        // flags are 0x1, so the title is reset but the click handler is not attached again.
        if ((dirtyFlags & 0x5L) != 0) {


                if (Model != null) {
                    // read model.name
                    modelName = Model.getName();
                }
        }
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            TextViewBindingAdapter.setText(this.titleText, modelName);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // Model
        ClientModel Model = mModel;
        // listener
        ClientAdapter.Listener Listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;




        // The listener is called only when one is set; the model it receives may be null, and
        // sourceId is ignored because the row has a single click source.
        listenerJavaLangObjectNull = (Listener) != (null);
        if (listenerJavaLangObjectNull) {




            Listener.onClientClicked(Model);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so changes made inside a ClientModel after setModel do not refresh
        // the title; call setModel again to show them.
        return false;
    }
}
