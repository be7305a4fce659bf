/*
 * Keyed store of T values, written whole or through a DataUpdater, read by key.
 */
package com.linkedin.espresso.storagenode.cluster;

import org.I0Itec.zkclient.DataUpdater;

public interface HighwaterMarkBackingStore<T>
{
  void put(String key, DataUpdater<T> updater) throws Exception;
  void put(String key, T value) throws Exception;
  T get(String key) throws Exception;
}
