package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.QOS;
import com.linkedin.espresso.pub.RoutingPolicy;

import java.util.Date;
import java.util.Map;

/** Request to delete one document, or several (multi-delete keys), sent to the Espresso server. */
public class DeleteRequest implements EspressoClientRequest
{
  private final InternalRequest _request;

  private DeleteRequest(InternalRequest request)
  {
    request.requireDatabase();
    request.requireTable();
    request.requireKey();
    _request = request;
  }

  @Override
  public Map<String, String> getHeaders()
  {
    return _request.getHeaders();
  }

  @Override
  public Map<String, String> getQueryParameters()
  {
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
    return new Builder();
  }

  /**
   * Create a DeleteRequest.Builder initialized with the state of the provided DeleteRequest
   * @param requestToCopy The DeleteRequest to initialize the Builder from
   * @return DeleteRequest builder with its initial state set from the provided DeleteRequest
   */
  public static Builder builder(DeleteRequest requestToCopy)
  {
    return new Builder(requestToCopy._request);
  }

  /**
   * Create a DeleteRequest.Builder for one document
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param key The primary key elements, in order of definition
   * @return DeleteRequest builder with its initial state set from the given parameters
   */
  public static Builder builder(String database, String table, String... key)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setKey(key);
    return builder;
  }

  /**
   * Create a DeleteRequest.Builder for several documents
   * @param database The name of the database
   * @param table The name of the table within the database
   * @param multideleteKeys For each key position, the values to delete
   * @return DeleteRequest builder with its initial state set from the given parameters
   */
  public static Builder builder(String database, String table, String[][] multideleteKeys)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setTable(table);
    builder.setMultideleteKeys(multideleteKeys);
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

  /** @return for each key position, the values to delete; {@code null} unless this is a multi-delete */
  public String[][] getMultideleteKeys()
  {
    return _request.getMultigetKeys();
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

  public Boolean isResponseMetricsRequested()
  {
    return _request.isResponseMetricsRequested();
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

  public RoutingPolicy getRoutingPolicy()
  {
    return _request.getRoutingPolicy();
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
    return (other != null && this.getClass().equals(other.getClass()) && (_request.equals(((DeleteRequest)other)._request)));
  }

  @Override
  public int hashCode()
  {
    return _request.hashCode();
  }

  /** Builder class for DeleteRequest */
  public static class Builder
  {
    private final InternalRequest _request;

    /** Builds an empty Builder */
    public Builder()
    {
      _request = new InternalRequest("DELETE");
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

    public String[][] getMultideleteKeys()
    {
      return _request.getMultigetKeys();
    }

    public Builder setMultideleteKeys(String[]... multideleteKeys)
    {
      _request.setMultigetKeys(multideleteKeys);
      return this;
    }

    public Builder setMapKeyValue(int mapIdx, String keyColumnName, String keyValue)
    {
      _request.setMapKeyValue(mapIdx, keyColumnName, keyValue);
      return this;
    }

    public Builder setMapKeyValues(int mapIdx, Map<String, String> values)
    {
      _request.setMapKeyValues(mapIdx, values);
      return this;
    }

    public Builder setIfModifiedSince(Date ifModifiedSince)
    {
      _request.setIfModifiedSince(ifModifiedSince);
      return this;
    }

    public Builder setIfNotModifiedSince(Date ifNotModifiedSince)
    {
      _request.setIfNotModifiedSince(ifNotModifiedSince);
      return this;
    }

    public Builder setIfMatchEtag(String ifMatchEtag)
    {
      _request.setIfMatchEtag(ifMatchEtag);
      return this;
    }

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

    public Builder setHeader(String name, Date value)
    {
      _request.setHeader(name, value);
      return this;
    }

    public QOS getQOS()
    {
      return _request.getQOS();
    }

    public Builder setQOS(QOS qos)
    {
      _request.setQOS(qos);
      return this;
    }

    public Builder setRoutingPolicy(RoutingPolicy routingPolicy)
    {
      _request.setRoutingPolicy(routingPolicy);
      return this;
    }

    public Builder setRequestId(String requestId)
    {
      _request.setRequestId(requestId);
      return this;
    }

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
     * Builds a DeleteRequest instance from the parameters set in this builder
     * @return The constructed DeleteRequest
     */
    public DeleteRequest build()
    {
      return new DeleteRequest(new InternalRequest(_request));
    }
  }
}
