/*
 * Gives typed access to the item_impersonate_user layout, with a title view and a type view plus
 * the bindable model and click listener. The static inflate overloads and bind methods create or
 * attach a binding for that layout. The abstract setters leave change tracking and view refresh to
 * the subclass, while the getters return the last stored values.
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
import android.widget.TextView;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.adapters.ImpersonateAdapter;
import com.talmetec.tapclicks.models.ImpersonateUserModel;

public abstract class ItemImpersonateUserBinding extends ViewDataBinding {
  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView typeText;

  @Bindable
  protected ImpersonateAdapter.Listener mListener;

  @Bindable
  protected ImpersonateUserModel mModel;

  /**
   * Both text views come in already resolved; the subclass decides which inflated view fills each
   * parameter.
   */
  protected ItemImpersonateUserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, TextView typeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.typeText = typeText;
  }

  public abstract void setListener(@Nullable ImpersonateAdapter.Listener listener);

  @Nullable
  public ImpersonateAdapter.Listener getListener() {
    return mListener;
  }

  public abstract void setModel(@Nullable ImpersonateUserModel model);

  @Nullable
  public ImpersonateUserModel getModel() {
    return mModel;
  }

  @NonNull
  public static ItemImpersonateUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @Deprecated
  @NonNull
  public static ItemImpersonateUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Every inflate path ends in inflateInternal with R.layout.item_impersonate_user, so the view
    // tree and this binding type always match.
    return ViewDataBinding.<ItemImpersonateUserBinding>inflateInternal(inflater, R.layout.item_impersonate_user, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static ItemImpersonateUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @Deprecated
  @NonNull
  public static ItemImpersonateUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // With no parent and attachToRoot false, the caller must place the returned root view in a
    // container itself.
    return ViewDataBinding.<ItemImpersonateUserBinding>inflateInternal(inflater, R.layout.item_impersonate_user, null, false, bindingComponent);
  }

  public static ItemImpersonateUserBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ItemImpersonateUserBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // The cast assumes the view was inflated from item_impersonate_user, because the layout id
    // decides which binding is built.
    return (ItemImpersonateUserBinding)bind(bindingComponent, view, R.layout.item_impersonate_user);
  }
}
