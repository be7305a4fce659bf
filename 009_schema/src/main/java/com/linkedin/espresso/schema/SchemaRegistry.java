/*
 * Stores database, table and document schemas as ZooKeeper nodes under paths of the form
 * /schemata/<kind>/..., and serves them through a store-style request interface plus typed
 * lookups. All reads go through get, which answers built-in bootstrap schemas first and otherwise
 * reads a single node or lists a collection, orders its entries by trailing version number,
 * highest first, and pages through them; the typed getters wrap get and use its first response.
 * Creates check the proposal against what is stored, give db and table schemas an integer id in a
 * separate id-mapping store, then write the node; deletes release that id, remove the node and
 * tell the registered listeners. Change callbacks arrive only after start subscribes this object
 * to the three kind subtrees, backfills ids for stored db and table schemas and replays a create
 * event for every stored key. Both stores share one ZooKeeper client, which only
 * shutdownSynchronously closes.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceSerializer;
import com.linkedin.espresso.common.api.ResourceType;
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
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.SchemaValidationException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.schema.impl.BootstrapSchemas;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaComparator;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.schema.impl.SchemaValidator;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ChainedPathZkSerializer;
import com.linkedin.helix.manager.zk.PathBasedZkSerializer;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.HelixPropertyListener;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.data.Stat;

/**
 * Serves both as the registry and as the property-store callback target; onDataCreate and
 * onDataDelete run for paths under the subtrees subscribed in start.
 */
public class SchemaRegistry implements EspressoSchemaRegistry, HelixPropertyListener
{
  public static final Logger logger = Logger.getLogger(SchemaRegistry.class);

  /**
   * Random value drawn once per instance in the constructor.
   */
  private final long _id;
  /**
   * Cache of previously seen schemas; onDataCreate uses it to find an older copy to retract and
   * onDataDelete to find what was removed. It is built with a reference to this registry.
   */
  private final InMemorySchemaCache _inMemCache;
  /**
   * One client shared by both property stores below; shutdownSynchronously closes it only after
   * stopping them.
   */
  private final ZkClient _zkclient;
  /**
   * Holds schema bodies keyed by path, such as /schemata/table/<db>/<table>/<version>, under the
   * configured root namespace.
   */
  private final ZkHelixPropertyStore<Resource> _helixSchemaStore;
  /**
   * Maps db and table schema keys to integer ids and back; the shown code never adds document
   * schemas to it.
   */
  private final ZkSchemaIdMappingStore _schemaIdMappingStore;
  /**
   * Receivers of schema create and delete notifications, iterated in registration order.
   */
  private final ArrayList<SchemaChangeListener> _schemaChangeListeners;
  /**
   * Set only after the first start finishes its setup; it keeps start from repeating that setup.
   */
  private final AtomicBoolean _isStarted = new AtomicBoolean(false);
  /**
   * Set together with _isStarted; isValid reports this flag.
   */
  private final AtomicBoolean _isValid = new AtomicBoolean(false);

  /**
   * Immutable settings built by Config.build, which has already normalized the namespace when the
   * mode is zk.
   */
  public static class StaticConfig
  {
    private final String _rootSchemaNamespace;
    private final long _refreshPeriodMs;
    private final String _zkAddress;
    private final String _mode;
    private final String[] _dbWhiteList;

    public StaticConfig(String rootSchemaNamespace,
                        long refreshPeriodMs,
                        String zkAddress,
                        String mode,
                        String[] dbWhiteList)
    {
      _rootSchemaNamespace = rootSchemaNamespace;
      _refreshPeriodMs = refreshPeriodMs;
      _zkAddress = zkAddress;
      _mode = mode;
      _dbWhiteList = dbWhiteList;
    }

    public String getRootSchemaNamespace()
    {
      return _rootSchemaNamespace;
    }

    public long getRefreshPeriodMs()
    {
      return _refreshPeriodMs;
    }

    public String getMode()
    {
      return _mode;
    }

    public String getZkAddress()
    {
      return _zkAddress;
    }

    /**
     * When built through Config, this array already has schemata in front of the names the caller
     * gave.
     */
    public String[] getDbWhiteList()
    {
      return _dbWhiteList;
    }
  }

  /**
   * Mutable builder with defaults; setters can be called in any order before build.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Default namespace without a leading slash; in zk mode build adds one.
     */
    private static String DEFAULT_TOP_LEVEL_DIRECTORY = "schemas_registry";
    /**
     * Default refresh period of one second.
     */
    private static int DEFAULT_REFRESH_PERIOD_MS = 1000;
    /**
     * Only this mode value makes build normalize the namespace.
     */
    private static String DEFAULT_MODE = "zk";
    private static String DEFAULT_ZK_ADDRESS = "localhost:2181";
    /**
     * Null means no whitelist has been set.
     */
    private static String[] DEFAULT_WHITELIST = null;

    private String _rootSchemaNamespace = DEFAULT_TOP_LEVEL_DIRECTORY;
    private long _refreshPeriodMs = DEFAULT_REFRESH_PERIOD_MS;
    private String _mode = DEFAULT_MODE;
    private String _zkAddress = DEFAULT_ZK_ADDRESS;
    private String[] _dbWhiteList = DEFAULT_WHITELIST;

    /**
     * Normalizes the root namespace only in zk mode; with any other mode it is passed on
     * unchanged. All other settings are copied as they are.
     */
    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      String normalizedNamespace = _rootSchemaNamespace;
      if (_mode.equals("zk"))
      {
        // Strips every leading slash so that exactly one can be added back, e.g.
        // //schemas_registry/ becomes schemas_registry/ and then /schemas_registry/.
        while (normalizedNamespace.startsWith("/"))
        {
          normalizedNamespace = normalizedNamespace.substring(1, normalizedNamespace.length());
        }
        normalizedNamespace = "/" + normalizedNamespace;
        // Removes the trailing separator and resolves . and .. segments, turning
        // /schemas_registry/ into /schemas_registry; a path that climbs above the root yields
        // null, which the log line below allows for.
        normalizedNamespace = FilenameUtils.normalizeNoEndSeparator(normalizedNamespace);
        System.out.println("normalizedNamespace=" + normalizedNamespace);
      }

      logger.info("SchemaRegistry Configuration is "
                  + "mode=\"" + _mode + "\", "
                  + "refreshPeriodMs=\"" + String.valueOf(_refreshPeriodMs) + "\", "
                  + "normalizedNamespace=\"" + (normalizedNamespace != null ? normalizedNamespace : "null") + "\", "
                  + "zkConnectString=\"" + (_zkAddress != null ? _zkAddress : "null") + "\"");
      return new StaticConfig(normalizedNamespace, _refreshPeriodMs, _zkAddress, _mode, _dbWhiteList);
    }

    public void setRefreshPeriodMs(long refreshPeriodMs)
    {
      _refreshPeriodMs = refreshPeriodMs;
    }

    public long getRefreshPeriodMs()
    {
      return _refreshPeriodMs;
    }

    public void setRootSchemaNamespace(String rootSchemaNamespace)
    {
      _rootSchemaNamespace = rootSchemaNamespace;
    }

    public String getRootSchemaNamespace()
    {
      return _rootSchemaNamespace;
    }

    public String getZkAddress()
    {
      return _zkAddress;
    }

    public void setZkAddress(String zkAddress)
    {
      _zkAddress = zkAddress;
    }

    public String getMode()
    {
      return _mode;
    }

    public void setMode(String mode)
    {
      _mode = mode;
    }

    public String[] getDbWhiteList()
    {
      return _dbWhiteList;
    }

    /**
     * Stores a new array with schemata in front of the caller's names, so {a, b} becomes
     * {schemata, a, b} and the caller's array is left as it was. A null argument clears the
     * whitelist.
     */
    public void setDbWhiteList(String[] dbWhiteList)
    {
      if (dbWhiteList != null)
      {
        // One extra slot holds schemata at index 0, and each caller entry moves up by one.
        _dbWhiteList = new String[dbWhiteList.length + 1];
        _dbWhiteList[0] = "schemata";
        for (int i = 0; i < dbWhiteList.length; ++i)
        {
          _dbWhiteList[i + 1] = dbWhiteList[i];
        }
      }
      else
      {
        _dbWhiteList = dbWhiteList;
      }
    }
  }

  /**
   * Wires two property stores onto one client: schema nodes under rootNamespace and id mappings
   * under rootNamespace/schema_id_mapping. The kind root nodes and the callback subscriptions are
   * set up later by start.
   */
  public SchemaRegistry(String rootNamespace, String zkServers, String[] dbWhiteList)
  {
    String schemaIdMappingPath = rootNamespace + "/" + "schema_id_mapping";

    // Paths under the id-mapping path are serialized as ZNRecords and every other path with the
    // resource serializer, so one client can serve both stores.
    PathBasedZkSerializer zkSerializer = ChainedPathZkSerializer.builder(new ResourceSerializer.ZkResourceSerializer())
                                                                 .serialize(schemaIdMappingPath, new ZNRecordSerializer())
                                                                 .build();

    // Session and connection timeouts of 30 and 60 seconds.
    _zkclient = new ZkClient(zkServers, 30000, 60000, zkSerializer);
    ZkBaseDataAccessor<Resource> schemaStoreAccessor = new ZkBaseDataAccessor<Resource>(_zkclient);
    // The root namespace is both the store's base path and its only subscribed path.
    _helixSchemaStore = new ZkHelixPropertyStore<Resource>(schemaStoreAccessor, rootNamespace, Arrays.asList(rootNamespace));

    ZkBaseDataAccessor<ZNRecord> idMappingStoreAccessor = new ZkBaseDataAccessor<ZNRecord>(_zkclient);
    _schemaIdMappingStore = new ZkSchemaIdMappingStore(new ZkHelixPropertyStore<ZNRecord>(idMappingStoreAccessor,
                                                                                          schemaIdMappingPath,
                                                                                          Arrays.asList(schemaIdMappingPath)));
    _id = new Random().nextLong();
    _schemaChangeListeners = new ArrayList<SchemaChangeListener>();

    // Created after every other field is set, since it receives this registry.
    _inMemCache = new InMemorySchemaCache(this);
  }

  /**
   * Start 0 with count -1 means no paging, so every matching schema is returned.
   */
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats)
  {
    return get(request, 0, -1, stats);
  }

  /**
   * Serves only keys in the schemata database. A fully specified key gives one response and a
   * collection key gives one response per selected version. Outcomes are reported as response
   * codes; only EspressoException is turned into a response here.
   */
  @Override
  public List<StoreResponse> get(StoreRequest request, int start, int count,
          RequestProcessingStats stats)
  {
    List<StoreResponse> responseList = new ArrayList<StoreResponse>();

    PartitionAwareResourceKey key = request.getKey();
    try
    {
      // Every schema key lives in the schemata database, so any other database name gets
      // SCHEMA_BAD.
      if (key.getDbName().equals("schemata") == false)
      {
        responseList.add(new StoreResponse(OperationResult.SCHEMA_BAD, key));
        return responseList;
      }

      // Built-in schemas take precedence over stored ones: a match by URI is returned as is,
      // without reading ZooKeeper.
      Resource bootstrapSchemaResource = BootstrapSchemas.getInstance().getBootstrapResource(key.toUri());
      if (bootstrapSchemaResource != null)
      {
        responseList.add(new StoreResponse(bootstrapSchemaResource, OperationResult.SUCCESS, -1, key));
        return responseList;
      }
      switch(key.getResourceType())
      {
        case FULLY_SPECIFIED_RESOURCE:
          Resource resource = null;
          // Filled in by the read so that the node's modification time can become the resource
          // timestamp.
          Stat stat = new Stat();
          try
          {
            // A missing node shows up either as null or as ZkNoNodeException, and both lead to
            // SCHEMA_NOT_FOUND below.
            resource = _helixSchemaStore.get(key.toString(), stat, 0);
          }
          catch(ZkNoNodeException e)
          {
            // resource == null
          }
          catch(Exception e)
          {
            // Any other read failure ends the request with SCHEMA_ACCESS_ERROR carrying the cause.
            responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,key,e));
            return responseList;
          }
          if(resource != null)
          {
            // Timestamp and etag both come from the stored node: the modification time from the
            // Stat and a CRC of the value bytes.
            long timeStamp = stat.getMtime();
            String etag = BlobUtils.getCRC(resource.getValue());
            responseList.clear();
            // The returned resource uses the partition-unaware form of the request key and a fixed
            // final argument of 1.
            responseList.add(new StoreResponse(new Resource(key.getPartitionUnawareKey(),
                                                            resource.getValue(),
                                                            timeStamp ,
                                                            etag,
                                                            1),
                                               OperationResult.SUCCESS,
                                               -1,
                                               key));
          }
          else
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND,key));
          }
          break;
        case COLLECTION:
          // The key's URI is the path prefix; its leaf keys plus any bootstrap keys starting with
          // it make up the collection.
          String prefix = key.toUri();
          List<String> propertyNames = null;
          try
          {
            propertyNames = getSchemaKeys(prefix);
          }
          catch (Exception e)
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,key,e));
            return responseList;
          }
          // A prefix that does not exist and an empty listing both report SCHEMA_NOT_FOUND.
          if (propertyNames == null || propertyNames.size() == 0)
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND,key));
            return responseList;
          }

          ArrayList<PartitionAwareResourceKey> fileNames = new ArrayList<PartitionAwareResourceKey>();
          for(String propertyName : propertyNames)
          {
            try
            {
              // Each listed path is rebuilt with the request's key-part limit and partition, and
              // only paths that resolve as fully specified are kept, so parent or intermediate
              // paths drop out.
              PartitionAwareResourceKey fullKey =
                  new PartitionAwareResourceKey(PartitionUnawareResourceKey.fromURI(propertyName),
                                                key.getMaxKeyParts(),
                                                key.getPartitionId());
              if (fullKey.getResourceType() == ResourceType.FULLY_SPECIFIED_RESOURCE)
              {
                fileNames.add(fullKey);
              }
            }
            catch (Exception e)
            {
              // Ignore this resource
              e.printStackTrace();
            }
          }
          // Every listed path either failed to parse or was not fully specified.
          if(fileNames.size() == 0)
          {
            responseList.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND,key));
          }
          else
          {
            PartitionAwareResourceKey[] fileKeysArray = new PartitionAwareResourceKey[fileNames.size()];
            fileKeysArray = fileNames.toArray(fileKeysArray);
            // Orders keys by their last part read as an integer, highest first, so versions 1, 3,
            // 2 come out as 3, 2, 1.
            Arrays.sort(fileKeysArray, new Comparator<PartitionAwareResourceKey>()
            {
              @Override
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

            // End index of the page: start+count when count is positive, otherwise the whole list.
            // With 5 keys, start 0 and count 1 give end 1, so only the highest version is fetched;
            // count -1 gives end 5.
            int offset = (count > 0) ? (start + count) : fileKeysArray.length;
            // Clamps the end so that a page running past the list stops at its last key; a start
            // at or past the end produces no responses.
            offset = Math.min(offset, fileKeysArray.length);

            for(int i = start;i < offset;i++)
            {
              // Each selected key goes back through the fully specified branch or the bootstrap
              // shortcut, so a node that has vanished adds a SCHEMA_NOT_FOUND entry instead of
              // aborting the page.
              responseList.addAll(get(new StoreRequest(fileKeysArray[i], null, null, null, this),0,1, stats));
            }
          }
          break;
        // Any other resource type adds no response and leaves the list empty.
        default:
          break;
      }
    }
    catch (EspressoException e)
    {
      // Drops any partial results so the caller sees a single ERROR response.
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR,key,e));
    }
    return responseList;
  }

  /**
   * Batch reads are not offered; the caller gets one UNSUPPORTED response with no key.
   */
  public List<StoreResponse> multiget(List<StoreRequest> request, List<Condition> conditions,
          RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  /**
   * Queries are not offered; the result holds one UNSUPPORTED response and 0 as its second
   * argument.
   */
  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest, long millisecondTimeout,
          long maxNumberResults, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return new SearchResults<StoreResponse>(responses, 0);
  }

  /**
   * Head requests, paged or not, are answered with UNSUPPORTED.
   */
  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  public List<StoreResponse> head(StoreRequest request, int start, int count,
          RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions,
          RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  /**
   * Dispatches on the key's table name (db, table or document) to the matching create method. The
   * proposal is stamped with the current time, a CRC of the request bytes as etag and the caller's
   * schemaVersion. Each schema exception becomes its own response code instead of being thrown.
   */
  @Override
  public StoreResponse create(StoreRequest request, int schemaVersion, RequestProcessingStats stats)
  {
    PartitionAwareResourceKey key  = request.getKey();
    try
    {
      byte[] value =  request.getData();
      if (key.getTableName().equals("db"))
      {
        // Db schemas take the partition-unaware key; the table and document branches below pass
        // the partition-aware key as it is.
        DBSchemaImpl proposedDBSchema = new DBSchemaImpl(key.getPartitionUnawareKey(),
                                                         value,
                                                         System.currentTimeMillis(),
                                                         BlobUtils.getCRC(value),
                                                         schemaVersion);
        DBSchemaImpl dbSchema = createDBSchema(proposedDBSchema);
        // Wraps the proposal object returned by createDBSchema, whose timestamp is the stored
        // node's modification time when a write took place.
        return new StoreResponse(dbSchema, OperationResult.SUCCESS, -1, key);
      }
      else if (key.getTableName().equals("table"))
      {
        TableSchemaImpl proposedTableSchema = new TableSchemaImpl(key,
                                                                  value,
                                                                  System.currentTimeMillis(),
                                                                  BlobUtils.getCRC(value),
                                                                  schemaVersion);
        TableSchemaImpl tableSchema = createTableSchema(proposedTableSchema);
        return new StoreResponse(tableSchema, OperationResult.SUCCESS, -1, key);
      }
      else if (key.getTableName().equals("document"))
      {
        DocumentSchemaImpl proposedDocumentSchema = new DocumentSchemaImpl(key,
                                                                           value,
                                                                           System.currentTimeMillis(),
                                                                           BlobUtils.getCRC(value),
                                                                           schemaVersion);
        DocumentSchemaImpl documentSchema = createDocumentSchema(proposedDocumentSchema);
        return new StoreResponse(documentSchema, OperationResult.SUCCESS, -1, key);
      }
      else
      {
        // Any other table name is refused with UNSUPPORTED; the Throwable only carries the
        // message.
        Throwable t = new Throwable("Unsupported schema type '" + key.getTableName() +
                                    "' not one of " +
                                    "db" + ", " +
                                    "table" + " or " +
                                    "document");
        return new StoreResponse(OperationResult.UNSUPPORTED,key,t);
      }
    }
    catch (EspressoSchemaParseException e)
    {
      // Parse failures map to SCHEMA_BAD, and so do validation failures, which the create methods
      // rewrap as parse exceptions.
      return new StoreResponse(OperationResult.SCHEMA_BAD,key,e);
    }
    catch (SchemaAlreadyExistsException e)
    {
      return new StoreResponse(OperationResult.SCHEMA_ALREADY_EXISTS,key,e);
    }
    catch (SchemaStoreAccessException e)
    {
      // Id allocation and write failures from the create methods arrive here.
      return new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,key,e);
    }
    catch (SchemaValidationException e)
    {
      // A validation exception that arrives unwrapped also counts as a bad schema.
      return new StoreResponse(OperationResult.SCHEMA_BAD,key,e);
    }
    catch (EspressoException e)
    {
      // Any other EspressoException maps to the generic ERROR.
      return new StoreResponse(OperationResult.ERROR,key,e);
    }
  }

  /**
   * Batch creates are not offered and get one UNSUPPORTED response.
   */
  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  /**
   * Updates are refused with a single UNSUPPORTED response that carries no key.
   */
  @Override
  public StoreResponse update(StoreRequest request, RequestProcessingStats stats)
  {
    return new StoreResponse(OperationResult.UNSUPPORTED);
  }

  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  /**
   * Removes one stored schema node after reading it, releases its id for db and table schemas, and
   * then tells every listener. Built-in schemas cannot be removed.
   */
  @Override
  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats)
  {
    PartitionAwareResourceKey key  = request.getKey();
    List<StoreResponse> responses = null;

    // Check if bootstrap schema
    Resource bootstrapSchemaResource = BootstrapSchemas.getInstance().getBootstrapResource(key.toUri());
    // Built-in schemas are refused with INVALID_REQUEST before the store is touched.
    if (bootstrapSchemaResource != null)
    {
      responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.INVALID_REQUEST));
      return responses;
    }
    // Reads without paging, so a collection key returns every version it covers.
    responses = get(request, stats);
    // Only a read that yields exactly one response goes further; a key that matches several
    // versions gets the whole listing back and nothing is removed.
    if(responses.size() != 1)
    {
      return responses;
    }

    EspressoSchema existingSchema = null;
    if(responses.size() == 1)
    {
      // Takes the single response out, leaving the list empty for the DELETED or error response
      // added later.
      StoreResponse response = responses.remove(0);
      if (response.getOperationResult() != OperationResult.SUCCESS)
      {
        // Not-found is reported without the key; every other failure becomes ERROR with the key.
        if(response.getOperationResult() == OperationResult.SCHEMA_NOT_FOUND)
        {
          responses.clear();
          responses.add(new StoreResponse(OperationResult.SCHEMA_NOT_FOUND));
          return responses;
        }
        response = new StoreResponse(OperationResult.ERROR, key);
        responses.clear();
        responses.add(response);
        return responses;
      }
      // Parsing the existing schema gives listeners a copy of what was removed; ids are released
      // only for db and table keys, since the document create path allocates none.
      try
      {
        if (key.getTableName().equals("db"))
        {
          existingSchema = DBSchemaImpl.fromResource(response.getResource());
          _schemaIdMappingStore.releaseIdForSchemaKey(key.toString(), "db");
        }
        else if (key.getTableName().equals("table"))
        {
          existingSchema = TableSchemaImpl.fromResource(response.getResource());
          _schemaIdMappingStore.releaseIdForSchemaKey(key.toString(), "table");
        }
        else if (key.getTableName().equals("document"))
        {
          existingSchema = DocumentSchemaImpl.fromResource(response.getResource());
        }
      }
      catch (Exception e)
      {
        // A parse or release failure is only logged and the delete still goes ahead, possibly with
        // existingSchema still null.
        logger.error(e);
      }
    }

    try
    {
      // Removes by the request key's string form, the same path the read above used.
      _helixSchemaStore.remove(key.toString(), 0);
      responses.add(new StoreResponse(OperationResult.DELETED,key));

      // Inform listeners
      for (SchemaChangeListener listener : _schemaChangeListeners)
      {
        try
        {
          // Listeners hear about the delete only after the node is gone; an exception from one is
          // logged and does not stop the others.
          listener.notifyDeleteSchema(existingSchema);
        }
        catch (Exception e)
        {
          logger.error(e);
        }
      }
    }
    catch(Exception e)
    {
      // A failed removal replaces the DELETED response with ERROR, and listeners are not told.
      responses.clear();
      responses.add(new StoreResponse(OperationResult.ERROR, key,e));
    }
    return responses;
  }

  /**
   * Batch deletes are not offered and get one UNSUPPORTED response.
   */
  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions,
          RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED)) ;
    return responses;
  }

  /**
   * Bulk puts are ignored and report 0.
   */
  public long batchput(StoreRequest request, RequestProcessingStats stats)
  {
    return 0;
  }

  /**
   * Null is ignored. A listener added after the first start misses the core schemas that
   * bootstrapAllListeners sends, unless bootstrapListener is called for it.
   */
  @Override
  public void registerListener(SchemaChangeListener listener)
  {
    if(null != listener)
    {
      _schemaChangeListeners.add(listener);
    }
  }

  /**
   * When a cached copy is older than the current schema, listeners first get a delete for the
   * cached copy and then the current schema: a cached timestamp of 100 and a current one of 200
   * give notifyDeleteSchema(cached) and then notifySchema(current). With no cached copy, or a
   * cached copy that is not older, only notifySchema is sent. Listener exceptions reach the
   * caller.
   */
  private void notifyListeners(EspressoSchema cachedSchema, EspressoSchema curSchema)
  {
    // cached will be null if this is the first instance
    if (cachedSchema != null && cachedSchema.getTimestamp() < curSchema.getTimestamp())
    {
      logger.info("Firing an extra DeleteSchema notification because lastModification timestamp changes. " +
          "SchemaKey: " + curSchema.getPartitionAwareResourceKey() + ", cached: " + cachedSchema.getTimestamp() + ", cur: " + curSchema.getTimestamp());
      for (SchemaChangeListener listener : _schemaChangeListeners)
      {
        listener.notifyDeleteSchema(cachedSchema);
      }
    }
    // schema change listener triggers for create and update
    for (SchemaChangeListener listener : _schemaChangeListeners)
    {
      listener.notifySchema(curSchema);
    }
  }

  /**
   * Content changes are only logged; listeners are told about schemas through the create and
   * delete callbacks.
   */
  public void onDataChange(String key)
  {
    logger.info("On change schema: " + key);
  }

  /**
   * Rebuilds the schema stored at a newly seen path and passes it to listeners together with any
   * cached copy. Only fully specified keys under the three kinds lead to notifications, because
   * parent paths fall through the switch. Every failure is logged and not thrown, so callers such
   * as fireListeners carry on.
   */
  public void onDataCreate(String key)
  {
    logger.info("On create schema: " + key);
    Resource resource = null;
    Stat stat = new Stat();
    try {

      // Parsed before the prefix checks, so a malformed key ends up in the outer handler and is
      // logged.
      PartitionUnawareResourceKey partUnawareKey = PartitionUnawareResourceKey.fromURI(key);
      if (key.startsWith("/schemata/db"))
      {
        // create full key
        PartitionAwareResourceKey partAwareKey = new PartitionAwareResourceKey(partUnawareKey, 2, 0);
        switch(partAwareKey.getResourceType())
        {
          case FULLY_SPECIFIED_RESOURCE:
            try
            {
              resource = _helixSchemaStore.get(key, stat, 0);
            }
            catch(ZkNoNodeException e)
            {
              // resource == null
            }
            // A key with no stored node is logged and skipped, so no listener hears about it.
            if(resource == null)
            {
              logger.error("No db schema found for " + key);
              return;
            }

            // Etag is a CRC of the stored bytes, the same derivation get uses.
            String etag = BlobUtils.getCRC(resource.getValue());
            try
            {
              logger.info("Notify listeners on create db schema: " + key);
              // Timestamp is the node's modification time, and the final argument is the same
              // fixed 1 that get uses.
              DBSchemaImpl dbSchema = new DBSchemaImpl(partAwareKey, resource.getValue(),stat.getMtime(), etag, 1);
              // dbSchema is used to fetch cached dbSchema if exists.
              DBSchemaImpl cachedDbSchema = (DBSchemaImpl) _inMemCache.getDBSchema(dbSchema.getName());
              notifyListeners(cachedDbSchema, dbSchema);
            }
            catch (EspressoSchemaParseException e)
            {
              logger.error("Encountered Espresso Schema Parse Exception constructing dbSchema " + key, e);
              return;
            }
          break;
        }
      }
      else if (key.startsWith("/schemata/table"))
      {
        // Table keys allow three key parts: db, table name and version.
        PartitionAwareResourceKey partAwareKey = new PartitionAwareResourceKey(partUnawareKey, 3, 0);
        switch(partAwareKey.getResourceType())
        {
          case FULLY_SPECIFIED_RESOURCE:
            try
            {
              resource = _helixSchemaStore.get(key, stat, 0);
            }
            catch(ZkNoNodeException e)
            {
              // resource == null
            }
            if(resource == null)
            {
              logger.error("No table schema found for " + key);
              return;
            }

            String etag = BlobUtils.getCRC(resource.getValue());
            try
            {
              logger.info("Notify listeners on create table schema: " + key);
              TableSchemaImpl tabSchema = new TableSchemaImpl(partAwareKey,
                                                              resource.getValue(),
                                                              stat.getMtime(),
                                                              etag,
                                                              1);

              // tabschema is used to fetch cached tableSchema if exists.
              TableSchemaImpl cachedTabSchema = (TableSchemaImpl)
                  _inMemCache.getTableSchema(tabSchema.getDBName(), tabSchema.getName());
              notifyListeners(cachedTabSchema, tabSchema);
            }
            catch (EspressoSchemaParseException e)
            {
              logger.error("Encountered Espresso Schema Parse Exception while constructing tableSchema " + key, e);
              return;
            }
          break;
        }
      }
      else if (key.startsWith("/schemata/document"))
      {
        // Document keys also allow three parts: db, schema name and version.
        PartitionAwareResourceKey partAwareKey = new PartitionAwareResourceKey(partUnawareKey, 3, 0);
        switch(partAwareKey.getResourceType())
        {
          case FULLY_SPECIFIED_RESOURCE:
            try
            {
              resource = _helixSchemaStore.get(key, stat, 0);
            }
            catch(ZkNoNodeException e)
            {
              // resource == null
            }
            if(resource == null)
            {
              logger.error("No document schema found for " + key);
              return;
            }

            String etag = BlobUtils.getCRC(resource.getValue());
            try
            {
              logger.info("Notify listeners on create document schema: " + key);

              DocumentSchemaImpl docSchema = new DocumentSchemaImpl(partAwareKey, resource.getValue(), stat.getMtime(), etag, 1);
              // docSchema is used to fetch cached docSchema if exists.
              DocumentSchemaImpl cachedDocSchema = (DocumentSchemaImpl)
                      _inMemCache.getDocumentSchemaByVersion(docSchema.getDbName(), docSchema.getName(), docSchema.getVersion());
              notifyListeners(cachedDocSchema, docSchema);
            }
            catch (EspressoSchemaParseException e)
            {
              logger.error("Encountered Espresso Schema Parse Exception while constructing docSchema " + key, e);
              return;
            }
          break;
        }
      }
      else
      {
        // Paths that start with none of the three kind prefixes are only logged.
        logger.warn("Invalid schema key: " + key);
      }
    } catch (Exception e) {
      // Catches everything, including listener exceptions raised in notifyListeners, so one bad
      // key does not stop a replay.
      logger.error("fail to notify listeners on create schema: " + key, e);
    }
  }

  /**
   * Listeners are told only when the cache still holds a schema for the deleted path; otherwise
   * the event is just logged. The store is not read, since the node is already gone.
   */
  public void onDataDelete(String key)
  {
    logger.info("On delete schema: " + key);
    EspressoSchema schema = _inMemCache.getValue(key);
    if(schema != null)
    {
      for (SchemaChangeListener listener : _schemaChangeListeners)
      {
        listener.notifyDeleteSchema(schema);
      }
    }
  }

  /**
   * Gives every fully specified key under the prefix an id, allocating one only when the lookup
   * finds none, so repeated runs keep existing ids. Keys that fail to parse are logged and
   * skipped.
   */
  private void bootstrapSchemaIdMapping(String key, int maxKeyParts, String namespace)
      throws PropertyStoreException
  {
    List<String> keys = getSchemaKeys(key);
    Integer id = null;

    // Remove .svn entries from the key list
    Iterator<String> iter = keys.iterator();
    // Paths containing /.svn are dropped before any id is assigned.
    while(iter.hasNext())
    {
      String eachKey = iter.next();
      if (eachKey.indexOf("/.svn") != -1)
      {
        iter.remove();
      }
    }

    // Sorted order will ensure version mapping is assigned in ascending order
    Collections.sort(keys, new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        // Plain lexicographic order: /schemata/db/a/1 comes before /schemata/db/b/1, so ids are
        // handed out in that order.
        return o1.compareTo(o2);
      }
    });

    for (String eachKey : keys)
    {
      // A .json suffix is cut at the last dot, so /schemata/db/a/1.json becomes /schemata/db/a/1
      // before parsing and id lookup.
      if (eachKey.endsWith(".json"))
      {
        eachKey = eachKey.substring(0, eachKey.lastIndexOf('.'));
      }
      try
      {
        PartitionUnawareResourceKey partUnawareKey = PartitionUnawareResourceKey.fromURI(eachKey);
        PartitionAwareResourceKey partAwareKey = new PartitionAwareResourceKey(partUnawareKey, maxKeyParts, 0);
        switch (partAwareKey.getResourceType())
        {
          case FULLY_SPECIFIED_RESOURCE:
            // If the plain lookup finds no id, the three-argument form with true is called, the
            // form the create methods use to obtain an id.
            id = _schemaIdMappingStore.getIdForSchemaKey(eachKey, namespace);
            if (id == null)
            {
              id = _schemaIdMappingStore.getIdForSchemaKey(eachKey, namespace, true);
              logger.info("bootstrap schema id mapping for key:" + eachKey + ", id:" + id);
            }
            break;
          default:
            break;
        }
      }
      catch(Exception e)
      {
        // One bad key is skipped, and the rest still get their ids.
        logger.warn("Fail to parse key in bootstrap schema id mapping:" + eachKey + "\nexception:" + e);
        continue;
      }
    }
  }

  /**
   * On the first successful call it bootstraps listeners, creates the three kind roots, subscribes
   * this object to them and backfills ids for db and table schemas. Every call, the first or a
   * later one, then replays onDataCreate for all stored keys, and isValid calls start on each
   * check. Synchronized so that concurrent callers cannot run the setup twice.
   */
  @Override
  public synchronized void start() throws Exception
  {
    if(!_isStarted.get())
    {
      // Runs before any subscription, so listeners get the core schemata schemas before any
      // replayed or live event.
      bootstrapAllListeners();

      // bootstrap schema id mapping
      String key = "/schemata/db";
      // A persistent root node with no data is created for the kind before this object subscribes
      // to it.
      _helixSchemaStore.create(key, null, AccessOption.PERSISTENT);
      _helixSchemaStore.subscribe(key, this);

      // Db keys use a two-part limit here; table keys use three below.
      bootstrapSchemaIdMapping(key, 2, "db");
      key = "/schemata/table";
      _helixSchemaStore.create(key, null, AccessOption.PERSISTENT);
      _helixSchemaStore.subscribe(key, this);

      bootstrapSchemaIdMapping(key, 3, "table");
      // Document schemas are subscribed but get no id backfill.
      key = "/schemata/document";
      _helixSchemaStore.create(key, null, AccessOption.PERSISTENT);
      _helixSchemaStore.subscribe(key, this);
      // The flags are set only after every setup step has succeeded; an earlier exception leaves
      // both false, so a later call runs the setup again.
      _isStarted.set(true);
      _isValid.set(true);
    }

    // Runs on every call, so each start or isValid call sends listeners a create event for every
    // stored schema.
    fireListeners("/schemata/db");
    fireListeners("/schemata/table");
    fireListeners("/schemata/document");
  }

  /**
   * Passes each stored leaf key, and each bootstrap key under the prefix, to onDataCreate without
   * its .json suffix. onDataCreate logs its own failures, so one bad key does not stop the rest.
   */
  private void fireListeners(String prefix)
  {
    List<String> keys = getSchemaKeys(prefix);
    for (String eachKey : keys)
    {
      if (eachKey.endsWith(".json"))
      {
        eachKey = eachKey.substring(0, eachKey.lastIndexOf('.'));
      }
      onDataCreate(eachKey);
    }
  }

  /**
   * Stops both stores before closing the client they share.
   */
  @Override
  public void shutdownSynchronously()
  {
    logger.info("Closing zkclient in SchemaRegistry.");
    _helixSchemaStore.stop();
    _schemaIdMappingStore.stop();
    _zkclient.close();
  }

  /**
   * Checks the proposal against the current db schema of the same name, then allocates an id for
   * name and version, writes the node and reads it back for its modification time. Every
   * successful path returns the proposal object itself.
   */
  @Override
  public DBSchemaImpl createDBSchema(DBSchemaImpl proposedDBSchema) throws EspressoException
  {
    // First, we fetch the current DBSchema (if any) and ensure that the proposed
    // DBSchema is consistent with it.
    DBSchema currentDBSchema = null;
    try
    {
      // Only SchemaNotFoundException is absorbed here; any other exception from the lookup reaches
      // the caller.
      currentDBSchema = getDBSchema(proposedDBSchema.getName());
    }
    catch (SchemaNotFoundException nfe)
    {
      // Not yet defined, so just continue with null value to proceed.
    }
    // Validate schema
    try
    {
      // Returning early also skips id allocation and the timestamp update, so the proposal keeps
      // the timestamp it was built with.
      boolean needToWrite = SchemaValidator.checkCreateDBSchema(currentDBSchema, proposedDBSchema);
      if (!needToWrite)
      {
        // Identical schema already exists, so nothing more to do.
        return proposedDBSchema;
      }
    }
    catch (SchemaValidationException sve)
    {
      // Rewrapped as a parse exception, which create maps to SCHEMA_BAD.
      throw new EspressoSchemaParseException("Failed to validate DB schema " + proposedDBSchema.getName()
          + " version " + proposedDBSchema.getVersion(), sve);
    }

    String propertyName = proposedDBSchema.getKey().toString();

    // create id mapping for db schema
    {
      // The id key has the form /schemata/db/<name>/<version>, e.g. /schemata/db/mydb/2, the same
      // form getIdForDBSchema builds.
      String key = "/schemata/db/" + proposedDBSchema.getName() + "/" + proposedDBSchema.getVersion();
      Integer id = null;
      try
      {
        // Passing true asks for an id to be assigned when none exists; an IdGeneratorException
        // counts the same as a null id.
        id = _schemaIdMappingStore.getIdForSchemaKey(key, "db", true);
      }
      catch(IdGeneratorException e)
      {
        // fall through(id == null)
      }
      if(id == null)
      {
        // The id is secured before the write, so no write is attempted without one.
        throw new SchemaStoreAccessException("fail to generate id for db schema:" + propertyName);
      }
    }

    Stat stat  = new Stat();
    try
    {
      // The read after the write only fills the Stat; the object it returns is not used.
      _helixSchemaStore.set(propertyName, proposedDBSchema, AccessOption.PERSISTENT);
      _helixSchemaStore.get(propertyName, stat, 0);
    }
    catch (Exception e)
    {
      throw new SchemaStoreAccessException("fail to create db schema:" + propertyName,e);
    }

    // Replaces the creation time stamped in create with the node's modification time.
    long lastModifiedTime = stat.getMtime();
    proposedDBSchema.setTimestamp(lastModifiedTime);
    return proposedDBSchema;
  }

  /**
   * Follows the same steps as createDBSchema with a table-level id key, but the written node is
   * not read back, so the proposal keeps the timestamp it came with. The validator also receives
   * this registry.
   */
  @Override
  public TableSchemaImpl createTableSchema(TableSchemaImpl proposedTableSchema)
      throws EspressoException
  {
    // First, we fetch the current TableSchema (if any) and ensure that the proposed
    // TableSchema is consistent with it.
    TableSchema currentTableSchema = null;
    try
    {
      // Looks up by db and table name without a version; only SchemaNotFoundException is absorbed.
      currentTableSchema = getTableSchema(proposedTableSchema.getDBName(), proposedTableSchema.getName());
    }
    catch (SchemaNotFoundException nfe)
    {
      // Not yet defined, so just continue with null value to proceed.
    }
    // Validate schema
    try
    {
      boolean needToWrite = SchemaValidator.checkCreateTableSchema(currentTableSchema, proposedTableSchema, this);
      if (!needToWrite)
      {
        // Identical schema already exists, so nothing more to do.
        return proposedTableSchema;
      }
    }
    catch (SchemaValidationException sve)
    {
      throw new EspressoSchemaParseException("Failed to validate table schema " + proposedTableSchema.getName()
          + " version " + proposedTableSchema.getVersion(), sve);
    }

    String propertyName = proposedTableSchema.getKey().toString();

    // create schema id mapping
    {
      // The id key has the form /schemata/table/<db>/<table>/<version>, e.g.
      // /schemata/table/mydb/members/1.
      String key = "/schemata/table/" + proposedTableSchema.getDBName() +
          "/" + proposedTableSchema.getName() + "/" + proposedTableSchema.getVersion();
      Integer id = null;
      try
      {
        // As for db schemas, true allocates an id when none exists, and a generator failure counts
        // as no id.
        id = _schemaIdMappingStore.getIdForSchemaKey(key, "table", true);
      }
      catch(IdGeneratorException e)
      {
        // fall through(id == null)
      }
      if(id == null)
      {
        throw new SchemaStoreAccessException("fail to generate id for table schema:" + propertyName);
      }
    }

    try
    {
      _helixSchemaStore.set(propertyName, proposedTableSchema, AccessOption.PERSISTENT);
    }
    catch (Exception e)
    {
      throw new SchemaStoreAccessException("fail to create table schema:" + propertyName, e);
    }
    return proposedTableSchema;
  }

  /**
   * Checks the proposal against both the stored schema of the same version and the latest one,
   * then writes the node. No id is allocated, and the timestamp stays as given.
   */
  @Override
  public DocumentSchemaImpl createDocumentSchema(
      DocumentSchemaImpl proposedDocumentSchema) throws EspressoException
  {
    // First, we fetch the previous and latest DocumentSchema (if any) and ensure that the proposed
    // DocumentSchema is consistent with it.
    DocumentSchema latestDocumentSchema = null;
    DocumentSchema versionDocumentSchema = null;
    try
    {
      // Each lookup absorbs only its own not-found, so a missing exact version can still be
      // checked against an existing latest schema.
      versionDocumentSchema = getDocumentSchemaByVersion(
          proposedDocumentSchema.getDbName(),
          proposedDocumentSchema.getName(),
          proposedDocumentSchema.getVersion());

    }
    catch (SchemaNotFoundException nfe)
    {
      // Not yet defined, so just continue with null value to proceed.
    }
    try
    {
      latestDocumentSchema = getLatestDocumentSchema(proposedDocumentSchema.getDbName(), proposedDocumentSchema.getName());
    }
    catch (SchemaNotFoundException nfe)
    {
      // Not yet defined, so just continue with null value to proceed.
    }
    // Validate schema
    try
    {
      // Either schema passed here may be null when its lookup found nothing.
      boolean needToWrite = SchemaValidator.checkUpgradeDocumentSchema(versionDocumentSchema, latestDocumentSchema, proposedDocumentSchema);
      if (!needToWrite)
      {
        // Identical schema already exists, so nothing more to do.
        return proposedDocumentSchema;
      }
    }
    catch (SchemaValidationException sve)
    {
      throw new EspressoSchemaParseException("Failed to validate document schema " + proposedDocumentSchema.getName()
          + " version " + proposedDocumentSchema.getVersion(), sve);
    }

    String propertyName = proposedDocumentSchema.getKey().toString();

    try
    {
      // Any write failure becomes SchemaStoreAccessException, which create maps to
      // SCHEMA_ACCESS_ERROR.
      _helixSchemaStore.set(propertyName, proposedDocumentSchema, AccessOption.PERSISTENT);
      return proposedDocumentSchema;
    }
    catch (Exception e)
    {
      throw new SchemaStoreAccessException("Could not set property: " + propertyName, e);
    }
  }

  /**
   * Builds the key schemata/db/<dbName> with a two-part limit and uses only the first response of
   * get. Any response without a resource, whether not found, an access error or a rejection,
   * becomes SchemaNotFoundException.
   */
  @Override
  public DBSchemaImpl getDBSchema(String dbName) throws EspressoException
  {
    String[] fileURI = {dbName};

    PartitionUnawareResourceKey dbSchemaResourceBaseKey =
        new PartitionUnawareResourceKey("schemata", "db", fileURI);
    PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);

    List<StoreResponse> responses = null;
    // Paging with start 0 and count 1 keeps at most one schema, the first in get's
    // highest-version-first order.
    responses = get(new StoreRequest(dbSchemaResourceKey, null, null, null, this), 0, 1, null);

    Resource resource = responses.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the db schema with DB: " + dbName);
    }
    return DBSchemaImpl.fromResource(resource);
  }


  /**
   * Same lookup as getDBSchema for schemata/table/<db>/<table> with a three-part limit; when the
   * key lists several versions, count 1 keeps only the highest.
   */
  @Override
  public TableSchemaImpl getTableSchema(String dbName, String tableName)
      throws EspressoException
  {
    String[] fileURI = {dbName, tableName};

    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);

    List<StoreResponse> tableSchemaResources =
        get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, 1, null);

    Resource resource = tableSchemaResources.get(0).getResource();

    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName + " and table Name: " + tableName);
    }
    return TableSchemaImpl.fromResource(resource);
  }

  /**
   * Fetches every matching schema with count -1, sorts the responses by the string form of the
   * resource key and parses those that carry a resource.
   */
  @Override
  public List<TableSchema> getAllTableSchemas(String dbName)
      throws EspressoException
  {
    String[] fileURI = {dbName};

    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);

    List<StoreResponse> tableSchemaResources =
        get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, -1, null);

    // Replaces get's descending version order with the key's string order.
    Collections.sort(tableSchemaResources, new Comparator<StoreResponse>()
    {
      @Override
      public int compare(StoreResponse o1, StoreResponse o2)
      {
        String key1 = o1.getResource().getKey().toString();
        String key2 = o2.getResource().getKey().toString();
        return key1.compareTo(key2);
      }
    });

    ArrayList<TableSchema> tableSchemas = new ArrayList<TableSchema>(tableSchemaResources.size());
    for (StoreResponse storeResponse : tableSchemaResources)
    {
      // Responses without a resource, such as not-found entries, are skipped, while a parse
      // failure is thrown to the caller.
      if (storeResponse.getResource() != null)
      {
        tableSchemas.add(TableSchemaImpl.fromResource(storeResponse.getResource()));
      }
    }
    return tableSchemas;
  }

  /**
   * Unlike getAllTableSchemas, tolerates failures: a failed read gives an empty list and an
   * unparsable schema is logged and left out. The result is ordered by DocumentSchemaComparator.
   */
  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName)
          throws EspressoException
  {
    ArrayList<DocumentSchema> documentSchemas = new ArrayList<DocumentSchema>();
    String[] fileURI = {dbName};

    PartitionAwareResourceKey documentSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

    List<StoreResponse> documentSchemaResources;
    try
    {
      documentSchemaResources = get(new StoreRequest(documentSchemaResourceKey, null, null, null, this), 0, -1, null);
    }
    catch(Exception e)
    {
      logger.info("Could not find document schemas for " + documentSchemaResourceKey.toUri() + " Failed with: " + e.getMessage());
      documentSchemaResources = new ArrayList<StoreResponse>();
    }

    for (StoreResponse storeResponse : documentSchemaResources)
    {
      if (storeResponse.getResource() != null)
      {
        try
        {
          documentSchemas.add(DocumentSchemaImpl.fromResource(storeResponse.getResource()));
        }
        catch(Exception e)
        {
          logger.warn("Failed to parse DocumentSchema at " + storeResponse.getResource().getKey().toURI() +
                          ". Failed with " + e.getMessage());
        }
      }
    }

    Collections.sort(documentSchemas, DocumentSchemaComparator.getInstance());

    return documentSchemas;
  }

  /**
   * Uses the key schemata/document/<db>/<name> without a version; count 1 keeps the first entry of
   * get's highest-first ordering, so stored versions 1, 2 and 3 yield version 3.
   */
  @Override
  public DocumentSchemaImpl getLatestDocumentSchema(String dbName, String documentSchemaName) throws EspressoException
  {
    String[] fileURI = {dbName, documentSchemaName};

    PartitionAwareResourceKey dbSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

    List<StoreResponse> docSchemaResources =
        get(new StoreRequest(dbSchemaResourceKey, null, null, null, this), 0, 1, null);

    Resource resource = docSchemaResources.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the doc schema with DB: " + dbName + " and document Name: " + documentSchemaName);
    }
    return DocumentSchemaImpl.fromResource(resource);
  }

  /**
   * True only if that exact version reads back with a resource; any exception or any response
   * without a resource counts as absent.
   */
  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName, int version)
  {
    try
    {
      String[] fileURI = {dbName, documentSchemaName, String.valueOf(version)};

      PartitionAwareResourceKey schemaResourceKey =
              new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

      List<StoreResponse> docSchemaResources =
              get(new StoreRequest(schemaResourceKey, null, null, null, this), 0, 1, null);

      Resource resource = docSchemaResources.get(0).getResource();
      return resource != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Fully qualified key with the version as its third part; a read without a resource throws
   * SchemaNotFoundException.
   */
  @Override
  public DocumentSchemaImpl getDocumentSchemaByVersion(String dbName, String documentSchemaName, int version) throws EspressoException

  {
    String[] fileURI = {dbName, documentSchemaName, String.valueOf(version)};

    PartitionAwareResourceKey schemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);

    List<StoreResponse> docSchemaResources =
        get(new StoreRequest(schemaResourceKey, null, null, null, this), 0, 1, null);

    Resource resource = docSchemaResources.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the doc schema with DB: " + dbName +
                                        " document Name: " + documentSchemaName + " and schema version: " + version);
    }
    return DocumentSchemaImpl.fromResource(resource);
  }

  /**
   * Partitioned queries are not served, and the result is null instead of a result object.
   */
  public SearchResults<StoreResponse> getByQueryOverPartitions(StoreRequest storeRequest, Set<Integer> masteredPartitions, long millisecondTimeout, long maxResultsToReturn, RequestProcessingStats stats)
  {
    return null;
  }

  /**
   * Sends the core schemata schemas to each registered listener. bootstrapListener catches its own
   * failures and returns false, and that value is not checked here, so this returns false only
   * when an exception escapes outside those calls.
   */
  @Override
  public boolean bootstrapAllListeners()
  {
    try{
      for (SchemaChangeListener listener : _schemaChangeListeners)
      {
        bootstrapListener(listener);
      }
      return true;
    }
    catch ( Exception e)
    {
      logger.warn("Bootstrap failed ", e);
      return false;
    }
  }

  /**
   * Fetches all five core schemas before sending any, so if one is missing the listener gets none
   * of them and false is returned. The db schema and the blob document schema are sent before the
   * three table schemas.
   */
  @Override
  public boolean bootstrapListener(SchemaChangeListener listener)
  {
    try
    {
      DBSchema dbSchema = getDBSchema("schemata");
      TableSchema dbTableSchema = getTableSchema("schemata","db");
      TableSchema tableTableSchema = getTableSchema("schemata","table");
      TableSchema documentTableSchema = getTableSchema("schemata","document");
      DocumentSchema documentSchema = getLatestDocumentSchema("schemata","blob");

      listener.notifySchema((EspressoSchema)dbSchema);
      listener.notifySchema((EspressoSchema)documentSchema);
      listener.notifySchema((EspressoSchema)dbTableSchema);
      listener.notifySchema((EspressoSchema)tableTableSchema);
      listener.notifySchema((EspressoSchema)documentTableSchema);
      return true;
    }
    catch (Exception e)
    {
      logger.warn("Bootstrap failed ", e);
      return false;
    }
  }

  /**
   * Deletes a single version through the key schemata/db/<name>/<version>, e.g. parts {mydb, 2},
   * with a two-part limit.
   */
  @Override
  public boolean deleteDBSchema(String databaseName, int version) throws EspressoException
  {
    String[] fileURI = {databaseName, ""+version};

    PartitionUnawareResourceKey dbSchemaResourceBaseKey =
        new PartitionUnawareResourceKey("schemata", "db", fileURI);
    PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);
    return deleteResource(dbSchemaResourceKey);
  }

  /**
   * Deletes a single version through the key schemata/document/<db>/<name>/<version> with a
   * three-part limit.
   */
  @Override
  public boolean deleteDocumentSchema(String databaseName, String documentSchemaName, int version) throws EspressoException
  {
    String[] fileURI = {databaseName, documentSchemaName, ""+version};

    PartitionUnawareResourceKey docSchemaResourceBaseKey =
            new PartitionUnawareResourceKey("schemata", "document", fileURI);
    PartitionAwareResourceKey docSchemaResourceKey = new PartitionAwareResourceKey(docSchemaResourceBaseKey, 3, 0);
    return deleteResource(docSchemaResourceKey);
  }

  /**
   * Deletes a single version through the key schemata/table/<db>/<table>/<version> with a
   * three-part limit.
   */
  @Override
  public boolean deleteTableSchema(String databaseName, String tableName, int version) throws EspressoException
  {
    String[] fileURI = {databaseName, tableName, ""+version};

    PartitionUnawareResourceKey tableSchemaResourceBaseKey =
        new PartitionUnawareResourceKey("schemata", "table", fileURI);
    PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey(tableSchemaResourceBaseKey, 3, 0);
    return deleteResource(tableSchemaResourceKey);
  }

  /**
   * Turns delete's response list into a boolean: DELETED gives true and SCHEMA_NOT_FOUND gives
   * false. Any other result, such as INVALID_REQUEST for a built-in schema or ERROR, throws
   * EspressoException, and so does any number of responses other than one.
   */
  private boolean deleteResource(PartitionAwareResourceKey docSchemaResourceKey) throws EspressoException
  {
    List<StoreResponse> responses =
        delete(new StoreRequest(docSchemaResourceKey, null, null, null, this), null);

    if (responses.size() != 1)
    {
      throw new EspressoException("Incorrect number of responses :" + responses.size() +
                                  " Expecting: " + 1);
    }

    if (responses.get(0).getOperationResult() == OperationResult.DELETED)
    {
      return true;
    } else if (responses.get(0).getOperationResult() == OperationResult.SCHEMA_NOT_FOUND)
    {
      return false;
    }

    throw new EspressoException("Unhandled response code : " + responses.get(0).getOperationResult());
  }

  /**
   * No watermark is kept for schemas, and null is returned.
   */
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition, RequestProcessingStats stats)
  {
    return null;
  }

  /**
   * Generation numbers are ignored.
   */
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats)
  {
  }

  /**
   * Resolves the id through the db namespace of the mapping store.
   */
  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    return (DBSchema)getSchemaById(id, "db");
  }

  /**
   * Passes false, unlike the create paths, which pass true.
   */
  @Override
  public Integer getIdForDBSchema(String dbName, int version) throws EspressoException
  {
    String key = "/schemata/db/" + dbName + "/" + Integer.toString(version);
    try
    {
      return _schemaIdMappingStore.getIdForSchemaKey(key, "db", false);
    }
    catch (IdGeneratorException e)
    {
      throw new EspressoException("fail to get id for db schema, key:" + key + "\nexception:" + e);
    }
  }

  /**
   * Resolves the id through the table namespace of the mapping store.
   */
  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    return (TableSchema)getSchemaById(id, "table");
  }

  /**
   * Builds the same /schemata/table/<db>/<table>/<version> key the create path used and passes
   * false.
   */
  @Override
  public Integer getIdForTableSchema(String dbName, String tableName, int version)
      throws EspressoException
  {
    String key = "/schemata/table/" + dbName + "/" + tableName +"/" + Integer.toString(version);
    try
    {
      return _schemaIdMappingStore.getIdForSchemaKey(key, "table", false);
    }
    catch (IdGeneratorException e)
    {
      throw new EspressoException("fail to get id for table schema, key:" + key + "\nexception:" + e);
    }
  }

  /**
   * Resolves the id to its stored key, splits the key on slashes and looks the schema up by name:
   * /schemata/table/mydb/members/1 splits into schemata, table, mydb, members and 1, giving db
   * mydb and table members. StringUtils.split drops empty tokens, so the leading slash adds no
   * empty first part.
   */
  private EspressoSchema getSchemaById(Integer id, String namespace) throws EspressoException
  {
    try
    {
      String key = _schemaIdMappingStore.getSchemaKeyById(id, namespace);
      String[] keySplit = StringUtils.split(key, '/');

      if(namespace.equals("table"))
      {
        // A table key needs at least schemata, table, the db name and the table name.
        if(keySplit.length < 4)
        {
          throw new EspressoException("invalid table schema key:" + key + ", id:" + id);
        }
        return getTableSchema(keySplit[2], keySplit[3]);
      }
      else if(namespace.equals("db"))
      {
        // A db key needs at least schemata, db and the db name.
        if(keySplit.length < 3)
        {
          throw new EspressoException("invalid db schema key:" + key + ", id:" + id);
        }
        return getDBSchema(keySplit[2]);
      }
      else
      {
        // Only the db and table namespaces are resolved.
        throw new EspressoException("unsupport namespace:" + namespace + ", id:" + id);
      }
    }
    catch (Exception e)
    {
      // Every failure, including the checks above and a missing schema, is rewrapped with the id
      // and namespace.
      throw new EspressoException("fail to get schema by id:" + id + ", namespace:" + namespace, e);
    }
  }

  /**
   * Depth-first walk that collects each childless node as a key: under /schemata/db with child a,
   * where a has children 1 and 2, it adds /schemata/db/a/1 and /schemata/db/a/2. A prefix with no
   * children, such as an empty kind root, is added itself.
   */
  private void getSchemaKeysRecursive(String prefix, List<String> schemaKeys)
  {
    List<String> childNames = _helixSchemaStore.getChildNames(prefix, 0);
    // Null child names mean the prefix does not exist, so nothing is added.
    if(childNames == null)
    {
      return;
    }
    else if(childNames.size() == 0)
    {
      schemaKeys.add(prefix);
      return;
    }
    else
    {
      for(String childName : childNames)
      {
        // Avoids a double slash when the walk starts at the root path.
        String childPath = prefix.equals("/") ? (prefix + childName) : (prefix + "/" + childName);
        getSchemaKeysRecursive(childPath, schemaKeys);
      }
    }
  }

  /**
   * Returns the stored leaf keys under the prefix merged with the built-in keys that start with
   * the prefix; the TreeSet removes duplicates and puts the keys in natural string order.
   */
  public List<String> getSchemaKeys(String prefix)
  {
    List<String> schemaKeys = new ArrayList<String>();
    getSchemaKeysRecursive(prefix, schemaKeys);

    List<String> bootstrapKeys = BootstrapSchemas.getInstance().getResourceKeys();
    Set<String> allKeys = new TreeSet<String>(schemaKeys);
    for (String bootstrapKey : bootstrapKeys)
    {
      if (bootstrapKey.startsWith(prefix))
      {
        allKeys.add(bootstrapKey);
      }
    }

    return new ArrayList<String>(allKeys);
  }

/**
 * Each check goes through start, which reruns its setup until one run succeeds and replays create
 * events to listeners on every call; the result stays false until a setup has completed.
 */
@Override
public boolean isValid()
{
	try {
		this.start();
	} catch (Exception e) {
		// start failures leave _isValid unchanged
	}
	return _isValid.get();
}
}
