/*
 * Turns storage-layer results (a single StoreResponse, a list of them, or search results) into
 * client-facing EspressoResponse objects. The list and search entry points reduce to the
 * per-record createNewEspressoResponse. That method looks up document schemas through the
 * SchemaRetriever and re-encodes the stored blob into the requested content type and schema
 * version. It can also project fields, and it picks the response constructor by request type.
 * BlobParsingException, EspressoSchemaParseException and EspressoException raised during
 * conversion become error responses instead of propagating. Several records are wrapped in one
 * composite response that carries a single overall operation result, and the class keeps no state.
 */
package com.linkedin.espresso.storagenode.impl;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.List;

public final class EspressoResponseObjectFactory {
  /**
   * Private constructor, so the class is only used through its static methods.
   */
  private EspressoResponseObjectFactory() {
  }

  /**
   * Wraps sub-responses that are already built, in their given order, into one composite response.
   * The overall operation result is taken from the caller, not worked out from the children.
   */
  public static EspressoResponse createMultiEspressoResponse(List<EspressoResponse> responses,
      EspressoRequest request, OperationResult result, RequestProcessingStats stats) {
    EspressoResponseImpl response = new EspressoResponseImpl(responses, request, null);
    response.setOperationResult(result);
    return response;
  }

  /**
   * Converts only the top hits, then records the search's total hit count separately on the
   * resulting response.
   */
  public static EspressoResponse createNewEspressoResponseFromSearchResults(SearchResults<StoreResponse> searchResults,
      EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, SchemaRetriever schemaRetriever,
      RequestProcessingStats stats) {
    EspressoResponse response = createNewEspressoResponseFromList(searchResults.getTopHits(), request, dbSchema,
        tableSchema, schemaRetriever, stats);
    response.setTotalHits(searchResults.getTotalHits());
    return response;
  }

  /**
   * Wraps the single table schema in a one-element list, so the list overload uses that schema for
   * every response.
   */
  public static EspressoResponse createNewEspressoResponseFromList(List<StoreResponse> responses,
      EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema, SchemaRetriever schemaRetriever,
      RequestProcessingStats stats) {
    List<TableSchema> tableSchemas = new ArrayList<TableSchema>(1);
    tableSchemas.add(tableSchema);
    return createNewEspressoResponseFromList(responses, request, dbSchema, tableSchemas, schemaRetriever, stats);
  }

  /**
   * Rules: a null list yields an ERROR response, and a single element yields a plain response, not
   * a composite. DELETE converts only the first element. A non-DELETE empty list yields an empty
   * composite whose result stays SUCCESS, because neither loop runs.
   */
  public static EspressoResponse createNewEspressoResponseFromList(List<StoreResponse> responses,
      EspressoRequest request, DBSchema dbSchema, List<TableSchema> tableSchemas, SchemaRetriever schemaRetriever,
      RequestProcessingStats stats) {

    if (responses != null) {
      // For DELETE only the first store response is converted, even when the list holds more.
      if (responses.size() == 1 || request.getType() == EspressoRequest.Type.DELETE) {
        return createNewEspressoResponse(responses.get(0), request, dbSchema, tableSchemas.get(0), schemaRetriever,
            stats);
      }

      ArrayList<EspressoResponse> responseList = new ArrayList<EspressoResponse>(responses.size());
      // The overall result is that of the first non-success response; if every one succeeds, it is
      // the last one's. For example, with three responses where the second fails, the loop stops
      // there and uses the second's result.
      OperationResult result = OperationResult.SUCCESS;
      for (StoreResponse response : responses) {
        result = response.getOperationResult();
        if (!OperationResult.isSuccess(result)) {
          break;
        }
      }
      // The schema index advances only when more than one schema was given. With one schema, every
      // response uses index 0; with several, response i uses schema i, so that list must be at
      // least as long as the responses.
      int i = 0;
      for (StoreResponse response : responses) {
        EspressoResponse subResponse =
            createNewEspressoResponse(response, request, dbSchema, tableSchemas.get(i), schemaRetriever, stats);
        responseList.add(subResponse);
        if (tableSchemas.size() > 1) {
          i++;
        }
      }
      return createMultiEspressoResponse(responseList, request, result, stats);
    } else {
      // No store responses at all is reported as a synthetic ERROR store response with no
      // resource.
      return createNewEspressoResponse(new StoreResponse(OperationResult.ERROR), request, dbSchema,
          tableSchemas.get(0), schemaRetriever, stats);
    }
  }

  /**
   * Uses a sequence of 0 for callers that have no sequence number to report.
   */
  public static EspressoResponse createNewEspressoResponse(StoreResponse response, EspressoRequest request,
      DBSchema dbSchema, TableSchema tableSchema, SchemaRetriever schemaRetriever, RequestProcessingStats stats) {
    return createNewEspressoResponse(response, request, dbSchema, tableSchema, schemaRetriever, stats, 0);
  }

  /**
   * Builds one response from one store result. It checks for schema errors, picks the response
   * schema version, and converts and optionally projects the stored value. It then builds the
   * response by request type and finally copies the etag and timestamp from the resource.
   */
  public static EspressoResponse createNewEspressoResponse(StoreResponse strResponse, EspressoRequest request,
      DBSchema dbSchema, TableSchema tableSchema, SchemaRetriever schemaRetriever, RequestProcessingStats stats, long sequence) {
    EspressoResponse espressoResponse = null;
    Resource resource = strResponse.getResource();
    OperationResult result = strResponse.getOperationResult();
    // Schema errors return at once with the store's own throwable and operation result, before any
    // schema lookup is tried.
    if (OperationResult.isSchemaError(result)) {
      return createNewEspressoErrorResponse(strResponse.getResponseThrowable(), request, result);
    }
    int responseSchemaVersion = request.getResponseSchemaVersion();
    // A PUT or MULTI_PUT that names no response version (-1) is answered in the version of the
    // written resource, or -1 when there is no resource.
    if ((request.getType() == EspressoRequest.Type.PUT || request.getType() == EspressoRequest.Type.MULTI_PUT)
        && request.getResponseSchemaVersion() == -1) {
      responseSchemaVersion = (resource != null) ? resource.getSchemaVersion() : -1;
    }
    try {
      byte[] response = null;
      DocumentSchema recordDocSchema = null;
      // The return schema is looked up for the chosen response version; the record schema below is
      // looked up for the version the value was stored with.
      DocumentSchema returnDocSchema =
          schemaRetriever.getDocumentSchemaByVersion(tableSchema.getDocumentSchemaKey().getPartitionKey(),
              tableSchema.getDocumentSchemaName(), responseSchemaVersion);
      ContentType responseEncodingType = request.getResponseEncodingType();
      // With no resource or no stored value, the response body stays null and no conversion or
      // projection happens.
      if (resource != null && resource.getValue() != null) {
        int resourceSchemaVersion = resource.getSchemaVersion();
        recordDocSchema =
            schemaRetriever.getDocumentSchemaByVersion(tableSchema.getDocumentSchemaKey().getPartitionKey(),
                tableSchema.getDocumentSchemaName(), resourceSchemaVersion);
        try {
          // Decodes the bytes with the record schema's storage encoding and re-encodes them in the
          // requested content type under the return schema.
          response =
              BlobInspector.convert(recordDocSchema.getStorageEncoding(), responseEncodingType, resource.getValue(),
                  recordDocSchema, returnDocSchema);
        } catch (final BlobParsingException e) {
          // When the two versions differ, a parse failure is reported as a version-conversion
          // problem with status 406. When they match, the same exception is rethrown, and the
          // outer catch turns it into an error response.
          if (resourceSchemaVersion != responseSchemaVersion) {
            throw new InvalidEspressoRequestException("Unable to convert stored document from " + "schema_version="
                + resourceSchemaVersion + " to response schema_version=" + responseSchemaVersion + ". ",
                406);
          } else {
            // Have the same resource and response schema version, but unable to parse data
            throw e;
          }
        }

        String[] fields = request.getReturnFields();
        // Projection applies only to read requests that list return fields, and it runs on the
        // already converted bytes against the return schema.
        boolean isProjectionRequest = request.isReadRequest() && (fields != null);
        if (isProjectionRequest) {
          response = BlobInspector.project(response, fields, returnDocSchema);
        }
      }

      // Stays null when no return schema was found.
      String docSchemaURI = (returnDocSchema != null) ? returnDocSchema.getURI() : null;

      switch (request.getType()) {
        case GET:
        case HEAD:
        case MULTI_GET:
        case MULTI_HEAD:
          String resourceLocation = null;
          // A missing row has no resource, so the location comes from the key that was requested;
          // otherwise it comes from the returned resource's key.
          if (result.equals(OperationResult.FAIL_NO_SUCH_ROW)) {
            if (strResponse != null && strResponse.getRequestResourceKey() != null) {
              resourceLocation = strResponse.getRequestResourceKey().toString();
            }
          } else {
            if (resource != null && resource.getKey() != null) {
              resourceLocation = resource.getKey().toString();
            }
          }
          espressoResponse =
              new EspressoResponseImpl(result, null, response, responseEncodingType, docSchemaURI, resourceLocation,
                  request);
          break;
        case DELETE:
        case DELETE_ALL:
        case MULTI_DELETE:
          // Deletes report the requested key in its URI form together with the sequence number,
          // and carry no body.
          String resourceLoc = (strResponse.getRequestResourceKey() != null) ? strResponse.getRequestResourceKey().toUri() : null;
          espressoResponse =
              new EspressoResponseImpl(result, null, sequence, resourceLoc, request);
          break;
        case PUT:
        case MULTI_PUT:
          // Prefers the stored resource's key and falls back to the requested key.
          resourceLocation = null;
          if (resource != null) {
            resourceLocation = resource.getKey().toString();
          } else if (strResponse != null && strResponse.getRequestResourceKey() != null) {
            resourceLocation = strResponse.getRequestResourceKey().toString();
          }
          espressoResponse =
              new EspressoResponseImpl(result, null, EspressoResponse.Type.SINGLE_ADDITION_RESULT, sequence, response,
                  responseEncodingType, docSchemaURI, resourceLocation, request);
          break;
        case UPDATE:
        case MULTI_POST:
          // Same location rule as PUT, but the response is typed as a mutation result instead of
          // an addition result.
          resourceLocation = null;
          if (resource != null) {
            resourceLocation = resource.getKey().toString();
          } else if (strResponse != null && strResponse.getRequestResourceKey() != null) {
            resourceLocation = strResponse.getRequestResourceKey().toString();
          }
          espressoResponse =
              new EspressoResponseImpl(result, null, EspressoResponse.Type.SINGLE_MUTATION_RESULT, sequence, response,
                  responseEncodingType, docSchemaURI, resourceLocation, request);
          break;
        case SEARCH:
          espressoResponse =
              new EspressoResponseImpl(result, null, response, responseEncodingType, docSchemaURI,
                  (resource != null) ? resource.getKey().toString() : null, request);
          break;
        // Request types not listed here give null, not an error response, and skip the etag step.
        default:
          return null;
      }
    } catch (BlobParsingException e) {
      return createNewEspressoErrorResponse(e, request);
    } catch (EspressoSchemaParseException e) {
      return createNewEspressoErrorResponse(e, request);
    } catch (EspressoException e) {
      return createNewEspressoErrorResponse(e, request);
    }

    // Error paths have already returned, so only built responses get the resource's etag and
    // last-modified timestamp.
    if (resource != null) {
      String etag = resource.getEtag();
      espressoResponse.setEtag(etag);
      espressoResponse.setLastModifiedTimestamp(resource.getTimestamp());
    }
    return espressoResponse;
  }

  /**
   * Marks the stats as failed; the operation result is whatever the constructor sets.
   */
  public static EspressoResponse createNewEspressoErrorResponse(Throwable exception, EspressoRequest request) {
    EspressoResponseImpl espressoResponse = new EspressoResponseImpl(request, exception);
    espressoResponse.getStats().setError(true);
    espressoResponse.getStats().setSuccess(false);
    return espressoResponse;
  }

  /**
   * Same as the two-argument form, but it also records an explicit operation result, such as the
   * schema-error result passed from the store.
   */
  public static EspressoResponse createNewEspressoErrorResponse(Throwable exception, EspressoRequest request,
      OperationResult result) {
    EspressoResponseImpl espressoResponse = new EspressoResponseImpl(request, exception);
    espressoResponse.getStats().setError(true);
    espressoResponse.getStats().setSuccess(false);
    espressoResponse.setOperationResult(result);
    return espressoResponse;
  }
}
