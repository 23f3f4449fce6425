/*
 * Maps the two item layouts to their generated binding classes: a layout resource id is first
 * translated to a small local constant, then the root view's tag is checked before the matching
 * binding is built. Reverse lookups turn a layout tag back into a resource id and a variable id
 * into its name, and collectDependencies returns one further mapper from the base adapters
 * library.
 */
package com.talmetec.tapclicks;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.talmetec.tapclicks.databinding.ItemClientBindingImpl;
import com.talmetec.tapclicks.databinding.ItemImpersonateUserBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and a result
   * of 0 means the layout is neither of these two.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  private static final int LAYOUT_ITEMCLIENT = 1;

  private static final int LAYOUT_ITEMIMPERSONATEUSER = 2;

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_client, LAYOUT_ITEMCLIENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_impersonate_user, LAYOUT_ITEMIMPERSONATEUSER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // An untagged root view throws for either known layout rather than falling through to null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMCLIENT: {
          // The tag must be exactly layout/item_client_0; any other tag for this layout throws
          // IllegalArgumentException.
          if ("layout/item_client_0".equals(tag)) {
            return new ItemClientBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_client is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMIMPERSONATEUSER: {
          if ("layout/item_impersonate_user_0".equals(tag)) {
            return new ItemImpersonateUserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_impersonate_user is invalid. Received: " + tag);
        }
      }
    }
    // Layouts outside the lookup table return null.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The switch below has no cases, so for a known layout the tag check runs and then null is
    // returned; an untagged first view still throws.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags give 0, the same value returned for a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0, 1 and 2.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "listener");
      sKeys.put(2, "model");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/item_client_0", R.layout.item_client);
      sKeys.put("layout/item_impersonate_user_0", R.layout.item_impersonate_user);
    }
  }
}
