/*
 * Holds the files of a single partition in memory as a map from file name to bytes. Callers pass
 * full keys of the form partition key, file separator, file name, and getFileName checks and
 * strips the prefix. A key from another partition therefore throws IllegalArgumentException. Every
 * method is synchronized on the instance, and close leaves the data in place.
 */
package com.linkedin.espresso.store.index;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RAMKVStore implements KVStore<String, byte[]>
{
  private final Map<String, byte[]> _dataMap;
  private final String _partitionKey;

  public RAMKVStore(String partitionKey)
  {
    _dataMap = new HashMap<String, byte[]>();
    _partitionKey = partitionKey;
  }

  @Override
  public synchronized byte[] get(String key) throws IOException
  {
    String fileName = getFileName(key);
    // Returns null when no file has that name, which is how RAMKVDirectory detects a missing file.
    return _dataMap.get(fileName);
  }

  @Override
  public synchronized void put(String key, byte[] value) throws IOException
  {
    String fileName = getFileName(key);
    // Replaces any earlier value under the same file name and keeps the caller's array reference.
    _dataMap.put(fileName, value);
  }

  @Override
  public synchronized void delete(String key) throws IOException
  {
    String fileName = getFileName(key);
    _dataMap.remove(fileName);
  }

  @Override
  public synchronized String[] list(String keyPrefix)
  {
    // The argument must equal the partition key exactly; it is not matched as a general prefix.
    if (!keyPrefix.equals(_partitionKey))
    {
      throw new IllegalArgumentException("keyPrefix:" + keyPrefix + " not equal to store partitionKey:" +
                                             _partitionKey);
    }
    Set<String> fileNameSet = _dataMap.keySet();
    // Copies the names out while the lock is held; their order follows the HashMap and is
    // unspecified.
    String[] fileNames = new String[fileNameSet.size()];
    int i = 0;
    for (String fileName : fileNameSet)
    {
      fileNames[i] = fileName;
      i++;
    }
    return fileNames;
  }

  @Override
  public synchronized void close() throws IOException
  {
  }

  public synchronized void renameKey(String fromKey, String toKey)
  {
    String fromFile = getFileName(fromKey);
    String toFile = getFileName(toKey);
    // A missing source name makes the rename a silent no-op; an existing value under the target
    // name is overwritten.
    byte[] value = _dataMap.get(fromFile);
    if (value != null)
    {
      _dataMap.remove(fromFile);
      _dataMap.put(toFile, value);
    }
    // assert the toFile does not exist, TBD
  }

  private String getFileName(String key)
  {
    String[] keyParts = RAMKVDirectory.getPartitionKeyAndFileName(key);
    // For example, with partition "p1" and "/" as the separator, the key "p1/_0.cfs" splits into
    // "p1" and "_0.cfs", and "_0.cfs" is returned.
    String partitionKey = keyParts[0];
    if (!partitionKey.equals(_partitionKey))
    {
      throw new IllegalArgumentException("key:" + key + " does not have the store partitionKey:" + _partitionKey);
    }
    return keyParts[1];
  }
}
