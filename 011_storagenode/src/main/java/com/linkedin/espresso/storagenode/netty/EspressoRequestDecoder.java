/*
 * Turns each incoming Netty HTTP request into a typed request object for the storage node, and
 * passes any other message through untouched. The path becomes a resource key, and the request
 * type is inferred from the HTTP method, the key's shape, the query string and the Content-Type
 * header. A factory then builds the matching request. Headers are copied onto it (and onto
 * sub-requests of some batch types), and Accept and Content-Type become the response and request
 * encodings. Schema lookups go through the injected schema retriever, while the cluster view
 * supplies key generation and partition mastership for table-level auto-increment POSTs.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoRequest.Type;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SimplePartitionKeyImpl;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.common.impl.CommonUtils;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.impl.EspressoRequestObjectFactory;
import com.linkedin.espresso.common.impl.MultipartMimeParser;
import com.linkedin.espresso.common.keygenimpl.KeyGenerationException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * EspressoRequestDecoder is responsible for converting an incoming Netty {@link HttpRequest} into an {@link EspressoRequest}
 * Object
 */
public class EspressoRequestDecoder extends OneToOneDecoder
{
  /**
   * Fully qualified class name, used as the log4j logger name.
   */
  public static final String MODULE = EspressoRequestDecoder.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Source of database and table schemas, used for the auto-increment checks, the
   * insert-versus-update choice and Accept schema_version validation.
   */
  private final SchemaRetriever _schemaRetriever;
  /**
   * Cluster view that supplies the key generator and partition mastership; it is only consulted on
   * table-level auto-increment POSTs.
   */
  private final ClusterStateViewer _clusterManager;

  public EspressoRequestDecoder(SchemaRetriever schemaRetriever, ClusterStateViewer clusterStateCoordinator)
  {
    _schemaRetriever = schemaRetriever;
    _clusterManager = clusterStateCoordinator;
  }

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg)
  {
    if(!(msg instanceof HttpRequest)){
      return  msg ; //  pass Through on next
    } 

    HttpRequest httpRequest = (HttpRequest)msg;
    return decode(httpRequest);
  }

  /**
   * Asks the cluster's key generator for a new key for the table. It is called once per
   * table-level auto-increment POST, so each such request consumes one generated value.
   */
  private int getResourceId(String database, String table) throws KeyGenerationException, EspressoException
  {
    return _clusterManager.getKeyGenerator().generateKey(database, table);
  }

  /**
   * Works in a fixed order: resolve the key (possibly appending a generated id), infer the type,
   * reject unresolvable types, read projection and paging parameters, build the request, then
   * apply headers and validate. Exceptions are caught and returned, not thrown. Number parse
   * errors and bad URIs are wrapped in InvalidEspressoRequestException, the latter with a 400
   * status.
   */
  Object decode(HttpRequest httpRequest)
  {
    try
    {
      // Read once so the debug line below builds no string when debug logging is off.
      boolean debugLogEnabled = LOG.isDebugEnabled();
      QueryStringDecoder queryStringDecoder = new QueryStringDecoder(httpRequest.getUri());
      String queryPath = queryStringDecoder.getPath();
      // Only the path feeds the key; query parameters are read later from the same decoder.
      PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(queryPath);

      /* If the request has no parts (e.g. /db/table) and the method is POST, then this might be an
       * auto-increment request in which we generate an id for the request before we process it */
      if (resourceKey.getKeyParts().length == 0 && httpRequest.getMethod() == HttpMethod.POST)
      {
        String dbName = resourceKey.getDbName();
        TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName, resourceKey.getTableName());

        // The key is generated here only when the table has exactly one key part and that part is
        // auto-increment. Tables with more key parts are not handled by this branch.
        if (tableSchema.getKeyPartTypes().size() == 1 && tableSchema.isLastKeyPartAutoIncrement())
        {
          DBSchema dbSchema  = _schemaRetriever.getDBSchema(dbName);
          // Generate the id with the cluster's key generator
          int key = getResourceId(dbName, resourceKey.getTableName());
	        // get partition Id
          int part = dbSchema.getPartitionManager().getPartitionId(new SimplePartitionKeyImpl(key));
          // check if we can serve it
          if (!_clusterManager.isMasterForPartition(dbName, part))
          {
            // The generated key maps to one partition through the database's partition manager; if
            // this node is not master for it, the request is rejected here.
            throw new InvalidEspressoRequestException("Table-level auto-increment POST request sent to storage node that does not master all partitions");
          }

          // The generated key is appended as a path segment, e.g. /db/table with key 42 gives
          // /db/table/42. Re-parsing gives a key with one part, so the empty-key check below lets
          // it through.
          String generatedQueryPath = new String(queryPath + "/" + key);
          resourceKey = PartitionUnawareResourceKey.fromURI(generatedQueryPath);
        }
      }

      EspressoRequest.Type type = inferRequestType(queryStringDecoder, resourceKey, httpRequest);

      if(debugLogEnabled)
      {
        LOG.debug("Request Type : " + type);
      }

      // SEARCH is the only type allowed without key parts. Every other keyless request is
      // rejected, as is UNKNOWN from unsupported methods; this includes a POST to a table that did
      // not get a generated key.
      if (type == Type.UNKNOWN || (type != Type.SEARCH && resourceKey.getKeyParts().length == 0))
      {
        throw new InvalidEspressoRequestException("Cannot Resolve the request to an Espresso Operation");
      }

      Map<String,List<String>> queryParams = queryStringDecoder.getParameters();

      // Set projections requested by the view parameter
      String[] returnFields = null;

      // Only the first view value is read. 'a,,b' fails the quick check and ',a' or 'a, ,b' fail
      // the trim check, but 'a,' is accepted as ['a'] because split drops trailing empty strings.
      if(queryParams.containsKey("view")) {
        String view =  queryParams.get("view").get(0);
        if (view.contains(",,")) {
          throw new InvalidEspressoRequestException("Cannot process a blank field: " + view);
        }
        String[] tmp = view.split(",");
        returnFields = new String[tmp.length];
        int count = 0;
        for (String field: tmp) {
          String trimmedField = field.trim();
          if (trimmedField.length() == 0) {
            throw new InvalidEspressoRequestException("Cannot process a blank field: " + view);
          }
          // Fields are stored trimmed, so 'a, b' yields ['a','b'].
          returnFields[count++] = field.trim();
        }
      }

      // Paging defaults to start 0 and count 15. A non-numeric value throws NumberFormatException,
      // which the catch below turns into an InvalidEspressoRequestException.
      int start = 0;

      if(queryParams.containsKey("start")){
        String startStr =  queryParams.get("start").get(0);
        start = Integer.parseInt(startStr);
      }

      int count = 15;
      if(queryParams.containsKey("count")){
        String countStr =  queryParams.get("count").get(0);
        count = Integer.parseInt(countStr);
      }

      EspressoRequest request = null;

      // Each type maps to one factory method. DELETE_ALL uses the single-delete builder with the
      // '*' key as parsed.
      if(type == EspressoRequest.Type.DELETE || type == EspressoRequest.Type.DELETE_ALL)
      {
        request = EspressoRequestObjectFactory.createSingleDeleteRequest(resourceKey);
      } else if (type == EspressoRequest.Type.GET) {
        request = EspressoRequestObjectFactory.createSingleGetRequest(resourceKey, start, count, returnFields);
      } else if (type == EspressoRequest.Type.HEAD) {
        request = EspressoRequestObjectFactory.createSingleHeadRequest(resourceKey, start, count, returnFields);
      } else if ( (type == EspressoRequest.Type.PUT) || (type == EspressoRequest.Type.UPDATE)) {
        // Both PUT and POST bodies land here. isUpdateOrInsert consults the table schema to choose
        // between an insert (PUT) and an update.
        Type rType = isUpdateOrInsert(resourceKey, httpRequest.getMethod());

        // The whole readable content is copied into a new array; readBytes advances the buffer's
        // reader index.
        byte[] requestData = new byte[httpRequest.getContent().readableBytes()];
        httpRequest.getContent().readBytes(requestData);

        request = EspressoRequestObjectFactory.createSingleMutationRequest(resourceKey, requestData, rType);
      } else if (type == EspressoRequest.Type.MULTI_GET) {
        request = EspressoRequestObjectFactory.createMultiGetRequest(resourceKey, start, count, returnFields);
      } else if (type == EspressoRequest.Type.MULTI_HEAD) {
        request = EspressoRequestObjectFactory.createMultiHeadRequest(resourceKey, start, count, returnFields);
      } else if (type == EspressoRequest.Type.MULTI_DELETE) {
        request = EspressoRequestObjectFactory.createMultiDeleteRequest(resourceKey, start, count, returnFields);
      } else if (type == EspressoRequest.Type.SEARCH) {
        String luceneQuery = null;

        SortSpec[] sortSpecs = null;
        // Search defaults: no sort specs, the 'lucene' processor and sequence 0.
        String queryProcessor = "lucene";

        if(queryParams.containsKey("sort")){
          String sortStr =  queryParams.get("sort").get(0);
          sortSpecs = SortSpec.parseSortSpecs(sortStr);
        }

        long sequence = 0L;
        if(queryParams.containsKey("sequence")) {
          String sequenceStr = queryParams.get("sequence").get(0);
          // The sequence is parsed as a long and wrapped in an EspressoSCN for the search request.
          sequence = Long.parseLong(sequenceStr);
        }
        // The query parameter is present here, because inferRequestType chooses SEARCH only when
        // it exists.
        luceneQuery =  queryParams.get("query").get(0);

        if (queryParams.containsKey("queryProcessor")) {
          queryProcessor = queryParams.get("queryProcessor").get(0);
        }

        request = EspressoRequestObjectFactory.createSearchRequest(resourceKey, luceneQuery, queryProcessor, start, count, sortSpecs, new EspressoSCN(sequence), returnFields);
      } else if (type == EspressoRequest.Type.MULTI_PUT || type == EspressoRequest.Type.MULTI_POST) {
        // Batch mutations carry their sub-requests as MIME parts, parsed from the body together
        // with the top-level Content-Type value.
        MimeMultipart multiPart = MultipartMimeParser.parse(httpRequest.getHeader("Content-Type"), httpRequest.getContent());

        EspressoRequest[] requests = decodeMultiMutationSubRequests(httpRequest.getMethod(), multiPart, type);
        request = EspressoRequestObjectFactory.createMultiMutationRequest(resourceKey, requests, type);
      }

      // request is non-null here, since every type that passed the earlier check has a branch
      // above. Headers must be applied before the projection check, because that check reads the
      // response encoding set from Accept.
      addRequestHeaders(request,httpRequest);

      // validate request

      if (request.isProjectionRequest() &&
              !request.getResponseEncodingType().equals(ContentType.APPLICATION_JSON) &&
              !request.getResponseEncodingType().equals(ContentType.APPLICATION_PEGASUS_JSON))
      {
        // Projection requests are allowed only with JSON or Pegasus JSON response encodings; e.g.
        // an Accept of avro/binary ends here.
        throw new InvalidEspressoRequestException("Can only make a request for JSON data with projections. ");
      }

      // Extract the HTTP date information, if it exists
      if (httpRequest.getHeader("X-ESPRESSO-Timestamp") != null)
      {
        // Timestamp and flags must be decimal. A bad value throws NumberFormatException and is
        // returned as an InvalidEspressoRequestException.
        request.setAbsoluteTimestamp(Long.valueOf(httpRequest.getHeader("X-ESPRESSO-Timestamp")));
      }

      if (httpRequest.getHeader("X-ESPRESSO-Replication-State") != null) {
        request.setReplicationState(httpRequest.getHeader("X-ESPRESSO-Replication-State"));
        // The presence of the replication-state header alone marks the request as a DR request.
        request.setIsDRRequest();
      }

      if (httpRequest.getHeader("X-ESPRESSO-Flags") != null) {
        request.setFlags(Integer.valueOf(httpRequest.getHeader("X-ESPRESSO-Flags")));
      }
      if (httpRequest.getHeader("Expires") != null)
      {
        // Expires is parsed by CommonUtils as an RFC 1123 date and stored through getTime().
        request.setExpiration(CommonUtils.parseRFC1123Date(httpRequest.getHeader("Expires")).getTime());
      }
      // The raw method is kept as well, because PUT and POST each map to more than one request
      // type.
      request.setHttpMethod(httpRequest.getMethod());

      return request;

    }
    catch(NumberFormatException e)
    {
      // Parse failures become an error object that travels down the pipeline in place of a decoded
      // request.
      return new InvalidEspressoRequestException("Error while parsing Numeric value from request", e);
    }
    catch(URISyntaxException e)
    {
      return new InvalidEspressoRequestException(e.getMessage(), e, HttpResponseStatus.BAD_REQUEST.getCode());
    }
    catch(Exception e)
    {
      // All other exceptions, including the InvalidEspressoRequestExceptions thrown above, are
      // returned unchanged as the decoded message.
      return e;
    }
  }

  /**
   * Chooses the type from the HTTP method first, then from the key's shape or the query string.
   * The multi-key test runs before the query test, so a first key part like '(1,2)' gives
   * MULTI_GET even when a query parameter is present. DELETE with the single part '*' gives
   * DELETE_ALL. Any method other than DELETE, GET, HEAD, PUT or POST stays UNKNOWN.
   */
  Type inferRequestType(QueryStringDecoder queryStringDecoder, PartitionUnawareResourceKey resourceKey, HttpRequest request)
  {
    EspressoRequest.Type type = EspressoRequest.Type.UNKNOWN;
    HttpMethod method = request.getMethod();

    if(method == HttpMethod.DELETE)
    {
      if(isDeleteAll(resourceKey))
      {
        type = EspressoRequest.Type.DELETE_ALL;
      }
      else if(isMultiDelete(resourceKey))
      {
        type = EspressoRequest.Type.MULTI_DELETE;
      }
      else
      {
        type = EspressoRequest.Type.DELETE;
      }
    } 
    else if (method == HttpMethod.GET)
    {
      if(isMultiGet(resourceKey)) 
      {
        type = EspressoRequest.Type.MULTI_GET;
      }
      else if (isQueryRequest(queryStringDecoder))
      {
        type = EspressoRequest.Type.SEARCH; 
      }
      else
      {
        type = EspressoRequest.Type.GET;
      }
    } 
    else if (method == HttpMethod.HEAD)
    {
      if(isMultiGet(resourceKey))
      {
        type = EspressoRequest.Type.MULTI_HEAD;
      }
      else if (isQueryRequest(queryStringDecoder))
      {
        type = EspressoRequest.Type.SEARCH; // offer a HEAD over SEARCH too
      }
      else
      {
        type = EspressoRequest.Type.HEAD;
      }
    }
    else if (method == HttpMethod.PUT)
    {
      // For PUT and POST, a Content-Type containing 'multipart' makes the request a batch.
      if (isMultiMutation(request))
        type = EspressoRequest.Type.MULTI_PUT;
      else
        type = EspressoRequest.Type.PUT;
    }
    else if (method == HttpMethod.POST)
    {
      if (isMultiMutation(request))
        type = EspressoRequest.Type.MULTI_POST;
      else
        type = EspressoRequest.Type.UPDATE;
    }

    return type;
  }

  /**
   * Any method other than POST yields PUT. A POST yields PUT (an insert) only when the table's
   * last key part is auto-increment and the key names all the earlier parts, e.g. two parts for a
   * three-part table. Any other POST yields UPDATE.
   */
  Type isUpdateOrInsert(PartitionUnawareResourceKey key, HttpMethod method) throws EspressoException {
    Type requestTypeEnum = EspressoRequest.Type.PUT;

    TableSchema tableSchema = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    boolean lastKeyPartAutoInc = tableSchema.isLastKeyPartAutoIncrement();
    int numKeys = tableSchema.getKeyPartTypes().size();

    if (method == HttpMethod.POST)
    {
      if (lastKeyPartAutoInc && key.getKeyParts().length == numKeys - 1)
      {
        requestTypeEnum = EspressoRequest.Type.PUT;
      }
      else
      {
        requestTypeEnum = EspressoRequest.Type.UPDATE;
      }
    }
    return requestTypeEnum;
  }

  boolean isQueryRequest(QueryStringDecoder queryStringDecoder)
  {
    // SEARCH is signalled solely by the presence of a 'query' parameter, whatever its value.
    Map<String,List<String>> queryParams = queryStringDecoder.getParameters();

    if(queryParams.containsKey("query"))
        return true;

    return false;
  }

  boolean isMultiDelete(PartitionUnawareResourceKey key)
  {
    // Batch deletes use the same parenthesised-key test as multi-get.
    return isMultiGet(key);
  }

  boolean isMultiGet(PartitionUnawareResourceKey key)
  {
    // A key is a batch when its first part is wrapped in parentheses, or, for keys with several
    // parts, when its last part is, e.g. '(1,2)' or 'a' then '(x,y)'. An empty part makes charAt
    // throw StringIndexOutOfBoundsException, which decode returns as its result.
    String[] tokenizedPath = key.getKeyParts();
    int len = tokenizedPath.length;
    if (len > 0) {
      String collectionResources = tokenizedPath[0];
      if(collectionResources.charAt(0) == '(' && collectionResources.charAt(collectionResources.length() - 1) == ')') {
        return true;
      } else if (len > 1) {
        String subresources = tokenizedPath[tokenizedPath.length - 1];
        if(subresources.charAt(0) == '(' && subresources.charAt(subresources.length() - 1) == ')') {
          return true;
        }
      }
    }
    return false;
  }

  boolean isDeleteAll(PartitionUnawareResourceKey key)
  {
    // Only a key with exactly one part equal to '*' counts, so a '*' after other key parts does
    // not.
    if(key.getKeyParts().length == 1 && key.getKeyParts()[0].equals("*"))
        return true;

    return false;
  }

  boolean isMultiMutation(HttpRequest httpRequest)
  {
    // The match is a case-sensitive substring test, so any multipart subtype, e.g.
    // multipart/mixed, qualifies.
    if(httpRequest.containsHeader("Content-Type")
       && httpRequest.getHeader("Content-Type").contains("multipart"))
      return true;
    else
      return false;
  }

  /**
   * Builds one sub-request per MIME part, in part order. Each part's Content-Location gives its
   * key, and the insert-or-update type is chosen per part from that key, so the requestTypeEnum
   * argument is overwritten each time. A part may carry at most one Content-Type, Content-Location
   * and Accept header.
   */
  EspressoRequest[] decodeMultiMutationSubRequests(HttpMethod method, MimeMultipart multiPart, EspressoRequest.Type requestTypeEnum) throws IOException, MessagingException, Exception
  {
    int nParts = multiPart.getCount();

    EspressoRequest[] subRequestList = new EspressoRequest[nParts];

    for(int i = 0; i < nParts; i++)
    {
      BodyPart bodyPart = multiPart.getBodyPart(i);
      String[] contentTypeHeaders = bodyPart.getHeader("Content-Type");
      String[] contentLocationHeaders = bodyPart.getHeader("Content-Location");
      String[] acceptTypeHeaders = bodyPart.getHeader("Accept");

      if(contentTypeHeaders != null && contentTypeHeaders.length > 1)
          throw new InvalidEspressoRequestException("More than One Content Type Header");

      if(contentLocationHeaders != null && contentLocationHeaders.length > 1)
          throw new InvalidEspressoRequestException("More than One Content Location Header");

      if(acceptTypeHeaders!=null && acceptTypeHeaders.length >1)
        throw new InvalidEspressoRequestException("More than One Accept Header");

      String contentLocation = contentLocationHeaders[0];

      PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(contentLocation);
      requestTypeEnum = isUpdateOrInsert(resourceKey, method);

      InputStream bodyContentStream = bodyPart.getInputStream();
      ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
      // Reads the part body into memory in 4096-byte chunks until read returns -1.
      byte [] chunk = new byte[4096];
      int bytesRead;
      while ((bytesRead = bodyContentStream.read(chunk)) != -1)
      {
        bodyBuffer.write(chunk, 0, bytesRead);
      }
      byte [] bodyContent = bodyBuffer.toByteArray();

      // The sub-request gets its per-part type, key and body; start and count are 0 and the
      // remaining slots are null.
      EspressoRequest singleEspressoRequest = new DefaultEspressoRequest(requestTypeEnum, resourceKey, null, 0, 0, null, bodyContent, null,null);
      // TODO - is this really necessary?
      processContentTypeHeader(singleEspressoRequest, contentTypeHeaders != null ? contentTypeHeaders[0] : null);
      // A part without Accept skips processAcceptHeader, so the JSON default that method applies
      // to a missing header is not set here. A missing part Content-Type does reach
      // processContentTypeHeader and becomes JSON input.
      if(acceptTypeHeaders!=null) {
           processAcceptHeader(singleEspressoRequest,acceptTypeHeaders[0]);
      }
      // Every part header is copied onto the sub-request. For MULTI_PUT and MULTI_POST,
      // addRequestHeaders later adds the top-level HTTP headers to these sub-requests too.
      Enumeration<Header> e = bodyPart.getAllHeaders();
      while(e.hasMoreElements())
      {
        Header h = e.nextElement();
        if(h != null)
        {
          singleEspressoRequest.addHeader(h.getName(), h.getValue());
        }
      }

      // Extract the HTTP date information, if it exists
      if (singleEspressoRequest.getHeader("X-ESPRESSO-Timestamp") != null)
      {
        // Same custom-header handling as in decode, but read from the part headers just copied
        // onto the sub-request.
        singleEspressoRequest.setAbsoluteTimestamp(Long.valueOf(singleEspressoRequest.getHeader("X-ESPRESSO-Timestamp")));
      }

      if (singleEspressoRequest.getHeader("X-ESPRESSO-Replication-State") != null) {
        singleEspressoRequest.setReplicationState(singleEspressoRequest.getHeader("X-ESPRESSO-Replication-State"));
        singleEspressoRequest.setIsDRRequest();
      }

      if (singleEspressoRequest.getHeader("X-ESPRESSO-Flags") != null) {
        singleEspressoRequest.setFlags(Integer.valueOf(singleEspressoRequest.getHeader("X-ESPRESSO-Flags")));
      }

      if (singleEspressoRequest.getHeader("Expires") != null)
      {
        singleEspressoRequest.setExpiration(CommonUtils.parseRFC1123Date(singleEspressoRequest.getHeader("Expires")).getTime());
      }

      subRequestList[i] = singleEspressoRequest;
    }

    return subRequestList;
  }

  /**
   * For MULTI_GET, MULTI_HEAD, MULTI_POST and MULTI_PUT, every HTTP header is also added to each
   * contained request; MULTI_DELETE is not in that list. The parent always receives all headers.
   * Its Accept and Content-Type are then parsed. The stats and metrics flags are true only when
   * their header parses as 'true', ignoring case.
   */
  private void addRequestHeaders(EspressoRequest espressoRequest, HttpRequest httpRequest) throws InvalidEspressoRequestException
  {
    // Add all the headers from http to subrequests if this is a batch request
    if(espressoRequest.getType() == EspressoRequest.Type.MULTI_GET
      || espressoRequest.getType() == EspressoRequest.Type.MULTI_HEAD
      || espressoRequest.getType() == EspressoRequest.Type.MULTI_POST
      || espressoRequest.getType() == EspressoRequest.Type.MULTI_PUT)
    {
      for (EspressoRequest req: espressoRequest.getContainedRequests())
      {
        for (String header: httpRequest.getHeaderNames())
        {
          // getHeader returns a single value per name, so a repeated header contributes only its
          // first value.
          String headerValue = httpRequest.getHeader(header);
          req.addHeader(header, headerValue);
          if (LOG.isDebugEnabled()){
            LOG.debug("Header:" + header+ " :" + headerValue);
          }
        }
      }
    }

    //  add headers for the master request in all cases
    for (String header: httpRequest.getHeaderNames())
    {
      String headerValue = httpRequest.getHeader(header);
      espressoRequest.addHeader(header, headerValue);
      if (LOG.isDebugEnabled()){
        LOG.debug("Header:" + header+ " :" + headerValue);
      }
    }

    // Accept is parsed before Content-Type. A schema_version in Accept triggers a table-schema
    // lookup using this request's database and table names.
    processAcceptHeader(espressoRequest, httpRequest.getHeader("Accept"));
    processContentTypeHeader(espressoRequest, httpRequest.getHeader("Content-Type"));
    boolean statsRequested = false;
    if (httpRequest.containsHeader("X-ESPRESSO-Return-Stats"))
      statsRequested = Boolean.parseBoolean(httpRequest.getHeader("X-ESPRESSO-Return-Stats"));
    boolean metricsRequested = false;
    if (httpRequest.containsHeader("X-ESPRESSO-Return-Metrics"))
      metricsRequested = Boolean.parseBoolean(httpRequest.getHeader("X-ESPRESSO-Return-Metrics"));
    espressoRequest.setStatsRequested(statsRequested);
    espressoRequest.setMetricsRequested(metricsRequested);

  }
         //Accept:'avro/binary;schema_version=1234,avro/json;q=0.5'
  private void processAcceptHeader(EspressoRequest request, String acceptHeader) throws InvalidEspressoRequestException
  {
      // Picks the recognised media range with the highest q. Ties keep the earlier range, because
      // each test needs a strictly greater q. A missing header means a JSON response, and the
      // schema version is left as it was.
      if (acceptHeader == null) {
          request.setResponseEncodingType(ContentType.APPLICATION_JSON);
          return;
      }

      String dbName = null;
      String docName = null;
      String failureReason = "";

      // The schema is fetched only when 'schema_version' appears past the first character. A
      // failed lookup leaves docName null and is only logged.
      if (acceptHeader.indexOf("schema_version") > 0)
      {
          dbName = request.getDbName();
          try {
              TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName,request.getTableName());
              docName = tableSchema.getDocumentSchemaName();
          } catch (EspressoException e) {
              LOG.debug("Unable to prefetch table schema and document schema name");
          }
      }


      ContentType encodingTypeEnum = null;
      int schemaVersion = -1;
      float maxq = -1.0f;
      String[] mediaRanges = acceptHeader.split(",");
      // The label lets an unavailable schema version skip the whole media range from inside the
      // parameter loop.
      mediaRangeLoop:
      for (String mediaRange : mediaRanges)
      {
          // Split the parameters from the media range
          float q = 1.0f;
          // Each range starts at q 1.0 with no schema version (-1). Parameters without exactly one
          // '=' are ignored. Ranges without parameters are not trimmed, so a space after a comma
          // prevents a match.
          int v = -1;
          String range = mediaRange;

          if (mediaRange.contains(";"))
          {
              String[] parameters = mediaRange.split(";");
              range = parameters[0].trim();

              for (int i = 1; i < parameters.length; i++)
              {
                  String[] kv = parameters[i].split("=");
                  if (kv.length == 2)
                  {
                      String key = kv[0].trim();
                      String value = kv[1].trim();

                      // Assign a matching q value
                      if (key.equals("q")) {
                          // A malformed q throws NumberFormatException, which decode reports as a
                          // numeric parse error.
                          q = Float.valueOf(value);
                      } else if (key.equals("schema_version") && !value.equals("*"))
                      {
                          // A concrete version must exist for the table's document schema.
                          // schema_version=* skips this check and leaves v at -1.
                          v = Integer.valueOf(value);
                          if (!_schemaRetriever.documentSchemaExists(dbName, docName, v))
                          {
                            // Skip this media range entirely
                            failureReason = " (requested schema version unavailable)";
                            continue mediaRangeLoop;
                          }
                      }
                  }
              }
          }

          // Assign the type if it's matched and has a higher q value than a previously assigned type
          if (range.equals("*/*") && q > maxq) {
              encodingTypeEnum = ContentType.APPLICATION_JSON;
              schemaVersion = v;
              maxq = q;
          }

          if (range.equals("avro/binary") && q > maxq) {
              encodingTypeEnum = ContentType.AVRO_BINARY;
              schemaVersion = v;
              maxq = q;
          }

          if (range.equals("application/json") && q > maxq) {
              encodingTypeEnum = ContentType.APPLICATION_JSON;
              schemaVersion = v;
              maxq = q;
          }

          if (range.equals("application/pegasus-json") && q > maxq) {
              encodingTypeEnum = ContentType.APPLICATION_PEGASUS_JSON;
              schemaVersion = v;
              maxq = q;
          }

          if (range.equals("avro/json") && q > maxq)
          {
              encodingTypeEnum = ContentType.AVRO_JSON;
              schemaVersion = v;
              maxq = q;
          }

      }

      // Nothing is chosen when no range is recognised, or when every match was skipped for a
      // missing schema version. This is reported as 406, with any skip reason added to the
      // message.
      if (encodingTypeEnum == null)
      {
          throw new InvalidEspressoRequestException("Invalid Accept header" + failureReason + ": " + acceptHeader, HttpResponseStatus.NOT_ACCEPTABLE.getCode());
      }

      request.setResponseEncodingType(encodingTypeEnum);
      // Stores the winning range's version, or -1 when it gave none.
      request.setResponseSchemaVersion(schemaVersion);

  }

  //Content-Type:'avro/binary;charset=UTF-8;schema_version=1234'
  private void processContentTypeHeader(EspressoRequest request, String contentTypeHeader) throws InvalidEspressoRequestException
  {
      // Sets the charset and schema_version parameters and the media type. A missing header means
      // JSON input. A bad charset name is rejected with 406, while an unknown media type falls
      // back to JSON.
      if (contentTypeHeader == null) {
          request.setRequestEncodingType(ContentType.APPLICATION_JSON);
          return;
      }

      String[] tokens = contentTypeHeader.split(";");
      String mediaType = tokens[0];
      for (int i = 1; i < tokens.length; i++)
      {
          String[] kv = tokens[i].split("=");
          if (kv.length == 2)
          {
              String key = kv[0].trim();
              String value = kv[1].trim();

              if (key.equals("charset"))
              {
                  // Set the request charset
                  try {
                    // Malformed and unknown charset names raise different exceptions, each mapped
                    // below to its own message. Any other failure gets a generic message, and all
                    // three use status 406.
                    Charset charset = Charset.forName(value);
                      request.setRequestCharset(charset);
                  } catch (Exception e) {
                      if (e instanceof IllegalCharsetNameException) {
                          throw new InvalidEspressoRequestException("Illegal Charset name in Content-Type header: " + contentTypeHeader, HttpResponseStatus.NOT_ACCEPTABLE.getCode());
                      } else if (e instanceof UnsupportedCharsetException) {
                          throw new InvalidEspressoRequestException("Unsupported Charset name in Content-Type header: " + contentTypeHeader, HttpResponseStatus.NOT_ACCEPTABLE.getCode());
                      } else {
                          throw new InvalidEspressoRequestException("Error processing Charset name in Content-Type header: " + contentTypeHeader, HttpResponseStatus.NOT_ACCEPTABLE.getCode());
                      }
                  }
              } else if (key.equals("schema_version"))
              {
                  // A non-numeric schema_version throws NumberFormatException out of this method.
                  request.setRequestSchemaVersion(Integer.valueOf(value));
              }
          }
      }

      try
      {
          // The charset and schema version are applied before the encoding, so they stay set even
          // when the media type falls back to JSON.
          request.setRequestEncodingType(ContentType.forType(mediaType));
      } catch (Exception e)
      {
          // If the content type is not a known type, fall back to JSON
          LOG.debug("Unsupported media-type specified in Content-Type header: " + contentTypeHeader);
          request.setRequestEncodingType(ContentType.APPLICATION_JSON);
      }

  }

}
