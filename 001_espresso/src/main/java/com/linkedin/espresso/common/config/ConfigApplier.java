package com.linkedin.espresso.common.config;

/**
 * A runtime config that can be applied in place of an older one.
 */
public interface ConfigApplier<C>
{
  /**
   * Makes this config take effect.
   * @param oldConfig the config in effect so far (may be null)
   */
  void applyNewConfig(C oldConfig);

  boolean equalsConfig(C other);
}
