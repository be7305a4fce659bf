// Stand-in for LinkedIn's org.xeril.util.config.ConfigHelper (xeril util library, not served by any registry).
package org.xeril.util.config;

/**
 * Checks of configuration values.
 */
public class ConfigHelper
{
  private ConfigHelper()
  {
  }

  /**
   * @return the value, never null
   * @throws IllegalStateException if the required value was not configured
   */
  public static <T> T getRequired(T value)
  {
    if (value == null)
    {
      throw new IllegalStateException("Required configuration value is missing");
    }
    return value;
  }
}
