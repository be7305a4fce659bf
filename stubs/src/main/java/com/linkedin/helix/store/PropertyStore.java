// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

import java.util.Comparator;
import java.util.List;

import org.I0Itec.zkclient.DataUpdater;

/**
 * A tree of values under a root, addressed by keys like "/schemata/db/X.json" (a missing leading "/"
 * is added).
 */
public interface PropertyStore<T>
{
  void setProperty(String key, T value);

  /** null when absent */
  T getProperty(String key) throws PropertyStoreException;

  /** null when absent; fills the stat when given */
  T getProperty(String key, PropertyStat propertyStat);

  /** removes the key and everything below it */
  void removeProperty(String key);

  /** every leaf key below the prefix, recursively, as full keys */
  List<String> getPropertyNames(String prefix);

  /** the updater gets null when the key is absent */
  void updatePropertyUntilSucceed(String key, DataUpdater<T> updater) throws PropertyStoreException;

  /**
   * Sets update only if the current value equals expected (per comparator); an absent key counts as
   * matching only with createIfAbsent.
   */
  boolean compareAndSet(String key, T expected, T update, Comparator<T> comparator, boolean createIfAbsent);

  boolean exists(String key);

  void stop();
}
