/*
 * Keeps db, table and document schemas as .json files under a configured root directory and serves
 * them through the store request interface. Creates and file deletions take the write side of one
 * shared ReentrantReadWriteLock, while get and the background directory walk take the read side,
 * so a scan does not run while one of those methods is writing or removing a schema file. After
 * start() bootstraps the registered listeners, a daemon thread walks schemata/db,
 * schemata/document and schemata/table once per refresh period. Each pass hands every file
 * modified since the last successful pass to the listeners, filtered by the DB whitelist and
 * skipping bootstrap schemas. Integer ids for db and table schemas live in a separate file-backed
 * mapping store under schema_id_mapping; start() fills it from the files on disk, creates allocate
 * ids and deletes release them. Typed reads and id lookups are delegated to a retriever built over
 * this registry and that store.
 */
package com.linkedin.espresso.schema;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceSerializer;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.IdGeneratorException;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaAlreadyExistsException;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.SchemaValidationException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.schema.impl.BootstrapSchemas;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.EspressoSchemaType;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.schema.impl.SchemaValidator;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Optimistic single lock approach. all creates are locked (write lock).
 * Reads of multiple files/directories are locked as well (an atomic read lock)
 */
public class FileBasedSchemaRegistry implements EspressoSchemaRegistry
{
  public static final String MODULE = FileBasedSchemaRegistry.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);
  private static final String SCHEMA_FILE_SUFFIX = ".json";
  /**
   * Seconds. Bounds both start()'s wait for the first refresh pass and the wait after each of the
   * three directory passes in walk().
   */
  private final long TIMEOUT=30;  // seconds
  /**
   * Random per instance and used only to label the refresh thread and the start log line, so two
   * registries in one JVM get distinguishable thread names.
   */
  private final long _id;
  /**
   * Polled by the refresh loop between passes. start() resets it to false before creating each new
   * refresh thread, and shutdownSynchronously sets it to true.
   */
  private final AtomicBoolean _stopRefreshThread;
  /**
   * Counted down by refreshSchemas after every pass. Only the first countdown has an effect;
   * start() waits on it so that one pass has normally finished before start() returns.
   */
  private final CountDownLatch _firstRefreshCounter;
  private Thread _refreshThread;
  private final StaticConfig _staticConfig;
  /**
   * Iterated by the refresh thread, by bootstrapAllListeners and by delete. Only listeners
   * registered before start() receive the bootstrap schemas and the first refresh pass.
   */
  private final ArrayList<SchemaChangeListener> _schemaChangeListeners;
  /**
   * Shared by create*, create and the delete helpers (write side) and by get and the walker (read
   * side). Being reentrant, it lets create() call createDBSchema while already holding the write
   * lock, and lets get() recurse under its own read lock.
   */
  private final ReadWriteLock _readWriteLock;
  /**
   * An empty set means every DB is accepted. Otherwise the walker only passes schemas whose DB
   * name is listed. get and create do not consult it.
   */
  private final Set<String> _dbWhiteList;
  /**
   * Holds the integer id assigned to each db or table schema key, in the separate "db" and "table"
   * namespaces.
   */
  private final SchemaIdMappingStore _schemaIdMappingStore;
  /**
   * Built with this registry and the id mapping store. All typed reads and id lookups in this
   * class go through it.
   */
  private final SchemaRetriever _schemaRetriever;

  /**
   * Builds the shared state only; no thread is started and no file is read until start().
   */
  public FileBasedSchemaRegistry(StaticConfig staticConfig) throws EspressoSchemaParseException
  {

    _staticConfig = staticConfig;
    _id = new Random().nextLong();
    _stopRefreshThread = new AtomicBoolean(false);
    _firstRefreshCounter = new CountDownLatch(1);
    _readWriteLock = new ReentrantReadWriteLock();
    _dbWhiteList = new HashSet<String>();

    // A null whitelist from the config leaves the set empty, which means no filtering. Duplicate
    // names collapse in the HashSet.
    if(staticConfig.getDbWhiteList() != null)
      for(int i=0 ; i < staticConfig.getDbWhiteList().length; i++)
        _dbWhiteList.add(staticConfig.getDbWhiteList()[i]);

    _schemaChangeListeners = new ArrayList<SchemaChangeListener>();
    
    // The id mapping store is file-based and lives inside the schema root, e.g.
    // <root>/schema_id_mapping. The walker only descends into schemata/db, schemata/document and
    // schemata/table, so it never reads these mapping files.
    String schemaRoot = _staticConfig.getRootSchemaDirectory().getAbsolutePath();
    PropertyStore<ZNRecord> store = new FilePropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
                                              schemaRoot + "/" + "schema_id_mapping",
                                              new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
    _schemaIdMappingStore = new SchemaIdMappingStore(store);
    _schemaRetriever = new GenericSchemaRetriever(this, _schemaIdMappingStore);
  }

  /**
   * A null listener is ignored. There is no duplicate check, so adding the same listener twice
   * makes it receive every notification twice.
   */
  public void registerListener(SchemaChangeListener listener)
  {
    if(null != listener)
    {
      _schemaChangeListeners.add(listener);
    }
  }
  
  /**
   * Walks every property name under key (for example "/schemata/db") and makes sure each fully
   * specified schema key has an id in namespace. Keys are visited in sorted order, so on each
   * start any missing ids are requested in the same order. maxKeyParts is 2 for db keys (name,
   * version) and 3 for table keys (db, table, version). A key that fails to parse is logged and
   * skipped, and the loop goes on with the next key.
   */
  private void bootstrapSchemaIdMapping(FilePropertyStore<Resource> schemaStore, 
                                        String key, 
                                        int maxKeyParts,
                                        String namespace) throws PropertyStoreException{
    
    List<String> keys = schemaStore.getPropertyNames(key);
    Integer id = null;
    Iterator<String> iter = keys.iterator();
    while(iter.hasNext()){      
      String eachKey = iter.next();
      // Entries whose path contains "/.svn" are dropped before sorting so they never reach key
      // parsing.
      if(eachKey.indexOf("/.svn") != -1){
        iter.remove();
      }
    }
    
    // Plain lexicographic order, so "/schemata/db/a/10" sorts before "/schemata/db/a/2".
    Collections.sort(keys,
                    new Comparator<String>()
                    {
                      public int compare(String o1, String o2)
                      {                        
                        return o1.compareTo(o2);
                      }
                    });
    
    for(String eachKey : keys){
      // Keeps everything before the first dot, e.g. "/schemata/db/mydb/1.json" becomes
      // "/schemata/db/mydb/1".
      eachKey = StringUtils.split(eachKey, '.')[0];
      PartitionUnawareResourceKey partUnawareKey;
      try{
        partUnawareKey = PartitionUnawareResourceKey.fromURI(eachKey);
        PartitionAwareResourceKey partAwareKey = new PartitionAwareResourceKey(partUnawareKey, maxKeyParts, 0);

        // Only keys that name one concrete schema version get an id. Collection keys such as a
        // bare DB directory reach the default branch, and its continue moves on to the next key.
        switch (partAwareKey.getResourceType()) {
        case FULLY_SPECIFIED_RESOURCE:
          // The two-argument lookup is tried first. Only when it returns null is the
          // three-argument form with true called, and its result is logged as the bootstrapped id.
          id = _schemaIdMappingStore.getIdForSchemaKey(eachKey, namespace);          
          if(id == null){
            id = _schemaIdMappingStore.getIdForSchemaKey(eachKey, namespace, true);
            LOG.info("bootstrap schema id mapping for key:" + eachKey + ", id:" + id);
          }
        break;
        default:
          continue;
        }                
      }catch(Exception e){
        LOG.warn("Fail to parse key in bootstrap schema id mapping:" + eachKey + "\nexception:" + e);
      }      
    }
  }
  
  /**
   * Must follow listener registration. Order: bootstrap listeners, start the refresh thread, wait
   * for the first pass, then fill the id mapping from disk.
   */
  @Override
  public void start()
  {
    LOG.info("Starting Espresso Schema Change Notifier: " + _id );
    //bootstrap all the listeners
    bootstrapAllListeners();

    _stopRefreshThread.set(false);
    _refreshThread = new Thread(new EspressoSchemaRefreshThread(_readWriteLock),
                                "SchemaRefreshThread_" + _id);
    // As a daemon it does not keep the JVM alive. shutdownSynchronously is the orderly way to stop
    // it.
    _refreshThread.setDaemon(true);
    _refreshThread.start();

    try{
      // await returns false after TIMEOUT seconds. The resulting exception, like an interruption,
      // is only printed, and start() goes on to the id bootstrap either way.
      boolean isTimeout = !_firstRefreshCounter.await(TIMEOUT, TimeUnit.SECONDS);
      if (isTimeout)
      {
        throw new Exception("Timeout while waiting for the first refresh to complete");
      }
    } catch (InterruptedException x) {
      x.printStackTrace();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    //populate the id to schema-key mapping store
    String schemaRoot = _staticConfig.getRootSchemaDirectory().getAbsolutePath();
    // A temporary property store over the whole schema root, used only to list keys for the id
    // bootstrap and stopped right after.
    FilePropertyStore<Resource> schemaStore = new FilePropertyStore<Resource>(new ResourceSerializer.PropertyResourceSerializer(),
                                                                                     schemaRoot,
                                                                                     new PropertyJsonComparator<Resource>(Resource.class));

    try {
      // DB keys are bootstrapped before table keys, each namespace with its own key depth (2 and
      // 3).
      bootstrapSchemaIdMapping(schemaStore, "/schemata/db", 2, "db");
      bootstrapSchemaIdMapping(schemaStore, "/schemata/table", 3, "table");
    } catch (PropertyStoreException e) {
      e.printStackTrace();
    }
    schemaStore.stop();
  }

  /**
   * Sets the stop flag and waits for the refresh thread. The loop checks the flag only between
   * passes, so the join can last up to one refresh period plus one walk.
   */
  @Override
  public void shutdownSynchronously(){
    _stopRefreshThread.set(true);

    if ( _refreshThread != null )
    {
      try
      {
        _refreshThread.join();
      }
      catch (InterruptedException e)
      {
        // If this thread is interrupted while joining, it returns without waiting further, and the
        // refresh thread may still be finishing its current pass.
        return;
      }
    }
  }
  /**
   * Runnable for the background refresh. It owns one SchemaDirectoryWalker, whose watermark
   * persists across passes, so each pass only sees files changed since the last successful one.
   */
  private class EspressoSchemaRefreshThread implements Runnable {

    private final SchemaDirectoryWalker _schemaDirectoryWalker;

    /**
     * Collects changed .json files from the three schema subdirectories and notifies listeners.
     * Its watermark fields carry state from one walk() call to the next, so only the refresh
     * thread should call walk().
     */
    public class SchemaDirectoryWalker extends DirectoryWalker {

      private final File _dbSchemaDirectoryRoot;
      private final File _tableSchemaDirectoryRoot;
      private final File _documentSchemaDirectoryRoot;
      private final ReadWriteLock _readWriteLock;
      /**
       * Set before each of the three super.walk calls; handleEnd reads it, though every case
       * currently takes the same countdown.
       */
      private EspressoSchemaType _walkingSchemaType;
      /**
       * A fresh latch per directory pass. handleEnd releases it and walk() waits on it with the
       * TIMEOUT bound.
       */
      private CountDownLatch _walkDone;
      /**
       * Highest file modification time (ms) covered by the last fully successful pass. Files at or
       * below it are skipped. It starts at 0, so the first pass takes every file.
       */
      private long _lastNotifiedSchema;
      /**
       * Highest modification time seen during the current pass. It is copied into
       * _lastNotifiedSchema only after all three directories have been posted.
       */
      private long _currentHighWatermark;

      /**
       * Called by DirectoryWalker at the end of each synchronous walk, before super.walk returns,
       * so the latch is normally already released by the time walk() waits on it.
       */
      protected void handleEnd(Collection results) throws IOException
      {
        switch (_walkingSchemaType) {
          case DBSchema:
          case TableSchema:
          case DocumentSchema:
          default:
            _walkDone.countDown();
        }
      }

      /**
       * Incremental filter. With _lastNotifiedSchema = 1000 and files modified at 900, 1200 and
       * 1500, only the last two are collected and the pass watermark becomes 1500, so the next
       * pass skips both unless they change again.
       */
      protected void handleFile(File file, int depth, Collection results)
          throws IOException
      {
        if ( file.lastModified() <= _lastNotifiedSchema )
          return;
        if ( file.lastModified() > _currentHighWatermark)
        {
          _currentHighWatermark = file.lastModified();
        }
        LOG.debug("Got file " + file.getAbsolutePath());

        results.add(file);
      }

      @Override
      protected void handleStart(File startDirectory, Collection results) throws IOException
      {
        super.handleStart(startDirectory, results);
      }

      public SchemaDirectoryWalker(File schemaRoot, ReadWriteLock readWriteLock) {
        // The first filter limits descent to visible directories, the second accepts only files
        // ending in .json, and -1 means no depth limit.
        super(HiddenFileFilter.VISIBLE,
              FileFilterUtils.suffixFileFilter(SCHEMA_FILE_SUFFIX),
              -1);
        _readWriteLock = readWriteLock;

        _dbSchemaDirectoryRoot =
            new File( Joiner.on(File.separator)
                            .join(_staticConfig.getRootSchemaDirectory(), "schemata", "db"));
        _documentSchemaDirectoryRoot =
            new File( Joiner.on(File.separator)
                                .join(_staticConfig.getRootSchemaDirectory(), "schemata", "document"));
        _tableSchemaDirectoryRoot =
            new File( Joiner.on(File.separator)
                                .join(_staticConfig.getRootSchemaDirectory(), "schemata", "table"));

        // Zero makes the first walk treat every existing schema file as new, which is how the
        // first refresh delivers the whole repository to listeners.
        _lastNotifiedSchema = 0;
      }

      /**
       * One refresh pass under the read lock. It collects changed files from db, document and
       * table in that order, then posts them in the same order, so in any pass listeners see DB
       * schemas before document and table schemas. If any step throws, _lastNotifiedSchema keeps
       * its old value and the same files are collected and posted again next time.
       */
      @SuppressWarnings("unchecked")
      public void walk() {
        HashSet<File> dbSchemas = new HashSet<File>();
        HashSet<File> tableSchemas = new HashSet<File>();
        HashSet<File> documentSchemas = new HashSet<File>();
        try {

          // Restarts the pass watermark from the last successful value, so a failed earlier pass
          // does not leak a higher watermark into this one.
          _currentHighWatermark = _lastNotifiedSchema;

          // Held for the whole scan and posting, so the create and delete methods, which need the
          // write lock, wait until listeners have been notified.
          _readWriteLock.readLock().lock();

          _walkDone = new CountDownLatch(1);
          _walkingSchemaType = EspressoSchemaType.DBSchema;
          super.walk(_dbSchemaDirectoryRoot,
                     dbSchemas);
          boolean isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
          if (isTimeout)
          {
            throw new Exception("dir walker timeouts while walking " + _dbSchemaDirectoryRoot);
          }

          _walkDone = new CountDownLatch(1);
          _walkingSchemaType = EspressoSchemaType.DocumentSchema;
          super.walk(_documentSchemaDirectoryRoot,
                     documentSchemas);
          isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
          if (isTimeout)
          {
            throw new Exception("dir walker timeouts while walking " + _documentSchemaDirectoryRoot);
          }

          _walkDone = new CountDownLatch(1);
          _walkingSchemaType = EspressoSchemaType.TableSchema;
          super.walk(_tableSchemaDirectoryRoot,
                     tableSchemas);
          isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
          if (isTimeout)
          {
            throw new Exception("dir walker timeouts while walking " + _tableSchemaDirectoryRoot);
          }

          // Posting happens only after all three scans finished, so a timeout in any scan means no
          // listener is notified in this pass.
          postEspressoSchema(dbSchemas, EspressoSchemaType.DBSchema);
          postEspressoSchema(documentSchemas, EspressoSchemaType.DocumentSchema);
          postEspressoSchema(tableSchemas, EspressoSchemaType.TableSchema);
          // Reached only when all posts returned. A file that failed to parse is still covered by
          // the new watermark and is not retried until its modification time changes.
          _lastNotifiedSchema = _currentHighWatermark;

        } catch (Exception e) {
          // Any failure is logged with the DB root in the message, whichever of the three
          // directories was being processed.
          LOG.error("EXCEPTION walking schema directory at " +
                    _dbSchemaDirectoryRoot + " Exception: " + e.getMessage());
        } finally{
          _readWriteLock.readLock().unlock();
        }
      }

      /**
       * Turns each collected file into a resource key and parsed schema, then notifies every
       * listener. Files are processed in absolute-path order, so notifications are deterministic
       * within a pass.
       */
      private void postEspressoSchema(HashSet<File> schemas, EspressoSchemaType schemaType)
      {
        File[] schemasArray = new File[schemas.size()];
        schemasArray = schemas.toArray(schemasArray);
        // HashSet order is arbitrary; sorting gives e.g. .../mydb/users/1.json before
        // .../mydb/users/2.json, and thus older versions before newer within one directory as long
        // as the names compare that way.
        Arrays.sort(schemasArray,
                    new Comparator<File>()
                    {
                      public int compare(File file1, File file2)
                      {
                        return file1.getAbsoluteFile().compareTo(file2.getAbsoluteFile());
                      }
                    });

        for (int i = 0; i < schemasArray.length; i++)
        {
          File file = schemasArray[i];

          String relativePath = null;
          switch (schemaType)
          {
            case DBSchema:
              // Strips the type root, e.g. <root>/schemata/table/mydb/users/3.json becomes
              // /mydb/users/3.json.
              relativePath = StringUtils.removeStart(file.getAbsolutePath(),
                                                    _dbSchemaDirectoryRoot.getAbsolutePath());
              break;
            case TableSchema:
              relativePath = StringUtils.removeStart(file.getAbsolutePath(),
                                                     _tableSchemaDirectoryRoot.getAbsolutePath());
              break;
            case DocumentSchema:
              relativePath = StringUtils.removeStart(file.getAbsolutePath(),
                                                     _documentSchemaDirectoryRoot.getAbsolutePath());
              break;
          }

          // StringUtils.split drops the empty token from the leading separator, so
          // /mydb/users/3.json gives ["mydb", "users", "3.json"], and the next line trims the last
          // element to "3".
          String[] fileURI = StringUtils.split(relativePath, File.separatorChar);
          fileURI[fileURI.length - 1] = StringUtils.split(fileURI[fileURI.length - 1], '.')[0];

          switch (schemaType)
          {
            case DBSchema:
              EspressoSchema espressoDBSchema;
              try
              {
                PartitionUnawareResourceKey dbSchemaKey;
                // For a DB file the parts are [name, version], so the key reads
                // schemata/db/<name>/<version>.
                dbSchemaKey = new PartitionUnawareResourceKey("schemata", "db", fileURI);
                DBSchemaImpl dbSchema = DBSchemaImpl.fromFile(dbSchemaKey, file);
                // Skips DBs outside a non-empty whitelist and any key that the bootstrap set
                // already serves from memory. This break leaves only the switch, so the loop
                // continues with the next file.
                if ((!_dbWhiteList.isEmpty() && !_dbWhiteList.contains(dbSchema.getName())) || BootstrapSchemas.getInstance().getAllKeys().contains(dbSchemaKey.toURI()))
                {
                    break;
                }
                // Each listener is called in registration order. A runtime exception from a
                // listener escapes to walk(), which logs it and keeps the old watermark.
                for (SchemaChangeListener listener : _schemaChangeListeners)
                {
                  listener.notifySchema(dbSchema);
                }
                espressoDBSchema = dbSchema;
                LOG.debug("Importing DBSchema:" + espressoDBSchema.getName() +":");
              } catch (EspressoSchemaParseException e1)
              {
                // A parse failure skips just this file; the remaining files in the array are still
                // posted.
                LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
                e1.printStackTrace();
              }
              break;
            // Table keys carry [db, table, version], and the whitelist is checked against the
            // table's DB name.
            case TableSchema:
              EspressoSchema espressoTableSchema;
              try
              {
                PartitionUnawareResourceKey schemaKey = new PartitionUnawareResourceKey("schemata", "table",fileURI);
                TableSchemaImpl tableSchema = TableSchemaImpl.fromFile(schemaKey, file);
                if ((!_dbWhiteList.isEmpty() && !_dbWhiteList.contains(tableSchema.getDBName())) || BootstrapSchemas.getInstance().getAllKeys().contains(schemaKey.toURI()))
                {
                    break;
                }
                for (SchemaChangeListener listener : _schemaChangeListeners)
                {
                  listener.notifySchema(tableSchema);
                }
                espressoTableSchema = tableSchema;
                LOG.debug("Importing TableSchema:" + espressoTableSchema.getName() +":");
              } catch (EspressoSchemaParseException e2)
              {
                LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
                e2.printStackTrace();
              }
              break;
            // Document keys carry [db, document, version], and the whitelist is checked against
            // the document's DB name.
            case DocumentSchema:
              EspressoSchema espressoDocumentSchema;
              try
              {
                PartitionUnawareResourceKey schemaKey = new PartitionUnawareResourceKey("schemata", "document", fileURI);
                DocumentSchemaImpl docSchema = DocumentSchemaImpl.fromFile(schemaKey, file);
                if ((!_dbWhiteList.isEmpty() && !_dbWhiteList.contains(docSchema.getDbName())) || BootstrapSchemas.getInstance().getAllKeys().contains(schemaKey.toURI()))
                {
                    break;
                }
                for (SchemaChangeListener listener : _schemaChangeListeners)
                {
                  listener.notifySchema(docSchema);
                }
                espressoDocumentSchema = docSchema;
                LOG.debug("Importing DocumentSchema:" + espressoDocumentSchema.getName() +":");
              } catch (EspressoSchemaParseException e3)
              {
                LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
                e3.printStackTrace();
              }
              break;
          }
        }
      }
    }

    /**
     * Only the lock is passed in; the root directory comes from the outer class's config, since
     * the walker builds its three subdirectory paths from that config itself.
     */
    public EspressoSchemaRefreshThread(ReadWriteLock readWriteLock)
    {
      _schemaDirectoryWalker = new SchemaDirectoryWalker(_staticConfig.getRootSchemaDirectory(),
                                                         readWriteLock);
    }

    /**
     * Runs passes back to back, separated by the configured refresh period, until the stop flag is
     * seen. The flag is checked only after a sleep finishes.
     */
    @Override
    public void run()
    {
      while (!_stopRefreshThread.get())
      {
        refreshSchemas();
        try
        {
          // An interruption only cuts the current sleep short; the loop then re-checks the stop
          // flag.
          Thread.sleep(_staticConfig.getRefreshPeriodMs());
        }
        catch (InterruptedException ie)
        {
          // nothing
        }
      }
      LOG.info("Quitting schema refresh thread");
    }


    /**
     * Performs one walk and releases the first-refresh latch whether the walk succeeded or only
     * logged an error, so start() does not wait for a pass that failed.
     */
    private void refreshSchemas() {
      LOG.debug("Starting one refresh run with rootDirectory = " +
               _staticConfig.getRootSchemaDirectory());
      LOG.debug("SchemaRootDirectory = " +
                        _staticConfig.getRootSchemaDirectory().lastModified());
      _schemaDirectoryWalker.walk();
      _firstRefreshCounter.countDown();
    }

  }

  /**
   * Immutable snapshot produced by Config.build(): the root directory, the refresh period in
   * milliseconds and the optional DB whitelist.
   */
  public static class StaticConfig {
    /**
     * Repository is considered to be of the form schemata/{db[.version0],
     * document[.version1], table[.version2]}
     */
    final private File _rootSchemaDirectory;
    final private long _refreshPeriodMs;
    final private String []_dbWhiteList;

    /**
     * The whitelist array is stored as given, and null is allowed and means no filtering.
     */
    public StaticConfig(File rootSchemaDirectory, long refreshePeriodMs,String []dbWhileList) {
      _rootSchemaDirectory = rootSchemaDirectory;
      _refreshPeriodMs = refreshePeriodMs;
      _dbWhiteList = dbWhileList;
    }

    public File getRootSchemaDirectory() {
      return _rootSchemaDirectory;
    }

    public long getRefreshPeriodMs() {
      return _refreshPeriodMs;
    }

    public String[] getDbWhiteList()
      {
        return _dbWhiteList;
      }
  }

  /**
   * Mutable builder for StaticConfig. Defaults: a root of "schemas_registry/", resolved against
   * the process working directory; a 1000 ms refresh; and no whitelist.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {
    private static String DEFAULT_TOP_LEVEL_DIRECTORY = "schemas_registry/";
    private static int DEFAULT_REFRESH_PERIOD_MS = 1000;
    private static String[] DEFAULT_DB_WHITE_LIST = null;
    private String _rootSchemaDirectory = DEFAULT_TOP_LEVEL_DIRECTORY;
    private long _refreshPeriodMs = DEFAULT_REFRESH_PERIOD_MS;
    private String []_dbWhiteList = DEFAULT_DB_WHITE_LIST;
    /**
     * Fails with InvalidConfigException when the root is missing or unreadable. The schemata
     * subdirectories are not checked here.
     */
    @Override
    public StaticConfig build() throws InvalidConfigException {
      File rootSchemaDirectory = new File(_rootSchemaDirectory);
      if (!rootSchemaDirectory.exists() || !rootSchemaDirectory.canRead())
        throw new InvalidConfigException("Cannot find or read directory: " +
                                         rootSchemaDirectory.getAbsolutePath());

      return new StaticConfig(rootSchemaDirectory, _refreshPeriodMs,_dbWhiteList);
    }

    public void setRefreshPeriodMs(long refreshPeriodMs) {
      this._refreshPeriodMs = refreshPeriodMs;
    }

    public long getRefreshPeriodMs() {
      return _refreshPeriodMs;
    }

    public void setRootSchemaDirectory(String rootSchemaDirectory) {
      this._rootSchemaDirectory = rootSchemaDirectory;
    }

    public String getRootSchemaDirectory() {
      return _rootSchemaDirectory;
    }

    /**
     * Computes the path from the current, unvalidated root string; the directory is not required
     * to exist.
     */
    public File getTableSchemaDirectory(){
      String tableSchemaDirectory =
          Joiner.on(File.separator)
                     .join(_rootSchemaDirectory, "schemata", "table");
      return new File(tableSchemaDirectory);
    }

    public File getDocumentSchemaDirectory(){
      String documentSchemaDirectory =
          Joiner.on(File.separator)
                     .join(_rootSchemaDirectory, "schemata", "document");
      return new File(documentSchemaDirectory);
    }

    public File getDBSchemaDirectory(){
      String dbSchemaDirectory =
          Joiner.on(File.separator)
                     .join(_rootSchemaDirectory, "schemata", "db");
      return new File(dbSchemaDirectory);
    }
    
    public String[] getDbWhiteList()
    {
      return _dbWhiteList;
    }

    public void setDbWhiteList(String []dbWhiteList)
    {
      _dbWhiteList = dbWhiteList;
    }
  }

  /**
   * Each typed read in this group delegates straight to the retriever built in the constructor,
   * with no locking of its own here.
   */
  @Override
  public DBSchema getDBSchema(String dbName)
      throws EspressoException {
    return _schemaRetriever.getDBSchema(dbName);
  }

  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName,
                                      int version) {
    return _schemaRetriever.documentSchemaExists(dbName, documentSchemaName, version);
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(String dbName,
                                                   String documentSchemaName,
                                                   int version)
          throws EspressoException {
      return _schemaRetriever.getDocumentSchemaByVersion(dbName, documentSchemaName, version);
  }

  @Override
  public DocumentSchema getLatestDocumentSchema(String dbName,
                                                String documentSchemaName)
          throws EspressoException {
      return _schemaRetriever.getLatestDocumentSchema(dbName, documentSchemaName);
  }

  @Override
  public TableSchema getTableSchema(String dbName,
                                    String tableName)
      throws EspressoException {
    return _schemaRetriever.getTableSchema(dbName, tableName);
  }

  @Override
  public List<TableSchema> getAllTableSchemas(final String dbName)
      throws EspressoException {
    return _schemaRetriever.getAllTableSchemas(dbName);
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(final String dbName)
      throws EspressoException {
    return _schemaRetriever.getAllDocumentSchemas(dbName);
  }

  /**
   * Validates and writes a new DB schema file under the write lock. The steps run in order: look
   * up the current schema, validate the proposal against it, reserve an id, then write the file. A
   * failed validation or id allocation therefore leaves no file behind.
   */
  @Override
  public DBSchemaImpl createDBSchema(DBSchemaImpl proposedDBSchema)
      throws EspressoException {
    try {
      _readWriteLock.writeLock().lock();
      DBSchema currentDBSchema = null;
      // A SchemaNotFoundException means this is the first schema for the DB, so currentDBSchema
      // stays null for the validator.
      try {
        currentDBSchema = getDBSchema(proposedDBSchema.getName());
      } catch (SchemaNotFoundException e) {
        //which is valid
      }

      try {
        // A validation failure is rethrown as a parse exception, which create() reports as
        // SCHEMA_BAD.
        SchemaValidator.checkCreateDBSchema(currentDBSchema,
                                            proposedDBSchema);
      } catch (SchemaValidationException e) {
        throw new EspressoSchemaParseException("Failed to validate schema", e);
      }

      // Don't use File.separator because these URIs always specify "/" as
      // the delimiter.
      File proposedDBSchemaFile = schemaPath(proposedDBSchema.getKey().toString() +
                                             SCHEMA_FILE_SUFFIX);
      
      // Id key of the form /schemata/db/<name>/<version>, e.g. /schemata/db/mydb/1, in the "db"
      // namespace.
      String key = "/schemata/db/" + proposedDBSchema.getName() + "/" + proposedDBSchema.getVersion();      
      Integer id = null;
      try {
          // The allocation error is only logged; the null id that results is turned into a
          // SchemaStoreAccessException just below.
          id = _schemaIdMappingStore.getIdForSchemaKey(key, "db", true);
      } catch(IdGeneratorException e){
          LOG.error("", e);
      }
      if(id == null){
          throw new SchemaStoreAccessException("fail to generate id for db schema:" + proposedDBSchema.getKey().toString());
      }

      try {
        FileUtils.writeByteArrayToFile(proposedDBSchemaFile,
                                       proposedDBSchema.getValue());
      } catch (IOException e) {
        throw new SchemaStoreAccessException(
            "Failed to write file" + proposedDBSchemaFile, e);
      }
      // The returned schema carries the file's modification time, the same value get() reports as
      // the timestamp for this file.
      long lastModifiedTime = proposedDBSchemaFile.lastModified();
      proposedDBSchema.setTimestamp(lastModifiedTime);

      return proposedDBSchema;
    }
    finally {
      _readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Same flow as createDBSchema for a table: look up, validate against the retriever, reserve an
   * id in the "table" namespace, then write. Validation exceptions propagate unwrapped, and the
   * returned schema keeps the timestamp it was built with.
   */
  @Override
  public TableSchemaImpl createTableSchema(TableSchemaImpl proposedTableSchema)
      throws EspressoException {
    try {
      _readWriteLock.writeLock().lock();

      TableSchema currentTableSchema = null;
      try {
        currentTableSchema = getTableSchema(proposedTableSchema.getDBName(),
                                            proposedTableSchema.getName());
      } catch (SchemaNotFoundException e) {
        //which is valid
      }

      SchemaValidator.checkCreateTableSchema(currentTableSchema,
                                             proposedTableSchema,
                                             _schemaRetriever);
      // Don't use File.separator because these URIs always specify "/" as
      // the delimiter.
      File proposedFile = schemaPath(proposedTableSchema.getKey().toString() +
                                     SCHEMA_FILE_SUFFIX);

      // Id key of the form /schemata/table/<db>/<table>/<version>.
      String key = "/schemata/table/" + proposedTableSchema.getDBName() + "/" + proposedTableSchema.getName() + "/" + proposedTableSchema.getVersion();
      Integer id = null;
      try {
          id = _schemaIdMappingStore.getIdForSchemaKey(key, "table", true);
      } catch(IdGeneratorException e){
          LOG.error("", e);
      }
      if(id == null){
          throw new SchemaStoreAccessException("fail to generate id for table schema:" + proposedTableSchema.getKey().toString());
      }
      
      try {
        FileUtils.writeByteArrayToFile(proposedFile, proposedTableSchema.getValue());
      } catch (IOException e) {
        throw new SchemaStoreAccessException("Could not write byte array to file: " +
                                             proposedFile.getAbsolutePath(), e);
      }
      return proposedTableSchema;
    }
    finally {
      _readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Looks up both the exact proposed version and the latest version, and lets the validator decide
   * whether anything must be written. No id is allocated for document schemas.
   */
  @Override
  public DocumentSchemaImpl createDocumentSchema(DocumentSchemaImpl proposedDocumentSchema)
      throws EspressoException {
    try {
      _readWriteLock.writeLock().lock();


      DocumentSchema latestDocumentSchema = null;
      DocumentSchema versionDocumentSchema = null;
      try {

        // Not found is expected for a new version; the validator receives null in that case.
        versionDocumentSchema = getDocumentSchemaByVersion(proposedDocumentSchema.getDbName(),
                                                           proposedDocumentSchema.getName(),
                                                           proposedDocumentSchema.getVersion());
      } catch (SchemaNotFoundException e) {
        //which is valid
      }
      try {

        latestDocumentSchema = getLatestDocumentSchema(proposedDocumentSchema.getDbName(),
                                                                  proposedDocumentSchema.getName());
      } catch (SchemaNotFoundException e) {
        //which is valid
      }

      try {

        // When the validator returns false, the proposal is returned as-is and no file is written.
        boolean needToWrite = SchemaValidator.checkUpgradeDocumentSchema(versionDocumentSchema,
                                                    latestDocumentSchema,
                                                    proposedDocumentSchema);
        if (!needToWrite)
          return proposedDocumentSchema;
      } catch (SchemaValidationException e) {
        throw new EspressoSchemaParseException("Failed to validate schema ", e);
      }

      // Don't use File.separator because these URIs always specify "/" as
      // the delimiter.
      File proposedFileName =
          schemaPath(proposedDocumentSchema.getKey().toString() +
                     SCHEMA_FILE_SUFFIX);

      try {
        FileUtils.writeByteArrayToFile(proposedFileName, proposedDocumentSchema.getValue());
      } catch (IOException e) {
        throw new SchemaStoreAccessException("Could not write byte array to file: " +
                                             proposedFileName.getAbsolutePath(), e);
      }
      return proposedDocumentSchema;
    }
    finally{
      _readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Entry point for schema writes through the store interface. It dispatches on the key's table
   * name ("db", "table" or "document") and maps every checked failure to a result code instead of
   * throwing.
   */
  @Override
  public StoreResponse create(StoreRequest request,
                              int schemaVersion, RequestProcessingStats stats)
  {
    PartitionAwareResourceKey key = request.getKey();
    try {
      // The write lock is taken here and taken again inside the create* method; the reentrant lock
      // allows this, and each finally releases one hold.
      _readWriteLock.writeLock().lock();

      byte[] value = request.getData();

      if ( key.getTableName().equals("db"))
      {
        // The proposal gets the current time as its timestamp and the CRC of the payload as its
        // etag; schemaVersion is passed through unchanged.
        DBSchemaImpl proposedDBSchema = new DBSchemaImpl(key.getPartitionUnawareKey(),
                                                         value,
                                                         System.currentTimeMillis(),
                                                         BlobUtils.getCRC(value),
                                      schemaVersion);
        DBSchemaImpl dbSchema  = createDBSchema(proposedDBSchema);
        return new StoreResponse(dbSchema,
            OperationResult.SUCCESS, -1L, key);
      }
      else if ( key.getTableName().equals("table"))
      {
        TableSchemaImpl proposedTableSchema = new TableSchemaImpl(key,
                                                                  value,
                                                                  System.currentTimeMillis(),
                                                                  BlobUtils.getCRC(value),
                                  schemaVersion);
        TableSchemaImpl tableSchema = createTableSchema(proposedTableSchema);
        return new StoreResponse(tableSchema,
            OperationResult.SUCCESS, -1L, key);
      }
      else if ( key.getTableName().equals("document"))
      {

        DocumentSchemaImpl proposedDocumentSchema = new DocumentSchemaImpl(key, 
                                                              value,
                                                              System.currentTimeMillis(),
                                                              BlobUtils.getCRC(value),
                                              schemaVersion);
        DocumentSchemaImpl documentSchema = createDocumentSchema(proposedDocumentSchema);
        return new StoreResponse(documentSchema,
            OperationResult.SUCCESS, -1L, key);
      }
      else
      {
        Throwable t = new Throwable("Unsupported schema type '" + key.getTableName() +
                        "' not one of " + "db" + ", " +
                        "table" + " or " + "document");
        // Any other table name is reported as UNSUPPORTED, with a Throwable naming the three
        // accepted values.
        return new StoreResponse(OperationResult.UNSUPPORTED, key, t);

      }
    } catch (EspressoSchemaParseException e){
      // Parse and validation errors become SCHEMA_BAD, duplicates SCHEMA_ALREADY_EXISTS, and file
      // or id failures SCHEMA_ACCESS_ERROR; any other EspressoException becomes ERROR.
      return new StoreResponse(OperationResult.SCHEMA_BAD, key, e);
    } catch (SchemaAlreadyExistsException e){
      return new StoreResponse(OperationResult.SCHEMA_ALREADY_EXISTS, key, e);
    } catch (SchemaStoreAccessException e){
      return new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key, e);
    } catch (SchemaValidationException e){
      return new StoreResponse(OperationResult.SCHEMA_BAD, key, e);
    } catch (EspressoException e){
      return new StoreResponse(OperationResult.ERROR, key, e);
    }
    finally{
      _readWriteLock.writeLock().unlock();
    }

  }

  /**
   * Reads one schema file or pages through a directory of versions, under the read lock. A fully
   * specified key yields one response. A collection key yields one response per selected version,
   * newest first, where start is the first index and a count of zero or less means all remaining
   * versions.
   */
  @Override
  public List<StoreResponse> get(StoreRequest request,
                                 int start, int count, RequestProcessingStats stats) {

    List<StoreResponse> responseList = new ArrayList<StoreResponse>();

    try {
      _readWriteLock.readLock().lock();

      PartitionAwareResourceKey key = request.getKey();

      // Only keys in the "schemata" database are stored here; anything else gets SCHEMA_BAD.
      if ( !key.getDbName().equals("schemata"))
      {
        responseList.add(new StoreResponse(OperationResult.SCHEMA_BAD));
        return responseList;
      }

      // Bootstrap schemas are served from memory before the disk is consulted, so a file at the
      // same path is never read.
      Resource bootstrapSchemaResource = BootstrapSchemas.getInstance().getBootstrapResource(key.toUri());
      if (bootstrapSchemaResource != null)
      {
          responseList.add(new StoreResponse(bootstrapSchemaResource,
                                             OperationResult.SUCCESS, -1L, key));
          return responseList;
      }

      switch ( key.getResourceType())
      {
        case FULLY_SPECIFIED_RESOURCE:
          // The key string plus ".json" is resolved under the root, e.g. /schemata/db/mydb/1
          // becomes <root>/schemata/db/mydb/1.json. schemaPath rejects keys that resolve outside
          // the root.
          File fileName =
              schemaPath(key.toString() +
                         SCHEMA_FILE_SUFFIX);
          if (!fileName.exists())
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND));
            return responseList;
          }
          byte[] resourceBytes;

          try {
            resourceBytes = FileUtils.readFileToByteArray(fileName);
          } catch (IOException e) {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,
                                               e));
            return responseList;
          }

          // Timestamp is the file's modification time and the etag is the CRC of its bytes, so
          // both change whenever the file is rewritten.
          long timeStamp = fileName.lastModified();
          String etag = BlobUtils.getCRC(resourceBytes);

          responseList.clear();
          responseList.add(new StoreResponse(new Resource(key.getPartitionUnawareKey(),
                                                          resourceBytes,
                                                          timeStamp,
                                                          etag,
                                                          1),
                                             OperationResult.SUCCESS, -1L, key));
          return responseList;
        case COLLECTION:
          // For a collection the key URI names a directory, e.g.
          // <root>/schemata/document/mydb/blob.
          File dirName = schemaPath(key.toUri());

          if (!(dirName.exists() && dirName.isDirectory()))
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND, key));
            return responseList;
          }

          // Searches the directory and all subdirectories for .json files.
          @SuppressWarnings("unchecked")
          Iterator<File> fileIterator = FileUtils.iterateFiles(dirName,
                                      new SuffixFileFilter(SCHEMA_FILE_SUFFIX),
                                      TrueFileFilter.INSTANCE);

          // A directory that exists but holds no .json files is reported as SCHEMA_ACCESS_ERROR,
          // unlike a missing directory, which is reported as SCHEMA_NOT_FOUND.
          if (! fileIterator.hasNext())
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key));
            return responseList;
          }

          ArrayList<PartitionAwareResourceKey> fileNames = new ArrayList<PartitionAwareResourceKey>();

          while( fileIterator.hasNext() ) {
            File file = fileIterator.next();
            String filePath = file.getAbsolutePath();
            // Rebuilds a key from the path, e.g. <root>/schemata/document/mydb/blob/2.json gives
            // /schemata/document/mydb/blob/2. A path that does not parse is printed and left out.
            String fileKey = StringUtils.substringBefore(StringUtils.substringAfter(filePath,
                                                      _staticConfig.getRootSchemaDirectory().getAbsolutePath()),
                                                      SCHEMA_FILE_SUFFIX);


            try
            {
              PartitionAwareResourceKey fullKey =
                  new PartitionAwareResourceKey(PartitionUnawareResourceKey.fromURI(fileKey), key.getMaxKeyParts(), key.getPartitionId());
              fileNames.add(fullKey);
            } catch (Exception e1)
            {
              e1.printStackTrace();
            }
          }

          PartitionAwareResourceKey[] fileKeysArray = new PartitionAwareResourceKey[fileNames.size()];
          fileKeysArray = fileNames.toArray(fileKeysArray);
          // Sorts by the last key part as an integer, descending: versions 1, 3, 2 come out as 3,
          // 2, 1. The last part must be an integer, otherwise Integer.parseInt throws
          // NumberFormatException out of get.
          Arrays.sort(fileKeysArray,
                      new Comparator<PartitionAwareResourceKey>()
                      {
                        public int compare(PartitionAwareResourceKey fileName1,
                                           PartitionAwareResourceKey fileName2)
                        {
                          String[] fileName1Split = fileName1.getKeyParts();
                          String[] fileName2Split = fileName2.getKeyParts();

                          int fileVersion1 = Integer.parseInt(fileName1Split[fileName1Split.length-1]);
                          int fileVersion2 = Integer.parseInt(fileName2Split[fileName2Split.length-1]);

                          return fileVersion2-fileVersion1;
                        }
                      });

          responseList.clear();

          // End index of the page. With 5 versions, start = 1 and count = 2 give indices 1 and 2.
          // A count of 0 or less selects everything from start on, and an end beyond the array is
          // clamped to its length.
          int offset = count > 0 ? start + count : fileKeysArray.length;
          offset = Math.min(offset, fileKeysArray.length);

          for (int i = start; i < offset ; i++)
          {
            // Each selected version is fetched with a recursive single-item get, re-entering the
            // read lock this thread already holds.
            responseList.addAll(this.get(new StoreRequest(fileKeysArray[i],
                                                        null, null, null, this),
                                         0,
                                         1,
                                         stats));
          }

          return responseList;
      }

      // Reached for resource types other than fully specified and collection, returning an empty
      // list.
      return responseList;
    }
    catch (EspressoException e){
      // Any EspressoException replaces the partial list with a single ERROR response.
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR, e));
      return responseList;
    }
    finally{
      _readWriteLock.readLock().unlock();
    }
  }

  /**
   * Unpaged form: start 0 and count -1, so a collection returns every version.
   */
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats) {
    return get(request, 0, -1, stats);
  }

  /**
   * Reports UNSUPPORTED as a single-element list. Both head variants, multihead, multicreate,
   * multiupdate and multidelete below answer the same way.
   */
  public List<StoreResponse> multiget(List<StoreRequest> request, List<Condition> conditions,
          RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  /**
   * Query is not available here; the result holds one UNSUPPORTED response and the sequence value
   * 0.
   */
  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest,
          long seq, long timeout, RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return new SearchResults<StoreResponse>(responses, 0);
  }

  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  public List<StoreResponse> head(StoreRequest request, int start, int count,
          RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions,
          RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  /**
   * Schemas are changed only by creating new versions, so update always reports UNSUPPORTED.
   */
  @Override
  public StoreResponse update(StoreRequest request, RequestProcessingStats stats)
  {
      return new StoreResponse(OperationResult.UNSUPPORTED);
  }

  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  /**
   * Deletes one schema file. It first reads the schema through get (read lock) to confirm it
   * exists and to parse it for listeners. For db and table keys it then releases the schema's id,
   * and finally removes the file under the write lock and notifies every listener.
   */
  @Override
  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats)
  {
    PartitionAwareResourceKey key = request.getKey();
    List<StoreResponse> responses = null;

    // Can't delete bootstraped schemas
    Resource bootstrapSchemaResource = BootstrapSchemas.getInstance().getBootstrapResource(key.toUri());
    // Bootstrap schemas live in memory and are refused with INVALID_REQUEST.
    if (bootstrapSchemaResource != null)
    {
        responses = new ArrayList<StoreResponse>(1);
        responses.add(new StoreResponse(OperationResult.INVALID_REQUEST));
        return responses;
    }
    // For a collection key that lists several versions, the list of get responses is returned
    // unchanged and nothing is deleted.
    responses = get(request, stats);

    // only a single matching schema can be deleted
    if(responses.size() != 1)
        return responses;

    EspressoSchema existingSchema = null;
    if ( responses.size() == 1)
    {
      // Removing the only response leaves responses empty, so exactly one result is added below.
      StoreResponse response = responses.remove(0);
      // SCHEMA_NOT_FOUND is passed on as-is, which deleteResource turns into false; every other
      // failure becomes ERROR.
      if (response.getOperationResult() != OperationResult.SUCCESS) {
          if( response.getOperationResult() == OperationResult.SCHEMA_NOT_FOUND){
              responses.clear();
              responses.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND));
              return responses;
          }
          else {
              responses.clear();
              response = new StoreResponse(OperationResult.ERROR, key);
              responses.add(response);
              return responses;
          }
      }
      // If parsing throws, the error is logged and existingSchema stays null, and that null is
      // what the listeners are later passed. Document keys have no id to release.
      try{
        if ( key.getTableName().equals("db")){
            existingSchema = DBSchemaImpl.fromResource(response.getResource());
            // The id is released before the file is removed and before the write lock is taken.
            _schemaIdMappingStore.releaseIdForSchemaKey(key.toString(), "db");
        }
        else if ( key.getTableName().equals("table")){
            existingSchema = TableSchemaImpl.fromResource(response.getResource());
            _schemaIdMappingStore.releaseIdForSchemaKey(key.toString(), "table");
        }
        else if (key.getTableName().equals("document"))
            existingSchema = DocumentSchemaImpl.fromResource(response.getResource());
      } catch(Exception e) {LOG.error(e);}
    }
    try{
        _readWriteLock.writeLock().lock();
        boolean deleteSuccess = false;
        File proposedDBSchemaFile = schemaPath(key.toString() +
                                               SCHEMA_FILE_SUFFIX);
        // A file that vanished between the get above and this point yields ERROR.
        if( proposedDBSchemaFile.exists()){
          try{
            // A false return from File.delete throws here and is rewrapped by the inner catch, so
            // the outer catch reports SCHEMA_ACCESS_ERROR.
            deleteSuccess = proposedDBSchemaFile.delete();
            if (!deleteSuccess)
              throw new SchemaStoreAccessException("Failed to delete file " + proposedDBSchemaFile);
            responses.add(new StoreResponse(null,
                                            OperationResult.DELETED, 0L, key));
            // Each listener is notified in its own try, so one failing listener does not stop the
            // others or change the DELETED result.
            for ( SchemaChangeListener listener : _schemaChangeListeners)
                try{
                listener.notifyDeleteSchema(existingSchema);
                }catch(Exception e){ LOG.error(e); }
          }catch(Exception e){
            // Exceptions after a successful delete are swallowed here, and the DELETED response
            // already added is kept.
            if (!deleteSuccess)
                 throw new SchemaStoreAccessException("Failed to delete file", e);
          }
        }
        else{
            deleteSuccess = false;
            responses.add(new StoreResponse(OperationResult.ERROR, key));
        }
    }
    catch(SchemaStoreAccessException e){
        responses.clear();
        responses.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key, e));
        return responses;
    }
    finally{
        _readWriteLock.writeLock().unlock();
    }
    return responses;
  }

  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions,
          RequestProcessingStats stats)
  {
      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
      return responses;
  }

  /**
   * Batch writes are not applied; the method returns 0 without touching any file.
   */
  public long batchput(StoreRequest request, RequestProcessingStats stats)
  {
      return 0;
  }

  /**
   * Partition-scoped queries do not apply to this registry; the method returns null.
   */
  public SearchResults<StoreResponse> getByQueryOverPartitions(StoreRequest storeRequest,
          Set<Integer> masteredPartitions, long seq, long timeout, RequestProcessingStats stats)
  {
      return null;
  }

  /**
   * Visits every registered listener in order. bootstrapListener logs its own failures and returns
   * false, which this loop does not check, so this method returns true unless the iteration itself
   * throws.
   */
  @Override
  public boolean bootstrapAllListeners()
  {
    try
    {
      for ( SchemaChangeListener listener : _schemaChangeListeners)
      {
        bootstrapListener(listener);
      }
      return true;
    }
    catch(Exception e)
    {
      LOG.warn("Bootstrap failed ", e);
      return false;
    }
  }

  /**
   * Sends a listener the meta-schemas of the "schemata" database. All five lookups finish before
   * the first notification, so a failed lookup means this listener receives none of them.
   */
  @Override
  public boolean bootstrapListener(SchemaChangeListener listener)
  {
    try
    {
      DBSchema dbSchema =  getDBSchema("schemata");

      TableSchema dbTableSchema = getTableSchema("schemata", "db");
      TableSchema tableTableSchema = getTableSchema("schemata", "table");
      TableSchema documentTableSchema = getTableSchema("schemata", "document");

      DocumentSchema documentSchema = getLatestDocumentSchema("schemata", "blob");

      // Notification order is the DB schema, the latest "blob" document schema, then the db, table
      // and document table schemas.
      listener.notifySchema((EspressoSchema) dbSchema);
      listener.notifySchema((EspressoSchema) documentSchema);
      listener.notifySchema((EspressoSchema) dbTableSchema);
      listener.notifySchema((EspressoSchema) tableTableSchema);
      listener.notifySchema((EspressoSchema) documentTableSchema);

      return true;
    }
    catch(Exception e)
    {
      LOG.warn("Bootstrap failed ", e);
      return false;
    }
  }

  /**
   * Deletes schemata/db/<name>/<version>. It returns true when the file was removed and false when
   * no such schema exists; any other outcome throws.
   */
  @Override
  public boolean deleteDBSchema(String databaseName, int version) throws EspressoException
  {
    try
    {
      // The write lock is held across delete(), whose internal get can still take the read lock
      // because a holder of the write lock is allowed to acquire the read side.
      _readWriteLock.writeLock().lock();
      String[] fileURI = {databaseName, "" + version };
      PartitionUnawareResourceKey dbSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "db", fileURI);
      // Two key parts (name, version) and partition 0, matching the depth used for db keys at
      // start().
      PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);

      return deleteResource(dbSchemaResourceKey);
    }
    finally
    {
      _readWriteLock.writeLock().unlock();
    }

  }

  @Override
  public boolean deleteDocumentSchema(String databaseName,
      String documentSchemaName, int version) throws EspressoException
  {
    try
    {
      _readWriteLock.writeLock().lock();
      String[] fileURI = {databaseName, documentSchemaName, "" + version };
      PartitionUnawareResourceKey docSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "document",fileURI);
      // Three key parts: db, document name and version.
      PartitionAwareResourceKey docSchemaResourceKey = new PartitionAwareResourceKey(docSchemaResourceBaseKey, 3, 0);

      return deleteResource(docSchemaResourceKey);
    }
    finally
    {
      _readWriteLock.writeLock().unlock();
    }

  }

  /**
   * Runs delete() with null stats and turns its single response into a boolean. DELETED gives true
   * and SCHEMA_NOT_FOUND gives false; more than one response, or any other result, throws
   * EspressoException.
   */
  private boolean deleteResource(PartitionAwareResourceKey docSchemaResourceKey)
      throws EspressoException
  {
    List<StoreResponse> responses = delete(new StoreRequest(docSchemaResourceKey, null, null, null, this), null);

    if ( responses.size() != 1)
    {
      throw new EspressoException("Incorrect number of responses :" + responses.size()+ " Expecting: 1");
    }

    if( responses.get(0).getOperationResult() == OperationResult.DELETED )
    {
      return true;
    }
    else if ( responses.get(0).getOperationResult() == OperationResult.SCHEMA_NOT_FOUND )
    {
      return false;
    }
    else
    {
      throw new EspressoException("Unhandled response code : " + responses.get(0).getOperationResult());
    }
  }

  /**
   * Deletes schemata/table/<db>/<table>/<version> under the write lock; the result rules are the
   * same as for deleteDBSchema.
   */
  @Override
  public boolean deleteTableSchema(String databaseName, String tableName, int version)
      throws EspressoException
  {
    try
    {
      _readWriteLock.writeLock().lock();
      String[] fileURI = {databaseName, tableName, "" + version };
      PartitionUnawareResourceKey tableSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "table", fileURI);
      PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey(tableSchemaResourceBaseKey, 3, 0);

      return deleteResource(tableSchemaResourceKey);
    }
    finally
    {
      _readWriteLock.writeLock().unlock();
    }
  }

  /**
   * This registry keeps no storage watermark; it always returns null, and setGeneration below does
   * nothing.
   */
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition,
      RequestProcessingStats stats)
  {
      return null;
  }

  public void setGeneration(int generation, String dbName, int partition,
      RequestProcessingStats stats)
  {
  }

  /**
   * Each id lookup in this group delegates to the retriever, which reads the id mapping store
   * filled at start() and by the create methods.
   */
  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException{
      return _schemaRetriever.getTableSchemaById(id);
  }

  @Override
  public Integer getIdForTableSchema(String dbName,
                                     String tableName,
                                     int version) throws EspressoException {
      return _schemaRetriever.getIdForTableSchema(dbName, tableName, version);
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException{

      return _schemaRetriever.getDBSchemaById(id);
  }

  @Override
  public Integer getIdForDBSchema(String dbName,
                                  int version) throws EspressoException {
      return _schemaRetriever.getIdForDBSchema(dbName, version);
  }

  /**
   * Resolves a key-style path such as "/schemata/db/mydb/1.json" under the root, and throws
   * SchemaStoreAccessException when the normalized result would leave the root.
   */
  private File schemaPath(String relativePath) throws SchemaStoreAccessException
  {
    File rootDirectory = _staticConfig.getRootSchemaDirectory();
    // Plain concatenation, which relies on relativePath starting with a separator, as the key
    // strings passed in here do.
    File file = new File(rootDirectory + relativePath);
    // normalizeNoEndSeparator collapses "." and "..", and returns null when ".." would climb above
    // the filesystem root; both null cases are rejected below.
    String rootPath = FilenameUtils.normalizeNoEndSeparator(rootDirectory.getAbsolutePath());
    String filePath = FilenameUtils.normalizeNoEndSeparator(file.getAbsolutePath());
    // With root /data/reg, "/schemata/../../etc/x.json" normalizes to /etc/x.json and fails. The
    // trailing separator in the prefix test also stops a sibling like /data/reg2/x from passing as
    // being under /data/reg.
    if (rootPath == null || filePath == null ||
        !(filePath.equals(rootPath) ||
          filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)))
    {
      throw new SchemaStoreAccessException("Schema path is outside of the root directory: " + relativePath);
    }
    return file;
  }

  /**
   * True only when the configured root exists, is a directory and is readable. The schemata
   * subdirectories are not checked.
   */
  @Override
  public boolean isValid() {
    String schemaRoot = _staticConfig.getRootSchemaDirectory().getAbsolutePath();

    File schemaRootFile = new File(schemaRoot);
    if(schemaRootFile.exists() && schemaRootFile.isDirectory() && schemaRootFile.canRead())
      return true;

    return false;
  }
}
