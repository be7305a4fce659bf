/*
 * Builds DefaultEspressoRequest objects for each request kind by placing the caller's values into
 * the constructor's positional slots and null or zero everywhere else. Single get, head, delete
 * and mutation builders wrap one key. Multi get, head and delete builders go through
 * createMultiReadDeleteRequest. It expands a key whose first and last parts may be parenthesised
 * comma lists into one sub-request per combination, then wraps them in a parent request of the
 * multi type. Multi-mutation requests take ready-made sub-requests from the caller, and search
 * requests use a longer constructor overload.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoRequest.Type;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SortSpec;

import org.apache.commons.lang.ArrayUtils;

public class EspressoRequestObjectFactory {

  /**
   * Private, so the class is reached only through its static builders.
   */
  private EspressoRequestObjectFactory()
  {

  }

  public static EspressoRequest createSingleDeleteRequest(PartitionUnawareResourceKey resourceKey)
      throws InvalidEspressoRequestException
  {
    return new DefaultEspressoRequest(Type.DELETE, resourceKey, null, 0, 0, null, null, null, null);
  }

  /**
   * The start and count arguments are not forwarded; the result is built exactly as by the
   * one-argument delete builder, with 0 and 0.
   */
  private static EspressoRequest createSingleDeleteRequest(PartitionUnawareResourceKey resourceKey, int start, int count)
      throws InvalidEspressoRequestException
  {
    return new DefaultEspressoRequest(Type.DELETE, resourceKey, null, 0, 0, null, null, null, null);
  }

  public static EspressoRequest createSingleGetRequest(PartitionUnawareResourceKey resourceKey,
      int start,
      int count,
      String[] returnFields)
      throws InvalidEspressoRequestException
  {
    return new DefaultEspressoRequest(Type.GET, resourceKey, null, start, count, null, null, null, returnFields);
  }

  public static EspressoRequest createSingleHeadRequest(PartitionUnawareResourceKey resourceKey,
      int start,
      int count,
      String[] returnFields)
      throws InvalidEspressoRequestException
  {
    return new DefaultEspressoRequest(Type.HEAD, resourceKey, null, start, count, null, null, null, returnFields);
  }

  public static EspressoRequest createSingleMutationRequest(PartitionUnawareResourceKey resourceKey, byte[] requestData,
      Type rType) throws InvalidEspressoRequestException
  {
    // requestData fills the payload slot, and rType is used as given, so the caller chooses which
    // mutation type this is.
    EspressoRequest request = new DefaultEspressoRequest(rType, resourceKey, null, 0, 0, null, requestData, null, null);
    return request;
  }

  public static EspressoRequest createMultiMutationRequest(PartitionUnawareResourceKey resourceKey,
      EspressoRequest[] requests, Type rType) throws InvalidEspressoRequestException
  {
    // The given sub-requests are stored as they are; they are not checked or rebuilt against
    // resourceKey here.
    return new DefaultEspressoRequest(rType, resourceKey, null, 0, 0, null, null, requests, null);
  }

  public static EspressoRequest createMultiHeadRequest(PartitionUnawareResourceKey key,
      int start,
      int count,
      String[] returnFields) throws InvalidEspressoRequestException
  {
    return createMultiReadDeleteRequest(key, start, count, Type.MULTI_HEAD, returnFields);
  }

  public static EspressoRequest createMultiDeleteRequest(PartitionUnawareResourceKey key,
      int start,
      int count,
      String[] returnFields) throws InvalidEspressoRequestException
  {
    return createMultiReadDeleteRequest(key, start, count, Type.MULTI_DELETE, returnFields);
  }

  public static EspressoRequest createMultiGetRequest(PartitionUnawareResourceKey key,
      int start,
      int count,
      String[] returnFields)
      throws InvalidEspressoRequestException
  {
    return createMultiReadDeleteRequest(key, start, count, Type.MULTI_GET, returnFields);
  }

  private static EspressoRequest createMultiReadDeleteRequest(PartitionUnawareResourceKey key,
      int start,
      int count,
      Type type,
      String[] returnFields)
      throws InvalidEspressoRequestException
  {
    // keyParts must have at least one element; with exactly one, subResources is the same string
    // as keyParts[0] but is only read when there are more parts.
    String[] keyParts = key.getKeyParts();
    String subResources = keyParts[keyParts.length - 1];

    String[] collectionResources = null;
    String[] individualResources = null;

    //First, check if key part[0] is composite
    String collectionKeys = keyParts[0];
    int totalRequests = 0;
    // A part counts as composite only when wrapped in parentheses; an empty first part makes
    // charAt(0) throw. "(a,b)" splits to ["a","b"], while "(a,)" gives just ["a"] because split
    // drops trailing empty strings.
    if (collectionKeys.charAt(0) == '(' && collectionKeys.charAt(collectionKeys.length() - 1) == ')') {
      collectionResources = collectionKeys.substring(1, collectionKeys.length() - 1).split(",");
    } else {
      collectionResources = new String[] { collectionKeys };
    }
    totalRequests = collectionResources.length;

    //Next, check of we have more than 1 key part, and if the last one is composite
    if (keyParts.length > 1) {
      // The last key part follows the same parenthesis rule as the first, so both ends of the key
      // can list several values.
      if (subResources.charAt(0) == '(' && subResources.charAt(subResources.length() - 1) == ')') {
        individualResources = subResources.substring(1, subResources.length() - 1).split(",");
      } else {
        individualResources = new String[] { subResources };

      }
    } else {
      // A single null entry keeps the product below equal to the number of collections and tells
      // the loop not to overwrite the last key part.
      individualResources = new String[] { null };
    }

    // One sub-request per pair: keyParts ["(a,b)", "(x,y,z)"] gives 2 * 3 = 6 sub-requests, in the
    // order a/x, a/y, a/z, b/x, b/y, b/z.
    totalRequests = totalRequests * individualResources.length;
    EspressoRequest[] subRequests = new EspressoRequest[totalRequests];
    // Starts at -1 because it is incremented before use, so the first sub-request lands at index
    // 0.
    int thisRequest = -1;
    for (String collection : collectionResources) {
      for (String resource : individualResources) {
        thisRequest++;
        // Each sub-key gets its own array; writing into keyParts directly would alter the parent
        // key and every earlier sub-key.
        String[] keyURI = (String[]) ArrayUtils.clone(keyParts);
        keyURI[0] = collection;
        if (resource != null) {
          keyURI[keyURI.length - 1] = resource;
        }
        PartitionUnawareResourceKey resourceKey = new PartitionUnawareResourceKey(key.getDbName(), key.getTableName(), keyURI);
        EspressoRequest singleEspressoRequest;
        // Any type other than MULTI_HEAD or MULTI_DELETE builds GET sub-requests; the public
        // callers pass only MULTI_HEAD, MULTI_DELETE or MULTI_GET.
        if (type.equals(Type.MULTI_HEAD)) {
          singleEspressoRequest = createSingleHeadRequest(resourceKey, start, count, returnFields);
        } else if (type.equals(Type.MULTI_DELETE)) {
          singleEspressoRequest = createSingleDeleteRequest(resourceKey, start, count);
        } else {
          singleEspressoRequest = createSingleGetRequest(resourceKey, start, count, returnFields);
        }
        subRequests[thisRequest] = singleEspressoRequest;
      }
    }
    // The parent keeps the original unexpanded key with start and count of 0; paging values live
    // only on the sub-requests.
    return new DefaultEspressoRequest(type, key, null, 0, 0, null, null, subRequests, returnFields);
  }

  public static EspressoRequest createSearchRequest(PartitionUnawareResourceKey resourceKey, String query,
      String queryProcessor,
                                                    int start,
                                                    int count,
                                                    SortSpec[] sortSpecs,
                                                    EspressoSCN sequence,
      String[] returnFields)
      throws InvalidEspressoRequestException
  {
    // Uses the longer overload, passing false for its two boolean slots and the query processor
    // name alongside the query.
    return new DefaultEspressoRequest(Type.SEARCH, resourceKey, query, start, count, sortSpecs, null, null, false, false, queryProcessor, returnFields);
  }
}
