/*
 * Serves the indexed store by passing record reads and writes to a StorageEngine and index queries
 * to a SearchIndex. get and head call the same engine method and differ only in the boolean they
 * pass. The query methods search the index for matching keys, record the search time in stats,
 * then multiget those keys from the engine; index failures become a one-element response list
 * carrying an OperationResult code. shutdownSynchronously stops the engine and then the index.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.UnsupportedIndexOperationException;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.store.index.SearchIndex;
import com.linkedin.espresso.store.index.SearchIndexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class LocalIndexedStoreImpl implements LocalIndexedReadWriteStore {
  private final StorageEngine _storageEngine;
  
  private final SearchIndex _searchIndex;
  
  // holds the query processors by name
  private final HashMap<String, SearchIndex> _searchProcessorRegistry;
  
  private static final Logger LOG = Logger.getLogger(LocalIndexedStoreImpl.class.getName());
  
  
  public LocalIndexedStoreImpl(StorageEngine storageEngine, SearchIndex searchIndex) {
    _storageEngine = storageEngine;
    _searchIndex = searchIndex;
    
    // Build map of query handlers (currently only luceneHandler)
    _searchProcessorRegistry = new HashMap<String, SearchIndex>(2);
    // "lucene" is the only registered name, so getByQuery answers any other processor name with
    // INVALID_REQUEST.
    _searchProcessorRegistry.put("lucene", searchIndex);
  }
  
  public StorageEngine getStorageEngine() {
    return _storageEngine;
  }
  
  @Override
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats) {
    // Passes -1 for start and count, the values this class uses when no range is given.
    return _storageEngine.get(request, -1, -1, true, stats);
  }
  
  @Override
  public List<StoreResponse> get(StoreRequest request, int start, int count, RequestProcessingStats stats) {
    return _storageEngine.get(request, start, count, true, stats);
  }
  
  @Override
  public List<StoreResponse> multiget(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats) {
    return _storageEngine.multiget(requests, conditions, true, stats);
  }
  
  /**
   * totalHits stays 0 on every error path and on an unknown processor; otherwise it is the index's
   * total, even when the hit list is empty.
   */
  @Override
  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest, long seq, long timeout, RequestProcessingStats stats) {
    List<StoreResponse> responses;
    int totalHits = 0;
    
    // partialRequest will only have the following fields set : database, table, key (part of it), querySpec and conditions
    try {
      long searchStartT = System.nanoTime();
      
      // Pick the right handler based on the processor specified in query metadata
      // TODO : do this internally on in  search interface so that handler does not get called different from that desired
      //        a query processor that is not found (user error) is reported as an invalid request
      SearchIndex searchIndex = _searchProcessorRegistry.get(partialRequest.getQuerySpec().getQueryProcessor());
      // Returns without searching, so no latency is recorded.
      if (searchIndex == null) {
        responses = new ArrayList<StoreResponse>(1);
        responses.add(new StoreResponse(OperationResult.INVALID_REQUEST));
        return new SearchResults<StoreResponse>(responses, totalHits);
      }
      SearchResults<PartitionAwareResourceKey> searchResults = searchIndex.search(partialRequest.getKey(), partialRequest.getQuerySpec(), seq, timeout, stats);

      // The timing also includes the processor lookup, in nanoseconds.
      stats.setLuceneLatency(new TimeValue(System.nanoTime() - searchStartT, TimeUnit.NANOSECONDS));

      List<PartitionAwareResourceKey> keys = searchResults.getTopHits();
      totalHits = searchResults.getTotalHits();
      if(keys != null && keys.size() != 0) {
        List<StoreRequest> requests = new ArrayList<StoreRequest>(keys.size());
        for (PartitionAwareResourceKey key : keys) {
          // Each hit becomes a request carrying only its key and the schema retriever; the
          // caller's conditions are applied once in multiget.
          requests.add(new StoreRequest(key, null, null, null, partialRequest.getSchemaRetriever()));
        }
        responses = _storageEngine.multiget(requests, partialRequest.getConditions(), true, stats);
      }
      else {
        // should not really return null in this case
        responses = new ArrayList<StoreResponse>(1);
        // A null or empty hit list yields a single FAIL_NO_SEARCH_RESULT response instead of an
        // empty list.
        responses.add(new StoreResponse(OperationResult.FAIL_NO_SEARCH_RESULT));
      }
    }
    catch (InvalidEspressoRequestException ie) {
      responses = new ArrayList<StoreResponse>(1);
      // this path is for request that fail validation , with some known reason
      responses.add(new StoreResponse(OperationResult.INVALID_REQUEST));
    }
    catch (UnsupportedIndexOperationException ue) {
      responses = new ArrayList<StoreResponse>(1);
      // this path is for queries that are unsupported by Lucene
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    }
    catch (TimeoutException te) {
      responses = new ArrayList<StoreResponse>(1);
      // user error and this path is for where the user specified timeout is so low that index searcher cannot be obtained
      responses.add(new StoreResponse(OperationResult.FAIL_GET_SEARCHER_TIMEOUT));
    }
    catch (EspressoException ex) {
      // Espresso specific errors
      responses = new ArrayList<StoreResponse>(1);
      // Other errors of the checked type become ERROR; unchecked exceptions are not caught and
      // reach the caller.
      responses.add(new StoreResponse(OperationResult.ERROR));
    }

    return new SearchResults<StoreResponse>(responses, totalHits);
  }



  /**
   * Uses the constructor's index directly, with no processor lookup and no sequence number, and
   * searches the given partitions using only the partition-unaware part of the key. Unlike
   * getByQuery, each built request also carries the caller's conditions.
   */
  @Override
  public SearchResults<StoreResponse> getByQueryOverPartitions(StoreRequest storeRequest, Set<Integer> partitions, long seq, long timeout, RequestProcessingStats stats) {

    List<StoreResponse> responses;
    int totalHits = 0;
    
    // storeRequest will only have the following fields set : table, key (may have no values), querySpec, conditions
    try {
      long searchStartT = System.nanoTime();
      SearchResults<PartitionAwareResourceKey> searchResults = _searchIndex.searchPartitions(partitions, storeRequest.getKey().getPartitionUnawareKey(), storeRequest.getQuerySpec(), timeout, stats);
      stats.setLuceneLatency(new TimeValue(System.nanoTime() - searchStartT, TimeUnit.NANOSECONDS));
      List<PartitionAwareResourceKey> keys = searchResults.getTopHits();
      totalHits = searchResults.getTotalHits();
      if(keys != null && keys.size() != 0) {
        List<StoreRequest> requests = new ArrayList<StoreRequest>();
        for (PartitionAwareResourceKey key : keys) {
          requests.add(new StoreRequest(key, storeRequest.getConditions(), null, null, storeRequest.getSchemaRetriever()));
        }
        responses = _storageEngine.multiget(requests, storeRequest.getConditions(), true, stats);
      }
      else {
        // should not really return null in this case
        responses = new ArrayList<StoreResponse>(1);
        responses.add(new StoreResponse(OperationResult.FAIL_NO_SEARCH_RESULT));
      }
    }
    catch (InvalidEspressoRequestException ie) {
      responses = new ArrayList<StoreResponse>(1);
      // this path is for request that fail validation , with some known reason
      responses.add(new StoreResponse(OperationResult.INVALID_REQUEST));
    }
    catch (UnsupportedIndexOperationException ue) {
      responses = new ArrayList<StoreResponse>(1);
      // this path is for queries that are unsupported by Lucene
      responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    }
    catch (TimeoutException te) {
      responses = new ArrayList<StoreResponse>(1);
      // user error and this path is for where the user specified timeout is so low that index searcher cannot be obtained
      responses.add(new StoreResponse(OperationResult.FAIL_GET_SEARCHER_TIMEOUT));
    }
    catch (EspressoException ex) {
      // Espresso specific errors
      responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.ERROR));
    }

    return new SearchResults<StoreResponse>(responses, totalHits);
  }
  
  @Override
  public StoreResponse create(StoreRequest request, int schemaVersion, RequestProcessingStats stats) {
    return _storageEngine.create(request, stats);
  }
  
  @Override
  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats) {
    return _storageEngine.multicreate(requests, stats);
  }

  @Override
  public StoreResponse update(StoreRequest request, RequestProcessingStats stats) {
    return _storageEngine.update(request, stats);
  }
  
  @Override
  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats) {
    return _storageEngine.multiupdate(requests, stats);
  }

  @Override
  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats) {
    return _storageEngine.delete(request, stats);
  }
  
  @Override
  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats) {
    return _storageEngine.multidelete(requests, conditions, stats);
  }
  
  @Override
  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats) {
    // Same call as get with false in place of true.
    return _storageEngine.get(request, -1, -1, false, stats);
  }

  @Override
  public List<StoreResponse> head(StoreRequest request, int start, int count, RequestProcessingStats stats) {
    return _storageEngine.get(request, start, count, false, stats);
  }

  @Override
  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats) {
    return _storageEngine.multiget(requests, conditions, false, stats);
  }

  @Override
  public long batchput(StoreRequest request, RequestProcessingStats stats) {
    return _storageEngine.batchput(request, stats);
  }

  @Override
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition, RequestProcessingStats stats) {
    return _storageEngine.getWatermark(dbName, partition, stats);
  }
  
  @Override
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats) {
    _storageEngine.setGeneration(generation, dbName, partition, stats);
  }

  /**
   * Nothing to start; the engine and index are used as passed to the constructor.
   */
  @Override
  public void start() throws Exception {
  }

  /**
   * Stops the engine first, then the index.
   */
  @Override
  public void shutdownSynchronously() {
    LOG.info("Shutting down the Storage Engine");
    _storageEngine.shutDown();
    LOG.info("Shutting down lucene index");
    _searchIndex.shutdown();
  }
  
  /**
   * Immutable holder for the search index settings built by Config.
   */
  public static class StaticConfig {
    private final SearchIndexManager.StaticConfig _searchIndex;
    
    public StaticConfig(SearchIndexManager.StaticConfig searchIndex) {
      _searchIndex = searchIndex;
    }
    
    public SearchIndexManager.StaticConfig getSearchIndex() {
      return _searchIndex;
    }
  }
  
  /**
   * Mutable builder that starts from a default index config; build turns it into a StaticConfig
   * and may throw InvalidConfigException.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {
    private SearchIndexManager.Config _searchIndex = new SearchIndexManager.Config();
    
    @Override
    public StaticConfig build() throws InvalidConfigException {
      return new StaticConfig(_searchIndex.build());
    }

    public SearchIndexManager.Config getSearchIndex() {
      return _searchIndex;
    }
    public void setSearchIndex(SearchIndexManager.Config searchIndex) {
      _searchIndex = searchIndex;
    }
  }
}
