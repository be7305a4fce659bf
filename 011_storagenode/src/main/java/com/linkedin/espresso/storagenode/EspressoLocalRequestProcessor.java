/*
 * Runs one storage-node request per task and turns every outcome into a response. process times
 * the request, counts pending mutations per partition, checks that the search index supports the
 * operation, and can lock the request's partition keys. It then hands off to processOperation.
 * processOperation validates keys and routing, then dispatches by request type to a read, search,
 * write or batch handler against the local store, or against the schema registry for the
 * "schemata" database. Write handlers ask StoreWriteLogic whether to write the primary store, the
 * search index and the index SCN. When the primary write is skipped, they build store responses
 * from the request itself. A fixed array of per-partition mutation counters, filled by process and
 * read by isReadyForShutdown, links request handling to partition shutdown.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAccessException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.SimplePartitionKeyImpl;
import com.linkedin.espresso.common.api.StorageEngineUnavailableException;
import com.linkedin.espresso.common.api.UnsupportedIndexOperationException;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.impl.PartitionAwareEspressoRequest;
import com.linkedin.espresso.common.keygenimpl.KeyGenerationException;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.PartitionState;
import com.linkedin.espresso.storagenode.impl.EspressoResponseObjectFactory;
import com.linkedin.espresso.storagenode.mbeans.DRReplicationMonitor;
import com.linkedin.espresso.store.CoProcessor;
import com.linkedin.espresso.store.LocalIndexedReadStore;
import com.linkedin.espresso.store.LocalIndexedReadWriteStore;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;
import com.linkedin.espresso.store.index.SearchIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;

/**
 * Serves two roles: the container runs it on its executor to process tasks, and partition shutdown
 * queries it through PartitionShutdownHandler. The two roles share _pendingMutationRequestCount,
 * which process raises and lowers and isReadyForShutdown reads.
 */
public class EspressoLocalRequestProcessor extends ExecutorServiceHolder
  implements RequestProcessor<DefaultEspressoTask>, PartitionShutdownHandler
{
  private static final String MODULE =
    EspressoLocalRequestProcessor.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  public static final String COMMAND_NAME = "espresso";
  /**
   * Store used for every database except "schemata"; getIndexedStoreForRequest chooses between the
   * two per request.
   */
  private final LocalIndexedReadWriteStore _localIndexedStore;
  /**
   * Search index, used three ways: as the only co-processor for transactional index writes, as the
   * target of doIndexUpdate and doIndexDelete, and as the holder of the per-partition SCN updated
   * after writes.
   */
  private final SearchIndex _searchIndex;
  /**
   * One-element, read-only list holding _searchIndex. Write handlers pass it to StoreRequest only
   * when shouldWriteToIndexTransactionally is true and pass CoProcessor.EMPTY_LIST otherwise.
   */
  private final List<CoProcessor> _coProcessors;
  /**
   * Supplies database, table and document schemas, and also acts as the store for requests on the
   * "schemata" database.
   */
  private final EspressoSchemaRegistry _schemaManager;
  /**
   * Source of partition states, mastered partitions, the key generator for global auto-increment
   * keys, and per-partition shutdown flags.
   */
  private final ClusterStateViewer _clusterStateViewer;
  private final ClusterStateCoordinator _clusterStateCoordinator;
  /**
   * May be null; when it is, DR replication latency is not reported.
   */
  private final StatsNotifier<DRReplicationMonitor> _dRReplStatsMonitor;
  /**
   * Number of process calls in flight: incremented on entry and decremented after the response is
   * attached.
   */
  private final AtomicInteger _concurrencyLevel = new AtomicInteger(0);
  /**
   * Makes the primary, index and SCN write decisions. It also holds the partition key locks taken
   * in process and the per-key index failure records kept by doIndexUpdate and doIndexDelete.
   */
  private final StoreWriteLogic _storeWriteLogic;
  /**
   * Time budget in milliseconds handed to the store on every search query.
   */
  private final int _queryBudgetMs;
  /**
   * When true, process runs non-read requests under partition key locks; the flag is also passed
   * to StoreWriteLogic.
   */
  private final boolean _syncIndexWrite;

  public EspressoLocalRequestProcessor(ExecutorService executorService,
                                       LocalIndexedReadWriteStore localIndexedStore,
                                       boolean replication,
                                       SearchIndex searchIndex,
                                       EspressoSchemaRegistry espressoSchemaRegistry,
                                       ClusterStateViewer clusterStateViewer,
                                       boolean syncIndexWrite,
                                       boolean txnIndexWrite,
                                       int queryBudgetMs,
                                       ClusterStateCoordinator clusterStateCoordinator,
                                       StatsNotifier<DRReplicationMonitor> dRReplStatsMonitor)
  {
    // The executor goes to ExecutorServiceHolder; the rest wires the stores, schema registry and
    // cluster views, which stay fixed for the life of the processor.
    super(executorService);
    this._localIndexedStore = localIndexedStore;
    this._searchIndex = searchIndex;
    List<CoProcessor> cpList = new ArrayList<CoProcessor>(1);
    cpList.add(_searchIndex);
    // Built once here, so all write handlers share the same list whenever they choose
    // transactional index writes.
    this._coProcessors = Collections.unmodifiableList(cpList);
    this._schemaManager = espressoSchemaRegistry;
    this._clusterStateViewer = clusterStateViewer;
    this._clusterStateCoordinator = clusterStateCoordinator;
    this._dRReplStatsMonitor = dRReplStatsMonitor;
    // The replication and index write flags are consumed only by StoreWriteLogic, which makes all
    // of this class's write routing decisions.
    this._storeWriteLogic = new StoreWriteLogic(replication, syncIndexWrite, txnIndexWrite);
    this._queryBudgetMs = queryBudgetMs;
    this._syncIndexWrite = syncIndexWrite;
    // The counter array is declared further down beside its size constant. Every slot starts at
    // zero, so isReadyForShutdown reports ready for any partition until a mutation for it arrives.
    this._pendingMutationRequestCount = new AtomicInteger[PARTITION_SHUTDOWN_LIST_SIZE];
    for (int i=0; i<_pendingMutationRequestCount.length; ++i)
    {
      _pendingMutationRequestCount[i] = new AtomicInteger(0);
    }
  }

  @Override
  public DefaultEspressoTask process(DefaultEspressoTask task)
  {
    // Paired with the getAndDecrement after the response is set, so the count covers the whole
    // processing of this request.
    _concurrencyLevel.incrementAndGet();

    boolean isError = true;  // care about the error, assume there was an error until proven otherwise
    EspressoResponse espressoResponse = null;

    EspressoRequest espressoRequest = task.getRequest();
    // Nanosecond clock start point; container latency is measured from the request's creation
    // timestamp to here, and processor latency from here to the finally block.
    TimeValue startOfRequest = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
    TimeValue containerLatency = startOfRequest.difference(espressoRequest.getCreateTimestamp());
    RequestProcessingStats stats = espressoRequest.getStats();
    stats.setContainerLatency(containerLatency);

    // For DR requests only, wall-clock milliseconds between now and the request's absolute
    // timestamp are reported under the database name with partition -1.
    if (null != _dRReplStatsMonitor && espressoRequest.isDRRequest())
    {
      Long dRReplLatency = new Long(System.currentTimeMillis() - espressoRequest.getAbsoluteTimestamp());
      _dRReplStatsMonitor.notify(dRReplLatency, new MonitoringUnit(espressoRequest.getDbName(), -1, espressoRequest.getType()));
    }

    try
    {
      // counts the pending mutation first: the finally block counts it off whatever throws after
      checkProcessingAllowed(espressoRequest);
      // Runs after the pending mutation is counted, so an unsupported operation still passes
      // through the finally block that counts it off.
      checkIndexSupport(espressoRequest);

      // Only non-read requests outside the checksum_esp table take key locks, and only when sync
      // index writes are on. Reads and checksum writes run unlocked.
      if (_syncIndexWrite && !espressoRequest.isReadRequest() && !espressoRequest.getTableName().equals("checksum_esp"))
      {
        // The locks returned here are released in the inner finally, so a write that throws never
        // leaves its partition keys locked for later requests.
        SortedSet<Integer> lockIndices = _storeWriteLogic.lockPartitionKeys(espressoRequest);
        try
        {
          espressoResponse = processOperation(espressoRequest, stats);
        }
        finally
        {
          _storeWriteLogic.unlockPartitionKeys(lockIndices);
        }
      }
      else
      {
        espressoResponse = processOperation(espressoRequest, stats);
      }
      // Reached only when processOperation returns normally. A handler that returns a failure
      // response without throwing, such as batchput after catching an exception, is still recorded
      // as a success.
      isError = false;
    }
    catch (StorageEngineUnavailableException e)
    {
      // A storage engine failure marks this node down through the coordinator before the error
      // response is built.
      LOG.info("Marking Storage node down:", e);
      _clusterStateCoordinator.storageEngineDown();
      espressoResponse = EspressoResponseObjectFactory.createNewEspressoErrorResponse(e, task.getRequest());
    }
    catch (UnsupportedIndexOperationException e)
    {
      // Requests the search index cannot handle are answered with OperationResult.UNSUPPORTED
      // rather than a generic error.
      espressoResponse = EspressoResponseObjectFactory.createNewEspressoErrorResponse(e, task.getRequest(), OperationResult.UNSUPPORTED);
    }
    catch (BlobParsingException e)
    {
      espressoResponse = EspressoResponseObjectFactory.createNewEspressoErrorResponse(e, task.getRequest(), OperationResult.BLOB_MALFORMED);//processing issue with the blob
    }
    catch (Throwable e)
    {
      // Catches any Throwable, including Errors, so every task leaves process with some response
      // attached.
      LOG.error("Error during Espresso processing", e);
      espressoResponse = EspressoResponseObjectFactory.createNewEspressoErrorResponse(e, task.getRequest());
    }
    finally
    {
      // Runs on every path, so latency, error flags and the pending mutation count are updated
      // whether processing succeeded, failed, or was refused because of shutdown.
      TimeValue endOfRequest = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
      stats.setProcessorLatency(endOfRequest.difference(startOfRequest));
      stats.setError(isError);
      stats.setSuccess(!isError);
      // Undoes the increment from checkProcessingAllowed under the same condition and for the same
      // partition slot. It runs even when checkProcessingAllowed itself threw for a partition
      // being shut down.
      recordProcessingDone(espressoRequest);
    }

    task.setResponse(espressoResponse);
    // getAndDecrement returns the value before decrementing, so the stats show the in-flight count
    // including this request; a request running alone records 1.
    stats.setConcurrencyLevel(_concurrencyLevel.getAndDecrement());

    return task;
  }

  private void recordProcessingDone(EspressoRequest espressoRequest)
  {
    // Must use exactly the same condition as checkProcessingAllowed; otherwise a counter slot
    // would drift and isReadyForShutdown would never, or too early, see zero.
    if (espressoRequest.isMutationRequest() && espressoRequest instanceof PartitionAwareEspressoRequest)
    {
      int partitionId = ((PartitionAwareEspressoRequest)espressoRequest).getPartitionId();
      Partition partition = new Partition(espressoRequest.getDbName(), partitionId);
      // Lowers the counter slot for this request's partition; the Partition built here must hash
      // the same as the one built when the counter was raised.
      _pendingMutationRequestCount[getPartitionIndex(partition)].decrementAndGet();
    }
  }

  /**
   * Counts the request as pending before checking for shutdown. A partition whose counter reads
   * zero therefore has no mutation between this check and the finally block in process.
   */
  private void checkProcessingAllowed(EspressoRequest espressoRequest) throws EspressoException
  {
    if (espressoRequest.isMutationRequest() && espressoRequest instanceof PartitionAwareEspressoRequest)
    {
      int partitionId = ((PartitionAwareEspressoRequest)espressoRequest).getPartitionId();
      Partition partition = new Partition(espressoRequest.getDbName(), partitionId);
      _pendingMutationRequestCount[getPartitionIndex(partition)].incrementAndGet();
      // Throws after the increment; process catches it as a generic Throwable and returns an error
      // response, and its finally block still counts the mutation off.
      if (isShutdownInitiated(partition))
        throw new EspressoException("Cannot accept writes to "+partition.toString()+". Shutdown has been initiated.");

    }
  }

  /**
   * routing validation is performed here
   * @param request
   * @param dbSchema
   * @param stats Information about processing doing
   * @return The state of the partition the request is routed to
   * @throws EspressoException
   */
  private PartitionState validateRequestRouting(EspressoRequest request,
                                                DBSchema dbSchema, RequestProcessingStats stats) throws EspressoException
  {
    // Requests on the "schemata" database skip every routing check and are treated as mastered
    // here.
    if (request.getDbName().equals("schemata"))
      return PartitionState.MASTER;

    // The checksum_esp table is reachable only by DR events and Databus consumer replication
    // events; any other request for it is rejected as invalid.
    if (request.getTableName().equals("checksum_esp") && !(request.isDRRequest() || request.isDatabusConsumerReplicationEvent()))
      throw new InvalidEspressoRequestException("Only Databus Replication and DR events can access the table :" + request.getTableName());

    LOG.isDebugEnabled();
    // Stays -1 only until one of the branches below sets it or returns.
    int partitionId = -1;

    if (request instanceof PartitionAwareEspressoRequest)
    {
      // re-use partitionId already set on request.
      partitionId = ((PartitionAwareEspressoRequest) request).getPartitionId();
    }
    else
    {
      // The first key part is used as the partition key; a null or empty key URI yields null and
      // makes this a table-level request.
      String partitionKey =
          (null == request.getKeyURI() || request.getKeyURI().length <= 0)
              ? null : request.getKeyURI()[0];
      if (null == partitionKey)
      {
        // Table level query, let the query processor handle this (and it should return an error if search is not possible)
        if (request.getType() != EspressoRequest.Type.SEARCH)
          throw new InvalidEspressoRequestException("Table level query is only supported for SEARCH requests, got " + request.getType());

        // Table-level searches must start at offset 0; any other start value is rejected.
        if (request.getStart() != 0)
          throw new InvalidEspressoRequestException("Non-zero start value not supported for SEARCH requests, got " + request.getStart());

        // This is not a fully partition aware request and hence we do not correct partition state here
        return PartitionState.MASTER;
      }

      // Key-based routing needs the database's partition manager; a database without one cannot be
      // routed and the request is rejected.
      PartitionManager dbPartitionManager = dbSchema.getPartitionManager();
      if (null == dbPartitionManager)
      {
        throw new InvalidEspressoRequestException(
            "PartitionManager for DB " + request.getDbName() + " not found");
      }
      // The partition is computed from the first key part alone, so all keys sharing that first
      // part land in one partition.
      partitionId =
          dbPartitionManager.getPartitionId(new SimplePartitionKeyImpl(
              partitionKey));
    }

    // Recorded before the state check, so a request rejected for partition state still reports
    // which partition it targeted.
    stats.setPartitionId(partitionId);

    PartitionState partitionState = _clusterStateViewer.getPartitionState(
            request.getDbName(),
            partitionId);
    // MASTER accepts every request. SLAVE accepts reads and Databus consumer replication writes
    // but rejects other mutations, including DR mutations. Any other state rejects everything and
    // names the state in the message.
    switch (partitionState)
    {
      case MASTER:
        break;
      case SLAVE:
        if (request.isMutationRequest() && !request.isDatabusConsumerReplicationEvent())
          throw new PartitionAccessException("This partition " + dbSchema.getName() + "." + partitionId
              + " is Slave for this request. Cannot support Mutation Requests");
        break;

      default:
        throw new PartitionAccessException("This partition " + dbSchema.getName() + "." + partitionId
            + " is not available for this request:state=" + partitionState.getState());
    }
    return partitionState;
  }

  private void validateKey(TableSchema tableSchema, EspressoRequest request) throws EspressoException
  {
    // Key parts are checked positionally against the table's key part types; only the parts
    // supplied are checked, so a key shorter than the schema passes here.
    String[] keyParts = request.getKeyURI();

    final List<KeyPartType> keyPartTypes = tableSchema.getKeyPartTypes();
    for (int i = 0; i < keyParts.length; i++)
    {
      String keyPart = keyParts[i];
      KeyPartType keyPartType;
      try
      {
        // Running past the schema's list is how an over-long key is detected. For example, a
        // schema with one INT part and the key ["5","a"] fails at index 1, and the message lists
        // the expected name:type pairs.
        keyPartType = keyPartTypes.get(i);
      }
      catch (IndexOutOfBoundsException ex)
      {
        List<String> expected = new ArrayList<String>();
        for (KeyPartType kpt : keyPartTypes)
        {
          expected.add(kpt.getName() + ":" + kpt.getType());
        }
        throw new InvalidEspressoRequestException("Invalid key. actual="
            + Arrays.toString(keyParts) + ";expected=" + expected.toString());
      }
      switch (keyPartType.getType())
      {
        case INT:
          try
          {
            // The parsed value is discarded; only well-formedness matters. For example,
            // "2147483648" fails an INT part but would pass a LONG part.
            Integer.parseInt(keyPart);
          }
          catch (NumberFormatException ex)
          {
            throw new InvalidEspressoRequestException("Invalid INT key", ex);
          }
          break;
        case LONG:
          try
          {
            Long.parseLong(keyPart);
          }
          catch (NumberFormatException ex)
          {
            throw new InvalidEspressoRequestException("Invalid LONG key", ex);
          }
          break;
        case STRING:
          // Compares the length in Java characters against the schema's maxsize for that part.
          if (keyPart.length() > keyPartType.getMaxsize())
          {
            System.err.println("Invalid STRING key: " + Arrays.toString(keyParts));
            throw new InvalidEspressoRequestException("Invalid STRING key. length="
                + keyPart.length() + ";maxsize=" + keyPartType.getMaxsize());
          }
          break;
        // do nothing
        default:
          // Key part types other than INT, LONG and STRING are accepted without checks.
          break;
      }
    }
  }

  private String getResourceId(String database, String table) throws KeyGenerationException
  {
    // Asks the cluster's key generator for a new id for this database and table and returns it as
    // a string; insert appends it as a missing key part.
    return String.valueOf(_clusterStateViewer.getKeyGenerator().generateKey(database, table));
  }

  private EspressoResponse processOperation(EspressoRequest request, RequestProcessingStats stats) throws EspressoException, BlobParsingException, KeyGenerationException
  {
    EspressoRequest.Type requestType = request.getType();

    // Stays null for MULTI_POST and MULTI_PUT, whose contained requests may name different tables;
    // those two handlers look up table schemas per contained request.
    TableSchema tableSchema = null;
    DBSchema dbSchema = _schemaManager.getDBSchema(request.getDbName());
    // if not fully aware, Validate Key if were not multi op
    if (requestType != EspressoRequest.Type.MULTI_POST && requestType != EspressoRequest.Type.MULTI_PUT)
    {

      tableSchema = _schemaManager.getTableSchema(request.getDbName(), request.getTableName());
      // Contained requests are validated against the outer request's table schema. A request with
      // contained requests is not itself validated as a key.
      if (request.getContainedRequests() != null)
      {
        for (EspressoRequest r : request.getContainedRequests())
        {
          validateKey(tableSchema, r);
        }
      }
      else
        validateKey(tableSchema, request);
    }

    // Multi operations that skip routing here keep MASTER as the state their write decisions are
    // based on.
    PartitionState partitionState = PartitionState.MASTER;
    // Databus consumer replication events are always routed here. Other multi requests defer
    // routing to their handlers, which check it per contained request or not at all. MULTI_DELETE
    // is not in the list, so it is routed here as a whole.
    if (request.isDatabusConsumerReplicationEvent()
        || !(requestType == EspressoRequest.Type.MULTI_POST || requestType == EspressoRequest.Type.MULTI_PUT
        || requestType == EspressoRequest.Type.MULTI_GET || requestType == EspressoRequest.Type.MULTI_HEAD
        || requestType == EspressoRequest.Type.BATCH_PUT)) // multi ops will be handling the routing in multi methods, if needed.
    {
      partitionState = validateRequestRouting(request, dbSchema, stats);
    }

    LocalIndexedReadWriteStore requestSpecificIndexedStore = getIndexedStoreForRequest(request);

    // DELETE_ALL has no handler of its own and falls through to batchput. Types not listed leave
    // the switch and reach the exception below.
    switch (requestType)
    {
      case GET:
        return get(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats);
      case HEAD:
        return head(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats);
      case DELETE:
        return delete(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
      case PUT:
        return insert(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
      case UPDATE:
        return update(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
      case SEARCH:
        return search(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats);
      case MULTI_GET:
        return multiget(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats);
      case MULTI_HEAD:
        return multihead(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
      case MULTI_POST:
        return multiupdate(requestSpecificIndexedStore, request, stats,  partitionState);
      case MULTI_PUT:
        return multiinsert(requestSpecificIndexedStore, request, stats, partitionState);
      case MULTI_DELETE:
        return multidelete(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
      case DELETE_ALL:
      case BATCH_PUT:
        return batchput(requestSpecificIndexedStore, request, dbSchema, tableSchema, stats, partitionState);
    }

    throw new InvalidEspressoRequestException(MODULE
        + " does not know how to process " + request.getType() + " requests");
  }

  private LocalIndexedReadWriteStore getIndexedStoreForRequest(EspressoRequest request)
  {
    // The schema registry stands in as the store for the "schemata" database, so schema documents
    // are read and written through the same handlers as data.
    if (request.getDbName().equals("schemata"))
      return _schemaManager;
    else
      return _localIndexedStore;
  }

  private EspressoResponse search(LocalIndexedReadWriteStore localStore, EspressoRequest request,
                                  DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats) throws EspressoException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Going through search path");
    }

    StoreRequest strReq = new StoreRequest(request, dbSchema, tableSchema, _schemaManager);

    SearchResults<StoreResponse> searchResults;
    // A request with no partition key searches every partition this node masters; one with a key
    // searches only that key's partition.
    if (request.getResourceKey().getPartitionKey() == null)
    {
      Set<Integer> masteredPartitions = _clusterStateViewer.getMasteredPartitions(dbSchema.getName());
      // When the viewer knows of no mastered partitions for the database, no query runs and the
      // result holds a single FAIL_NO_SEARCH_RESULT response.
      if (masteredPartitions == null)
      {
        List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
        responses.add(new StoreResponse(OperationResult.FAIL_NO_SEARCH_RESULT, strReq.getKey())); // TODO: Consider adding a new "NO_PARTITION_FOR_DATABASE" enum, but that is only used if the query hits a slave partition
        searchResults = new SearchResults<StoreResponse>(responses, 0);
      }
      else
      {
        // The empty SCN and the configured budget in milliseconds are passed to both search paths.
        searchResults = localStore.getByQueryOverPartitions(strReq, masteredPartitions, EspressoSCN.EMPTY_SCN.getSCN(), _queryBudgetMs, stats);
      }
    }
    else
    {
      searchResults = localStore.getByQuery(strReq, EspressoSCN.EMPTY_SCN.getSCN(), _queryBudgetMs, stats);
    }

    // Each top hit whose result is not SUCCESS counts as a mismatch between index and store; for
    // example, 10 hits with 2 failures record 2.
    int errors = 0;
    for (StoreResponse r: searchResults.getTopHits())
    {
      if (r.getOperationResult() != OperationResult.SUCCESS)
      {
        ++errors;
      }
    }
    // TODO -- record that we were lucky and there were no errors.  Also, to off-by-one
    // just focus on 1
    stats.setIndexStoreMismatch(errors);

    return EspressoResponseObjectFactory.createNewEspressoResponseFromSearchResults(searchResults, request, dbSchema, tableSchema, _schemaManager, stats);
  }

  private EspressoResponse get(LocalIndexedReadStore localReadStore,
                               EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats)
          throws EspressoException
  {
    boolean isDebug = LOG.isDebugEnabled();
    if (isDebug)
    {
      LOG.debug("Going through Get By Key path");
    }

    StoreRequest strReq = new StoreRequest(request, dbSchema, tableSchema, _schemaManager);

    // The request's start and count are passed through, so the store pages over the rows matching
    // the key.
    List<StoreResponse> responses = localReadStore.get(strReq, request.getStart(), request.getCount(), stats);

    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, request, dbSchema, tableSchema,  _schemaManager, stats);
  }

  private EspressoResponse multiget(LocalIndexedReadStore localReadStore,
                                    EspressoRequest requests, DBSchema dbSchema, TableSchema tableSchema,
                                    RequestProcessingStats stats) throws EspressoException
  {
    boolean isDebug = LOG.isDebugEnabled();
    if (isDebug)
    {
      LOG.debug("Going through multiget path");
    }
    List<StoreRequest> strReqs = new ArrayList<StoreRequest>();
    // Every contained request is built with the outer request's database and table schemas, so a
    // multiget reads a single table.
    for (EspressoRequest request : requests.getContainedRequests())
    {
      strReqs.add(new StoreRequest(request, dbSchema, tableSchema, _schemaManager));
    }

    // Conditions come from the outer request and apply to the whole batch.
    List<StoreResponse> responses = localReadStore.multiget(strReqs, requests.getConditions(), stats);

    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, requests, dbSchema, tableSchema, _schemaManager, stats);
  }

  private EspressoResponse multihead(LocalIndexedReadStore localReadStore,
                                     EspressoRequest requests, DBSchema dbSchema, TableSchema tableSchema,
                                     RequestProcessingStats stats,
                                     PartitionState partitionState) throws EspressoException {
    boolean isDebug = LOG.isDebugEnabled();
    if (isDebug) {
      LOG.debug("Going through multihead path");
    }
    List<StoreRequest> strReqs = new ArrayList<StoreRequest>();

    // Built the same way as in multiget: one StoreRequest per contained key, all sharing the outer
    // schemas.
    for (EspressoRequest request : requests.getContainedRequests()) {
      strReqs.add(new StoreRequest(request, dbSchema, tableSchema, _schemaManager));
    }

    List<StoreResponse> responses = localReadStore.multihead(strReqs, requests.getConditions(),stats);

    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, requests, dbSchema, tableSchema, _schemaManager, stats);
  }

  private EspressoResponse head(LocalIndexedReadStore localReadStore, EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats) throws EspressoException
  {
    boolean isDebug = LOG.isDebugEnabled();
    if( isDebug ) {
      LOG.debug("Going through Get metadata path");
    }

    StoreRequest strReq = new StoreRequest(request, dbSchema, tableSchema, _schemaManager);

    // Same paging as get, but the store returns metadata instead of documents.
    List<StoreResponse> responses = localReadStore.head(strReq, request.getStart(), request.getCount(), stats);

    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, request, dbSchema, tableSchema, _schemaManager, stats);
  }

  EspressoResponse multiupdate(LocalIndexedReadWriteStore localReadWriteStore,
                               EspressoRequest requests, RequestProcessingStats stats,
                               PartitionState partitionState) throws EspressoException, BlobParsingException
  {
    // The search index rides along as a co-processor only when it is to be written in the same
    // transaction as the store. Otherwise the list is empty, and doIndexUpdate writes the index
    // afterwards if writeToIndex holds.
    List<CoProcessor> coProcessorList =
        _storeWriteLogic.shouldWriteToIndexTransactionally(partitionState, requests.isDatabusConsumerReplicationEvent()) ?
                _coProcessors : CoProcessor.EMPTY_LIST;
    List<StoreRequest> strReqs = new ArrayList<StoreRequest>();
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>();
    List<TableSchema> tableSchemas = new ArrayList<TableSchema>();
    // The database schema comes from the outer request; the assertion below requires every
    // contained request to name the same database, when assertions are enabled.
    DBSchema dbSchema = _schemaManager.getDBSchema(requests.getDbName());

    for (EspressoRequest request : requests.getContainedRequests())
    {
      assert (request.getDbName().equals(requests.getDbName()));
      // Looked up per contained request, so one multi-post may write several tables of the same
      // database.
      TableSchema tableSchema = _schemaManager.getTableSchema(request.getDbName(), request.getTableName());
      validateKey(tableSchema, request);

      // The returned state is discarded; only a rejection thrown here matters. The write decisions
      // below use the outer partitionState.
      validateRequestRouting(request, dbSchema, stats);
      StoreRequest storeRequest = new StoreRequest(request, dbSchema, tableSchema, _schemaManager, coProcessorList);
      strReqs.add(storeRequest);
      tableSchemas.add(tableSchema);
      keys.add(storeRequest.getKey());
    }
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, requests.isDatabusConsumerReplicationEvent(), requests.isSkipPrimaryWrite());
    boolean writeToIndex = _storeWriteLogic.shouldWriteToIndex(partitionState, requests.isDatabusConsumerReplicationEvent(), keys, requests.getScn());
    List<StoreResponse> responses = null;
    boolean isTransactionSuccess;
    // Primary writes succeed as a transaction only if every response is INSERTED, REPLACED or
    // UPDATED.
    if (writeToPrimary)
    {
      responses = localReadWriteStore.multiupdate(strReqs, stats);
      isTransactionSuccess = isTransactionSuccess(responses);
    }
    else
    {
      // Without a primary write, responses are built from the request data and treated as
      // successful, so the index can still be updated.
      responses = createStoreResponsesForReplication(strReqs, writeToIndex);
      isTransactionSuccess = true;
    }

    if (isTransactionSuccess)
    {
      // Replication events carry their own SCN; otherwise StoreWriteLogic derives it from the
      // store responses.
      EspressoSCN scn = requests.isDatabusConsumerReplicationEvent() ? requests.getScn() : StoreWriteLogic.getSCNForMultiUpdate(responses);
      if (writeToIndex)
      {
        doIndexUpdate(responses, scn, requests.isDatabusConsumerReplicationEvent(), stats);
      }
      // The SCN is recorded against the first response's database and partition, which requires at
      // least one contained request.
      if (scn != null && _storeWriteLogic.shouldUpdateIndexSCN(partitionState, requests.isDatabusConsumerReplicationEvent()))
      {
        PartitionAwareResourceKey key = responses.get(0).getRequestResourceKey();
        _searchIndex.updateSCNAfterWrite(key.getDbName(),
                                         key.getPartitionId(),
                                         scn.getSCN());
      }
    }
    // Uses the first store request's database schema and one table schema per response position,
    // so the factory can format responses from different tables.
    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, requests, strReqs.get(0).getDbSchema(), tableSchemas, _schemaManager, stats);
  }

  private List<StoreResponse> createStoreResponsesForReplication(List<StoreRequest> requestList, boolean forIndexUpdate) throws EspressoException, BlobParsingException
  {
      // Produces one response per request, in request order; forIndexUpdate decides whether each
      // response carries an indexable record.
      List<StoreResponse> responses = new ArrayList<StoreResponse>();
      for (StoreRequest request : requestList) {
          StoreResponse storeResponse = createLegitStoreResponseForReplication(request, forIndexUpdate);
          responses.add(storeResponse);
      }
      return responses;
  }

  private StoreResponse createLegitStoreResponseForReplication(StoreRequest strReq, boolean createIndexableRecord) throws EspressoException, BlobParsingException
  {
    // Builds the response the store would have returned had it applied the write. Only DELETE, PUT
    // and UPDATE can be built this way.
    EspressoRequest.Type requestType = strReq.getRequest().getType();
    switch (requestType)
    {
    case DELETE:
      // Deletes carry the request's SCN and no resource, so later steps take the key from the
      // request.
      StoreResponse response = new StoreResponse(OperationResult.DELETED, strReq.getKey())
                                           .setScn(strReq.getScn()); // for responses we use SCN, not timestamp;
      return response;
    case PUT:
    case UPDATE:
       // A request without a document schema falls back to the table's latest version.
       DocumentSchema docSchema = strReq.getDocumentSchema();
        if (null == docSchema) {
          docSchema = getLatestDocumentSchema(strReq.getTableSchema());
        }
        // The resource is stamped with the current wall-clock time, a CRC of the payload, and the
        // document schema version used.
        Resource resource = new Resource(strReq.getKey().getPartitionUnawareKey(),
          strReq.getData(), System.currentTimeMillis(),
          BlobUtils.getCRC(strReq.getData()), docSchema.getVersion());
        // PUT maps to INSERTED and UPDATE to UPDATED, matching the results the index update path
        // accepts.
        OperationResult result = requestType == EspressoRequest.Type.PUT ? OperationResult
            .INSERTED : OperationResult.UPDATED;
      // If the row was not soft deleted, then view and ops schema are the same
      // If the row was soft deleted, then it has row schema- so use the row schema for both.
        GenericRecord indexableRecord = null;
        // Decoding into an indexable record is skipped unless the caller asked for one and the
        // blob inspector reports no byte storage for this schema; otherwise the record stays null.
        if (createIndexableRecord && !BlobInspector.byteStorageInvolved(docSchema, docSchema))
        {
          indexableRecord = BlobInspector.getGenericRecord(strReq.getData(),
                  strReq.getDataEncoding(), docSchema, docSchema);
        }
        // Sequence comes from the request's SCN, which is the value doIndexUpdate and the SCN
        // update later use.
        response = new StoreResponse(resource, result, strReq.getScn().getSCN(), strReq.getKey(), indexableRecord, docSchema.getVersion(), null);
        return response;
    default:
      assert false;
      // Any other request type ends here with a RuntimeException.
      throw new RuntimeException("Should not get a replicated store request with type : " + strReq.getRequest().getType());
    }
  }

  EspressoResponse multiinsert(LocalIndexedReadWriteStore localReadWriteStore,
                               EspressoRequest requests, RequestProcessingStats stats,
                               PartitionState partitionState) throws EspressoException, BlobParsingException
  {
    // Same co-processor choice as multiupdate: include the index only for transactional index
    // writes.
    List<CoProcessor> coProcessorList =
        _storeWriteLogic
            .shouldWriteToIndexTransactionally(partitionState, requests.isDatabusConsumerReplicationEvent()) ?
                _coProcessors : CoProcessor.EMPTY_LIST;
    List<StoreRequest> strReqs = new ArrayList<StoreRequest>();
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>();
    List<TableSchema> tableSchemas = new ArrayList<TableSchema>();
    for (EspressoRequest request : requests.getContainedRequests())
    {
      // Unlike multiupdate, schemas are looked up per contained request, including the database
      // schema.
      DBSchema dbSchema = _schemaManager.getDBSchema(request.getDbName());
      TableSchema tableSchema = _schemaManager.getTableSchema(request.getDbName(), request.getTableName());
      // The document schema is resolved by the version each contained request names, and passed to
      // StoreRequest so the write uses that version.
      DocumentSchema docSchema = getDocumentSchema(tableSchema, request.getRequestSchemaVersion());
      validateKey(tableSchema, request);
      // Replication events were already routed as a whole in processOperation, so contained
      // requests are checked only for client writes.
      if (!requests.isDatabusConsumerReplicationEvent())
        validateRequestRouting(request, dbSchema, stats);

      StoreRequest storeRequest = new StoreRequest(request, dbSchema, tableSchema, docSchema, _schemaManager, coProcessorList);
      strReqs.add(storeRequest);
      tableSchemas.add(tableSchema);
      keys.add(storeRequest.getKey());
    }
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, requests.isDatabusConsumerReplicationEvent(), requests.isSkipPrimaryWrite());
    boolean writeToIndex = _storeWriteLogic.shouldWriteToIndex(partitionState, requests.isDatabusConsumerReplicationEvent(), keys, requests.getScn());
    List<StoreResponse> responses = null;

    boolean isTransactionSuccess;
    if (writeToPrimary)
    {
      // Creates all documents and, as in multiupdate, counts the batch as successful only if every
      // response is INSERTED, REPLACED or UPDATED.
      responses = localReadWriteStore.multicreate(strReqs, stats);
      isTransactionSuccess = isTransactionSuccess(responses);
    }
    else
    {
      responses = createStoreResponsesForReplication(strReqs, writeToIndex);
      isTransactionSuccess = true;
    }
    if (isTransactionSuccess)
    {
      // Same SCN rule as multiupdate: the event's SCN for replication, otherwise one derived from
      // the responses.
      EspressoSCN scn = requests.isDatabusConsumerReplicationEvent() ? requests.getScn() : StoreWriteLogic.getSCNForMultiUpdate(responses);
      if (writeToIndex)
      {
        doIndexUpdate(responses, scn, requests.isDatabusConsumerReplicationEvent(), stats);
      }

      if (scn != null && _storeWriteLogic.shouldUpdateIndexSCN(partitionState, requests.isDatabusConsumerReplicationEvent()))
      {
        // Requires a non-empty batch, since the SCN is recorded against the first response's
        // partition.
        PartitionAwareResourceKey key = responses.get(0).getRequestResourceKey();
        _searchIndex.updateSCNAfterWrite(key.getDbName(),
                                         key.getPartitionId(),
                                         scn.getSCN());
      }
    }
    // Requires at least one contained request, as strReqs.get(0) supplies the database schema.
    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, requests, strReqs.get(0).getDbSchema(), tableSchemas, _schemaManager, stats);
  }

  private EspressoResponse batchput(LocalIndexedReadWriteStore requestSpecificIndexedStore, EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats, PartitionState partitionState) throws EspressoException, BlobParsingException
  {

    // Batch writes always use the table's latest document schema; a lookup failure here throws,
    // because it happens outside the try.
    DocumentSchema docSchema = getLatestDocumentSchema(tableSchema);
    try
    {
      // The store returns a sequence number, which is wrapped as the whole response.
      long sequenceNumber = requestSpecificIndexedStore.batchput(new StoreRequest(request, dbSchema, tableSchema, docSchema, _schemaManager), stats);
      return new BinaryEspressoResponse(sequenceNumber);
    }
    catch(Exception e)
    {
      // Any Exception from the store becomes a response carrying its message rather than
      // propagating, so process records the request as successful.
      return new BinaryEspressoResponse(e.getMessage());
    }
  }

  private boolean isTransactionSuccess(List<StoreResponse> responses)
  {
    // All-or-nothing: one DELETED, failed or other non-write result fails the whole batch, while
    // an empty list counts as success.
    for (StoreResponse response : responses)
    {
      if ( !(response.getOperationResult() == OperationResult.INSERTED
            || response.getOperationResult() == OperationResult.REPLACED
            || response.getOperationResult() == OperationResult.UPDATED))
        return false;
    }
    return true;
  }

  EspressoResponse update(LocalIndexedReadWriteStore localReadWriteStore,
                          EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats,
                          PartitionState partitionState) throws EspressoException,
                                                                BlobParsingException
  {
    // Same co-processor choice as the other write handlers.
    List<CoProcessor> coProcessorList =
        _storeWriteLogic.shouldWriteToIndexTransactionally(partitionState, request.isDatabusConsumerReplicationEvent()) ?
                _coProcessors : CoProcessor.EMPTY_LIST;
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>();
    StoreRequest strReq = new StoreRequest(request, dbSchema, tableSchema, _schemaManager, coProcessorList);
    PartitionAwareResourceKey key = strReq.getKey();
    keys.add(key);
    // Both decisions use the request's own flags and SCN; keys holds only this request's key.
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, request.isDatabusConsumerReplicationEvent(), request.isSkipPrimaryWrite());
    boolean writeToIndex = _storeWriteLogic.shouldWriteToIndex(partitionState, request.isDatabusConsumerReplicationEvent(), keys, request.getScn());
    StoreResponse response = null;
    if (writeToPrimary)
    {
      response = localReadWriteStore.update(strReq, stats);
    }
    else
    {
      // Without a primary write, an UPDATED response is built from the request so the index and
      // SCN can still follow.
      response = createLegitStoreResponseForReplication(strReq, writeToIndex);
    }

    // Only UPDATED or INSERTED results go on to the index and SCN steps; REPLACED and failures
    // skip them.
    if ((response.getOperationResult() == OperationResult.UPDATED) ||
        (response.getOperationResult() == OperationResult.INSERTED))
    {
      // Replication events use their carried SCN, and other writes use the sequence the store
      // assigned; the same value feeds the index update and the SCN update.
      long seq = request.isDatabusConsumerReplicationEvent() ? request.getScn().getSCN() : response.getSequence();

      if (writeToIndex)
      {
        List<StoreResponse> responses = new ArrayList<StoreResponse>();
        responses.add(response);
        doIndexUpdate(responses, new EspressoSCN(seq), request.isDatabusConsumerReplicationEvent(), stats);
      }

      if (_storeWriteLogic.shouldUpdateIndexSCN(partitionState, request.isDatabusConsumerReplicationEvent()))
      {
        // The database comes from the written resource's key and the partition from the request
        // key.
        _searchIndex.updateSCNAfterWrite(response.getResource().getKey().getDbName(),
                                         strReq.getKey().getPartitionId(),
                                         seq);
      }
    }

    return EspressoResponseObjectFactory.createNewEspressoResponse(response, request, dbSchema, tableSchema, _schemaManager, stats, -1L);
  }

  EspressoResponse insert(LocalIndexedReadWriteStore localReadWriteStore,
                          EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, RequestProcessingStats stats, PartitionState partitionState) throws EspressoException, BlobParsingException, KeyGenerationException
  {
    // The document schema is chosen by the version the request names, not the latest one.
    DocumentSchema docSchema = getDocumentSchema(tableSchema, request.getRequestSchemaVersion());
    List<CoProcessor> coProcessorList =
        _storeWriteLogic.shouldWriteToIndexTransactionally(partitionState, request.isDatabusConsumerReplicationEvent()) ?
                _coProcessors : CoProcessor.EMPTY_LIST;
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>();
    StoreRequest strReq = new StoreRequest(request, dbSchema, tableSchema, docSchema, _schemaManager, coProcessorList);
    keys.add(strReq.getKey());
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, request.isDatabusConsumerReplicationEvent(), request.isSkipPrimaryWrite());
    boolean writeToIndex = _storeWriteLogic.shouldWriteToIndex(partitionState, request.isDatabusConsumerReplicationEvent(), keys, request.getScn());
    StoreResponse response = null;
    if (writeToPrimary)
    {
      // if you have a global auto increment,  it'll have a suffix
      PartitionAwareResourceKey key = strReq.getKey();
      // Only tables with GLOBAL auto-increment whose key lacks parts get a generated id, and only
      // on the primary write path. The id is appended as the last key part and the store request
      // rebuilt around the new key.
      if (tableSchema.getAutoIncrementType().equals(KeyPartType.AutoIncrement.GLOBAL) && key.getNumKeyPartsMissing() > 0)
      {
        String generatedKey = getResourceId(dbSchema.getName(), tableSchema.getName());
        key = key.cloneWithAppendedKeyPart(generatedKey);
        strReq = new StoreRequest(strReq, key);
      }
      // Created with the resolved document schema version, which the store records with the
      // document.
      response = localReadWriteStore.create(strReq, docSchema.getVersion(), stats);
    }
    else
    {
      response = createLegitStoreResponseForReplication(strReq, writeToIndex);
    }

    OperationResult result = response.getOperationResult();

    // INSERTED and REPLACED both lead to index and SCN updates, since a replace also writes a new
    // document.
    if ((result == OperationResult.INSERTED) || (result == OperationResult.REPLACED))
    {
      // Same sequence rule as update: the replication event's SCN or the store-assigned sequence.
      long seq = request.isDatabusConsumerReplicationEvent() ? request.getScn().getSCN() : response.getSequence();
      if (writeToIndex)
      {
        List<StoreResponse> responses = new ArrayList<StoreResponse>();
        responses.add(response);
        doIndexUpdate(responses, new EspressoSCN(seq), request.isDatabusConsumerReplicationEvent(), stats);
      }
      if (_storeWriteLogic.shouldUpdateIndexSCN(partitionState, request.isDatabusConsumerReplicationEvent()))
      {
        _searchIndex.updateSCNAfterWrite(response.getResource().getKey().getDbName(),
                                         strReq.getKey().getPartitionId(),
                                         seq);
      }
    }

    // Errors the store packed into the response are thrown only after the index and SCN steps.
    // Known types keep their class, so process can map BlobParsingException to BLOB_MALFORMED;
    // anything else is wrapped.
    if (response.getResponseThrowable() != null)
    {
      Throwable t = response.getResponseThrowable();
      // Expose exceptions as their class for 'expected' ones:
      if (t instanceof BlobParsingException)
        throw (BlobParsingException) t;
      else if (t instanceof KeyGenerationException)
        throw (KeyGenerationException) t;
      else if (t instanceof EspressoException)
        throw (EspressoException) t;
      else
        throw new EspressoException("Unexpected Error", t);
    }

    EspressoResponse espResponse = EspressoResponseObjectFactory.createNewEspressoResponse(response, request, dbSchema, tableSchema, _schemaManager, stats, -1L);
    // A replace is reported with its own response type so the caller can tell it from a fresh
    // insert.
    if (response.getOperationResult() == OperationResult.REPLACED) {
      espResponse.setType(EspressoResponse.Type.SINGLE_REPLACE_RESULT);
    }
    return espResponse;
  }

  private DocumentSchema getLatestDocumentSchema(TableSchema tableSchema)
          throws EspressoException
  {
    // The document schema's database name is the partition key of the table's document schema key;
    // the schema name comes from the table.
    String dbName = tableSchema.getDocumentSchemaKey().getPartitionKey();
    String docSchemaName = tableSchema.getDocumentSchemaName();
    return _schemaManager.getLatestDocumentSchema(dbName, docSchemaName);
  }

  private DocumentSchema getDocumentSchema(TableSchema tableSchema,
                                           int version) throws EspressoException
  {
    // Same name resolution as getLatestDocumentSchema, but picks the given version.
    String dbName = tableSchema.getDocumentSchemaKey().getPartitionKey();
    String docSchemaName = tableSchema.getDocumentSchemaName();
    return _schemaManager.getDocumentSchemaByVersion(dbName, docSchemaName,
                                                   version);
  }

  EspressoResponse delete(LocalIndexedReadWriteStore localIndexedStore,
                          EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema,
                          RequestProcessingStats stats,
                          PartitionState partitionState) throws EspressoException,
          BlobParsingException
  {
    // Same co-processor choice as the other write handlers.
    List<CoProcessor> coProcessorList =
        _storeWriteLogic.shouldWriteToIndexTransactionally(partitionState, request.isDatabusConsumerReplicationEvent())
        ? _coProcessors : CoProcessor.EMPTY_LIST;
    StoreRequest strReq =
        new StoreRequest(request, dbSchema, tableSchema, _schemaManager,
                           coProcessorList);
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, request.isDatabusConsumerReplicationEvent(), request.isSkipPrimaryWrite());
    List<StoreResponse> responses;
    if (writeToPrimary)
    {
      // The store may return several responses for one delete request, so the rest of this method
      // works on a list.
      responses = localIndexedStore.delete(strReq, stats);
      // check that the PAR key is correct at least!
      assert (responses.size() != 1 || responses.get(0).getOperationResult() != OperationResult.DELETED ||
                    responses.get(0).getRequestResourceKey().equals(strReq.getKey()));
    }
    else
    {
      // Without a primary write, a single DELETED response is built from the request with no
      // indexable record.
      responses = new ArrayList<StoreResponse>(1);
      StoreResponse response = createLegitStoreResponseForReplication(strReq, false); // index delete reuses StoreRequest for key, doesn't actually need others?
      responses.add(response);
    }
    // One key per response, taken from the deleted resource when present and from the request key
    // otherwise.
    List<PartitionAwareResourceKey> keys = getPartitionAwareResourceKeys(responses);
    EspressoSCN scn = request.isDatabusConsumerReplicationEvent() ? request.getScn() : StoreWriteLogic.getSCNForMultiUpdate(responses);

    // The index decision gets the request's SCN, while doIndexDelete gets the derived scn for any
    // failure records.
    if (_storeWriteLogic.shouldWriteToIndex(partitionState, request.isDatabusConsumerReplicationEvent(), keys, request.getScn()))
    {
      doIndexDelete(responses, scn, request.isDatabusConsumerReplicationEvent(), stats);
    }
    if (scn != null && _storeWriteLogic.shouldUpdateIndexSCN(partitionState, request.isDatabusConsumerReplicationEvent()))
    {
      // The SCN is recorded against the first response's database and partition, which requires at
      // least one response.
      PartitionAwareResourceKey key = responses.get(0).getRequestResourceKey();
      _searchIndex.updateSCNAfterWrite(key.getDbName(),
                                       key.getPartitionId(),
                                       scn.getSCN());
    }
    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, request, dbSchema, tableSchema, _schemaManager, stats);
  }

  EspressoResponse multidelete(LocalIndexedReadWriteStore localIndexedStore,
                               EspressoRequest requests, DBSchema dbSchema, TableSchema tableSchema,
                               RequestProcessingStats stats,
                               PartitionState partitionState) throws EspressoException,
          BlobParsingException
  {
    List<StoreRequest> strReqs = new ArrayList<StoreRequest>();
    // All contained deletes share the outer request's database and table schemas.
    for (EspressoRequest request : requests.getContainedRequests())
    {
      strReqs.add(new StoreRequest(request, dbSchema, tableSchema, _schemaManager));
    }
    boolean writeToPrimary = _storeWriteLogic.shouldWriteToPrimary(partitionState, requests.isDatabusConsumerReplicationEvent(), requests.isSkipPrimaryWrite());
    List<StoreResponse> responses = null;
    if (writeToPrimary)
    {
      // The outer request's conditions apply to the batch as a whole.
      responses = localIndexedStore.multidelete(strReqs, requests.getConditions(), stats);
    }
    else
    {
      // Replicated deletes get one built DELETED response per contained request, without indexable
      // records.
      responses = createStoreResponsesForReplication(strReqs, false);
    }

    // From here on the flow matches delete: derive keys and SCN, delete from the index if decided,
    // then record the SCN against the first response's partition.
    List<PartitionAwareResourceKey> keys = getPartitionAwareResourceKeys(responses);
    EspressoSCN scn = requests.isDatabusConsumerReplicationEvent() ? requests.getScn() : StoreWriteLogic.getSCNForMultiUpdate(responses);
    if (_storeWriteLogic.shouldWriteToIndex(partitionState, requests.isDatabusConsumerReplicationEvent(), keys, requests.getScn()))
    {
      doIndexDelete(responses, scn, requests.isDatabusConsumerReplicationEvent(), stats);
    }
    if (scn != null && _storeWriteLogic.shouldUpdateIndexSCN(partitionState, requests.isDatabusConsumerReplicationEvent()))
    {
      PartitionAwareResourceKey key = responses.get(0).getRequestResourceKey();
      _searchIndex.updateSCNAfterWrite(key.getDbName(),
                                       key.getPartitionId(),
                                       scn.getSCN());
    }
    return EspressoResponseObjectFactory.createNewEspressoResponseFromList(responses, requests, dbSchema, tableSchema, _schemaManager, stats);
  }

  /**
   * Partitions share counter slots: any partitions whose masked hash gives the same remainder mod
   * 1000 use one counter.
   */
  private final static int PARTITION_SHUTDOWN_LIST_SIZE = 1000;
  /**
   * Filled in the constructor with one zeroed counter per slot; raised by checkProcessingAllowed
   * and lowered by recordProcessingDone.
   */
  private AtomicInteger[] _pendingMutationRequestCount;

  @Override
  public boolean isReadyForShutdown(final Partition partition)
  {
    // Ready only when the partition's slot reads zero, so a pending mutation on another partition
    // that shares the slot also delays this one.
    return (_pendingMutationRequestCount[getPartitionIndex(partition)].get() == 0);
  }

  private int getPartitionIndex(Partition key)
  {
    // Masking clears the sign bit so negative hashes map into range; a hash of -5 becomes
    // 2147483643, giving slot 643. Raise and lower build separate Partition objects, so they hit
    // the same slot only if Partition.hashCode depends on database and id.
    return (key.hashCode() & Integer.MAX_VALUE) % PARTITION_SHUTDOWN_LIST_SIZE;
  }

  @Override
  public boolean isShutdownInitiated()
  {
    // Node-wide flag, delegated to the cluster state viewer.
    return _clusterStateViewer.isShutdownInitiated();
  }

  @Override
  public void initiateShutdown( final Partition partition )
  {
    // Once the viewer reports the partition as shutting down, checkProcessingAllowed rejects new
    // mutations for it, while those already counted finish normally.
    _clusterStateViewer.initiateShutdown(partition);
  }

  @Override
  public boolean isShutdownInitiated( final Partition partition ) {
    // Per-partition flag, read by checkProcessingAllowed for every partition-aware mutation.
    return _clusterStateViewer.isShutdownInitiated(partition);
  }

  private void checkIndexSupport(EspressoRequest request) throws UnsupportedIndexOperationException, EspressoException {
    // The checksum_esp table and every read other than SEARCH skip the index check; searches and
    // all writes must be supported by the search index.
    if (request.getTableName().equals("checksum_esp") ||
        (request.isReadRequest() && request.getType() != EspressoRequest.Type.SEARCH)) {
      return;
    } else {
      // multi requests are checked per contained request
      if ((request.getType() == EspressoRequest.Type.MULTI_DELETE ||
           request.getType() == EspressoRequest.Type.MULTI_PUT ||
           request.getType() == EspressoRequest.Type.MULTI_POST)) {
        // Multi writes are checked per contained request, since each may name a different table
        // and type; the first unsupported one fails the whole request.
        for (EspressoRequest subRequest : request.getContainedRequests()) {
          if (!_searchIndex.supportRequest(subRequest.getDbName(), subRequest.getTableName(), subRequest.getType())) {
            // The message names database, table and type; it is logged at debug level and becomes
            // the exception text.
            String msg = new StringBuilder().append("SearchIndex does not support: db=").append(subRequest.getDbName())
            .append("/table=").append(subRequest.getTableName())
            .append("/").append("/Type=").append(subRequest.getType()).toString();
            LOG.debug(msg);
            throw new UnsupportedIndexOperationException(msg);
          }
        }
      } else {
        // Single writes, searches and batch requests are checked as the outer request.
        if (!_searchIndex.supportRequest(request.getDbName(), request.getTableName(), request.getType())) {
          String msg = new StringBuilder().append("SearchIndex does not support: db=").append(request.getDbName())
          .append("/table=").append(request.getTableName())
          .append("/").append("/Type=").append(request.getType()).toString();
          LOG.debug(msg);
          throw new UnsupportedIndexOperationException(msg);
        }
      }
    }
  }

  private List<PartitionAwareResourceKey> getPartitionAwareResourceKeys(final List<StoreResponse> responses) {
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>();
    // There could be more keys that we are deleting than resource responses (in case of multi delete)
    for (StoreResponse response : responses)
    {
      PartitionAwareResourceKey key;
      // Responses without a resource, such as deletes, use the key from the request.
      if (response.getResource() == null)
      {
        key = response.getRequestResourceKey();
      }
      else
      {
        // Rebuilds the key from the stored resource's key while keeping the request's maximum key
        // part count and partition id, so generated key parts appear in the result.
        key = new PartitionAwareResourceKey(response.getResource().getKey(), response.getRequestResourceKey().getMaxKeyParts(), response.getRequestResourceKey().getPartitionId());
      }
      keys.add(key);
    }
    return keys;
  }

  private void doIndexUpdate(List<StoreResponse> responses, EspressoSCN scn, boolean isReplicationEvent, RequestProcessingStats stats) throws EspressoException
  {
    // Times the whole loop; the time is recorded only when every index write succeeds.
    long searchStartT = System.nanoTime();
    for (StoreResponse response : responses)
    {
      // Built from the response's resource, so every response passed in must carry one; callers
      // pass only successful writes.
      PartitionAwareResourceKey key = new PartitionAwareResourceKey(response.getResource().getKey(),
                                                                    response.getRequestResourceKey().getMaxKeyParts(),
                                                                    response.getRequestResourceKey().getPartitionId());
      if (response.getOperationResult() == OperationResult.UPDATED
          || response.getOperationResult() == OperationResult.INSERTED
          || response.getOperationResult() == OperationResult.REPLACED)
      {
        try
        {
          // Writes the record decoded by the store, or by createLegitStoreResponseForReplication,
          // under its schema version, then clears any failure earlier recorded for this key.
          _searchIndex.update(key, response.getIndexableRecord(), response.getIndexSchemaVersion(), isReplicationEvent, stats, null);
          _storeWriteLogic.clearFailure(key);
        }
        catch (EspressoException e)
        {
          // On the first failing key, every key in the batch is recorded as failed with the batch
          // SCN, including those already indexed, and the exception is rethrown.
          recordIndexFailures(responses, scn);
          throw e;
        }
      }
    }
    stats.setLuceneLatency(new TimeValue(System.nanoTime() - searchStartT, TimeUnit.NANOSECONDS));
  }

  private void doIndexDelete(List<StoreResponse> responses, EspressoSCN scn, boolean isReplicationEvent, RequestProcessingStats stats) throws EspressoException
  {
    long searchStartT = System.nanoTime();
    for (StoreResponse response : responses)
    {
      PartitionAwareResourceKey key = response.getRequestResourceKey();
      // Only responses that actually deleted something touch the index; others are passed over.
      if (response.getOperationResult() == OperationResult.DELETED)
      {
        try
        {
          // Deletes by the request key and clears any failure earlier recorded for it.
          _searchIndex.delete(key, isReplicationEvent, stats, null);
          _storeWriteLogic.clearFailure(key);
        }
        catch (EspressoException e)
        {
          // Same recovery as doIndexUpdate: record every key of the batch with the SCN, then
          // rethrow.
          recordIndexFailures(responses, scn);
          throw e;
        }
      }
    }
    stats.setLuceneLatency(new TimeValue(System.nanoTime() - searchStartT, TimeUnit.NANOSECONDS));
  }

  private void recordIndexFailures(List<StoreResponse> responses, EspressoSCN scn)
  {
    // Keys are derived as in getPartitionAwareResourceKeys, so records use the resource key when
    // the response has one.
    List<PartitionAwareResourceKey> keys = getPartitionAwareResourceKeys(responses);
    for (PartitionAwareResourceKey key : keys)
    {
      _storeWriteLogic.recordFailure(key, scn);
    }
  }
}
