// Stand-in for LinkedIn's org.xeril.util.Startable (xeril util library, not served by any registry).
package org.xeril.util;

/**
 * Something that is started once before it is used.
 */
public interface Startable
{
  void start() throws Exception;
}
