package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.QOS;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/** Request to create a document (POST), sent to the Espresso server. Without the last key part of an
 * auto-increment table, the server generates the id; with a full key, the document is updated. */
public class PostRequest implements EspressoClientRequest
{
  private final InternalRequest _request;

  private PostRequest(InternalRequest request)
  {
    request.requireDatabase();
    request.requireTable();
    request.requireContent();
    _request = request;
  }

  @Override
  public Map<String,String> getHeaders()
  {
    return _request.getHeaders();
  }

  @Override
  public Map<String, String> getQueryParameters() {
    return _request.getQueryParameters();
  }

  @Override
  public String getUriPath()
  {
    return _request.getUriPath();
  }

  @Override
  public String getMethod()
  {
    return _request.getMethod();
  }

  public static Builder builder()
  {
    Builder builder = new Builder();
    return builder;
  }

  /**
   * Create a PostRequest.Builder initialized with the state of the provided PostRequest
   * @param requestToCopy The PostRequest to initialize the Builder from
   * @return PostRequest builder with its initial state set from the provided PostRequest
   */
  public static Builder builder(PostRequest requestToCopy)
  {
    Builder builder = new Builder(requestToCopy._request);
    return builder;
  }

  /**
   * Create a PostRequest.Builder from the given request parameters
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param contentType The content type (HTTP mime-type) of the content
   * @param schemaVersion The version of the document schema
   * @param content The contents of the body
   * @param key The primary key elements, in order of definition (partition, name, id)
   * @return PostRequest builder with its initial state set from the given parameteres
   */
  public static Builder builder(String database, String table, ContentType contentType, int schemaVersion, byte[] content, String... key)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setContent(contentType,schemaVersion,content);
    builder.setKey(key);
    return builder;
  }

  /**
   * Create a PostRequest.Builder from the given request parameters
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param contentType The content type (HTTP mime-type) of the content
   * @param content The contents of the body
   * @param key The primary key elements, in order of definition (partition, name, id)
   * @return PostRequest builder with its initial state set from the given parameteres
   */
  public static Builder builder(String database, String table, ContentType contentType, byte[] content, String... key)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setContent(contentType,content);
    builder.setKey(key);
    return builder;
  }

  /**
   * Create a PostRequest.Builder from the given request parameters
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param contentType The content type (HTTP mime-type) of the content
   * @param schemaVersion The version of the document schema
   * @param content The contents of the body
   * @param key The primary key elements, in order of definition (partition, name, id)
   * @return PostRequest builder with its initial state set from the given parameteres
   */
  public static Builder builder(String database, String table, ContentType contentType, int schemaVersion, String content, String... key)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setContent(contentType,schemaVersion,content);
    builder.setKey(key);
    return builder;
  }

  /**
   * Create a PostRequest.Builder from the given request parameters
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param contentType The content type (HTTP mime-type) of the content
   * @param content The contents of the body
   * @param key The primary key elements, in order of definition (partition, name, id)
   * @return PostRequest builder with its initial state set from the given parameteres
   */
  public static Builder builder(String database, String table, ContentType contentType, String content, String... key)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setContent(contentType,content);
    builder.setKey(key);
    return builder;
  }

  public String getDatabase()
  {
    return _request.getDatabase();
  }

  public String getTable()
  {
    return _request.getTable();
  }

  public String[] getKey()
  {
    return _request.getKey();
  }

  public boolean isReturnContent()
  {
    return _request.isReturnContent();
  }

  public EnumSet<ContentType> getAcceptType()
  {
    return _request.getAcceptType();
  }

  public int getAcceptSchemaVersion()
  {
    return _request.getAcceptSchemaVersion();
  }

  public EnumSet<Encoding> getAcceptEncoding()
  {
    return _request.getAcceptEncoding();
  }

  public Date getIfModifiedSince()
  {
    return _request.getIfModifiedSince();
  }

  public Date getIfNotModifiedSince()
  {
    return _request.getIfNotModifiedSince();
  }

  public String getIfMatchEtag()
  {
    return _request.getIfMatchEtag();
  }

  public List<String> getIfNoneMatchEtag()
  {
    return _request.getIfNoneMatchEtag();
  }

  public ContentType getContentType()
  {
    return _request.getContentType();
  }

  public int getContentSchemaVersion()
  {
    return _request.getContentSchemaVersion();
  }

  public byte[] getContent()
  {
    return _request.getContent();
  }

  public Date getExpires()
  {
    return _request.getExpires();
  }

  public Boolean isResponseMetricsRequested()
  {
    return _request.isResponseMetricsRequested();
  }

  @Deprecated
  public Boolean isStatsRequested()
  {
    return _request.isStatsRequested();
  }

  public Long getRequestTimeoutMillis()
  {
    return _request.getRequestTimeoutMillis();
  }

  @Override
  public QOS getQOS()
  {
    return _request.getQOS();
  }

  public String getOperation()
  {
    return _request.getOperation();
  }

  @Override
  public String toString()
  {
    return _request.toString();
  }

  @Override
  public boolean equals(Object other)
  {
    return (other != null && this.getClass().equals(other.getClass()) && (_request.equals(((PostRequest)other)._request)));
  }

  @Override
  public int hashCode()
  {
    return _request.hashCode();
  }

  /** Builder class for PostRequest */
  public static class Builder
  {
    private final InternalRequest _request;

    /** Builds an empty Builder */
    public Builder()
    {
      _request = new InternalRequest("POST");
    }

    /** Copies from an existing InternalRequest into this builder */
    private Builder(InternalRequest requestToCopy)
    {
      _request = new InternalRequest(requestToCopy);
    }

    public String getDatabase()
    {
      return _request.getDatabase();
    }

    public Builder setDatabase(String database)
    {
      _request.setDatabase(database);
      return this;
    }

    public String getTable()
    {
      return _request.getTable();
    }

    public Builder setTable(String table)
    {
      _request.setTable(table);
      return this;
    }

    public String[] getKey()
    {
      return _request.getKey();
    }

    public Builder setKey(String... key)
    {
      _request.setKey(key);
      return this;
    }

    public Builder setMapKeyValue(int mapIdx, String keyColumnName, String keyValue) {
      _request.setMapKeyValue(mapIdx, keyColumnName, keyValue);
      return this;
    }

    public Builder setMapKeyValues(int mapIdx, Map<String, String> values) {
      _request.setMapKeyValues(mapIdx, values);
      return this;
    }

    public boolean isReturnContent()
    {
      return _request.isReturnContent();
    }

    public Builder setReturnContent(Boolean returnContent)
    {
      _request.setReturnContent(returnContent);
      return this;
    }

    public EnumSet<ContentType> getAcceptType()
    {
      return _request.getAcceptType();
    }

    /**
     * Sets one or more acceptable types with the given version
     *
     * @param acceptType Set of acceptable content types
     * @param schemaVersion The version number of the accepted schemas
     * @return Builder for chaining
     */
    public Builder setAcceptType(EnumSet<ContentType> acceptType, int schemaVersion)
    {
      _request.setAcceptType(acceptType, schemaVersion);
      return this;
    }

    /**
     * Sets one or more acceptable types, using the currently set Accept Schema Version
     *
     * @param acceptType Set of acceptable content types
     * @return Builder for chaining
     */
    public Builder setAcceptType(EnumSet<ContentType> acceptType)
    {
      _request.setAcceptType(acceptType);
      return this;
    }

    /**
     * Sets a single acceptable type, with the given version.
     *
     * @param acceptType Single acceptable content type
     * @param schemaVersion Acceptable schema version
     * @return Builder for chaining
     */
    public Builder setAcceptType(ContentType acceptType, int schemaVersion)
    {
      _request.setAcceptType(acceptType, schemaVersion);
      return this;
    }

    /**
     * Sets a single acceptable type, using the currently set Accept Schema Version.
     *
     * @param acceptType Single acceptable content type
     * @return Builder for chaining
     */
    public Builder setAcceptType(ContentType acceptType)
    {
      _request.setAcceptType(acceptType);
      return this;
    }

    @Deprecated
    public Builder addAcceptType(ContentType acceptType)
    {
      _request.addAcceptType(acceptType);
      return this;
    }

    public EnumSet<Encoding> getAcceptEncoding()
    {
      return _request.getAcceptEncoding();
    }

    @Deprecated
    public Builder setAcceptEncoding(EnumSet<Encoding> acceptEncoding)
    {
      _request.setAcceptEncoding(acceptEncoding);
      return this;
    }

    @Deprecated
    public Builder setAcceptEncoding(Encoding acceptEncoding)
    {
      _request.setAcceptEncoding(acceptEncoding);
      return this;
    }

    @Deprecated
    public Builder addAcceptEncoding(Encoding acceptEncoding)
    {
      _request.addAcceptEncoding(acceptEncoding);
      return this;
    }

    public Date getIfModifiedSince()
    {
      return _request.getIfModifiedSince();
    }

    public Builder setIfModifiedSince(Date ifModifiedSince)
    {
      _request.setIfModifiedSince(ifModifiedSince);
      return this;
    }

    public Date getIfNotModifiedSince()
    {
      return _request.getIfNotModifiedSince();
    }

    public Builder setIfNotModifiedSince(Date ifNotModifiedSince)
    {
      _request.setIfNotModifiedSince(ifNotModifiedSince);
      return this;
    }

    public String getIfMatchEtag()
    {
      return _request.getIfMatchEtag();
    }

    public Builder setIfMatchEtag(String ifMatchEtag)
    {
      _request.setIfMatchEtag(ifMatchEtag);
      return this;
    }

    public List<String> getIfNoneMatchEtag()
    {
      return _request.getIfNoneMatchEtag();
    }

    public Builder setIfNoneMatchEtag(List<String> ifNoneMatchEtag)
    {
      _request.setIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    public Builder setIfNoneMatchEtag(String ifNoneMatchEtag)
    {
      _request.setIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    @Deprecated
    public Builder addIfNoneMatchEtag(String ifNoneMatchEtag)
    {
      _request.addIfNoneMatchEtag(ifNoneMatchEtag);
      return this;
    }

    public ContentType getContentType()
    {
      return _request.getContentType();
    }

    public int getContentSchemaVersion()
    {
      return _request.getContentSchemaVersion();
    }

    public byte[] getContent()
    {
      return _request.getContent();
    }

    public Builder setContent(ContentType type, int version, String content)
    {
      _request.setContentType(type, version);
      _request.setContent(content.getBytes(Charset.forName("UTF-8")));
      return this;
    }

    public Builder setContent(ContentType type, String content)
    {
      _request.setContentType(type);
      _request.setContent(content.getBytes(Charset.forName("UTF-8")));
      return this;
    }

    public Builder setContent(ContentType type, int version, byte[] content)
    {
      _request.setContentType(type, version);
      _request.setContent(content);
      return this;
    }

    public Builder setContent(ContentType type, byte[] content)
    {
      _request.setContentType(type);
      _request.setContent(content);
      return this;
    }

    /**
     * Returns a {@link Boolean} containing if response metrics has been requested
     * @return response metrics requested
     */
    public Boolean isResponseMetricsRequested()
    {
      return _request.isResponseMetricsRequested();
    }

    /**
     * Set the requested response metrics bit
     * @param responseMetricsRequested Bit indicating if response metrics are requested
     * @return Builder for chaining
     */
    public Builder setResponseMetricsRequested(Boolean responseMetricsRequested)
    {
      _request.setResponseMetricsRequested(responseMetricsRequested);
      return this;
    }

    /** @deprecated - use {@link #isResponseMetricsRequested()} instead */
    @Deprecated
    public Boolean isStatsRequested()
    {
      return _request.isStatsRequested();
    }

    /** @deprecated - use {@link #setResponseMetricsRequested(Boolean)} instead */
    @Deprecated
    public Builder setStatsRequested(Boolean statsRequested)
    {
      _request.setStatsRequested(statsRequested);
      return this;
    }

    public Builder setRequestTimeoutMillis(int timeoutMillis)
    {
      _request.setRequestTimeoutMillis(timeoutMillis);
      return this;
    }

    public Long getRequestTimeoutMillis()
    {
      return _request.getRequestTimeoutMillis();
    }

    /**
     * Sets a header with string value
     * @param name Header name
     * @param value Header value
     * @return Builder for chaining
     */
    public Builder setHeader(String name, String value)
    {
      _request.setHeader(name, value);
      return this;
    }

    /**
     * Sets a header with date value
     * @param name Header name
     * @param value Header value (to be interpreted as a date)
     * @return Builder for chaining
     */
    public Builder setHeader(String name, Date value)
    {
      _request.setHeader(name, value);
      return this;
    }

    /**
     * Set the expiration date of the resource to be posted
     * @param expirationDate Date to use as the expiration date (if applicable)
     * @return Builder for chaining
     */
    public Builder setExpires(Date expirationDate)
    {
      _request.setExpires(expirationDate);
      return this;
    }

    /**
     * Get the currently set resource expiration date
     * @return Resource's expiration date (if set, else null)
     */
    public Date getExpires()
    {
      return _request.getExpires();
    }

    /** Get the request QOS. */
    public QOS getQOS()
    {
      return _request.getQOS();
    }

    /** Set the request QOS. */
    public void setQOS(QOS qos)
    {
      _request.setQOS(qos);
    }

    /**
     * Sets the user-specified request ID.
     *
     * @param requestId
     *    User-specified string value identifying a group of requests.
     * @return Builder for chaining
     */
    public Builder setRequestId(String requestId)
    {
      _request.setRequestId(requestId);
      return this;
    }

    /**
     * Get the currently set requestId
     */
    public String getRequestId()
    {
      return _request.getRequestId();
    }

    public Builder setOperation(String operation)
    {
      _request.setOperation(operation);
      return this;
    }

    public String getOperation()
    {
      return _request.getOperation();
    }

    /**
     * Builds a PostRequest instance from the parameters set in this builder
     * @return The constructed PostRequest
     */
    public PostRequest build()
    {
      return new PostRequest(new InternalRequest(_request));
    }
  }
}
