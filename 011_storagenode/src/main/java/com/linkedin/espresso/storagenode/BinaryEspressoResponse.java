/*
 * Reports an operation's outcome as a minimal EspressoResponse: either success with a mutation
 * sequence, or failure with an error message. Only the success flag, sequence and message hold
 * data. Every other getter returns null, zero or false, and every setter ignores its argument.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class BinaryEspressoResponse implements EspressoResponse
{
  private final boolean _success;
  private final long _sequence;
  private final String _error;

  /**
   * Success case; the error message stays null.
   */
  public BinaryEspressoResponse(long sequence)
  {
    _success = true;
    _sequence = sequence;
    _error = null;
  }

  /**
   * Failure case; the sequence is fixed at -1 and getOperationResult returns ERROR.
   */
  public BinaryEspressoResponse(String errorMessage)
  {
    _success = false;
    _error = errorMessage;
    _sequence = -1;
  }

  @Override
  public Iterable<EspressoResponse> getContainedResponses()
  {
    return null;
  }

  public String getErrorMessage()
  {
    return _error;
  }

  @Override
  public String getEtag()
  {
    return null;
  }

  @Override
  public long getLastModifiedTimestamp()
  {
    return 0;
  }

  @Override
  public long getMutationSequence() {
    return _sequence;
  }

  @Override
  public OperationResult getOperationResult()
  {
    // Maps the success flag alone: SUCCESS for an instance built with a sequence, ERROR for one
    // built with a message.
    if (_success)
      return OperationResult.SUCCESS;
    else
      return OperationResult.ERROR;
  }

  public EspressoRequest getRequest()
  {
    return null;
  }

  @Override
  public String getResourceLocation()
  {
    return null;
  }

  @Override
  public ChannelBuffer getResponseContent()
  {
    return null;
  }

  public ContentType getResponseEncodingType()
  {
    return null;
  }

  public HttpResponseStatus getResponseStatus()
  {
    return null;
  }

  public String getSchemaURI()
  {
    return null;
  }

  @Override
  public RequestProcessingStats getStats()
  {
    return null;
  }

  public int getTotalHits() {
    return 0;
  }

  @Override
  public Type getType()
  {
    return null;
  }

  public boolean hasClientResponseContent()
  {
    return false;
  }

  /**
   * The setters discard their values, so getEtag, getLastModifiedTimestamp, getTotalHits and
   * getType keep returning null or 0 afterwards.
   */
  @Override
  public void setEtag(String etag)
  {

  }

  @Override
  public void setLastModifiedTimestamp(long timestamp)
  {

  }

  @Override
  public void setTotalHits(int totalHits) {

  }

  @Override
  public void setType(EspressoResponse.Type type)
  {

  }
  /**
   * This is the same flag getOperationResult maps.
   */
  public boolean isSuccess() {
    return _success;
  }
}
