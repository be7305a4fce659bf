/*
 * Describes a HEAD request against a database table, optionally narrowed by key, and exposes it
 * only through read accessors that forward to one wrapped InternalRequest. Callers put state into
 * the nested Builder, whose own InternalRequest starts with the method set to HEAD and is changed
 * by each fluent setter. build() then wraps a new InternalRequest made from the builder's one. The
 * static builder factories either seed database, table and key or start from an existing
 * HeadRequest. Neither class offers a method setter, so the method stays the one the builder
 * started with.
 */
package com.linkedin.espresso.pub.operations;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.QOS;
import com.linkedin.espresso.pub.RoutingPolicy;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Represents a request for information about a collection or a document without actually retrieving documents.
 * This is effectively a copy of internalRequest except that the setMethod method is removed.
 *
 */

public class HeadRequest implements EspressoClientRequest {

  /**
   * Query parameter name under which setViewFields stores its comma-joined field list.
   */
  private static final String VIEW_PARAM = "view";

  /**
   * Sole state of a request; every accessor, equals, hashCode and toString delegate to it, and it
   * is set once in the constructor and never reassigned.
   */
  private final InternalRequest _request;

  /**
   * Private, so a HeadRequest can only come from Builder.build(), which means each instance goes
   * through the database and table checks below before it exists.
   */
  private HeadRequest(InternalRequest request) {
    super();

    // validate minimum required
    request.requireDatabase();
    request.requireTable();

    _request = request;
  }

  public Map<String, String> getHeaders() {
    return _request.getHeaders();
  }

  public Map<String, String> getQueryParameters() {
    return _request.getQueryParameters();
  }

  public String getUriPath() {
    return _request.getUriPath();
  }

  public String getMethod() {
    return _request.getMethod();
  }

  /**
   * Key parts arrive as varargs, but a call with only database and table never lands here because
   * Java prefers the non-varargs overload, e.g. builder("db", "tbl") leaves the key unset rather
   * than setting it to an empty array.
   */
  public static Builder builder(String database, String table, String... key) {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setKey(key);
    return builder;
  }

  public static Builder builder(String database, String table) {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);

    return builder;
  }

  /**
   * Starts with nothing set; database and table still have to be supplied before build(), since
   * the HeadRequest constructor requires them.
   */
  public static Builder builder() {
    Builder builder = new Builder();
    return builder;
  }

  /**
   * Seeds a builder from an existing request's wrapped state through the private copy constructor,
   * so one request can be varied into another, e.g. the same table with a different key.
   */
  public static Builder builder(HeadRequest requestToCopy) {
    Builder builder = new Builder(requestToCopy._request);
    return builder;
  }

  public String getDatabase() {
    return _request.getDatabase();
  }

  public String getTable() {
    return _request.getTable();
  }

  public String[] getKey() {
    return _request.getKey();
  }

  public EnumSet<ContentType> getAcceptType() {
    return _request.getAcceptType();
  }

  public EnumSet<Encoding> getAcceptEncoding() {
    return _request.getAcceptEncoding();
  }

  public Date getIfModifiedSince() {
    return _request.getIfModifiedSince();
  }

  public Date getIfNotModifiedSince() {
    return _request.getIfNotModifiedSince();
  }

  public List<String> getIfNoneMatchEtag() {
    return _request.getIfNoneMatchEtag();
  }

  public String getIfMatchEtag() {
    return _request.getIfMatchEtag();
  }

  public Integer getCount() {
    return _request.getCount();
  }

  public Integer getStart() {
    return _request.getStart();
  }

  public String getSort() {
    return _request.getSort();
  }

  public RoutingPolicy getRoutingPolicy() {
    return _request.getRoutingPolicy();
  }

  public Boolean isResponseMetricsRequested() {
    return _request.isResponseMetricsRequested();
  }

  @Deprecated
  public Boolean isStatsRequested() {
    return _request.isStatsRequested();
  }

  public Long getRequestTimeoutMillis() {
    return _request.getRequestTimeoutMillis();
  }

  public QOS getQOS() {
    return _request.getQOS();
  }

  public String getOperation() {
    return _request.getOperation();
  }

  @Override
  public String toString() {
    // Prefixes the wrapped request's text with the method, giving "HEAD " followed by whatever
    // InternalRequest renders.
    return getMethod() + " " + _request.toString();
  }

  /**
   * Requires the exact same runtime class, then defers to the wrapped requests' equality; hashCode
   * below uses the same wrapped object so the two stay in step.
   */
  public boolean equals(Object other) {
    return other != null && getClass().equals(other.getClass())
        && _request.equals(((HeadRequest) other)._request);
  }

  public int hashCode() {
    return _request.hashCode();
  }

  /**
   * Suppresses deprecation warnings because several setters forward to deprecated InternalRequest
   * methods.
   */
  @SuppressWarnings("deprecation")
  static public class Builder {
    /**
     * Request that collects the builder's settings; each setter writes into it and returns this so
     * calls can be chained.
     */
    private final InternalRequest _request;

    public Builder() {
      super();
      // The method is fixed here, and Builder has no setter that changes it afterwards.
      _request = new InternalRequest("HEAD");
    }

    /**
     * Used by HeadRequest.builder(HeadRequest); it builds a separate InternalRequest from the
     * given one instead of sharing it, so edits through this builder go to a different object than
     * the source request holds.
     */
    private Builder(InternalRequest requestToCopy) {
      // create a new InternalRequest based on the one passed in
      _request = new InternalRequest(requestToCopy);
    }

    public String getDatabase() {
      return _request.getDatabase();
    }

    public Builder setDatabase(String database) {
      _request.setDatabase(database);
      return this;
    }

    public String getTable() {
      return _request.getTable();
    }

    public Builder setTable(String table) {
      _request.setTable(table);
      return this;
    }

    public String[] getKey() {
      return _request.getKey();
    }

    public Builder setKey(String... key) {
      _request.setKey(key);
      return this;
    }

    /**
     * Joins the names with commas into the view parameter, e.g. setViewFields("a", "b") gives
     * view=a,b and no names give an empty value; Guava's Joiner throws NullPointerException if any
     * name is null.
     */
    public Builder setViewFields(String... viewFields) {
      _request.putAllQueryParameters(ImmutableMap.of(VIEW_PARAM, Joiner.on(",").join(viewFields)));
      return this;
    }

    /**
     * Deprecated single-map form that always targets map index 1, so it matches setMapKeyValue(1,
     * keyColumnName, keyValue).
     */
    @Deprecated
    public Builder setMapKeyValue(String keyColumnName, String keyValue) {
      _request.setMapKeyValue(1, keyColumnName, keyValue);
      return this;
    }

    /**
     * Same as setMapKeyValues(1, values).
     */
    @Deprecated
    public Builder setMapKeyValues(Map<String, String> values) {
      _request.setMapKeyValues(1, values);
      return this;
    }

    public Builder setMapKeyValues(int mapIdx, Map<String, String> values) {
      _request.setMapKeyValues(mapIdx, values);
      return this;
    }

    public Builder setMapKeyValue(int mapIdx, String keyColumnName, String keyValue) {
      _request.setMapKeyValue(mapIdx, keyColumnName, keyValue);
      return this;
    }

    public EnumSet<ContentType> getAcceptType() {
      return _request.getAcceptType();
    }

    public int getAcceptSchemaVersion() {
      return _request.getAcceptSchemaVersion();
    }

    public Builder setAcceptType(EnumSet<ContentType> acceptType, int schemaVersion) {
      _request.setAcceptType(acceptType, schemaVersion);
      return this;
    }

    public Builder setAcceptType(EnumSet<ContentType> acceptType) {
      _request.setAcceptType(acceptType);
      return this;
    }

    public Builder setAcceptType(ContentType acceptType, int schemaVersion) {
      _request.setAcceptType(acceptType, schemaVersion);
      return this;
    }

    public Builder setAcceptType(ContentType acceptType) {
      _request.setAcceptType(acceptType);
      return this;
    }

    @Deprecated
    public Builder addAcceptType(ContentType acceptType) {
      _request.addAcceptType(acceptType);
      return this;
    }

    public EnumSet<Encoding> getAcceptEncoding() {
      return _request.getAcceptEncoding();
    }

    @Deprecated
    public Builder setAcceptEncoding(EnumSet<Encoding> acceptEncoding) {
      _request.setAcceptEncoding(acceptEncoding);
      return this;
    }

    @Deprecated
    public Builder setAcceptEncoding(Encoding acceptEncoding) {
      _request.setAcceptEncoding(acceptEncoding);
      return this;
    }

    @Deprecated
    public Builder addAcceptEncoding(Encoding acceptEncoding) {
      _request.addAcceptEncoding(acceptEncoding);
      return this;
    }

    public Date getIfModifiedSince() {
      return _request.getIfModifiedSince();
    }

    public Builder setIfModifiedSince(Date ifModifiedSince) {
      _request.setIfModifiedSince(ifModifiedSince);
      return this;
    }

    public Date getIfNotModifiedSince() {
      return _request.getIfNotModifiedSince();
    }

    public Builder setIfNotModifiedSince(Date ifNotModifiedSince) {
      _request.setIfNotModifiedSince(ifNotModifiedSince);
      return this;
    }

    public List<String> getIfNoneMatchEtag() {
      return _request.getIfNoneMatchEtag();
    }

    public Builder setIfNoneMatchEtag(List<String> ifNoneMatchEtag) {
      _request.setIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    public Builder setIfNoneMatchEtag(String ifNoneMatchEtag) {
      _request.setIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    @Deprecated
    public Builder addIfNoneMatchEtag(String ifNoneMatchEtag) {
      _request.addIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    public String getIfMatchEtag() {
      return _request.getIfMatchEtag();
    }

    public Builder setIfMatchEtag(String ifMatchEtag) {
      _request.setIfMatchEtag(ifMatchEtag);
      return this;
    }

    public Integer getCount() {
      return _request.getCount();
    }

    public Builder setCount(Integer count) {
      _request.setCount(count);
      return this;
    }

    public Integer getStart() {
      return _request.getStart();
    }

    public Builder setStart(Integer start) {
      _request.setStart(start);
      return this;
    }

    public String getSort() {
      return _request.getSort();
    }

    public Builder setSort(String sort) {
      _request.setSort(sort);
      return this;
    }

    public Boolean isResponseMetricsRequested() {
      return _request.isResponseMetricsRequested();
    }

    public Builder setResponseMetricsRequested(Boolean responseMetricsRequested) {
      _request.setResponseMetricsRequested(responseMetricsRequested);
      return this;
    }

    @Deprecated
    public Boolean isStatsRequested() {
      return _request.isStatsRequested();
    }

    @Deprecated
    public Builder setStatsRequested(Boolean statsRequested) {
      _request.setStatsRequested(statsRequested);
      return this;
    }

    /**
     * Accepts an int, while the matching getter returns a Long read back from the wrapped request.
     */
    public Builder setRequestTimeoutMillis(int timeoutMillis) {
      _request.setRequestTimeoutMillis(timeoutMillis);
      return this;
    }

    public Long getRequestTimeoutMillis() {
      return _request.getRequestTimeoutMillis();
    }

    public Builder setHeader(String name, String value) {
      _request.setHeader(name, value);
      return this;
    }

    /**
     * Date overload; turning the value into header text is left to InternalRequest.
     */
    public Builder setHeader(String name, Date value) {
      _request.setHeader(name, value);
      return this;
    }

    public QOS getQOS() {
      return _request.getQOS();
    }

    public Builder setQOS(QOS qos) {
      _request.setQOS(qos);
      return this;
    }

    public Builder setRoutingPolicy(RoutingPolicy routingPolicy) {
      _request.setRoutingPolicy(routingPolicy);
      return this;
    }

    public RoutingPolicy getRoutingPolicy() {
      return _request.getRoutingPolicy();
    }

    public Builder setRequestId(String requestId) {
      _request.setRequestId(requestId);
      return this;
    }

    public String getRequestId() {
      return _request.getRequestId();
    }

    public Builder setOperation(String operation) {
      _request.setOperation(operation);
      return this;
    }

    public String getOperation() {
      return _request.getOperation();
    }

    /**
     * Makes a new InternalRequest from the builder's one and passes it to the private constructor,
     * which runs the database and table checks; the builder's own object is never handed out, so
     * building again or changing the builder later works on a different InternalRequest than any
     * request already built.
     */
    public HeadRequest build() {
      return new HeadRequest(new InternalRequest(_request));
    }
  }
}
