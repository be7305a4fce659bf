/*
 * Read operations on the indexed local store: single and ranged gets and heads, multigets and
 * multiheads filtered by conditions, index queries over one partition or a set of partitions, plus
 * reading a storage engine watermark and setting a generation for a database partition, each
 * recording into the given stats.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.pub.RequestProcessingStats;

import java.util.List;
import java.util.Set;

/**
 * Interface to access the indexed storage for reads.
 *
 */
public interface LocalIndexedReadStore {
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats);
  /**
   * start and count select a range of the matching records.
   */
  public List<StoreResponse> get(StoreRequest request, int start, int count, RequestProcessingStats stats);
  public List<StoreResponse> multiget(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats);
  /**
   * seq and timeout are handed to the index search.
   */
  public SearchResults<StoreResponse> getByQuery(StoreRequest request, long seq, long timeout, RequestProcessingStats stats);
  public SearchResults<StoreResponse> getByQueryOverPartitions(StoreRequest request, Set<Integer> partitions, long seq, long timeoutMS, RequestProcessingStats stats);
  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats);
  public List<StoreResponse> head(StoreRequest request, int start, int count, RequestProcessingStats stats);
  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats);
 
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition, RequestProcessingStats stats);
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats);
}
