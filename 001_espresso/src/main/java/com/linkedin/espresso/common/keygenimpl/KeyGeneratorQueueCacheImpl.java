package com.linkedin.espresso.common.keygenimpl;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.xeril.util.config.ConfigHelper;

/**
 * Keeps a cache of IDs for the sake of performance. Uses an ID range generator to generate a block of ID's
 * at a time.
 */
public class KeyGeneratorQueueCacheImpl implements KeyGenerator
{
  private static final Logger _log = Logger.getLogger(KeyGeneratorQueueCacheImpl.class);

  private final KeyRangeGenerator _keyRangeGenerator;
  // Thread-safe data structures we require to hold the cached set of generated ids.
  // @key: database.table
  // @value: queue of ids, accessed while synchronized on the queue itself
  private final ConcurrentHashMap<String,Queue<Integer>> _idCache;
  private final ConcurrentHashMap<String,Long> _lastBlockFetchTime; // in milliseconds
  private final ConcurrentHashMap<String,Integer> _cacheBlockSize;

  // The default size of a cache block.
  static final int INITIAL_BLOCK_SIZE = 100;
  /**
   * Block size per key moves between these bounds by doubling or halving: 100, 200, 400, 800,
   * 1600, 3200, then capped at 5000.
   */
  static final int MAX_BLOCK_SIZE = 5000;

  public KeyGeneratorQueueCacheImpl(Config config)
  {
    this(config.getKeyRangeGenerator());
  }

  public KeyGeneratorQueueCacheImpl(KeyRangeGenerator keyRangeGenerator)
  {
    _idCache = new ConcurrentHashMap<String, Queue<Integer>>();
    _lastBlockFetchTime = new ConcurrentHashMap<String, Long>();
    _cacheBlockSize = new ConcurrentHashMap<String, Integer>();
    _keyRangeGenerator = keyRangeGenerator;
  }

  /**
   * Shuts down the underlying key generator and relinquishes any resources, it is held to generate keys.
   */
  @Override
  public void shutdown() {
    _keyRangeGenerator.shutdown();
  }

  /* (non-Javadoc)
   * @see com.linkedin.espresso.common.keygenimpl.KeyGenerator#generateKey(java.lang.String, java.lang.String)
   */
  @Override
  public int generateKey(String database, String table) throws KeyGenerationException
  {
    Queue<Integer> queue = _idCache.get(database + "." + table);
    if(queue == null)
    {
      // Re-reading after putIfAbsent makes threads racing on a new key all get the same queue
      // instance, and next() relies on that instance as its lock.
      Queue<Integer> old = _idCache.putIfAbsent(database + "." + table, new LinkedList<Integer>());
      queue = _idCache.get(database + "." + table);
      if(_log.isDebugEnabled() && old == null)
      {
        _log.debug("Created new ID queue for: " + database + "." + table);
      }
    }
    return next(database, table, queue);
  }

  /**
   * Returns the next available ID for the given database and table.
   * Id's are read from the ID queue for the given database and table. If the queue is empty then more ID's
   * will be fetched from the key range generator.
   *
   * @return the next available ID
   * @throws KeyGenerationException
   */
  private int next(String database, String table, Queue<Integer> queue) throws KeyGenerationException
  {
    // Locking the per-key queue serializes fetches for one database.table while other tables
    // proceed. The block-size and fetch-time maps are only touched for a key under this lock.
    synchronized(queue)
    {
      // The loop re-checks after each fetch, so a fetch that adds nothing triggers another fetch
      // instead of letting poll return null.
      while(queue.size() == 0)
      {
        if(_log.isDebugEnabled())
        {
          _log.debug("ID queue exhausted. Will fetch additional IDs for: " + database + "." + table);
        }
        fetchMoreIds(database, table, queue);
      }
      return queue.poll();
    }
  }

  /**
   * Fetches more IDs from the key range generator and adds them to the given queue.
   *
   * @throws KeyGenerationException
   */
  private void fetchMoreIds(String database, String table, Queue<Integer> queue) throws KeyGenerationException
  {
    String key = database + "." + table;
    int cacheBlockSize;
    if(!_cacheBlockSize.containsKey(key))
    {
      // first time caching a block size for this database.table
      cacheBlockSize = INITIAL_BLOCK_SIZE;
      _cacheBlockSize.put(key,cacheBlockSize);
      _lastBlockFetchTime.put(key,System.currentTimeMillis());
      if(_log.isDebugEnabled())
      {
        _log.debug("Prepare to fetch initial block of keys for (" + key + ")");
      }
    }
    else
    {
      cacheBlockSize = _cacheBlockSize.get(key);
      long lastBlockFetchTime = _lastBlockFetchTime.get(key);
      // A refetch within 30s of the previous one doubles the block size, and a gap over 120s
      // halves it. Anything in between keeps the size unchanged.
      if(System.currentTimeMillis() - lastBlockFetchTime < 30 * 1000)
      {
        // if the last block was fetched < 30s ago, then increase the block size
        cacheBlockSize = Math.min(cacheBlockSize * 2, MAX_BLOCK_SIZE);
        _cacheBlockSize.put(key,cacheBlockSize);
        if(_log.isDebugEnabled())
        {
          _log.debug("Adjusted block size for key=(" + key + ") cacheBlockSize=(" + cacheBlockSize + ")");
        }
      }
      else if(System.currentTimeMillis() - lastBlockFetchTime > 120 * 1000)
      {
        // if last block was fetched > 120s ago, then decrease block size
        cacheBlockSize = Math.max(cacheBlockSize / 2, INITIAL_BLOCK_SIZE);
        _cacheBlockSize.put(key,cacheBlockSize);
        if(_log.isDebugEnabled())
        {
          _log.debug("Adjusted block size for key=(" + key + ") cacheBlockSize=(" + cacheBlockSize + ")");
        }
      }
      // make sure we update the last block fetch time
      _lastBlockFetchTime.put(key,System.currentTimeMillis());
    }
    if(_log.isDebugEnabled())
    {
      _log.debug("Fetch block of keys for key=(" + key + ") cacheBlockSize=(" + cacheBlockSize + ")");
    }
    // If this throws, the block size and fetch time are already updated, and the queue stays
    // empty, so the next call fetches again.
    KeyRangeGenerator.Range range = _keyRangeGenerator.generateKeyRange(database,table,cacheBlockSize);
    // add values to the cache
    for(int i=range.getStartInclusive();i<=range.getEndInclusive();i++)
    {
      queue.add(i);
    }
    if(_log.isDebugEnabled())
    {
      _log.debug("Added ID range to queue for: " + database + "." + table +
          "; startInclusive=" + range.getStartInclusive() +
          "; endInclusive=" + range.getEndInclusive());
    }
  }

  /**
   * Package-private accessors. Both return null until the first fetch for that database and table.
   */
  Integer getCacheBlockSize(String database, String table)
  {
    return _cacheBlockSize.get(database + "." + table);
  }

  Long getLastBlockFetchTime(String database, String table)
  {
    return _lastBlockFetchTime.get(database + "." + table);
  }

  public static class Config
  {
    private KeyRangeGenerator _keyRangeGenerator;

    public void setKeyRangeGenerator(KeyRangeGenerator keyRangeGenerator) {
      this._keyRangeGenerator = keyRangeGenerator;
    }

    public KeyRangeGenerator getKeyRangeGenerator() {
      return ConfigHelper.getRequired(_keyRangeGenerator);
    }

  }
}
