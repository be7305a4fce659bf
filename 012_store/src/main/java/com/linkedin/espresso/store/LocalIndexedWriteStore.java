/*
 * Write operations on the indexed local store: create, update and delete of one record or a list,
 * delete with conditions, and batchput, which returns a long. Create and update give one response,
 * delete gives a list.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.pub.RequestProcessingStats;

import java.util.List;

/**
 * Interface to send write operations to indexed local storage.
 */
public interface LocalIndexedWriteStore  {

  /**
   * Only create takes a schema version.
   */
  public StoreResponse create(StoreRequest request, int schemaVersion, RequestProcessingStats stats);

  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats);

  public StoreResponse update(StoreRequest request, RequestProcessingStats stats);

  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats);

  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats);

  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats);
  public long batchput(StoreRequest request, RequestProcessingStats stats);
}
