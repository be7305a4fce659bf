// Stand-in for LinkedIn's clock abstraction of com.linkedin.util (LinkedIn util library, not served by any registry).
package com.linkedin.util;

/**
 * A source of the current time in milliseconds.
 */
public interface Clock
{
  long currentTimeMillis();
}
