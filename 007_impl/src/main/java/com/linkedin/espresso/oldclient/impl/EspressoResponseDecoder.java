package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.impl.Constants;
import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;
import com.linkedin.espresso.common.impl.InvalidEspressoResponseException;
import com.linkedin.espresso.common.impl.MultipartMimeParser;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each HttpResponse into an EspressoResponseImpl tied to a request taken from the shared
 * queue. Anything that is not an HttpResponse passes through unchanged.
 */
public class EspressoResponseDecoder extends OneToOneDecoder implements
    Constants
{
  public final static String MODULE = EspressoResponseDecoder.class.getName();
  public final static Logger LOG = Logger.getLogger(MODULE);

  private final Deque<EspressoRequestExecutionTask> _requestQueue;

  private static final String CONTENT_TYPE_FIELD_SEPARATOR = ";";

  /**
   * Creates a decoder of Espresso Responses
   * @param requestQueue the queue that avoids re-ordering of requests
   */
  public EspressoResponseDecoder(
      Deque<EspressoRequestExecutionTask> requestQueue)
  {
    _requestQueue = requestQueue;
  }

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg)
      throws Exception
  {
    boolean debugEnabled = LOG.isDebugEnabled();

    if (!(msg instanceof HttpResponse))
    {
      // Not an http response: deliver it up the pipeline unchanged.
      return msg;
    }

    HttpResponse httpResp = (HttpResponse) msg;

    // Unwind the request from queue using FIFO
    EspressoRequestExecutionTask requestTask = _requestQueue.pollLast();
    EspressoRequest topRequest = null == requestTask ? null : requestTask.getRequest();
    if (null == topRequest)
    {
      LOG.error("Dropping response because of missing request");
      // A null return from a OneToOneDecoder sends nothing upstream, so this response is
      // discarded.
      return null;
    }

    EspressoResponseImpl topLevelEspressoResponse = null;
    EspressoResponse.Type espressoResponseType = EspressoResponse.Type.ERROR;
    // initialize to null because these header values may not be present
    ChannelBuffer espressoResponseBuffer = null;

    // determine type of response
    if (httpResp.containsHeader("X-ESPRESSO-Response-Type"))
    {
      // valueOf throws IllegalArgumentException for an unknown type name, and nothing here catches
      // it, so the decode fails.
      espressoResponseType = EspressoResponse.Type.valueOf(
                            httpResp.getHeader("X-ESPRESSO-Response-Type"));
    }

    // determine the type of the response (json, avro binary or avro json)
    ContentType espressoResponseContentType = null;
    try
    {
      // Only the media type before the first ';' is used, e.g. "application/json; charset=UTF-8"
      // gives "application/json". If forType rejects it, the content type stays null.
      if (httpResp.containsHeader("Content-Type"))
      {
        // may be null for error cases
        espressoResponseContentType = ContentType.forType(
            StringUtils.split(httpResp.getHeader("Content-Type"), CONTENT_TYPE_FIELD_SEPARATOR)[0]);
      }
    } catch(IllegalArgumentException e){
      LOG.info(e);
      // could eat this up since espressoResponseContentType already initialized to null
    }

    // The status code overrides the type header: 404 forces RESOURCE_NOT_FOUND and 207 forces
    // MULTIPLE_RESOURCE.
    if(httpResp.getStatus().equals(HttpResponseStatus.NOT_FOUND)){
      espressoResponseType = EspressoResponse.Type.RESOURCE_NOT_FOUND;
    }

    if(httpResp.getStatus().equals(HttpResponseStatus.MULTI_STATUS)){
      espressoResponseType = EspressoResponse.Type.MULTIPLE_RESOURCE;
    }

    String errorMessage = null;
    // The error header overrides both the type header and the status. The body is not kept on this
    // path, so the ERROR case falls back to the message header.
    if (httpResp.containsHeader("X-ESPRESSO-Error"))
    {
      //Off-band error message header
      espressoResponseType = EspressoResponse.Type.ERROR;

      // get the value of this error
      errorMessage = httpResp.getHeader("X-ESPRESSO-Error-Message");
      LOG.error("Response decoder got error http response: "
                + (errorMessage==null ? "None" : errorMessage));
    } else{
      // TODO: This needs to get different types of responses with different kinds of semantics (expected document back, no document back)
      // save the actual payload. This can be a single resource payload or a multipart MIME payload
      espressoResponseBuffer = httpResp.getContent();
      if(debugEnabled)
      {
        LOG.debug("Response decoder got http response: " + httpResp.toString());
      }
    }
    String resourceLocation = null;
    if(httpResp.containsHeader("Content-Location"))
    {
      resourceLocation = httpResp.getHeader("Content-Location");
    }

    String docSchemaURI = null;
    if(httpResp.containsHeader("X-ESPRESSO-Schema-Location"))
    {
      // Only the path of the schema location is kept; any query string is dropped.
      QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
          httpResp.getHeader("X-ESPRESSO-Schema-Location"));
      // we are interested in only the path
      docSchemaURI = queryStringDecoder.getPath();
    }

    // finally, extract the performance stats if sent in the header
    RequestProcessingStats stats = extractStatsHeaders(httpResp, topRequest);
    // Stats are attached to the request before the response is built. They are null when the
    // header is absent or fails to parse.
    topRequest.setStats(stats);


    // now, populate the right kind of espresso response payload based on the type of this response
    switch(espressoResponseType){
      // Multi-result types are read from a multipart MIME body, giving one sub-response per part.
      case MULTIPLE_MUTATION_RESULT:
      case MULTIPLE_ADDITION_RESULT:
        List<EspressoResponse> subResponseList = decodeSubResponses(httpResp, topRequest);
        topLevelEspressoResponse = new EspressoResponseImpl(subResponseList,
                                     topRequest, httpResp.getStatus());

        break;
      case SINGLE_MUTATION_RESULT:
      case SINGLE_ADDITION_RESULT:
      case SINGLE_REPLACE_RESULT:
        // response received is a single MUTATION result (POST, PUT, partial update,
        // conditional operations) that may have
        // returned a URI (POST) or JSON document (conditional ops)
        topLevelEspressoResponse = new EspressoResponseImpl(OperationResult.SUCCESS,
            httpResp.getStatus(), espressoResponseBuffer.array(),
            espressoResponseContentType, docSchemaURI, resourceLocation, topRequest);
        break;
      case MULTIPLE_RESOURCE:
        // try to decode a multi-part bundle
        subResponseList = decodeSubResponses(httpResp, topRequest);
        topLevelEspressoResponse = new EspressoResponseImpl(subResponseList,
                                                             topRequest, httpResp.getStatus());
        break;
      case SINGLE_RESOURCE:
        topLevelEspressoResponse = new EspressoResponseImpl(OperationResult.SUCCESS,
            httpResp.getStatus(), espressoResponseBuffer.array(),
            espressoResponseContentType, docSchemaURI, resourceLocation, topRequest);
        break;
      case SINGLE_DELETION_RESULT:
        topLevelEspressoResponse = new EspressoResponseImpl(OperationResult.SUCCESS,
            httpResp.getStatus(), null, espressoResponseContentType,
            docSchemaURI, resourceLocation, topRequest);
        break;
      case RESOURCE_NOT_FOUND:
        // A not-found response takes its location from the request, not from the Content-Location
        // header.
        topLevelEspressoResponse = new EspressoResponseImpl(OperationResult.FAIL_NO_SUCH_ROW,
            httpResp.getStatus(), null, espressoResponseContentType,
            docSchemaURI, topRequest.getResourceLocation(), topRequest);
        break;
      case ERROR:
          // set operation result to error. espressoResponseBuffer may contain the error string representation
        byte[] responseBody = null;
          if(espressoResponseBuffer != null && espressoResponseBuffer.hasArray()){
            responseBody = espressoResponseBuffer.array();
          }else{
              responseBody = new String("/* " + errorMessage + " */").getBytes("UTF-8");
            }
          topLevelEspressoResponse = new EspressoResponseImpl(OperationResult.UNKNOWN,
            httpResp.getStatus(), responseBody, espressoResponseContentType,
            docSchemaURI, resourceLocation, topRequest);
          break;
      default:
        // Any response type without a case above fails the whole decode.
        throw new RuntimeException("EspressoResponseType " + espressoResponseType
                                    + " not currently supported by the espresso response decoder");
    }

    return topLevelEspressoResponse;
  }

  /**
   * Used if the received response is a multiple resource response. Will break the incoming response
   * into multiple espresso responses.
   * @param httpResponse the multiple resource http response
   * @param topLevelRequest the original request that caused this response
   * @return a list of responses for each sub-part of the original request
   * @throws IOException
   * @throws MessagingException
   * @throws Exception
   */
  private List<EspressoResponse> decodeSubResponses(HttpResponse httpResponse,
                                                      EspressoRequest topLevelRequest) throws IOException, MessagingException, Exception
  {
    // A part may carry at most one of each header it reads; a repeated header throws
    // InvalidEspressoResponseException. A part with no Content-Type uses the request's response
    // encoding type.
    ChannelBuffer responseData = httpResponse.getContent();
    List<EspressoResponse> subResponseList = new ArrayList<EspressoResponse>();

    // Extract custom MIME data and decode it
    MimeMultipart multiPart = MultipartMimeParser.parse(httpResponse.getHeader("Content-Type"), responseData);
    int nParts = multiPart.getCount();
    for (int i = 0; i < nParts; i++)
    {
      BodyPart bodyPart = multiPart.getBodyPart(i);
      // process each body part and convert to a set of espresso responses
      // check a few headers such as Content-Type, Content-Location, Content-Status

      // extract content type header
      String[] contentTypeHeaders = bodyPart.getHeader("Content-Type");
      ContentType responseEncodingType = topLevelRequest.getResponseEncodingType();
      if(contentTypeHeaders != null)
      {
        if(contentTypeHeaders.length > 1)
        {
          throw new InvalidEspressoResponseException();
        }
        String contentType = contentTypeHeaders[0];
        // The whole header value must match one of three strings. Parameters are not stripped
        // here, so "application/json; charset=UTF-8" is rejected.
        responseEncodingType = getEncodingTypeFromContentType(contentType);
      }
      // extract content location headers
      String[] contentLocationHeaders = bodyPart.getHeader("Content-Location");
      if(contentLocationHeaders != null && contentLocationHeaders.length > 1)
      {
        throw new InvalidEspressoResponseException();
      }
      String[] schemaLocationHeaders = bodyPart.getHeader("X-ESPRESSO-Schema-Location");
      String docSchemaURI = null;
      if(schemaLocationHeaders != null)
      {
        if(schemaLocationHeaders.length > 1)
        {
          throw new InvalidEspressoResponseException();
        }
        docSchemaURI = schemaLocationHeaders[0];
      }

      // get response status code, if present
      String[] contentStatusHeaders = bodyPart.getHeader("X-ESPRESSO-Content-Status");
      HttpResponseStatus contentStatus = null;
      if(contentStatusHeaders != null)
      {
        if(contentStatusHeaders.length > 1)
        {
          throw new InvalidEspressoResponseException();
        }
        // Only the first space-separated token is parsed, e.g. "404 Not Found" gives 404. Without
        // the header, the part's status stays null.
        String[] initialLine = StringUtils.split(contentStatusHeaders[0], ' ');
        contentStatus = HttpResponseStatus.valueOf(Integer.valueOf(initialLine[0]));
      }

      // get document content
      String contentLocation = null;
      if(contentLocationHeaders != null && contentLocationHeaders.length > 0)
      {
        contentLocation = contentLocationHeaders[0];
      }
      InputStream bodyContentStream = bodyPart.getInputStream();
      // copy the input stream data into a byte buffer
      // TODO: Optimize this with network data structures
      ByteArrayOutputStream bodyContentBuffer = new ByteArrayOutputStream();
      // The part body is copied in 4096-byte chunks until end of stream, so it is held fully in
      // memory.
      byte[] chunk = new byte[4096];
      int count;
      while ((count = bodyContentStream.read(chunk)) != -1)
      {
        bodyContentBuffer.write(chunk, 0, count);
      }
      byte[] bodyContent = bodyContentBuffer.toByteArray();


      // use all the decoded pieces to now create a single response object
      EspressoResponseImpl singleEspressoResponse = new EspressoResponseImpl(OperationResult.SUCCESS,
                                                        contentStatus,
                                                        bodyContent,
                                                        responseEncodingType,
                                                        docSchemaURI,
                                                        contentLocation,
                                                        topLevelRequest);

      subResponseList.add(singleEspressoResponse);
    }

    return subResponseList;
  }

  /**
   * Exact, case-sensitive match; any other value throws InvalidEspressoResponseException.
   */
  private ContentType getEncodingTypeFromContentType(String contentType)
  throws InvalidEspressoResponseException
{
  if(contentType.equals("avro/binary"))
  {
    return ContentType.AVRO_BINARY;
  }
  else if(contentType.equals("application/json"))
  {
    return ContentType.APPLICATION_JSON;
  }
  else if(contentType.equals("avro/json"))
  {
    return ContentType.AVRO_JSON;
  }
  else
  {
    throw new InvalidEspressoResponseException("Content Type not recognized: " + contentType);
  }
}

  /**
   * Extract server performance stats message if present in the header.
   * This method also attaches the client side latency field in the response stats.
   * @param httpResp the http response carrying the stats header
   * @param originatingRequest the request whose creation time is used for the client side latency
   * @return the parsed stats, or null if absent or unparseable
   */
  private RequestProcessingStats extractStatsHeaders(HttpResponse httpResp, EspressoRequest originatingRequest)
  {
    RequestProcessingStats stats = null;
    if(httpResp.containsHeader("X-ESPRESSO-Stats"))
    {
      try{
        stats = RequestProcessingStats.parse(
            httpResp.getHeader("X-ESPRESSO-Stats"));
        // compute the client-side turnaround time
        TimeValue currentTime = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
        // Client latency runs from request creation to decode time on System.nanoTime, so it is
        // meaningful only if the create timestamp comes from the same clock.
        stats.setClientSideLatency(currentTime.difference(originatingRequest.getCreateTimestamp()));
      }catch(Exception e){
        // Log this message and eat up the exception: an error in the stats header
        // is a function of the server response, not the client.
        LOG.warn("Failed to deserialize stats message" + httpResp.getHeader("X-ESPRESSO-Stats"), e);
      }
    }
    return stats;
  }
}
