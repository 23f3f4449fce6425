/*
 * Gives typed access to the item_client layout. It holds the title view and the last model and
 * click listener handed in, and its static inflate and bind methods create an instance for that
 * layout. The setters are abstract, so the subclass decides how storing a model or listener
 * schedules a view refresh, while the getters just return the stored values.
 */
package com.talmetec.tapclicks.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.adapters.ClientAdapter;
import com.talmetec.tapclicks.custom_views.FontTextView;
import com.talmetec.tapclicks.models.ClientModel;

public abstract class ItemClientBinding extends ViewDataBinding {
  @NonNull
  public final FontTextView titleText;

  @Bindable
  protected ClientAdapter.Listener mListener;

  @Bindable
  protected ClientModel mModel;

  /**
   * The title view arrives already resolved from the inflated layout, so this field stays fixed
   * for the binding's lifetime.
   */
  protected ItemClientBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FontTextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
  }

  public abstract void setListener(@Nullable ClientAdapter.Listener listener);

  @Nullable
  public ClientAdapter.Listener getListener() {
    return mListener;
  }

  public abstract void setModel(@Nullable ClientModel model);

  @Nullable
  public ClientModel getModel() {
    return mModel;
  }

  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @Deprecated
  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Every inflate overload ends in inflateInternal with R.layout.item_client; only the layout id
    // and the parent handling differ between them.
    return ViewDataBinding.<ItemClientBinding>inflateInternal(inflater, R.layout.item_client, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @Deprecated
  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes a null parent and false for attachToRoot, so the caller must add the returned root
    // view to a container itself.
    return ViewDataBinding.<ItemClientBinding>inflateInternal(inflater, R.layout.item_client, null, false, bindingComponent);
  }

  public static ItemClientBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ItemClientBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // The cast assumes the view was inflated from item_client, since the layout id passed here
    // selects which binding is built.
    return (ItemClientBinding)bind(bindingComponent, view, R.layout.item_client);
  }
}
