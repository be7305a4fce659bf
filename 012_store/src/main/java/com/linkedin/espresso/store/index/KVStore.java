package com.linkedin.espresso.store.index;

import java.io.IOException;

/**
 * A key-value store that keeps the files of Lucene indexes (see {@link RAMKVDirectory}).
 */
public interface KVStore<K, V>
{
  /** @return the value of the key, or null when there is none */
  V get(K key) throws IOException;

  void put(K key, V value) throws IOException;

  void delete(K key) throws IOException;

  /** @return the names of the files stored under the key prefix (a partition key) */
  String[] list(String keyPrefix);

  void close() throws IOException;
}
