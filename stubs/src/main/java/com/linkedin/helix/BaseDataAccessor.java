// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.List;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.zookeeper.data.Stat;

import com.linkedin.helix.store.HelixPropertyListener;

/**
 * The small data layer under every accessor and property store, on absolute paths; implemented on
 * ZooKeeper ({@link com.linkedin.helix.manager.zk.ZkBaseDataAccessor}) and on a directory of files
 * ({@link com.linkedin.helix.store.file.FileBaseDataAccessor}). Options are {@link AccessOption} flags.
 */
public interface BaseDataAccessor<T>
{
  /** creates the node (and its parents); false if it exists already */
  boolean create(String path, T record, int options);

  /** writes the node, creating it (and its parents) when absent */
  boolean set(String path, T record, int options);

  /** writes the node only if its version is still expectedVersion (-1: any); false otherwise */
  boolean set(String path, T record, int expectedVersion, int options);

  /** read-modify-write until it succeeds; the updater gets null when the node is absent */
  boolean update(String path, DataUpdater<T> updater, int options);

  /** the node's data, or null when absent; fills stat (version, mtime) when given */
  T get(String path, Stat stat, int options);

  /** removes the node and its subtree; false when absent */
  boolean remove(String path, int options);

  boolean exists(String path, int options);

  /** names of the children (sorted), empty for a leaf, null when the node is missing */
  List<String> getChildNames(String parentPath, int options);

  /** data of the children that have data */
  List<T> getChildren(String parentPath, int options);

  /** reports create, change and delete of path and of every node below it (absolute paths) */
  void subscribe(String path, HelixPropertyListener listener);

  void unsubscribe(String path, HelixPropertyListener listener);
}
