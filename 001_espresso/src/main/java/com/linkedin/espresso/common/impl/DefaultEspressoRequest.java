/*
 * Holds one Espresso request: its type, resource key, query window, payload, encodings, headers
 * and replication metadata. Each constructor copies the database, table and key parts out of the
 * resource key. It records both a monotonic and a wall-clock time, defaults request and response
 * to JSON in UTF-8, and runs validate unless the static switch has turned it off. Nested builders
 * assemble GET/SEARCH, DELETE, PUT and UPDATE requests and return null instead of throwing when
 * validation fails. Later code fills in the HTTP method, headers, stats, replication state, SCN,
 * flags and expiration through setters.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.util.CharsetUtil;

public class DefaultEspressoRequest implements EspressoRequest {
  public static final String MODULE = DefaultEspressoRequest.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Flips a static switch shared by every instance, so it affects all requests constructed
   * afterwards in the process, not just one. Passing false skips validate inside the main
   * constructor, but callers can still call validate themselves.
   */
  static public void validateOnConstruction(boolean validate){
    _validate = validate;
  }

  static private boolean _validate = true;
  /**
   * Used only by the five-argument constructor. A request built that way asks for results 0
   * through 14 unless setStart or setCount change the window later.
   */
  private static final int DEFAULT_START = 0;
  private static final int DEFAULT_COUNT = 15;
  private final EspressoRequest.Type _type;
  private final PartitionUnawareResourceKey _resourceKey;
  private final String _dbName;
  private final String _tableName;
  private final String[] _keyURI;
  private String _luceneQuery;
  private int _start;
  private int _count;
  private final SortSpec[] _sortSpecs;
  /**
   * Every constructor shown assigns 0, and the field is final, so getId and toString always report
   * 0.
   */
  private final long _id;
  /**
   * Taken from System.nanoTime, so it is only good for measuring elapsed time within this JVM. The
   * wall-clock time lives in _timestamp.
   */
  private TimeValue _createTimestamp;
  private final byte[] _requestData;
  private EspressoRequest[] _containedRequests;
  private boolean _statsRequested;
  private boolean _metricsRequested;
  private final ConsistencyPolicy _consistencyPolicy;
  private final String _queryProcessor;
  private RequestProcessingStats _stats = new RequestProcessingStats();
  private HttpMethod _method;
  /**
   * Starts as an empty HashMap with case-sensitive names. setHeaders replaces the whole map with
   * the caller's object, and addHeader then writes into that object.
   */
  private Map<String, String> _requestHeaders = new HashMap<String, String>();
  private ContentType _requestEncodingType;
  /**
   * Both schema versions start at -1 and keep that value until a setter assigns one.
   */
  private int _requestSchemaVersion;
  private Charset _requestCharset;
  private ContentType _responseEncodingType;
  private int _responseSchemaVersion;
  private Charset _responseCharset;
  private final String[] _returnFields;

  /**
   * When set, it takes over toString completely.
   */
  private Object _requestContext;
  private boolean _isReplicationEvent = false;
  private long _timestamp;
  private Long _expiration;
  private String _rstate;
  private Integer _flags;
  private EspressoSCN _scn;
  private boolean _skipPrimaryWrite = false;
  private boolean _isDRRequest = false;

  public void attachContext(Object ctx) {
    _requestContext = ctx;
  }

  /**
   * Chains to the full constructor with stats and metrics off and the query processor fixed to
   * "lucene".
   */
  public DefaultEspressoRequest(EspressoRequest.Type requestType,
                                PartitionUnawareResourceKey resourceKey,
                                String luceneQuery,
                                int start,
                                int count,
                                SortSpec[] sortSpecs,
                                byte[] requestData,
                                EspressoRequest[] subRequests,
                                String[] returnFields) throws InvalidEspressoRequestException {
    this(requestType, resourceKey, luceneQuery, start, count, sortSpecs,
        requestData, subRequests, false, false, "lucene", returnFields);
  }

  /**
   * resourceKey must be non-null because it is dereferenced at once for db, table and key parts. A
   * null key throws NullPointerException rather than InvalidEspressoRequestException, and the
   * builders do not catch that. Validation runs last, after every field is assigned, so it sees
   * the final values.
   */
  public DefaultEspressoRequest(EspressoRequest.Type requestType,
                                PartitionUnawareResourceKey resourceKey,
                                String luceneQuery,
                                int start,
                                int count,
                                SortSpec[] sortSpecs,
                                byte[] requestData,
                                EspressoRequest[] subRequests,
                                boolean statsRequested,
                                boolean metricsRequested,
                                String queryProcessor,
                                String[] returnFields)
      throws InvalidEspressoRequestException {
    _id = 0;
    _resourceKey = resourceKey;
    _dbName = _resourceKey.getDbName();
    _tableName = _resourceKey.getTableName();
    _luceneQuery = luceneQuery;
    _start = start;
    _count = count;
    _sortSpecs = sortSpecs;
    _type = requestType;
    _keyURI = _resourceKey.getKeyParts();
    // Two clocks are sampled: nanoTime feeds getCreateTimestamp, while currentTimeMillis feeds
    // getAbsoluteTimestamp, which setAbsoluteTimestamp may later overwrite.
    _createTimestamp = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
    _timestamp = System.currentTimeMillis();
    _rstate = null;
    _consistencyPolicy = ConsistencyPolicy.FRESHEST;
    _containedRequests = subRequests;
    _requestData = requestData;
    _requestEncodingType = ContentType.APPLICATION_JSON;
    _requestCharset = CharsetUtil.UTF_8;
    _requestSchemaVersion = -1;
    _responseEncodingType = ContentType.APPLICATION_JSON;
    _responseCharset = CharsetUtil.UTF_8;
    _responseSchemaVersion = -1;
    _statsRequested = statsRequested;
    _metricsRequested = metricsRequested;
    _queryProcessor = queryProcessor;
    _method = null;
    _returnFields = returnFields;
    _skipPrimaryWrite = false;

    if (_validate) {
      validate();
    }
  }

  /**
   * Uses a window of start 0 and count 15, no sort specs and no return fields, then chains through
   * the nine-argument constructor, so the query processor becomes "lucene".
   */
  public DefaultEspressoRequest(EspressoRequest.Type requestType,
      PartitionUnawareResourceKey resourceKey,
      String luceneQuery,
      byte[] requestData,
      EspressoRequest[] subRequests)
      throws InvalidEspressoRequestException {
    this(requestType, resourceKey, luceneQuery, DEFAULT_START, DEFAULT_COUNT, null, requestData, subRequests, null);
  }

  /**
   * Checks only GET, PUT, UPDATE and MULTI_PUT. Every other type, such as DELETE, SEARCH or HEAD,
   * passes with no checks. PUT and UPDATE need non-null data and at least one key part, but unlike
   * GET they do not check db or table names.
   */
  public void validate()
      throws InvalidEspressoRequestException {
    switch (_type) {
      case GET:
        throwIfTrue("dbName==null", _dbName == null);
        throwIfTrue("tableName==null", _tableName == null);
        throwIfTrue("partition key missing", getKeyURI().length == 0);
        break;

      case PUT:
      case UPDATE:
        throwIfTrue("insert with no data", _requestData == null);
        throwIfTrue("partition key missing", getKeyURI().length == 0);
        break;

      // A null sub-request array throws before the loop runs. Each sub-request must be a PUT or
      // UPDATE on the same db name as this request. The first failing check throws and stops the
      // loop.
      case MULTI_PUT:
        throwIfTrue("multi-put with no sub requests", _containedRequests == null);
        for (EspressoRequest eRequest : _containedRequests) {
          throwIfTrue("partition key missing", getKeyURI().length == 0);
          throwIfTrue("sub request of multi-put is not put",
              (eRequest.getType() != EspressoRequest.Type.PUT && eRequest.getType() != EspressoRequest.Type.UPDATE));
          throwIfTrue("dbName not same for all requests", (!eRequest.getDbName().equals(getDbName())));
        }
        break;
    }
  }

  private void throwIfTrue(String message, boolean result)
      throws InvalidEspressoRequestException {
    if (result) {
      throw new InvalidEspressoRequestException(message);
    }
  }

  @Override
  public long getId() {
    return _id;
  }

  @Override
  public byte[] getRequestData() {
    return _requestData;
  }

  @Override
  public String[] getReturnFields() {
    return _returnFields;
  }

  /**
   * A null return-field array means the whole document. Any non-null array, even an empty one,
   * counts as a projection.
   */
  @Override
  public boolean isProjectionRequest() {
    return _returnFields != null;
  }

  @Override
  public Type getType() {
    return _type;
  }

  @Override
  public PartitionUnawareResourceKey getResourceKey() {
    return _resourceKey;
  }

  @Override
  public String getDbName() {
    return _dbName;
  }

  @Override
  public String getTableName() {
    return _tableName;
  }

  @Override
  public String[] getKeyURI() {
    return _keyURI;
  }

  @Override
  public String getLuceneQuery() {
    return _luceneQuery;
  }

  @Override
  public String getName() {
    return "espresso";
  }

  public boolean isType(Type type) {
    return _type == type;
  }

  public ConsistencyPolicy getConsistencyPolicy() {
    return _consistencyPolicy;
  }

  public void setLuceneQuery(String luceneQuery) {
    _luceneQuery = luceneQuery;
  }

  /**
   * Also pushes the method into each contained request through its own setHttpMethod, so
   * sub-requests of a multi-request follow the parent.
   */
  @Override
  public void setHttpMethod(HttpMethod method) {
    _method = method;
    if (_containedRequests != null) {
      for (EspressoRequest request : _containedRequests) {
        request.setHttpMethod(method);
      }
    }
  }

  @Override
  public HttpMethod getHttpMethod() {
    return _method;
  }

  @Override
  public int getStart() {
    return _start;
  }

  /**
   * Like the other mutators, this does not re-run validate.
   */
  public void setStart(int start) {
    _start = start;
  }

  @Override
  public  int getCount() {
    return _count;
  }

  public void setCount(int count) {
    _count = count;
  }

  @Override
  public SortSpec[] getSortSpecs() {
    return _sortSpecs;
  }

  @Override
  public EspressoRequest[] getContainedRequests() {
    return _containedRequests;
  }

  @Override
  public ContentType getRequestEncodingType() {
    return _requestEncodingType;
  }

  @Override
  public void setRequestEncodingType(ContentType requestEncodingType) {
    _requestEncodingType = requestEncodingType;
  }

  @Override
  public ContentType getResponseEncodingType() {
    return _responseEncodingType;
  }

  @Override
  public void setResponseEncodingType(ContentType requestEncodingType) {
    _responseEncodingType = requestEncodingType;
  }

  @Override
  public int getRequestSchemaVersion() {
    return _requestSchemaVersion;
  }

  @Override
  public void setRequestSchemaVersion(int schemaVersion) {
    _requestSchemaVersion = schemaVersion;
  }

  @Override
  public Charset getRequestCharset() {
    return _requestCharset;
  }

  @Override
  public void setRequestCharset(Charset charset) {
    _requestCharset = charset;
  }

  @Override
  public Charset getResponseCharset() {
    return _responseCharset;
  }

  @Override
  public void setResponseCharset(Charset charset) {
    _responseCharset = charset;
  }

  @Override
  public int getResponseSchemaVersion() {
    return _responseSchemaVersion;
  }

  @Override
  public void setResponseSchemaVersion(int schemaVersion) {
    _responseSchemaVersion = schemaVersion;
  }

  @Override
  public void addHeader(String name, String value) {
    _requestHeaders.put(name,  value);
  }

  @Override
  public String getHeader(String name) {
    return _requestHeaders.get(name);
  }

  /**
   * Returns the live map, not a copy, so changes the caller makes are seen by getHeader and
   * getCondition.
   */
  @Override
  public Map<String, String> getHeaders() {
    return _requestHeaders;
  }

  /**
   * Conditions are stored as ordinary headers, so this is a plain header lookup by exact name.
   */
  @Override
  public String getCondition(String name) {
    return getHeader(name);
  }

  @Override
  public String getResourceLocation() {
    return _resourceKey.toURI();
  }

  @Override
  public boolean isStatsRequested() {
    return _statsRequested;
  }

  @Override
  public void setStatsRequested(boolean statsRequested) {
    _statsRequested = statsRequested;
  }

  @Override
  public void setMetricsRequested(boolean metricsRequested) {
    _metricsRequested = metricsRequested;
  }

  @Override
  public boolean isMetricsRequested() {
    return _metricsRequested;
  }

  @Override
  public void setHeaders(Map<String, String> headers) {
    _requestHeaders = headers;
  }

  /**
   * With no context attached, prints for example "[EspressoRequest:0:GET:" followed by the key's
   * URI and "]". The id is always 0 here.
   */
  @Override
  public String toString() {
    if (null != _requestContext) {
      return _requestContext.toString();
    } else {
      return (new StringBuilder()).append("[EspressoRequest:").append(_id).append(":").append(getType()).append(":").append(getResourceLocation()).append("]").toString();
    }
  }

  public static GetRequestBuilder getRequestBuilder() {
    return new GetRequestBuilder();
  }

  public static GetRequestBuilder getRequestBuilder(PartitionUnawareResourceKey key) {
    return new GetRequestBuilder().setKey(key);
  }

  /**
   * setKey is declared on KeyedRequestBuilder, so its result is cast back to the subtype. The cast
   * holds because setKey returns the same object.
   */
  public static DeleteRequestBuilder getDeleteRequestBuilder(PartitionUnawareResourceKey key) {
    return (DeleteRequestBuilder) new DeleteRequestBuilder().setKey(key);
  }

  /**
   * The data is set before the key; both setters return this, and the cast restores the
   * PutRequestBuilder type.
   */
  public static PutRequestBuilder getPutRequestBuilder(PartitionUnawareResourceKey key, byte[] data) {
    return (PutRequestBuilder) new PutRequestBuilder().setData(data).setKey(key);
  }

  public static PostRequestBuilder getPostRequestBuilder(PartitionUnawareResourceKey key, byte[] data) {
    return (PostRequestBuilder) new PostRequestBuilder().setData(data).setKey(key);
  }

  /**
   * Collects parameters for a read. build picks the request type: a null query gives GET, and any
   * non-null query, even an empty string, gives SEARCH.
   */
  public static final class GetRequestBuilder {
    private static int DEFAULT_COUNT_VALUE = 15;
    private static int DEFAULT_START_VALUE = 0;
    private PartitionUnawareResourceKey _key;
    private String _query = null;
    private int _count = GetRequestBuilder.DEFAULT_COUNT_VALUE;
    private int _start = GetRequestBuilder.DEFAULT_START_VALUE;
    private String[] _returnFields = null;
    /**
     * Left null unless set, and passed through unchanged, unlike the "lucene" value the short
     * constructors use.
     */
    private String _queryProcessor = null;

    private GetRequestBuilder() {
    }

    public GetRequestBuilder setReturnFields(String[] fields) {
      _returnFields = fields;
      return this;
    }

    public GetRequestBuilder setKey(PartitionUnawareResourceKey key) {
      _key = key;
      return this;
    }

    public GetRequestBuilder setQuery(String query) {
      _query = query;
      return this;
    }

    public GetRequestBuilder setCount(int count) {
      _count = count;
      return this;
    }

    public GetRequestBuilder setStart(int start) {
      _start = start;
      return this;
    }

    public GetRequestBuilder setQueryProcessor(String queryProcessor) {
      _queryProcessor = queryProcessor;
      return this;
    }

    /**
     * Stats and metrics are off and there are no sort specs, data or sub-requests. For a GET this
     * means a key whose db, table and key parts all pass validate; otherwise build returns null. A
     * SEARCH is not checked, so it always builds when the key is non-null.
     */
    public EspressoRequest build() {
      try {
        return new DefaultEspressoRequest(((null == _query) ? EspressoRequest.Type.GET : EspressoRequest.Type.SEARCH),
                                          _key, _query, _start, _count, null,
                                          null, null, false, false, _queryProcessor, _returnFields);
      } catch (InvalidEspressoRequestException e) {
        return null;
      }
    }
  }

  /**
   * Its constructor is private, so only classes nested in DefaultEspressoRequest can extend it.
   * The setters return this base type, which is why the factory methods cast.
   */
  public static abstract class ConditionalRequestBuilder {
    protected Date _ifModifiedSince;
    protected Date _ifNotModifiedSince;
    protected String _ifMatchEtag;
    /**
     * Values are appended in call order and duplicates are kept. For example, adding "a" and then
     * "b" gives the header value "a,b" when DeleteRequestBuilder joins them.
     */
    protected List<String> _ifNoneMatchEtag = new LinkedList<String>();

    private ConditionalRequestBuilder() {
    }
    public ConditionalRequestBuilder setIfModifiedSince(Date ifModifiedSince) {
      _ifModifiedSince = ifModifiedSince;
      return this;
    }

    public ConditionalRequestBuilder setIfNotModifiedSince(Date ifNotModifiedSince) {
      _ifNotModifiedSince = ifNotModifiedSince;
      return this;
    }

    public ConditionalRequestBuilder setIfMatchEtag(String ifMatchEtag) {
      _ifMatchEtag = ifMatchEtag;
      return this;
    }

    public ConditionalRequestBuilder addIfNoneMatchEtag(String ifNoneMatchEtag) {
      _ifNoneMatchEtag.add(ifNoneMatchEtag);
      return this;
    }
  }

  /**
   * Adds the resource key on top of the condition fields; _key stays null until setKey is called.
   */
  public static abstract class KeyedRequestBuilder extends ConditionalRequestBuilder {
    protected PartitionUnawareResourceKey _key;

    private KeyedRequestBuilder() {
    }

    public KeyedRequestBuilder setKey(PartitionUnawareResourceKey key) {
      _key = key;
      return this;
    }
  }

  public static abstract class KeyedDataRequestBuilder extends KeyedRequestBuilder {
    protected byte[] _data;
    /**
     * Defaults to JSON, which matches the constructor's own default, so leaving it unset changes
     * nothing.
     */
    protected ContentType _requestEncodingType = ContentType.APPLICATION_JSON;

    private KeyedDataRequestBuilder() {
    }

    public KeyedDataRequestBuilder setData(byte[] data) {
      _data = data;
      return this;
    }

    public KeyedDataRequestBuilder setRequestEncodingType(ContentType requestEncodingType) {
      _requestEncodingType = requestEncodingType;
      return this;
    }

    /**
     * Uses the five-argument constructor with no query or sub-requests. For PUT and UPDATE, a null
     * _data or an empty key makes it return null. The encoding is applied after construction, so
     * validate never sees it.
     */
    protected EspressoRequest buildEspressoRequestWithType(EspressoRequest.Type type) {
      EspressoRequest request;
      try {
        request = new DefaultEspressoRequest(type, _key, null, _data, null);
      } catch (InvalidEspressoRequestException e) {
        return null;
      }
      request.setRequestEncodingType(_requestEncodingType);
      return request;
    }

  }

  /**
   * DELETE is not in validate's switch, so only a null key, which fails while db and table are
   * read, can stop build.
   */
  public static final class DeleteRequestBuilder extends KeyedRequestBuilder {
    private DeleteRequestBuilder() {
    }
    public EspressoRequest build() {
      // Copies the accumulated ETags so the joined header reflects the list at the time build is
      // called.
      List<String> eTags = Collections.unmodifiableList(new ArrayList<String>(_ifNoneMatchEtag));
      try {
        EspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.DELETE, _key, null, null, null);
        // the conditions go as the headers that getConditions reads
        if (_ifMatchEtag != null) {
          request.addHeader("If-Match", _ifMatchEtag);
        }
        if (!eTags.isEmpty()) {
          request.addHeader("If-None-Match", StringUtils.join(eTags, ","));
        }
        if (_ifModifiedSince != null) {
          // Apache HttpClient's DateUtils.formatDate writes the date in the RFC 1123 format used
          // by HTTP date headers.
          request.addHeader("If-Modified-Since", DateUtils.formatDate(_ifModifiedSince));
        }
        if (_ifNotModifiedSince != null) {
          request.addHeader("If-Unmodified-Since", DateUtils.formatDate(_ifNotModifiedSince));
        }
        return request;
      } catch (InvalidEspressoRequestException e) {
        return null;
      }
    }
  }

  /**
   * PutRequestBuilder: We DO NOT support conditional PUT
   */
  public static final class PutRequestBuilder extends KeyedDataRequestBuilder {
    private PutRequestBuilder() {
    }
    public EspressoRequest build() {
      List<String> eTags = Collections.unmodifiableList(new ArrayList<String>(_ifNoneMatchEtag));
      return buildEspressoRequestWithType(EspressoRequest.Type.PUT);
    }
  }

  /**
   * PostRequestBuilder: We DO NOT support conditional POST
   */
  public static final class PostRequestBuilder extends KeyedDataRequestBuilder {
    private PostRequestBuilder() {
    }
    /**
     * Builds an UPDATE request, which validate checks the same way as PUT.
     */
    public EspressoRequest build() {
      List<String> eTags = Collections.unmodifiableList(new ArrayList<String>(_ifNoneMatchEtag));
      return buildEspressoRequestWithType(EspressoRequest.Type.UPDATE);
    }
  }

  /**
   * Only these five types count as reads. Every other type, including DELETE, PUT, UPDATE and
   * MULTI_PUT, is treated as a mutation by isMutationRequest.
   */
  @Override
  public boolean isReadRequest() {
    return _type == Type.GET ||
           _type == Type.HEAD ||
           _type == Type.MULTI_GET ||
           _type == Type.MULTI_HEAD ||
           _type == Type.SEARCH;
  }

  @Override
  public boolean isMutationRequest() {
    return !isReadRequest();
  }

  /**
   * Passes this request to ConditionalOperationsHandler and returns its list. Errors from that
   * handler arrive as InvalidEspressoRequestException.
   */
  @Override
  public List<Condition> getConditions() throws InvalidEspressoRequestException {
    return ConditionalOperationsHandler.generateConditions(this);
  }

  @Override
  public RequestProcessingStats getStats() {
    return _stats;
  }

  @Override
  public void setStats(RequestProcessingStats stats) {
    this._stats = stats;
  }

  @Override
  public String getQueryProcessor() {
    return _queryProcessor;
  }

  @Override
  public boolean isDatabusConsumerReplicationEvent() {
    return _isReplicationEvent;
  }

  /**
   * A one-way flag: nothing here resets it to false. setSkipPrimaryWrite and setIsDRRequest work
   * the same way.
   */
  @Override
  public void setIsDatabusConsumerReplicationEvent() {
    _isReplicationEvent = true;
  }

  @Override
  public TimeValue getCreateTimestamp() {
    return _createTimestamp;
  }

  /**
   * Overwrites the wall-clock time taken at construction. The monotonic create timestamp stays as
   * it was.
   */
  @Override
  public void setAbsoluteTimestamp(long timestamp) {
    _timestamp = timestamp;
  }

  @Override
  public long getAbsoluteTimestamp() {
    return _timestamp;
  }

  @Override
  public void setScn(EspressoSCN scn) {
    _scn = scn;
  }

  @Override
  public EspressoSCN getScn() {
    return _scn;
  }

  @Override
  public void setSkipPrimaryWrite() {
    _skipPrimaryWrite = true;
  }

  @Override
  public boolean isSkipPrimaryWrite() {
    return _skipPrimaryWrite;
  }

  @Override
  public boolean isDRRequest() {
    return _isDRRequest;
  }

  @Override
  public void setIsDRRequest() {
    _isDRRequest = true;
  }

  @Override
  public void setReplicationState(String rstate) {
    _rstate = rstate;
  }

  @Override
  public String getReplicationState() {
    return _rstate;
  }

  /**
   * Flags and expiration are boxed so that null can mean not set. Both stay null until their
   * setters are called.
   */
  @Override
  public void setFlags(Integer flags) {
    _flags = flags;
  }

  @Override
  public Integer getFlags() {
    return _flags;
  }

  @Override
  public void setExpiration(Long expiration) {
    _expiration = expiration;
  }

  @Override
  public Long getExpiration() {
    return _expiration;
  }
}
