/*
 * Declares what comes back for a request: the HTTP status, an optional body in a Netty
 * ChannelBuffer, error text, resource location, metadata such as etag, last-modified time and
 * total hits, and the OperationResult. A response can hold nested responses and links back to its
 * request. Only type, etag, last-modified time and total hits have setters.
 */
package com.linkedin.espresso.common.api;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public interface EspressoResponse {

  public HttpResponseStatus getResponseStatus();
  public boolean hasClientResponseContent();
  public ChannelBuffer getResponseContent();
  public String getErrorMessage();
  public String getResourceLocation();
  public Iterable<EspressoResponse> getContainedResponses();
  public RequestProcessingStats getStats();
  public Type          getType();
  public void          setType(Type type);
  public EspressoRequest getRequest();
  public long getMutationSequence();
  public long getLastModifiedTimestamp();
  public String getEtag();
  public void setLastModifiedTimestamp(long timestamp);
  public void setEtag(String etag);
  public void setTotalHits(int totalHits);
  public int getTotalHits();
  public String  getSchemaURI();
  public OperationResult getOperationResult();
  public ContentType getResponseEncodingType();

  /**
   * Response shapes, split into single and multiple forms and into reads, mutations, additions,
   * replacements and deletions.
   */
  public static enum Type {
    ERROR,
    INVALID_REQUEST,
    CONDITION_NOT_MET,
    SINGLE_RESOURCE,
    MULTIPLE_RESOURCE,
    SINGLE_MUTATION_RESULT,
    MULTIPLE_MUTATION_RESULT,
    RESOURCE_NOT_FOUND,
    SINGLE_RESOURCE_METADATA,
    SINGLE_ADDITION_RESULT,
    SINGLE_REPLACE_RESULT,
    MULTIPLE_ADDITION_RESULT,
    MULTIPLE_DELETION_RESULT,
    SINGLE_DELETION_RESULT,
    DELETE_ALL_RESULT
  }
}
