package com.linkedin.espresso.common.keygenimpl;

import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.PropertyStoreFactory;
import com.linkedin.helix.store.zk.ZKPropertyStore;

import java.util.Comparator;

import org.apache.log4j.Logger;
import org.xeril.util.config.ConfigHelper;

/**
 * Uses the external Cluster Manager as the external key store to track
 * the highest key generated (for each database and table) by the KeyGenerator.
 * <p>
 * Will use compare and set functionality to CAS the new key range.
 */
public class KeyRangeGeneratorCMImpl implements KeyRangeGenerator
{
  private final Logger _log = Logger.getLogger(KeyRangeGeneratorCMImpl.class);

  /**
   * Upper bound on compare-and-set attempts lost to concurrent writers before giving up.
   */
  private static final int MAX_TRIES = 100;

  private final ZKPropertyStore<Integer> _keyStore; // external key store (cluster manager)

  // "compareAndSet" comparator for Integer values; null sorts after any non-null value.
  private static final Comparator<Integer> INT_COMPARATOR= new Comparator<Integer>()
  {
    // Two nulls compare equal, so a path that holds no value yet can still be matched by
    // compareAndSet.
    public int compare( Integer o1, Integer o2 )
    {
      if ( o1 == null )
      {
        if ( o2 == null ) return 0;
        else return 1;
      }
      if ( o2 == null ) return -1;
      return o1.compareTo( o2 );
    }
  };

  public KeyRangeGeneratorCMImpl(Config config)
  {
    this(config.getZkConnectString(), config.getRootPath());
  }

  public KeyRangeGeneratorCMImpl(String zkConnectString, String rootPath)
  {
    _keyStore = (ZKPropertyStore<Integer>) PropertyStoreFactory.<Integer>getZKPropertyStore(
                    zkConnectString,new PropertyJsonSerializer<Integer>(Integer.class),rootPath);
  }

  /**
   * Shuts down the underlying key generator and relinquishes any resources, it is held to generate keys.
   */
  @Override
  public void shutdown() {
    if (_keyStore != null)
      _keyStore.stop();
  }

  /* (non-Javadoc)
   * @see com.linkedin.espresso.common.keygenimpl.KeyRangeGenerator#generateKeyRange(java.lang.String, java.lang.String, int)
   */
  public Range generateKeyRange(String database, String table, int rangeSize) throws KeyGenerationException
  {
    // keyPath = /db/table
    final String path = generatePath(database,table);

    boolean success = false;
    for(int i = 0;i < MAX_TRIES;i++) {

        Integer currentHighWaterMark;
        try {
          // get the currentHighWaterMark from the key store
          currentHighWaterMark = _keyStore.getProperty(path);
        } catch (PropertyStoreException ex) {
          // Read failures from the store are not retried; only failed compare-and-set attempts
          // loop.
          throw new KeyGenerationException("External key store (Cluster Manager) threw an exception.",ex);
        }

        // Keys start at 1 when the path holds nothing. A high-water mark of 200 with rangeSize 100
        // gives keys 201..300 and stores 300.
        int rangeStartInclusive = 1 + (currentHighWaterMark == null ? 0 : currentHighWaterMark);
        Integer newHighWaterMark = rangeStartInclusive + rangeSize - 1;

        if(_log.isDebugEnabled())
        {
          _log.debug("_keyStore.CAS. path=(" + path + ") currentHighWaterMark=("
                    + currentHighWaterMark + ") newHighWaterMark=(" + newHighWaterMark + ").");
        }
        // try to update the currentHighWaterMark value to the defined newHighWaterMark, if successful
        // this will return true
        success = _keyStore.compareAndSet(path,currentHighWaterMark,newHighWaterMark, INT_COMPARATOR, true);
        // Success means the stored mark moved from the value read to newHighWaterMark, so this
        // range is handed out once. Failure means another writer changed it, and the loop
        // re-reads.
        if(success)
        {
          Range range = new Range(rangeStartInclusive,newHighWaterMark);
          if(_log.isDebugEnabled())
          {
            _log.debug("Created new key range. Range=" + range);
          }
          return range;
        }
        else
        {
          if(_log.isDebugEnabled())
          {
            _log.debug("CAS returned false on attempt (" + i + ")");
          }
        }
    }
    _log.warn("Failed to create a key range after (" + MAX_TRIES + ") tries.");
    throw new KeyGenerationException("Failed to create a key range after (" + MAX_TRIES + ") tries.");
  }

  /**
   * Relative to the store's root path, for example ("db", "t") gives "/db/t".
   */
  static String generatePath(String database, String table)
  {
    return "/" + database + "/" + table;
  }

  public static class Config
  {
    private String _zkConnectString;
    private String _rootPath;

    public String getZkConnectString() {
      return ConfigHelper.getRequired(_zkConnectString);
    }
    public void setZkConnectString(String zkConnectString) {
      this._zkConnectString = zkConnectString;
    }
    public String getRootPath() {
      return ConfigHelper.getRequired(_rootPath);
    }
    public void setRootPath(String rootPath) {
      this._rootPath = rootPath;
    }
  }
}
