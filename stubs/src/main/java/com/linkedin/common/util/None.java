// Stand-in for LinkedIn's com.linkedin.common.util.None (r2 "common" library): the result of a call with no value.
package com.linkedin.common.util;

public final class None
{
  private static final None NONE = new None();

  private None()
  {
  }

  public static None none()
  {
    return NONE;
  }
}
