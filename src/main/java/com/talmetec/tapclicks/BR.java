/*
 * Integer ids for data-binding variables, matching the names in DataBinderMapperImpl.
 */
package com.talmetec.tapclicks;

public class BR {
  public static final int _all = 0;

  public static final int listener = 1;

  public static final int model = 2;
}
