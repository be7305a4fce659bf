/*
 * Builds and represents a transactional multi-put. A single top-level PUT InternalRequest carries
 * the database, the resource key and settings for the whole request, and an ordered list of Part
 * objects each wraps its own PUT InternalRequest with a table, optional subkeys, content and
 * conditional headers. Callers fill a Builder (and Part.Builder for each part), whose setters
 * change a mutable InternalRequest and return the builder for chaining. build() then creates the
 * immutable-looking request, passing a fresh list and a new InternalRequest made from the
 * builder's, so later builder calls do not change the list or request object already built. Most
 * accessors delegate to the wrapped InternalRequest.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.QOS;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class TxMultiPutRequest implements EspressoClientRequest
{

  private final InternalRequest _request;
  private final List<Part> _parts;

  /**
   * Reached only through Builder.build(); the requireDatabase and requireKey checks run on every
   * construction before any field is assigned, so those rules are applied at build time rather
   * than as setters are called.
   */
  private TxMultiPutRequest(InternalRequest request,
                            List<Part> parts)
  {
    request.requireDatabase();
    request.requireKey();

    _request = request;
    _parts = parts;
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

  /**
   * Starts an empty request whose InternalRequest uses the PUT method and whose part list is
   * empty.
   */
  public static Builder builder()
  {
    Builder builder = new Builder();
    return builder;
  }

  /**
   * Produces a builder seeded from an existing request; the private Builder constructor re-wraps
   * each part, so adding or removing parts on the new builder leaves the source request's list
   * alone.
   */
  public static Builder builder(TxMultiPutRequest requestToCopy)
  {
    Builder builder = new Builder(requestToCopy._request, requestToCopy._parts);
    return builder;
  }

  /**
   * Shorthand that sets the three values the constructor and toString rely on; the given list is
   * copied by setParts, not kept.
   */
  public static Builder builder(String database,
                                String key, List<Part> parts)
  {
    Builder builder = new Builder();
    builder.setDatabase(database);
    builder.setKey(key);
    builder.setParts(parts);
    return builder;
  }

  public String getDatabase()
  {
    return _request.getDatabase();
  }

  public String getKey()
  {
    // The key is held as a String array inside InternalRequest; only its first element is the
    // resource key here, and null comes back when no key array was set.
    return (_request.getKey() != null)? _request.getKey()[0]: null;
  }

  public boolean isReturnContent()
  {
    return _request.isReturnContent();
  }

  public EnumSet<ContentType> getAcceptType()
  {
    return _request.getAcceptType();
  }
  public EnumSet<Encoding> getAcceptEncoding()
  {
    return _request.getAcceptEncoding();
  }
  public int getAcceptSchemaVersion()
  {
    return _request.getAcceptSchemaVersion();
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

  /**
   * Read-only view over the stored list, so callers cannot add or remove parts; the Part objects
   * themselves are the stored ones.
   */
  public List<Part> getParts()
  {
    return Collections.unmodifiableList(_parts);
  }

  /**
   * Indexes the stored list directly, so an index outside 0..size-1 throws
   * IndexOutOfBoundsException.
   */
  public Part getPart(int i)
  {
    return _parts.get(i);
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
  
  /**
   * Renders the database, top-level headers, then one URI per part followed by that part's
   * headers; for database "db", key "k", table "t" and subkeys {"a","b"}, a part renders as " URI:
   * /db/t/k/a/b".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("TxMultiPut request. Database " + _request.getDatabase());
    Map<String,String> headers = _request.getHeaders();
    for (Map.Entry<String, String> header : headers.entrySet()) {
        sb.append("; ").append(header.getKey()).append(": ").append(header.getValue());
    }

    sb.append("; Parts: {");
    for (Part part : _parts) {
        // Database and table name
        sb.append(" URI: ").append("/" + _request.getDatabase() + "/" + part.getTable());
        // This will be the resource key
        sb.append("/" + _request.getKey()[0]);
        // A part built without setSubkey has a null key array, in which case the URI ends at the
        // resource key.
        if (part._request.getKey() != null) {
            // All subkeys of the part
            for (String k : part._request.getKey()) {
                sb.append("/" + k);
            }
        }

        // Reuses the headers variable for each part's own headers, which are appended after that
        // part's URI.
        headers = part._request.getHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append("; ").append(header.getKey()).append(": ").append(header.getValue());
        }

    }
    sb.append("}");
    return sb.toString();
  }
  
  /**
   * Combines the same two fields that equals compares, parts first then request, so equal requests
   * hash alike; because List hashing is ordered, the same parts in a different order give a
   * different hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_parts == null) ? 0 : _parts.hashCode());
    result = prime * result + ((_request == null) ? 0 : _request.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    // Exact class match above means a subclass instance is never equal; list equality below is
    // order-sensitive and uses Part.equals.
    TxMultiPutRequest other = (TxMultiPutRequest) obj;
    if (_parts == null) {
      if (other._parts != null)
        return false;
    } else if (!_parts.equals(other._parts))
      return false;
    if (_request == null) {
      if (other._request != null)
        return false;
    } else if (!_request.equals(other._request))
      return false;
    return true;
  }

  /**
   * One table write within the transaction; its InternalRequest holds the table name, the subkey
   * array, the content bytes with their type and schema version, and the conditional and expiry
   * headers.
   */
  public static final class Part
  {

    /**
     * Not final, but assigned only in the constructor and never changed afterwards in this class.
     */
    private InternalRequest _request;
    
    public Map<String, String> getHeaders()
    {
      return _request.getHeaders();
    }
    
    public String getTable()
    {
      return _request.getTable();
    }

    public String[] getSubkey()
    {
      return _request.getKey();
    }

    public Object[] deepCloneKeys()
    {
      return _request.deepCloneKeys();
    }
    
    public byte[] getContent()
    {
      return _request.getContent();
    }

    public ContentType getContentType()
    {
      return _request.getContentType();
    }
    public int getContentSchemaVersion()
    {
      return _request.getContentSchemaVersion();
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

    public Date getExpires()
    {
      return _request.getExpires();
    }

    public static Builder builder()
    {
      return new Builder();
    }

    /**
     * Convenience for a part addressed by a single subkey; the string content is stored UTF-8
     * encoded by setContent.
     */
    public static Builder builder(String table, String subkey,
                                  ContentType contentType, String content)
    {
      return new Builder()
             .setTable(table)
             .setSubkey(subkey)
             .setContent(contentType, content);
    }
    
    /**
     * Variant with no subkey, so getSubkey and the subkey loop in toString see no key array.
     */
    public static Builder builder(String table,
    		ContentType contentType, String content)
    {
    	return new Builder()
    	.setTable(table)
    	.setContent(contentType, content);
    }

    /**
     * requireTable and requireContent run here, so every path that makes a Part, including
     * Part.Builder.build and the copying outer Builder, goes through both checks.
     */
    private Part(InternalRequest request)
    {
      request.requireTable();
      request.requireContent();

      _request = request;
    }

    @Override
    public boolean equals(Object other)
    {
      // Compares only the wrapped requests; a null argument or a different class gives false
      // rather than an exception.
      return other!=null && this.getClass().equals(other.getClass()) && _request.equals(((Part)other)._request);
    }

    @Override
    public int hashCode()
    {
      return _request.hashCode();
    }

    @Override
    public String toString()
    {
      return _request.toString();
    }

    /**
     * Owns one mutable PUT InternalRequest; each setter changes it and returns this, and build
     * wraps a new InternalRequest made from it, so one builder can produce several parts.
     */
    public static class Builder
    {

      private InternalRequest _request;

      public Builder()
      {
        _request = new InternalRequest("PUT");
      }

      public Builder setTable(String table)
      {
        _request.setTable(table);
        return this;
      }
      
      /**
       * Varargs, so the call may pass several subkeys, one, or none; with none, an empty array is
       * stored rather than null.
       */
      public Builder setSubkey(String ... subkey)
      {
        _request.setKey(subkey);
        return this;
      }
      @Deprecated
      public Builder setMapKeyValue(String keyColumnName, String keyValue)
      {
        // Deprecated form that always targets path key position 1.
        _request.setMapKeyValue(1, keyColumnName, keyValue);
        return this;
      }
      @Deprecated
      public Builder setMapKeyValues(Map<String,String> values)
      {
        _request.setMapKeyValues(1, values);
        return this;
      }
      
      /**
       * Sets map key values for the given path key position.
       * @param mapIdx the nth param in the pathkeys.
       * @param values the map of key column names to key values.
       * @return this builder.
       */
      public Builder setMapKeyValues(int mapIdx, Map<String,String> values)
      {
        _request.setMapKeyValues(mapIdx, values);
        return this;
      }
      /**
       * Sets a single map key value for the given path key position.
       * @param mapIdx the nth param in the pathkeys.
       * @param keyColumnName the key column name.
       * @param keyValue the key value.
       * @return this builder.
       */
      public Builder setMapKeyValue(int mapIdx, String keyColumnName, String keyValue)
      {
	  _request.setMapKeyValue(mapIdx, keyColumnName, keyValue);
        return this;
      }
      
      /**
       * Set the content of this part and its content type.
       * @return this builder.
       */
      public Builder setContent(ContentType contentType, byte[] content)
      {
        _request.setContent(content);
        _request.setContentType(contentType);
        return this;
      }
      public Builder setContent(ContentType contentType, String content)
      {
        // Strings are turned into UTF-8 bytes before storing; the byte[] overloads store the array
        // as given.
        _request.setContent(content.getBytes(Charset.forName("UTF-8")));
        _request.setContentType(contentType);
        return this;
      }
      
      /**
       * Set the content of this part, its content type and its schema version.
       * @return this builder.
       */
      public Builder setContent(ContentType contentType, int schemaVersion, byte[] content)
      {
        _request.setContent(content);
        // Unlike the two-argument setContent, this records an explicit schema version alongside
        // the content type.
        _request.setContentType(contentType, schemaVersion);
        return this;
      }
      public Builder setContent(ContentType contentType, int schemaVersion, String content)
      {
        _request.setContent(content.getBytes(Charset.forName("UTF-8")));
        _request.setContentType(contentType, schemaVersion);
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

      public Builder addIfNoneMatchEtag(String ifNoneMatchEtag)
      {
        // Goes through setIfNoneMatchEtag on the request; Part.getIfNoneMatchEtag later reads the
        // values back as a List.
        _request.setIfNoneMatchEtag(ifNoneMatchEtag);
        return this;
      }
      
      /**
       * Adds a header only to this part's request; the outer Builder.setHeader targets the
       * request-wide headers instead.
       */
      public Builder setHeader(String name, String value) {
    	  _request.setHeader(name, value);
    	  return this;
      }
      
      public Builder setHeader(String name, Date value) {
    	_request.setHeader(name, value);
      	return this;
      }
      
      public Builder setExpires(Date expirationDate)
      {
        _request.setExpires(expirationDate);
        return this;
      }

      public Date getExpires()
      {
        return _request.getExpires();
      }
      public Part build()
      {
        // Builds the part from a new InternalRequest rather than the builder's own, so further
        // setter calls on this builder do not reach this Part object's request.
        return new Part(new InternalRequest(_request));
      }
    }
  }

  /**
   * Collects the top-level request and the parts; nothing is checked until build(), where the
   * TxMultiPutRequest constructor applies its require calls.
   */
  public static class Builder
  {
    private InternalRequest _request;
    private List<Part> _parts;

    public Builder()
    {
      _request = new InternalRequest("PUT");
      _parts = new ArrayList<Part>();
    }

    /**
     * Makes a new InternalRequest from the source's; each part gets a new Part wrapper over the
     * same part InternalRequest, which re-runs the Part checks.
     */
    private Builder(InternalRequest requestToCopy, List<Part> partsToCopy)
    {
      _request = new InternalRequest(requestToCopy);
      _parts = new ArrayList<Part>(partsToCopy.size());
      for (Part part : partsToCopy)
      {
        _parts.add(new Part(part._request));
      }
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

    public String getKey()
    {
      // Same first-element rule as TxMultiPutRequest.getKey, returning null before setKey is
      // called.
      return (_request.getKey() != null)? _request.getKey()[0]: null;
    }
    public Builder setKey(String key)
    {
      // Stores the single resource key in the request's key array, which getKey reads at index 0.
      _request.setKey(key);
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
    public Builder setAcceptType(EnumSet<ContentType> acceptType,
                                 int schemaVersion)
    {
      _request.setAcceptType(acceptType, schemaVersion);
      return this;
    }
    public Builder setAcceptType(EnumSet<ContentType> acceptType)
    {
      _request.setAcceptType(acceptType);
      return this;
    }
    public Builder setAcceptType(ContentType acceptType,
                                 int schemaVersion)
    {
      // schemaVersion is not used here
      _request.setAcceptType(acceptType);
      return this;
    }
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


    public Boolean isResponseMetricsRequested()
    {
      return _request.isResponseMetricsRequested();
    }

    public Builder setResponseMetricsRequested(Boolean responseMetricsRequested)
    {
      _request.setResponseMetricsRequested(responseMetricsRequested);
      return this;
    }
    
    @Deprecated
    public Boolean isStatsRequested()
    {
      return _request.isStatsRequested();
    }
    
    @Deprecated
    public Builder setStatsRequested(Boolean statsRequested)
    {
      _request.setStatsRequested(statsRequested);
      return this;
    }

    /**
     * Returns the live list, so changes made through it are what build() later copies.
     */
    public List<Part> getParts()
    {
      return _parts;
    }

    public Builder setParts(List<Part> parts)
    {
      // Replaces any parts added so far with a copy of the given list, so later changes to the
      // caller's list are not seen.
      _parts = new ArrayList<Part>(parts);
      return this;
    }

    public Builder addPart(String table,
                           ContentType contentType, String content, String ... subkey)
    {
      // The Part is built right away, so its table and content checks run during addPart, not
      // during the outer build().
      Part part = Part.builder()
                  .setTable(table)
                  .setSubkey(subkey)
                  .setContent(contentType, content)
                  .build();
      _parts.add(part);
      return this;
    }

    public Builder addPart(String table,
                           ContentType contentType, byte[] content, String ... subkey)
    {
      Part part = Part.builder()
                  .setTable(table)
                  .setSubkey(subkey)
                  .setContent(contentType, content)
                  .build();
      _parts.add(part);
      return this;
    }

    public Builder addPart(
                           Part part)
    {
      // Appends the given Part as is; nothing here checks it for null or duplicates.
      _parts.add(part);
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
    
    public Builder setHeader(String name, String value) {
    	  _request.setHeader(name, value);
    	  return this;
      }
      
	  public Builder setHeader(String name, Date value) {
	    	_request.setHeader(name, value);
	      	return this;
	  }

    public QOS getQOS()
    {
      return _request.getQOS();
    }
    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chained call.
     */
    public void setQOS(QOS qos)
    {
      _request.setQOS(qos);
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

    public TxMultiPutRequest build()
    {
      // Copying the list means parts added to this builder after build() do not show up in the
      // returned request.
      ArrayList<Part> newparts = new ArrayList<Part>(_parts);
      return new TxMultiPutRequest(new InternalRequest(_request), newparts);
    }

  }
}
