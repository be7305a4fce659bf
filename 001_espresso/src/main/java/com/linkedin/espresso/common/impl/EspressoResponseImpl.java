/*
 * Holds one response to an Espresso request: HTTP status, response type, optional body bytes,
 * mutation sequence and metadata such as etag, schema URI and timestamps. Each of the five
 * constructors fits one outcome: a single read or not-found, a mutation result, an explicitly
 * typed response, a caught throwable, or a parent wrapping sub-responses. Most derive the response
 * type from the OperationResult and the request's type. Every instance takes an id from a shared
 * static counter and reuses the request's processing stats when a request is given. After
 * construction, setters can still change the type, body, sequence, operation result, etag,
 * last-modified time, total hits and execution task.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Encapsulates the response from Espresso.
 *
 *
 */
public class EspressoResponseImpl implements EspressoResponse, Constants {
  private final static Logger LOG = Logger.getLogger(EspressoResponseImpl.class.getName());
  /**
   * Shared by all instances and threads; getAndIncrement gives each response a distinct id, the
   * first being 1.
   */
  private final static AtomicLong IdCounter = new AtomicLong(1);  // Initialize counter to 1.

  private final long _id;
  private Type _type;
  private final HttpResponseStatus _status;
  private final long _createTimestampMs;
  private long _mutationSequence;
  private final String _resourceLocation;
  private ChannelBuffer _responseContent;
  private final EspressoRequest _request;
  private final RequestProcessingStats _stats;
  private final List<EspressoResponse> _subResponses;

  private Throwable _responseThrowable = null;
  /**
   * Null until setRequestExecutionTask is called; no constructor sets it.
   */
  private EspressoRequestExecutionTask _requestExecutionTask;

  /**
   * Holds the OperationResult passed to the constructor, replaceable later through
   * setOperationResult.
   */
  private OperationResult _conditionCheckResult;
  private String _etag;
  private long _lastModifiedTimestamp;
  private final String _schemaURI;
  private ContentType _responseEncodingType;
  private int _totalHits;

  /**
   * For single resource responses; HEAD requests yield metadata responses.
   */
  public EspressoResponseImpl(OperationResult result,
      HttpResponseStatus httpStatus,
      byte[] response,
      ContentType responseContentType,
      String schemaURI,
      String resourceLocation,
      EspressoRequest request)
  {
    _id = IdCounter.getAndIncrement();
    _status = httpStatus;
    Type type = Type.SINGLE_RESOURCE;
    // FAIL_NO_SUCH_ROW is checked before the HEAD case, so a HEAD for a missing row yields
    // RESOURCE_NOT_FOUND. A null request with any other result yields SINGLE_RESOURCE.
    if (result == OperationResult.FAIL_NO_SUCH_ROW)
    {
      type = Type.RESOURCE_NOT_FOUND;
    }
    else if (request != null && request.getType() == EspressoRequest.Type.HEAD)
    {
      type = Type.SINGLE_RESOURCE_METADATA;
    }
    _conditionCheckResult = result;
    _request = request;
    if (response != null)
    {
      // copiedBuffer copies the bytes, so later changes to the caller's array do not reach the
      // response body.
      _responseContent = ChannelBuffers.copiedBuffer(response);
    }
    else
    {
      _responseContent = null;
    }
    _createTimestampMs = System.currentTimeMillis();
    _subResponses = null;
    _resourceLocation = resourceLocation;
    _conditionCheckResult = result;
    _schemaURI = schemaURI;
    _responseEncodingType = responseContentType;
    _type = type;
    _etag = null;
    // The stats object is shared with the request, so timings recorded through either are seen by
    // both; a fresh one is used only when there is no request.
    _stats = request == null ? new RequestProcessingStats() : request.getStats();

    LOG.debug("Created a new response for resource location " + resourceLocation);

  }

  public EspressoResponseImpl(OperationResult result,
      HttpResponseStatus httpStatus,
      long mutationSequence,
      String resourceLocation,
      EspressoRequest request)
  {
    _id = IdCounter.getAndIncrement();
    _status = httpStatus;
    if (result == OperationResult.FAIL_NO_SUCH_ROW)
    {
      _type = Type.RESOURCE_NOT_FOUND;
    }
    else
    {
      // Here request must be non-null, since getType is called on it whenever the result is not
      // FAIL_NO_SUCH_ROW.
      switch (request.getType())
      {
        case DELETE_ALL:
          _type = Type.DELETE_ALL_RESULT;
          break;
        case MULTI_DELETE:
        case DELETE:
          _type = Type.SINGLE_DELETION_RESULT;
          break;
        case PUT:
          _type = Type.SINGLE_ADDITION_RESULT;
          break;
        // For any other request type, such as GET or POST, _type stays null, and getType returns
        // null until setType is called.
        default:
          break;
      }
    }
    _mutationSequence = mutationSequence;
    _request = request;
    _responseContent = null;
    _createTimestampMs = System.currentTimeMillis();
    _subResponses = null;
    _resourceLocation = resourceLocation;
    _conditionCheckResult = result;
    _schemaURI = null;
    _responseEncodingType = null;
    _etag = null;
    _stats = request == null ? new RequestProcessingStats() : request.getStats();

    LOG.debug("Created a new response for resource location " + resourceLocation);

  }

  //TODO: change status to null in the following simple method;
  public EspressoResponseImpl(OperationResult result,
      HttpResponseStatus httpStatus,
      Type type,
      long responseSequence,
      byte[] response,
      ContentType responseContentType,
      String schemaURI,
      String resourceLocation,
      EspressoRequest request)
  {
    _id = IdCounter.getAndIncrement();
    _status = httpStatus;
    // Unlike the other constructors, this one takes the response type as given rather than
    // deriving it from the result or request.
    _type = type;
    _request = request;
    _createTimestampMs = System.currentTimeMillis();
    _mutationSequence = responseSequence;

    LOG.debug("Espresso Response created ; sequence = " + responseSequence);
    _subResponses = null;
    _resourceLocation = resourceLocation;
    // The schema URI and encoding type are kept only together with a body; with a null response
    // both are dropped even when supplied.
    if (response != null)
    {
      _responseContent = ChannelBuffers.copiedBuffer(response);
      _schemaURI = schemaURI;
      _responseEncodingType = responseContentType;
    }
    else
    {
      _responseContent = null;
      _schemaURI = null;
      _responseEncodingType = null;
    }

    _conditionCheckResult = result;
    _etag = null;

    _stats = request == null ? new RequestProcessingStats() : request.getStats();

    LOG.debug("Created a new response for resource location " + resourceLocation);

  }



  //TODO - document : this is a final responder that handles result handing over of a throw-able.
  public EspressoResponseImpl(EspressoRequest request, Throwable error) {
    _id = IdCounter.getAndIncrement();
    // Error responses carry no HTTP status and no body; the throwable is kept for
    // getResponseThrowable, and isValid reports false because the type is ERROR.
    _status = null;
    Type type = Type.ERROR;
    _request = request;
    _createTimestampMs = System.currentTimeMillis();
    _subResponses = null;
    _resourceLocation = null;
    _type = type;
    _schemaURI = null;
    _responseContent = null;
    _responseEncodingType = null;
    _etag = null;
    _responseThrowable = error;
    _stats = request == null ? new RequestProcessingStats() : request.getStats();
  }



  //TODO : revisit, and find pertinent info for super response.


  public EspressoResponseImpl(List<EspressoResponse> containedResponses, EspressoRequest request,
      HttpResponseStatus topLevelStatus)
  {
    _id = IdCounter.getAndIncrement();
    _status = topLevelStatus;
    _request = request;
    _createTimestampMs = System.currentTimeMillis();
    // The request must be non-null, since getType is called on it. MULTI_POST maps to
    // MULTIPLE_MUTATION_RESULT and MULTI_PUT to MULTIPLE_ADDITION_RESULT, while any other type,
    // such as MULTI_GET, maps to MULTIPLE_RESOURCE.
    if (request.getType() == EspressoRequest.Type.MULTI_POST)
    {
      _type = Type.MULTIPLE_MUTATION_RESULT;
    }
    else if (request.getType() == EspressoRequest.Type.MULTI_PUT)
    {
      _type = Type.MULTIPLE_ADDITION_RESULT;
    }
    else
    {
      _type = Type.MULTIPLE_RESOURCE;
    }
    _schemaURI = null;
    // The list is stored by reference, so later changes to the caller's list show through
    // getContainedResponses. Body and encoding type stay null and the mutation sequence stays 0
    // for this parent response.
    _subResponses = containedResponses;
    _resourceLocation = null;
    _etag = null;
    _stats = request == null ? new RequestProcessingStats() : request.getStats();
  }

  public long getId() {
    return _id;
  }

  @Override
  public Type getType() {
    return _type;
  }

  @Override
  public void setType(Type type) {
    _type = type;
  }

  String getName() {
    return "espresso";
  }

  @Override
  public ChannelBuffer getResponseContent() {
    return _responseContent;
  }

  public void setResponseContent(ChannelBuffer responseContent) {
    _responseContent = responseContent;
  }

  public Throwable getResponseThrowable()
  {
    return _responseThrowable;
  }
  /**
   * Returns the same field as getType.
   */
  public Type getTypeEnum() {
    return _type;
  }

  public long getCreateTimestampMs() {
    return _createTimestampMs;
  }

  /**
   * Only the ERROR type is reported invalid; every other type, including a null one, counts as
   * valid.
   */
  public boolean isValid() {
    if (_type == Type.ERROR)
    {
      return false;
    }
      // TODO: other cases
      return true;
  }

  // Getters.
  @Override
  public EspressoRequest getRequest() {
    return _request;
  }

  @Override
  public boolean hasClientResponseContent() {
    // True only when a buffer exists and still has unread bytes; reading from the buffer moves its
    // reader index and can turn this false.
    return (null != _responseContent && _responseContent.readableBytes() > 0);
  }

  @Override
  public RequestProcessingStats getStats()
  {
    return _stats;
  }

  @Override
  public Iterable<EspressoResponse> getContainedResponses() {
    // Null for every response not built with the sub-response constructor.
    return _subResponses;
  }

  @Override
  public String getErrorMessage() {
    return null;
  }

  @Override
  public String getResourceLocation() {
    return _resourceLocation;
  }

  //TODO:continue to refine at this level

  public void setMutationSequence(long responseSequence)
  {
    _mutationSequence = responseSequence;
  }

  @Override
  public long getMutationSequence() {
    return _mutationSequence;
  }

  @Override
  public String getSchemaURI() {
    return _schemaURI;
  }

  @Override
  public ContentType getResponseEncodingType() {
    return _responseEncodingType;
  }

  public void setRequestExecutionTask(EspressoRequestExecutionTask requestTask)
  {
    _requestExecutionTask = requestTask;
  }

  public EspressoRequestExecutionTask getRequestExecutionTask()
  {
    return _requestExecutionTask;
  }

  /**
   * Taken from the encoding the request asked for, not from _responseEncodingType; null when there
   * is no request or it names no encoding.
   */
  public final String getResponseEncodingContentType() {
    if (null != _request && null != _request.getResponseEncodingType()) {
      return _request.getResponseEncodingType().toString();
    }
    return null;
  }

  public void setOperationResult(OperationResult result)
  {
    _conditionCheckResult = result;
  }

  @Override
  public OperationResult getOperationResult()
  {
    return _conditionCheckResult;
  }

  @Override
  public void setEtag(String etag)
  {
    // A null etag makes new String throw NullPointerException.
    _etag = new String(etag);
  }

  @Override
  public String getEtag()
  {
    return _etag;
  }

  @Override
  public void setLastModifiedTimestamp(long timestamp)
  {
    _lastModifiedTimestamp = timestamp;
  }

  @Override
  public long getLastModifiedTimestamp()
  {
    return _lastModifiedTimestamp;
  }

  @Override
  public HttpResponseStatus getResponseStatus()
  {
    return _status;
  }

  @Override
  public int getTotalHits() {
    // Zero unless setTotalHits has been called; no constructor sets it.
    return _totalHits;
  }

  @Override
  public void setTotalHits(int totalHits) {
    this._totalHits = totalHits;
  }
}
