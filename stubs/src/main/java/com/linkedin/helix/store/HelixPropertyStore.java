// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

import java.util.List;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.zookeeper.data.Stat;

/** A tree of values under a root, with the options of {@link com.linkedin.helix.AccessOption}. */
public interface HelixPropertyStore<T>
{
  boolean create(String path, T record, int options);

  boolean set(String path, T record, int options);

  /** creates the node when absent (the updater gets null) */
  boolean update(String path, DataUpdater<T> updater, int options);

  /** null when absent */
  T get(String path, Stat stat, int options);

  boolean remove(String path, int options);

  boolean exists(String path, int options);

  /** empty for a leaf, null when missing */
  List<String> getChildNames(String path, int options);

  /** create, change and delete below the path, reported with root-relative paths */
  void subscribe(String parentPath, HelixPropertyListener listener);

  void unsubscribe(String parentPath, HelixPropertyListener listener);

  void start();

  void stop();
}
