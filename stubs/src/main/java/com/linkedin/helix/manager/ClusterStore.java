/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager;

import com.linkedin.helix.ZNRecord;

import java.util.List;

import org.I0Itec.zkclient.DataUpdater;

/**
 * The few operations the managers, the state machine engine, messaging and the controller need from
 * where the cluster lives: a ZooKeeper ensemble or, in the static mode, a directory of files.
 * Paths are absolute (/cluster/...), laid out by PropertyPathConfig.
 */
public interface ClusterStore
{
  /** @return the record at path, or null */
  ZNRecord get(String path);

  /** writes the record, creating missing parents */
  void set(String path, ZNRecord record);

  /** read-modify-write until it succeeds; the updater gets null when there is no record */
  void update(String path, DataUpdater<ZNRecord> updater);

  /** removes path and everything below it */
  boolean remove(String path);

  /** @return the names of the children of path (empty when none) */
  List<String> getChildNames(String path);

  /**
   * Creates a node that goes away with this store's session.
   * @return false when the node already exists
   */
  boolean createEphemeral(String path, ZNRecord record);

  /**
   * Calls back (on one thread) whenever the children of path change, or (withData) their records.
   */
  void watch(String path, boolean withData, Runnable callback);

  void unwatchAll();

  /** @return the id of this store's session */
  String getSessionId();

  /** Told when the session was lost and a new one began (ephemeral nodes are gone). */
  void setNewSessionCallback(Runnable callback);

  void close();
}
