/*
 * Declares the contract for one request: its target (database, table, key parts, resource key),
 * its payload or search query with paging and sorting, the encodings, schema versions and charsets
 * for both directions, headers and conditions, and flags for replication, DR and skipping the
 * primary write. Many properties have setters, so values such as encodings, stats, timestamps and
 * the SCN can be changed after the request exists. A request can hold nested requests through
 * getContainedRequests, and the nested Type enum names the request kinds.
 */
package com.linkedin.espresso.common.api;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpMethod;

public interface EspressoRequest {

  public String        getTableName();
  public String[]      getKeyURI();
  public Type          getType();
  public PartitionUnawareResourceKey getResourceKey();
  public String        getDbName();
  public byte[]        getRequestData();
  public String        getLuceneQuery();
  public String        getQueryProcessor();
  public int           getStart();
  public int           getCount();
  public SortSpec[]    getSortSpecs();
  /**
   * Declared without public, yet interface members are public all the same.
   */
  EspressoRequest[]    getContainedRequests();
  public ContentType   getRequestEncodingType();
  public void          setRequestEncodingType(ContentType dataEncodingType);
  public ContentType   getResponseEncodingType();
  public void          setResponseEncodingType(ContentType dataEncodingType);
  public int           getRequestSchemaVersion();
  public void          setRequestSchemaVersion(int schemaVersion);
  public int           getResponseSchemaVersion();
  public void          setResponseSchemaVersion(int schemaVersion);
  public Charset       getRequestCharset();
  public void          setRequestCharset(Charset requestCharset);
  public Charset       getResponseCharset();
  public void          setResponseCharset(Charset responseCharset);
  public void          addHeader(String key, String value);
  public String        getHeader(String key);
  public String        getCondition(String key);
  public String        getResourceLocation();
  public Map<String, String> getHeaders();
  public void          setHeaders(Map<String, String> headers);
  public boolean       isReadRequest();
  public boolean       isMutationRequest();
  public boolean       isStatsRequested();
  public void          setStatsRequested(boolean statsRequest);
  public boolean       isMetricsRequested();
  public void          setMetricsRequested(boolean metricsRequest);
  /**
   * This is the only accessor that declares EspressoException, so reading conditions can fail
   * where the other getters cannot.
   */
  List<Condition>      getConditions()            throws EspressoException;
  public RequestProcessingStats getStats();
  public void          setStats(RequestProcessingStats stats);
  public void          setHttpMethod(HttpMethod method);
  public HttpMethod    getHttpMethod();
  public String[]      getReturnFields();
  public boolean       isProjectionRequest();
  public boolean isDatabusConsumerReplicationEvent();
  /**
   * Takes no argument, so through this interface the flag can only be switched on, never cleared;
   * the same holds for setIsDRRequest and setSkipPrimaryWrite.
   */
  public void setIsDatabusConsumerReplicationEvent();
  public void setIsDRRequest();
  public boolean isDRRequest();
  public String getName();
  public long getId();
  public TimeValue getCreateTimestamp();
  public void setAbsoluteTimestamp(long absoluteTimestamp);
  public long getAbsoluteTimestamp();
  public void setReplicationState(String clusterName);
  public String getReplicationState();
  /**
   * Flags and expiration use boxed Integer and Long, so unlike the primitive accessors they can
   * carry null.
   */
  void setFlags(Integer flags);
  public Integer getFlags();
  void setExpiration(Long expiration);
  public Long getExpiration();
  public void setScn(EspressoSCN scn);
  public EspressoSCN getScn();
  public void setSkipPrimaryWrite();
  public boolean isSkipPrimaryWrite();

  /**
   * Request kinds; UNKNOWN is also what RequestContext reports when it wraps no request.
   */
  public static enum Type {
    GET,
    MULTI_GET,
    HEAD,
    MULTI_HEAD,
	PUT,
	MULTI_PUT,
	UPDATE,
	MULTI_POST,
	SEARCH,
	DELETE,
	MULTI_DELETE,
	DELETE_ALL,
	BATCH_PUT,
	UNKNOWN
  }
}
