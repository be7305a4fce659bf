/*
 * Builds a request whose superclass sees only the partition-unaware form of the key. The partition
 * id, taken from the same key, is stored here and read back through getPartitionId.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;

/**
 * An EspressoRequest that also carries the partition id of its resource key
 */
public class PartitionAwareEspressoRequest extends DefaultEspressoRequest
{
  private int _partitionId;
  
  public PartitionAwareEspressoRequest (EspressoRequest.Type requestType,
                                        PartitionAwareResourceKey resourceKey,
                                        String luceneQuery,
                                        byte[] requestData,
                                        EspressoRequest[] subRequests)
      throws InvalidEspressoRequestException
  {
    // resourceKey is dereferenced, so it must be non-null. If the parent constructor throws
    // InvalidEspressoRequestException, no object is built.
    super(requestType, resourceKey.getPartitionUnawareKey(), luceneQuery, requestData, subRequests);
    _partitionId = resourceKey.getPartitionId();
  }
  
  public int getPartitionId()
  {
    return _partitionId;
  }
}
