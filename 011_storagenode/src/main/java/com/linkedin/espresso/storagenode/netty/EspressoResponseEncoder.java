/*
 * encode builds one HTTP/1.1 response per EspressoResponse, taking its status from getStatus and
 * then filling it along exactly one of three branches: error headers, a multipart body from
 * encodeParts, or a single document's headers from setPartHeaders plus its content. encodeParts
 * reuses getStatus and setPartHeaders for every part, so a part's X-ESPRESSO-Content-Status and
 * headers follow the same rules as a whole response. Content-Length is set only after the content
 * is final, and the stats monitor is notified after that. The monitor passed at construction is
 * the only instance state.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.storagenode.monitoring.RestQueryStatsMonitor;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Turns the storage node's {@link EspressoResponse}s into HTTP responses: the status, the document
 * with its Content-Type, Content-Location, X-ESPRESSO-Schema-Location, ETag and Last-Modified headers,
 * a multipart/mixed body of such parts (status 207) for multi-resource answers, the X-ESPRESSO-Error
 * headers for errors and the X-ESPRESSO-Stats header when stats were asked for. The request's stats
 * are recorded in the query stats monitor. Other messages pass unchanged.
 */
public class EspressoResponseEncoder extends OneToOneEncoder
{
  private static final Logger LOG = Logger.getLogger(EspressoResponseEncoder.class);
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final String CRLF = "\r\n";

  /**
   * May be null; encode then skips the stats notification.
   */
  private final RestQueryStatsMonitor _queryStatsMonitor;

  public EspressoResponseEncoder(RestQueryStatsMonitor queryStatsMonitor)
  {
    _queryStatsMonitor = queryStatsMonitor;
  }

  @Override
  protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception
  {
    // Returning the message unchanged lets OneToOneEncoder pass it downstream as it came.
    if (!(msg instanceof EspressoResponse))
    {
      return msg;
    }
    EspressoResponse espressoResponse = (EspressoResponse) msg;
    EspressoRequest request = espressoResponse.getRequest();
    HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, getStatus(espressoResponse));
    if (espressoResponse.getType() != null)
    {
      httpResponse.setHeader("X-ESPRESSO-Response-Type", espressoResponse.getType().name());
    }

    // getError returns a throwable only for EspressoResponseImpl; for any other implementation the
    // error headers fall back to the name "Error" and the response's own error message.
    Throwable error = getError(espressoResponse);
    if (espressoResponse.getType() == EspressoResponse.Type.ERROR)
    {
      httpResponse.setHeader("X-ESPRESSO-Error", (error != null) ? error.getClass().getName() : "Error");
      // String.valueOf turns a null message into the text "null" instead of handing null to
      // setHeader.
      httpResponse.setHeader("X-ESPRESSO-Error-Message",
                             String.valueOf((error != null) ? error.getMessage() : espressoResponse.getErrorMessage()));
    }
    else if (espressoResponse.getContainedResponses() != null)
    {
      // A random UUID in the boundary makes it unlikely to appear inside any part's document,
      // which would end the part early.
      String boundary = "espresso-" + UUID.randomUUID();
      httpResponse.setHeader(HttpHeaders.Names.CONTENT_TYPE, "multipart/mixed; boundary=" + boundary);
      httpResponse.setContent(encodeParts(espressoResponse.getContainedResponses(), boundary));
    }
    else
    {
      setPartHeaders(httpResponse, espressoResponse);
      // the answer to a HEAD request has no body
      if (espressoResponse.hasClientResponseContent()
          && espressoResponse.getType() != EspressoResponse.Type.SINGLE_RESOURCE_METADATA)
      {
        httpResponse.setContent(espressoResponse.getResponseContent());
      }
    }

    if (request != null && request.getType() == EspressoRequest.Type.SEARCH)
    {
      httpResponse.setHeader("X-ESPRESSO-Total-Hits", espressoResponse.getTotalHits());
    }
    RequestProcessingStats stats = espressoResponse.getStats();
    if (stats != null && request != null && request.isStatsRequested())
    {
      httpResponse.setHeader("X-ESPRESSO-Stats", stats.toString());
    }
    // The error and metadata branches set no content, so this reads the response's default empty
    // buffer and gives 0.
    httpResponse.setHeader(HttpHeaders.Names.CONTENT_LENGTH, httpResponse.getContent().readableBytes());

    // Unlike the X-ESPRESSO-Stats header, this runs whether or not the client asked for stats. It
    // needs only stats, a request and a monitor, and it is keyed by the database name and the
    // stats' partition id.
    if (stats != null && request != null && _queryStatsMonitor != null)
    {
      _queryStatsMonitor.notify(stats, new MonitoringUnit(request.getDbName(), stats.getPartitionId()));
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Encoded response " + httpResponse);
    }
    return httpResponse;
  }

  /**
   * @return the status the response carries, or the one its type and operation result stand for
   */
  static HttpResponseStatus getStatus(EspressoResponse response)
  {
    // An explicit status on the response overrides everything derived below.
    if (response.getResponseStatus() != null)
    {
      return response.getResponseStatus();
    }
    OperationResult result = response.getOperationResult();
    // Conditional-request results are checked before the type, so a FAIL_IF_NONE_MATCH gives 304
    // whatever the response type is.
    if (result == OperationResult.FAIL_IF_NONE_MATCH || result == OperationResult.FAIL_IF_MODIFIED_SINCE)
    {
      return HttpResponseStatus.NOT_MODIFIED;
    }
    if (result == OperationResult.FAIL_IF_MATCH || result == OperationResult.FAIL_IF_UNMODIFIED_SINCE)
    {
      return HttpResponseStatus.PRECONDITION_FAILED;
    }
    if (result == OperationResult.SCHEMA_NOT_FOUND)
    {
      return HttpResponseStatus.NOT_FOUND;
    }
    // An ERROR result on an ERROR-type response is not handled here, so that it reaches the
    // switch, where an EspressoException can supply its own status.
    if (result == OperationResult.ERROR && response.getType() != EspressoResponse.Type.ERROR)
    {
      return HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
    EspressoResponse.Type type = response.getType();
    // A response with no type and no decisive result is 200.
    if (type == null)
    {
      return HttpResponseStatus.OK;
    }
    switch (type)
    {
      case ERROR:
        Throwable error = getError(response);
        // If the exception carries HTTP status 503, for example, the answer is
        // HttpResponseStatus.valueOf(503); without one, the status comes from the operation
        // result.
        if (error instanceof EspressoException && ((EspressoException) error).hasHttpStatus())
        {
          return HttpResponseStatus.valueOf(((EspressoException) error).getHttpStatus());
        }
        return getFailureStatus(result);
      case INVALID_REQUEST:
        return HttpResponseStatus.BAD_REQUEST;
      case CONDITION_NOT_MET:
        return HttpResponseStatus.PRECONDITION_FAILED;
      case RESOURCE_NOT_FOUND:
        return HttpResponseStatus.NOT_FOUND;
      case MULTIPLE_RESOURCE:
      case MULTIPLE_MUTATION_RESULT:
      case MULTIPLE_ADDITION_RESULT:
      case MULTIPLE_DELETION_RESULT:
        return HttpResponseStatus.MULTI_STATUS;
      case SINGLE_ADDITION_RESULT:
      case SINGLE_MUTATION_RESULT:
        // Only INSERTED gives 201; any other result falls through to the default rule.
        if (result == OperationResult.INSERTED)
        {
          return HttpResponseStatus.CREATED;
        }
        // falls through
      default:
        // A null result counts as success (200); a failing one is mapped by getFailureStatus.
        return (result == null || OperationResult.isSuccess(result)) ? HttpResponseStatus.OK : getFailureStatus(result);
    }
  }

  /**
   * @return the status of a failed operation: 400 for a request or document the store cannot take (as the request
   *         decoder answers), 404 for nothing found, 409 for a schema that conflicts with the stored one, 501 for an
   *         operation the store does not support (as UnsupportedIndexOperationException carries), else 500
   */
  private static HttpResponseStatus getFailureStatus(OperationResult result)
  {
    // A null result is treated as ERROR, so it ends in 500.
    switch (result == null ? OperationResult.ERROR : result)
    {
      case INVALID_REQUEST:
      case BLOB_MALFORMED:
      case SCHEMA_BAD:
        return HttpResponseStatus.BAD_REQUEST;
      case FAIL_NO_SUCH_ROW:
      case FAIL_NO_SEARCH_RESULT:
        return HttpResponseStatus.NOT_FOUND;
      case SCHEMA_ALREADY_EXISTS:
        return HttpResponseStatus.CONFLICT;
      case UNSUPPORTED:
        return HttpResponseStatus.NOT_IMPLEMENTED;
      default:
        return HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
  }

  private static Throwable getError(EspressoResponse response)
  {
    return (response instanceof EspressoResponseImpl) ? ((EspressoResponseImpl) response).getResponseThrowable()
        : null;
  }

  private static void setPartHeaders(HttpResponse httpResponse, EspressoResponse response)
  {
    // Content-Type is set only when there is client content and an encoding to name its type.
    if (response.hasClientResponseContent() && response.getResponseEncodingType() != null)
    {
      httpResponse.setHeader(HttpHeaders.Names.CONTENT_TYPE, response.getResponseEncodingType().getMimeType());
    }
    if (response.getResourceLocation() != null)
    {
      httpResponse.setHeader(HttpHeaders.Names.CONTENT_LOCATION, response.getResourceLocation());
    }
    if (response.getSchemaURI() != null)
    {
      httpResponse.setHeader("X-ESPRESSO-Schema-Location", response.getSchemaURI());
    }
    if (response.getEtag() != null)
    {
      httpResponse.setHeader(HttpHeaders.Names.ETAG, response.getEtag());
    }
    // A timestamp of 0 or less means none, so no Last-Modified header is sent.
    if (response.getLastModifiedTimestamp() > 0)
    {
      httpResponse.setHeader(HttpHeaders.Names.LAST_MODIFIED, new Date(response.getLastModifiedTimestamp()));
    }
  }

  /**
   * Writes each sub-response as a MIME part: its headers (as for a single response, plus
   * X-ESPRESSO-Content-Status) and its document.
   */
  private static ChannelBuffer encodeParts(Iterable<EspressoResponse> parts, String boundary)
  {
    // The buffer grows as the parts are appended, so the total size need not be known in advance.
    ChannelBuffer content = ChannelBuffers.dynamicBuffer();
    for (EspressoResponse part : parts)
    {
      // This response object is never sent; it only collects the part's headers and computes its
      // status.
      HttpResponse partHeaders = new DefaultHttpResponse(HttpVersion.HTTP_1_1, getStatus(part));
      setPartHeaders(partHeaders, part);
      StringBuilder head = new StringBuilder("--").append(boundary).append(CRLF);
      for (Map.Entry<String, String> header : partHeaders.getHeaders())
      {
        head.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
      }
      // The second CRLF leaves the blank line that ends the part's headers before its document.
      head.append("X-ESPRESSO-Content-Status: ").append(partHeaders.getStatus().getCode()).append(' ')
          .append(partHeaders.getStatus().getReasonPhrase()).append(CRLF).append(CRLF);
      content.writeBytes(head.toString().getBytes(UTF8));
      if (part.hasClientResponseContent())
      {
        ChannelBuffer body = part.getResponseContent();
        // This writeBytes variant copies from the given index and does not move the body's reader
        // index.
        content.writeBytes(body, body.readerIndex(), body.readableBytes());
      }
      // Each part's document ends with CRLF before the next delimiter line.
      content.writeBytes(CRLF.getBytes(UTF8));
    }
    // The closing delimiter ends with "--"; with no parts, the body is this line alone.
    content.writeBytes(("--" + boundary + "--" + CRLF).getBytes(UTF8));
    return content;
  }
}
