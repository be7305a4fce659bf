/*
 * KVStore that keeps nothing: get returns null, list returns an empty array, and put, delete and
 * close do nothing.
 */
package com.linkedin.espresso.store.index;

import java.io.IOException;

public class MockKVStore implements KVStore<String, byte[]> {
  @Override
  public byte[] get(String key) throws IOException {
    return null;
  }

  @Override
  public void put(String key, byte[] value) throws IOException {
  }

  @Override
  public void delete(String key) throws IOException {
  }

  @Override
  public String[] list(String keyPrefix) {
    return new String[0];
  }

  @Override
  public void close() throws IOException {
  }
}
