// Stand-in for LinkedIn's com.linkedin.common.util.ConfigHelper (r2 "common" library): checks required config values.
package com.linkedin.common.util;

public class ConfigHelper
{
  /**
   * @return the value, which must have been set
   * @throws IllegalStateException if the value is null
   */
  public static <T> T getRequired(T value)
  {
    if (value == null)
    {
      throw new IllegalStateException("required config value is not set");
    }
    return value;
  }
}
