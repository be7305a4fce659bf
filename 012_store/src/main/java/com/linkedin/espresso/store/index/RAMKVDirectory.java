package com.linkedin.espresso.store.index;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;

/*
 * Lucene Directory that keeps all files of one partition in a RAMKVStore and writes changes through to a KVStore.
 */
public class RAMKVDirectory extends Directory
{
  private final static Logger LOG = Logger.getLogger(RAMKVDirectory.class.getName());
  private static final int DEFAULT_INDEX_SIZE = 16384;
  /**
   * Keys are partitionKey + File.separator + fileName, e.g. "p1" and "_0.cfs" give "p1/_0.cfs"
   * where the separator is "/". Neither part may contain the separator.
   */
  private final String _partitionKey;
  private final KVStore<String, byte[]> _kvStore;
  private RAMKVStore _ramStore;

  public RAMKVDirectory(String partitionKey, KVStore<String, byte[]> kvStore, LockFactory lf) throws IOException
  {
    _partitionKey = partitionKey;
    _kvStore = kvStore;
    _ramStore = new RAMKVStore(partitionKey);
    // lockFactory is the protected field inherited from Directory.
    lockFactory = lf;
    // Every existing file is read into RAM up front; later reads go only to _ramStore, never to
    // _kvStore.
    loadRAMStore();
  }

  public final String[] list()
  {
    return listAll();
  }

  @Override
  public final String[] listAll()
  {
    return _ramStore.list(_partitionKey);
  }

  @Override
  public boolean fileExists(String name) throws IOException
  {
    return _ramStore.get(createKey(name)) != null;
  }

  @Override
  public long fileModified(String name) throws IOException
  {
    throw new AssertionError(); // we dont need to implement this, TBD
  }

  @Override
  public void touchFile(String name) throws IOException
  {
    throw new AssertionError(); // we dont need to implement this, TBD
  }

  @Override
  public synchronized void deleteFile(String name) throws IOException
  {
    String key = createKey(name);
    try
    {
      // The RAM entry is removed first, so if the KVStore delete then fails the file is already
      // gone from listAll(). Any failure is rethrown as IOException, the checked type this
      // Directory method declares.
      _ramStore.delete(key);
      _kvStore.delete(key);
    }
    catch (Exception e)
    { // IllegalArgumentException or IOException
      throw new IOException("Error deleting key " + key, e);
    }
  }

  @Override
  public synchronized void renameFile(String from, String to) throws IOException
  {
    String fromKey = createKey(from);
    String toKey = createKey(to);
    // Read before renameKey, which removes fromKey from the RAM store.
    byte[] value = _ramStore.get(fromKey);
    /*
     * BIG assumption that renamed file keys are not there before rename to retain Lucene semantics
     * but rename calls are only done for finalizing a file and the 'from' file name is always the
     * temp file name. So a better check is to verify that the fromKey is one of the temp files and 
     * the toKey is a non-temp file name
     * Similar in the RAMKVStore
     */
    try
    {
      _ramStore.renameKey(fromKey, toKey);
      _kvStore.delete(fromKey);
      _kvStore.put(toKey, value);
    }
    catch (Exception e)
    { // IllegalArgumentException or IOException
      throw new IOException("Error renaming file " + from + " to " + to, e);
    }
  }

  @Override
  public long fileLength(String name) throws IOException
  {
    return _ramStore.get(createKey(name)).length;
  }

  @Override
  public IndexOutput createOutput(String name) throws IOException
  {
    String key = createKey(name);
    return new KVIndexOutput(key, _kvStore, _ramStore, DEFAULT_INDEX_SIZE);
  }

  @Override
  public void sync(String name) throws IOException
  {
    
  }

  @Override
  public IndexInput openInput(String name) throws IOException
  {
    String key = createKey(name);
    byte[] data = null;
    data = _ramStore.get(key);
    if (data == null)
    {
      throw new FileNotFoundException("Could not find " + key);
    }
    return new KVIndexInput(key, data);
  }

  @Override
  public void close() throws IOException
  {
    isOpen = false;
    // This closes the KVStore handed to the constructor, so callers must not reuse it. _ramStore
    // is nulled, so any later call on this directory throws NullPointerException.
    _kvStore.close(); // TBD fix this, KVStore ownership of calling close?
    _ramStore.close();
    _ramStore = null;
  }

  public byte[] getValue(String name) throws IOException
  {
    String key = createKey(name);
    return _ramStore.get(key);
  }

  private synchronized void loadRAMStore() throws IOException
  {
    String[] filenames = _kvStore.list(_partitionKey);
    byte[] fileContent;
    int totalIndexSize = 0;
    for (String filename : filenames)
    {
      String key = createKey(filename);
      fileContent = _kvStore.get(key);
      _ramStore.put(key, fileContent);
      totalIndexSize += fileContent.length;
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loaded index for " + _partitionKey + ". Total size is " + totalIndexSize + " bytes");
    }
  }

  public static String[] getPartitionKeyAndFileName(String key)
  {
    // Pattern.quote is needed because split takes a regex, and the Windows separator "\" is a
    // regex escape character.
    return key.split(Pattern.quote(File.separator));
  }

  public static String createKVStoreKey(String partitionKey, String fileName)
  {
    return partitionKey + File.separator + fileName;
  }

  private String createKey(String fName)
  {
    return createKVStoreKey(_partitionKey, fName);
  }
}
