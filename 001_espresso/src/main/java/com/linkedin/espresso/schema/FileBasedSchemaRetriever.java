/*
 * Serves Espresso database, table and document schemas from a directory tree of .json files, and
 * runs a background daemon thread that rescans that tree on a fixed period. Each lookup builds a
 * resource key from the names it is given and passes it to get. get turns the key into a path
 * under the root directory: either one file is read, or a directory is listed, its files are
 * ordered by numeric version from highest to lowest, and a window of them is read. start launches
 * the refresh thread and blocks until its first scan finishes. A scan walks the db, table and
 * document subdirectories in that order and parses every file changed since the previous scan.
 * Scans and lookups share one read-write lock, and the scanner keeps a modification-time watermark
 * from one scan to the next.
 */
package com.linkedin.espresso.schema;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaComparator;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.EspressoSchemaType;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lookups read the files directly on each call, so they do not depend on a scan having run; start
 * only matters for the background validation pass.
 */
public class FileBasedSchemaRetriever implements SchemaRetriever 
{
	public static final String MODULE = FileBasedSchemaRetriever.class.getName();
	public final static Logger LOG = Logger.getLogger(MODULE);
	
	/**
	 * The suffix filters files during walks and directory listings, is appended when a single
	 * schema file is resolved, and is stripped when a file path is turned back into a key.
	 */
	private final static String SCHEMA_FILE_SUFFIX = ".json";
	
	/**
	 * Bounds both the wait for the first refresh in start and each of the three per-directory
	 * waits in walk.
	 */
	private final long TIMEOUT = 30; //seconds
	
	/**
	 * A random value that only names the refresh thread and tags the start log line; two instances
	 * could draw the same value.
	 */
	private final long _id;
	/**
	 * Read by the refresh loop once per cycle; start resets it to false before each new thread.
	 */
	private final AtomicBoolean _stopRefreshThread;
	/**
	 * Count of one, decremented after every refresh; countDown at zero has no effect, so a later
	 * call to start returns without waiting for a fresh scan.
	 */
	private final CountDownLatch _firstRefreshCounter;
	private Thread _refreshThread;
	
	private final StaticConfig _staticConfig;
	/**
	 * The same lock instance is handed to the directory walker, so scans and lookups contend on
	 * it; this class only takes the read side, and because the lock is reentrant the nested get
	 * calls inside each lookup can acquire it again.
	 */
	private final ReadWriteLock _readWriteLock;
	
	public FileBasedSchemaRetriever(StaticConfig staticConfig) throws EspressoSchemaParseException 
	{
		_staticConfig = staticConfig;
		_id = new Random().nextLong();
		_stopRefreshThread = new AtomicBoolean(false);
		_firstRefreshCounter = new CountDownLatch(1);
		_readWriteLock = new ReentrantReadWriteLock();
	}
	
	/**
	 * start the background thread for periodic refresh, and wait for the 1st refresh to complete.
	 */
	public void start() 
	{
		LOG.info("Starting Espresso Schema Change Notifier: " + _id);
	    
		// Needed so start can launch a new loop even after the flag was set to stop an earlier
		// one.
		_stopRefreshThread.set(false); //reset it
		
		_refreshThread = new Thread(new EspressoSchemaRefreshThread(_readWriteLock),"SchemaRefreshThread_"+_id);
		// As a daemon thread it does not keep the JVM alive once other threads finish.
		_refreshThread.setDaemon(true);
		_refreshThread.start();
		
		//wait for the first refresh to complete
		try 
		{
			// await returns false when the latch is still above zero after 30 seconds.
			boolean isTimeout = !_firstRefreshCounter.await(TIMEOUT, TimeUnit.SECONDS);
	  
			if (isTimeout) 
			{
				// Thrown only to reach the catch below; after a timeout or an interrupt, start
				// prints a stack trace and returns normally.
				throw new Exception("Timeout while waiting for the first refresh to complete");
			}
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * this class is responsible for the main thread loop:
	 * walks the schema directories, then sleeps for the refresh period, until stopped.
	 */
	private class EspressoSchemaRefreshThread implements Runnable 
	{
		private final SchemaDirectoryWalker _schemaDirectoryWalker;
		
		public EspressoSchemaRefreshThread(ReadWriteLock readWriteLock) 
		{
			// The walker derives its db, table and document roots from the configured root itself.
			_schemaDirectoryWalker = new SchemaDirectoryWalker(_staticConfig.getRootSchemaDirectory(), readWriteLock);
		}

		@Override
		public void run()
		{
			// The flag is checked only between cycles, so setting it ends the loop after the
			// current refresh and sleep.
			while (!_stopRefreshThread.get()) 
			{
				refreshSchemas();

				try 
				{
					// The refresh period comes from configuration; Config defaults it to 1000 ms.
					Thread.sleep(_staticConfig.getRefreshPeriodMs());
				} 
				catch (InterruptedException ie) 
				{
					//do nothing
				}
			}
			LOG.info("Quitting schema refresh thread");
		}
		
		/**
		 * Walks the schema directories once and releases the threads waiting for the first refresh.
		 */
		private void refreshSchemas() 
		{
			LOG.debug("Starting one refresh run with rootDirectory = " + _staticConfig.getRootSchemaDirectory());
			LOG.debug("SchemaRootDirectory = " + _staticConfig.getRootSchemaDirectory().lastModified());

			// walk catches its own exceptions, so the countDown below is reached even after a
			// failed walk, and start is not kept waiting until the timeout.
			_schemaDirectoryWalker.walk();
			_firstRefreshCounter.countDown(); //re-grant all the waiting threads to get schemas
		}
		
		/**
		 * Per-walk state (the current pass type, its latch and the watermarks) sits in fields
		 * because the DirectoryWalker callbacks receive only the file and the results collection.
		 */
		public class SchemaDirectoryWalker extends DirectoryWalker
		{
			private final File _dbSchemaDirectoryRoot;
			private final File _tableSchemaDirectoryRoot;
			private final File _documentSchemaDirectoryRoot;
			private final ReadWriteLock _readWriteLock;
			/**
			 * Tells handleEnd which of the three passes has just finished.
			 */
			private EspressoSchemaType _walkingSchemaType;
		    /**
		     * A new latch is created for each pass and released in handleEnd.
		     */
		    private CountDownLatch _walkDone;
		    /**
		     * The highest modification time accepted by the previous walk; files at or below it
		     * are skipped.
		     */
		    private long _lastNotifiedSchema;
		    /**
		     * Tracks the highest modification time seen during the current walk, starting from the
		     * previous one.
		     */
		    private long _currentHighWatermark;
		    
			@Override
		    protected void handleEnd(Collection results) throws IOException 
			{
		        // Every schema type falls through to the same countDown, so each pass releases its
		        // latch.
		        switch (_walkingSchemaType) 
		        {
		            case DBSchema:
		            default:
		                _walkDone.countDown();
		                break;
		        }
		    }
			
		    @Override
		    protected void handleFile(File file, int depth, Collection results) 
		            throws IOException 
		            {
		        // Example: with _lastNotifiedSchema at 1000 and files modified at 900, 1500 and
		        // 1200, the first is skipped, the other two are collected, and the watermark ends
		        // at 1500.
		        if(file.lastModified() <= _lastNotifiedSchema)
		        {
		            return;  //skip those schema files that are already processed.
		        }

		        if (file.lastModified() > _currentHighWatermark) 
		        {
		            _currentHighWatermark = file.lastModified();
		        }

		        LOG.debug("Got file " + file.getAbsolutePath());
		        results.add(file);
		    }

		    @Override
		    protected void handleStart(File startDirectory, Collection results)
		            throws IOException 
		    {
		        super.handleStart(startDirectory, results);
		    }

		    
		    
		    @SuppressWarnings("unchecked")
			public SchemaDirectoryWalker(File schemaRoot, ReadWriteLock readWriteLock) 
		    {
		        // Descends only into directories that are not hidden, accepts only .json files,
		        // and has no depth limit (-1).
		        super(HiddenFileFilter.VISIBLE, FileFilterUtils
		                .suffixFileFilter(SCHEMA_FILE_SUFFIX), -1);

		        _readWriteLock = readWriteLock;
		        // Joiner joins the File with its toString form, giving root/schemata/db; the other
		        // two roots follow the same pattern.
		        _dbSchemaDirectoryRoot = new File(Joiner.on(File.separator).join(_staticConfig.getRootSchemaDirectory(), "schemata", "db"));
		        _tableSchemaDirectoryRoot = new File(Joiner.on(File.separator).join(_staticConfig.getRootSchemaDirectory(), "schemata", "table"));
		        _documentSchemaDirectoryRoot = new File(Joiner.on(File.separator).join(_staticConfig.getRootSchemaDirectory(), "schemata", "document"));
		        
		        // Starting at zero lets the first walk accept any file with a positive time;
		        // File.lastModified returns 0 for a missing or unreadable file, so such files are
		        // always skipped.
		        _lastNotifiedSchema = 0;
		    }

		    @SuppressWarnings("unchecked") 
		    public void walk() 
		    {


		        HashSet<File> dbSchemas = new HashSet<File>();
		        HashSet<File> tableSchemas = new HashSet<File>();
		        HashSet<File> documentSchemas = new HashSet<File>();

		        try 
		        {
		            // Resetting to the previous mark means a walk that finds nothing new leaves
		            // the watermark unchanged.
		            _currentHighWatermark = _lastNotifiedSchema;
		            // The read lock is held across all three passes and the parsing that follows.
		            _readWriteLock.readLock().lock();
		                
		            _walkDone = new CountDownLatch(1);
		            _walkingSchemaType = EspressoSchemaType.DBSchema;
		            // DirectoryWalker.walk runs in this thread and calls handleEnd before it
		            // returns, so the await below finds the latch already released.
		            super.walk(_dbSchemaDirectoryRoot, dbSchemas);
		            boolean isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
		            if (isTimeout) 
		            {
		                throw new Exception("dir walker timeouts while walking "
		                        + _dbSchemaDirectoryRoot);
		            }
		            
		            _walkDone = new CountDownLatch(1);
		            _walkingSchemaType = EspressoSchemaType.TableSchema;
		            super.walk(_tableSchemaDirectoryRoot, tableSchemas);
		            isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
		            if (isTimeout) 
		            {
		                throw new Exception("dir walker timeouts while walking "
		                        + _tableSchemaDirectoryRoot);
		            }
		            
		            _walkDone = new CountDownLatch(1);
		            _walkingSchemaType = EspressoSchemaType.DocumentSchema;
		            super.walk(_documentSchemaDirectoryRoot, documentSchemas);
		            isTimeout = !_walkDone.await(TIMEOUT, TimeUnit.SECONDS);
		            if (isTimeout) 
		            {
		                throw new Exception("dir walker timeouts while walking "
		                        + _documentSchemaDirectoryRoot);
		            }
		            
		            // Parsing happens only after all three passes complete, in db, table, document
		            // order; any exception or timeout skips parsing for every type, and the
		            // finally block still moves the watermark forward.
		            postEspressoSchema(dbSchemas, EspressoSchemaType.DBSchema);
		            postEspressoSchema(tableSchemas, EspressoSchemaType.TableSchema);
		            postEspressoSchema(documentSchemas, EspressoSchemaType.DocumentSchema);

		        } 
		        catch (Exception e) 
		        {
		            LOG.error("EXCEPTION walking schema directory at " + _dbSchemaDirectoryRoot + " Exception: " + e.getMessage());
		        } 
		        finally
		        {
		            _lastNotifiedSchema = _currentHighWatermark;
		            _readWriteLock.readLock().unlock();
		        }
		    }

		    private void postEspressoSchema(HashSet<File> schemas, EspressoSchemaType schemaType)
		    {
		        File[] schemasArray = new File[schemas.size()];
		        schemasArray = schemas.toArray(schemasArray);
		        // HashSet iteration order is unspecified; sorting by absolute path makes the parse
		        // order, and the order of the log lines, repeatable.
		        Arrays.sort(schemasArray, new Comparator<File>(){
		            public int compare(File f1, File f2)
		            {
		                return f1.getAbsoluteFile().compareTo(f2.getAbsoluteFile());
		            }
		        });

		        for (int i = 0; i < schemasArray.length; i++)
		        {
		            File file = schemasArray[i];
		            String relativePath = null;
		            switch(schemaType)
		            {
		            case DBSchema:
		                // removeStart leaves the leading separator in place, for example
		                // /MyDb/Person/3.json.
		                relativePath = StringUtils.removeStart(file.getAbsolutePath(), _dbSchemaDirectoryRoot.getAbsolutePath());
		                break;
		            case TableSchema:
		                relativePath = StringUtils.removeStart(file.getAbsolutePath(), _tableSchemaDirectoryRoot.getAbsolutePath());
		                break;
		            case DocumentSchema:
		                relativePath = StringUtils.removeStart(file.getAbsolutePath(), _documentSchemaDirectoryRoot.getAbsolutePath());
		            	break;
		            }
		            
		            // Example: /MyDb/Person/3.json splits into MyDb, Person, 3.json;
		            // StringUtils.split drops the empty token before the leading separator.
		            String[] fileURI = StringUtils.split(relativePath, File.separatorChar);
		            // Keeps only the text before the first dot of the file name, so 3.json becomes
		            // 3, and a name such as 1.2.json would also become 1.
		            fileURI[fileURI.length - 1] = StringUtils.split(fileURI[fileURI.length - 1], '.')[0];
		            
		            switch(schemaType)
		            {
		            case DBSchema:
		            {
		                try 
		                {
		                    PartitionUnawareResourceKey dbSchemaKey = new PartitionUnawareResourceKey("schemata", "db", fileURI);
		                    // A parse failure is logged with the file path and the loop moves on
		                    // to the next file.
		                    DBSchemaImpl dbSchema = DBSchemaImpl.fromFile(dbSchemaKey, file);

		                    LOG.debug("Importing DBSchema:" + dbSchema.getName() + ":");
		                }
		                catch (EspressoSchemaParseException espSPE)
		                {
		                    LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
		                    espSPE.printStackTrace();
		                }

		            }
		            break;

		            case TableSchema:
		            {
		                try 
		                {

		                    PartitionUnawareResourceKey schemaKey = new PartitionUnawareResourceKey("schemata", "table", fileURI);
		                    TableSchemaImpl tableSchema = TableSchemaImpl.fromFile(schemaKey, file);

		                    LOG.debug("Importing TableSchema:" + tableSchema.getName() + ":");
		                }
		                catch (EspressoSchemaParseException espSPE)
		                {
		                    LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
		                    espSPE.printStackTrace();
		                }


		            }
		            break;

		            case DocumentSchema:
		            {
		                try 
		                {

		                    PartitionUnawareResourceKey schemaKey = new PartitionUnawareResourceKey("schemata", "document", fileURI);
		                    DocumentSchemaImpl docSchema = DocumentSchemaImpl.fromFile(schemaKey, file);
		                    LOG.debug("Importing DocumentSchema:" + docSchema.getName() + ":");
		                }
		                catch (EspressoSchemaParseException espSPE)
		                {
		                    LOG.error("Encountered Espresso Schema Parse Exception while reading file " + file.getAbsolutePath());
		                    espSPE.printStackTrace();
		                }

		            }
		            break;
		            default:
		                // Do nothing.

		            }
		        }
		    }
		    
		}

	}
	
	/**
	 * Immutable holder built by Config.build; its root is validated there, not here.
	 */
	public static class StaticConfig
	{
		private final File _rootSchemaDirectory;
		private final long _refreshPeriodMs;
		
		public StaticConfig(File rootSchemaDirectory, long refreshPeriodMs) 
		{
			_rootSchemaDirectory = rootSchemaDirectory;
			_refreshPeriodMs = refreshPeriodMs;
		}
		
		public File getRootSchemaDirectory() 
		{
			return _rootSchemaDirectory;
		}

		public long getRefreshPeriodMs() 
		{
			return _refreshPeriodMs;
		}

	}
	
	public static class Config implements ConfigBuilder<StaticConfig> 
	{
		/**
		 * A relative default, resolved against the process working directory when build creates
		 * the File.
		 */
		private static String DEFAULT_TOP_LEVEL_DIRECTORY = "schemas_registry/"; 
		private static int DEFAULT_REFRESH_PERIOD_MS = 1000;
		
		private String _rootSchemaDirectory;
		private long _refreshPeriodMs;
		
		public Config() 
		{
			_rootSchemaDirectory = DEFAULT_TOP_LEVEL_DIRECTORY;
			_refreshPeriodMs = DEFAULT_REFRESH_PERIOD_MS;
		}
		
		@Override
		public StaticConfig build() throws InvalidConfigException 
		{
			// The root is checked only when the config is built; a directory removed later
			// surfaces as lookup or walk errors.
			File rootSchemaDirectory = new File(_rootSchemaDirectory);
			if(!rootSchemaDirectory.exists() || !rootSchemaDirectory.canRead())
			{
				throw new InvalidConfigException("Cannot find or read directory: " + rootSchemaDirectory.getAbsolutePath());
			}
			        
			// The refresh period is passed through unchecked and becomes the sleep argument in the
			// refresh loop.
			return new StaticConfig(rootSchemaDirectory, _refreshPeriodMs);
		}

		public void setRefreshPeriodMs(long refreshPeriodMs) 
		{
			_refreshPeriodMs = refreshPeriodMs;
		}

		public long getRefreshPeriodMs() 
		{
			return _refreshPeriodMs;
		}

		public void setRootSchemaDirectory(String rootSchemaDirectory) 
		{
			_rootSchemaDirectory = rootSchemaDirectory;
		}

		public String getRootSchemaDirectory() 
		{
			return _rootSchemaDirectory;
		}
		
		/**
		 * These helpers build paths from the string root without checking that they exist; they
		 * match the layout the walker scans.
		 */
		public File getTableSchemaDirectory() 
		{
			String tableSchemaDirectory = Joiner.on(File.separator).join(_rootSchemaDirectory, "schemata" , "table");
			return new File(tableSchemaDirectory);
		}
		
		public File getDocumentSchemaDirectory() 
		{
			String documentSchemaDirectory = Joiner.on(File.separator).join(_rootSchemaDirectory, "schemata" , "document");
			return new File(documentSchemaDirectory);
		}
		
		public File getDBSchemaDirectory() 
		{
			String dbSchemaDirectory = Joiner.on(File.separator).join(_rootSchemaDirectory, "schemata" , "db");
			return new File(dbSchemaDirectory);
		}
		

	}
	
    /**
     * Resolves a DB schema stored as a single file named after the database under the db schema
     * directory.
     */
    @Override
    public DBSchemaImpl getDBSchema(String dbName) throws EspressoException
    {
    	try 
    	{
    		_readWriteLock.readLock().lock();
    		
        	// Assuming schema id is of the form /DBNAME
        	String[] fileURI = {dbName};
            PartitionUnawareResourceKey dbSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "db", fileURI);
            
            // Has two parts in the key, but partition id does not matter.
            PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);
            List<Resource> responses = null;
            // With count 1, a fully specified key yields a list holding exactly one resource, or a
            // SchemaNotFoundException when the file is absent.
            responses = get(dbSchemaResourceKey,0,1, null);
            Resource resource = responses.get(0);

            if (resource == null)
            {
                throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName);
            }

            // Parsing the bytes into a DBSchemaImpl happens after the lookup, still under the read
            // lock.
            return DBSchemaImpl.fromResource(resource);
		} 
    	finally 
    	{
    		_readWriteLock.readLock().unlock();
		}
    }
    
    /**
     * Uses the same three-part key as getDocumentSchemaByVersion but reports a result instead of
     * parsing it.
     */
    @Override
    public boolean documentSchemaExists(String dbName, String documentSchemaName,
            int version) {
        try {
        	_readWriteLock.readLock().lock();
        	
            String[] fileURI = {dbName, documentSchemaName,String.valueOf(version)};
            PartitionAwareResourceKey schemaResourceKey = new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);
            List<Resource> docSchemaResources = get(schemaResourceKey, 0, 1, null);
            // Any EspressoException from the lookup turns into false; other runtime exceptions
            // still propagate.
            return docSchemaResources.get(0) != null;
        } catch (EspressoException e)
        {
            return false;
        }
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    @Override
    public DocumentSchemaImpl getDocumentSchemaByVersion(String dbName,
            String documentSchemaName, int version) throws EspressoException {
        try 
        {
        	_readWriteLock.readLock().lock();
        	
            // The version becomes the last key part, matching a file named after that version
            // number, such as 3.json.
            String[] fileURI = {dbName, documentSchemaName, String.valueOf(version)};
            PartitionAwareResourceKey schemaResourceKey = new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

            List<Resource> docSchemaResources = get(schemaResourceKey, 0, 1, null);
            Resource resource = docSchemaResources.get(0);
            if (resource == null)
            {
                throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName
                        + " and document Name: " + documentSchemaName);
            }
            return DocumentSchemaImpl.fromResource(resource);
        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    /**
     * The key holds only the database and document name, one part short of the three-part maximum
     * used for a specific version.
     */
    @Override
    public DocumentSchemaImpl getLatestDocumentSchema(String dbName,
            String documentSchemaName) throws EspressoException {
        try 
        {
        	_readWriteLock.readLock().lock();
        	
            String[] fileURI = {dbName, documentSchemaName};
            PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

            // get sorts the files under this document directory by version from highest to lowest,
            // and count 1 keeps only the first. Example: versions 1, 2 and 10 return 10, because
            // the comparison is numeric rather than by string.
            List<Resource> docSchemaResources = get(dbSchemaResourceKey, 0, 1, null);

            Resource resource = docSchemaResources.get(0);
            if (resource == null)
            {
                throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName
                        + " and document Name: " + documentSchemaName);
            }
            return DocumentSchemaImpl.fromResource(resource);
        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    @Override
    public TableSchemaImpl getTableSchema(String dbName, String tableName) throws EspressoException
    {

        try 
        {
        	_readWriteLock.readLock().lock();

            // Built with the same two-of-three key shape as getLatestDocumentSchema, so the result
            // is the first entry of get's descending version order.
            String[] fileURI = {dbName, tableName};
            PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);

            List<Resource> tableSchemaResources = get(tableSchemaResourceKey, 0, 1, null);

            Resource resource = tableSchemaResources.get(0);
            if (resource == null)
            {
                throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName
                        + " and table Name: " + tableName);
            }
            return TableSchemaImpl.fromResource(resource);
        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    @Override
    public List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException
    {

        try 
        {
        	_readWriteLock.readLock().lock();

            String[] fileURI = {dbName};
            PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);

            // A count of -1 makes get return every schema file found under the database's table
            // directory, at any depth.
            List<Resource> tableSchemaResources = get(tableSchemaResourceKey, 0, -1, null);
            ArrayList<TableSchema> tableSchemas = new ArrayList<TableSchema>(tableSchemaResources.size());
            for (Resource resource : tableSchemaResources)
            {
                // Null entries are skipped rather than parsed.
                if (resource != null)
                {
                    tableSchemas.add(TableSchemaImpl.fromResource(resource));
                }
            }
            return tableSchemas;
        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    @Override
    public List<DocumentSchema> getAllDocumentSchemas(String dbName) throws EspressoException {
        try 
        {
        	_readWriteLock.readLock().lock();

            String[] fileURI = {dbName};
            PartitionAwareResourceKey documentSchemaResourceKey = new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

            List<Resource> documentSchemaResources = null;
            // Unlike getAllTableSchemas, a failed listing (for example no document directory for
            // this database) is logged and treated as an empty result.
            try
            {
                documentSchemaResources  = get(documentSchemaResourceKey, 0, -1, null);
            } catch (Exception e)
            { 
                LOG.info("Could not find document schemas for " +documentSchemaResourceKey.toUri()  + " Failed with: " + e.getMessage());
                documentSchemaResources = new ArrayList<Resource>(); //if there is a schemaNotFound Error, just continue, but log.
            }


            ArrayList<DocumentSchema> documentSchemas = new ArrayList<DocumentSchema>(documentSchemaResources.size());
            for (Resource resource : documentSchemaResources)
            {
                if (resource != null)
                {
                    // Each document is parsed on its own, so one bad file is logged and left out
                    // without losing the rest.
                    try
                    {
                        documentSchemas.add(DocumentSchemaImpl.fromResource(resource));
                    } catch (Exception e) 
                    { 
                        LOG.warn("Failed to parse DocumentSchema at " + resource.getKey().toURI() + ". Failed with " + e.getMessage());
                    }
                }
            }
            // The final order comes from DocumentSchemaComparator, replacing the version order
            // that get produced.
            Collections.sort(documentSchemas, DocumentSchemaComparator.getInstance());

            return documentSchemas;

        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

    /**
     * Maps a key onto the file tree under the configured root; start and count are used only for
     * collection keys, where they select a window of the version-sorted files.
     */
    public List<Resource> get(PartitionAwareResourceKey key,
            int start,
            int count,
            RequestProcessingStats stats) throws EspressoException
    {
        try 
        {
        	_readWriteLock.readLock().lock();

            // Only keys in the schemata namespace can be served; anything else fails with an
            // unchecked exception.
            if (!key.getDbName().equals("schemata"))
            {
                throw new RuntimeException("dbName is not schemata, got " + key.getDbName());
            }
            List<Resource> responseList;
            switch(key.getResourceType())
            {
                case FULLY_SPECIFIED_RESOURCE:
                {
                    responseList = new ArrayList<Resource>(1);
                    // The key's string form is appended to the root path with no separator in
                    // between, followed by the .json suffix.
                    File fileName = new File(_staticConfig.getRootSchemaDirectory() + key.toString() + SCHEMA_FILE_SUFFIX);
                    if ( !fileName.exists())
                    {
                        throw new SchemaNotFoundException("Not found schema " + key.toString());
                    }

                    byte[] resourceBytes;
                    try
                    {
                        resourceBytes = FileUtils.readFileToByteArray(fileName);
                    } catch (IOException ioe) 
                    {
                        throw new EspressoException ("IOException caught", ioe);
                    }
                    // The file's modification time becomes the resource timestamp, and a CRC of
                    // its bytes becomes the etag, so the etag changes only when the content
                    // changes.
                    long timeStamp = fileName.lastModified();
                    String etag = BlobUtils.getCRC(resourceBytes);

                    responseList.clear();
                    responseList.add( new Resource(key.getPartitionUnawareKey(),
                            resourceBytes,
                            timeStamp,
                            etag,
                            1));
                    return responseList;
                }
                case COLLECTION:
                {
                    responseList = new ArrayList<Resource>(1);
                    // The collection key's URI form is appended to the root in the same way as the
                    // file case.
                    File dirName = new File(_staticConfig.getRootSchemaDirectory() + key.toUri());
                    if (dirName.exists() && dirName.isDirectory())
                    {
                        @SuppressWarnings("unchecked")
                        Iterator<File> fileIterator =  FileUtils.iterateFiles(dirName, new SuffixFileFilter(SCHEMA_FILE_SUFFIX),
                                TrueFileFilter.INSTANCE);
                        // An empty directory is reported as not found, the same as a missing one.
                        if ( !fileIterator.hasNext()){
                            throw new SchemaNotFoundException("no files in the directory: " + dirName);
                        }
                        ArrayList<PartitionAwareResourceKey> fileNames = new ArrayList<PartitionAwareResourceKey>();
                        
                        while(fileIterator.hasNext())
                        {
                            File file = fileIterator.next();
                            String filePath = file.getAbsolutePath();
                            // Example: with the root at /r, the file
                            // /r/schemata/document/MyDb/Person/3.json becomes the key path
                            // /schemata/document/MyDb/Person/3; substringBefore cuts at the first
                            // occurrence of .json.
                            String fileKey = StringUtils.substringBefore(StringUtils.substringAfter(filePath,_staticConfig.getRootSchemaDirectory().getAbsolutePath()), SCHEMA_FILE_SUFFIX);  //remove extension as it is unneeded.

                            try
                            {
                                // The new key inherits the request's maximum key-part count and
                                // partition id; a file whose path cannot form a key is printed and
                                // left out.
                                PartitionAwareResourceKey fullKey = new PartitionAwareResourceKey(PartitionUnawareResourceKey.fromURI(fileKey), key.getMaxKeyParts(), key.getPartitionId());
                                fileNames.add(fullKey);
                            } catch (Exception e) // catch any issue doing the key creation - print it out, recover and proceed
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        // Sort the keys by version (the last part of the uri)
                        PartitionAwareResourceKey[] fileKeysArray = new PartitionAwareResourceKey[fileNames.size()];
                        fileKeysArray = fileNames.toArray(fileKeysArray);
                        Arrays.sort(fileKeysArray, new Comparator<PartitionAwareResourceKey>()
                        {
                            public int compare(PartitionAwareResourceKey fileName1,
                                    PartitionAwareResourceKey fileName2)
                            {
                                String[] fileName1Split = fileName1.getKeyParts();
                                String[] fileName2Split = fileName2.getKeyParts();

                                int fileVersion1, fileVersion2;

                                // The last key part must parse as an integer; a non-numeric file
                                // name makes Arrays.sort, and therefore get, throw a
                                // NumberFormatException.
                                fileVersion1 = Integer.parseInt(fileName1Split[fileName1Split.length - 1]);
                                fileVersion2 = Integer.parseInt(fileName2Split[fileName2Split.length - 1]);

                                return fileVersion2-fileVersion1;  //sort in descending order
                            }
                        });

                        responseList.clear();
                        // Example: with three sorted keys, start 0 and count 1 reads only index 0,
                        // the highest version; count -1 reads all three; a start past the end
                        // reads nothing and returns an empty list.
                        int offset = count > 0 ? start + count : fileKeysArray.length;
                        offset = Math.min(offset, fileKeysArray.length);
                        for (int i = start; i < offset; ++i)
                        {
                            // Each selected key is fetched by a recursive get, which takes the
                            // reentrant read lock again, and the resource it returns is added to
                            // the list.
                            responseList.addAll(get(fileKeysArray[i], 0, 1, stats));
                        }
                    } else
                    {
                        throw new SchemaNotFoundException("path doesn't exist or is not a directory: " +dirName);
                    }
                }
                break;
                default:
                    // Key types other than these two produce a null list rather than an exception,
                    // so callers that index the result need a non-null list.
                    return null;
            }
            return responseList;
        } 
        finally
        {
        	_readWriteLock.readLock().unlock();
        }
    }

	@Override
	public TableSchema getTableSchemaById(Integer id) throws EspressoException {
		return null;
	}

	@Override
	public Integer getIdForTableSchema(String dbName, String tableName,
			int version) throws EspressoException {
		return null;
	}

	@Override
	public DBSchema getDBSchemaById(Integer id) throws EspressoException {
		return null;
	}

	@Override
	public Integer getIdForDBSchema(String dbName, int version)
			throws EspressoException {
		return null;
	}
	
}
