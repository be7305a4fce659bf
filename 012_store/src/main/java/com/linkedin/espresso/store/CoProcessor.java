/*
 * Callbacks told of a record's delete, create or update, given its partition-aware key, the new
 * Avro record and schema version for create and update, whether the change is a slave update, and
 * the stats and request context; each may throw.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.pub.RequestProcessingStats;

import java.util.Collections;
import java.util.List;

import org.apache.avro.generic.GenericRecord;

public interface CoProcessor
{
  /**
   * Shared immutable empty list for callers with no coprocessors; adding to it throws
   * UnsupportedOperationException.
   */
  public static final List<CoProcessor> EMPTY_LIST = Collections.emptyList();

  void onDelete(PartitionAwareResourceKey key, boolean isSlaveUpdate, RequestProcessingStats stats, RequestContext requestContext)
      throws EspressoException;
  
  void onCreate(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion, boolean isSlaveUpdate, RequestProcessingStats stats, RequestContext requestContext)
      throws EspressoException;
  
  void onUpdate(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion, boolean isSlaveUpdate, RequestProcessingStats stats, RequestContext requestContext)
      throws EspressoException;
}
