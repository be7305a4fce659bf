// Stand-in for LinkedIn's com.linkedin.util.factory.lifecycle.StartupAware (LinkedIn factory framework, not served
// by any registry).
package com.linkedin.util.factory.lifecycle;

/**
 * Told once the beans are all made.
 */
public interface StartupAware
{
  void notifyStartup();
}
