/*
 * Converts EspressoRequest objects written into a Netty channel into HttpRequest objects, and
 * passes any other message through unchanged. Every request type builds the path
 * /db/table/key1/key2 from the request. GET and SEARCH then add query parameters, PUT and UPDATE
 * attach the raw request bytes, and MULTI_PUT and MULTI_POST pack their sub-requests into a MIME
 * multipart body. After the type-specific step, common headers are added: Accept from the response
 * encoding, an optional stats flag, the user agent given to the constructor, and finally any
 * headers carried on the request itself.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.SortSpec;

import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringEncoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Marked sharable because the only field is final and encode keeps no state between messages, so
 * one instance can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class EspressoRequestEncoder extends OneToOneEncoder
{
  private static final String MODULE = EspressoRequestEncoder.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  private final String _httpUserAgent;

  public EspressoRequestEncoder(String httpUserAgent)
  {
    _httpUserAgent = httpUserAgent;
  }

  @Override
  protected Object encode(ChannelHandlerContext ctx,
                          Channel channel,
                          Object msg) throws Exception
  {
    // As a OneToOneEncoder, returning msg unchanged lets objects that are not EspressoRequests
    // continue down the pipeline.
    if (!(msg instanceof EspressoRequest))
    {
      return msg;
    }

    // construct DefaultHttpRequest
    EspressoRequest espressoRequest = (EspressoRequest) msg;
    HttpRequest sourceRequest = null;

    StringBuilder sb = new StringBuilder();

    // Every branch either assigns sourceRequest or throws, so the header code after the switch
    // never sees null.
    switch (espressoRequest.getType())
    {
      case GET:
      {
        // The key parts are joined with '/', so a request for db "d", table "t" and key parts
        // ["k1","k2"] gets the path /d/t/k1/k2.
        sb.append("/").append(espressoRequest.getDbName())
        .append("/").append(espressoRequest.getTableName())
        .append("/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        // QueryStringEncoder URL-encodes each value and joins the parameters with '?' and '&'
        // after this path.
        QueryStringEncoder qse = new QueryStringEncoder(sb.toString());
        SortSpec[] sortSpecs = espressoRequest.getSortSpecs();
        // sort is added only when sort specs exist; start and count are always sent.
        if (sortSpecs != null)
        {
          qse.addParam("sort", sortSpecsToString(sortSpecs));
        }
        qse.addParam("start", Integer.toString(espressoRequest.getStart()));
        qse.addParam("count", Integer.toString(espressoRequest.getCount()));
        sourceRequest =
                new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                                       HttpMethod.GET,
                                       qse.toString());
      }
      break;
      case DELETE:
      {
        sb.append("/").append(espressoRequest.getDbName())
        .append("/").append(espressoRequest.getTableName())
        .append("/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        sourceRequest =
                new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                                       HttpMethod.DELETE,
                                       sb.toString());
      }
      break;
      // A search is sent as an HTTP GET on the same resource path, with the query text passed as
      // the "query" parameter.
      case SEARCH:
      {
        sb.append("/").append(espressoRequest.getDbName())
        .append("/").append(espressoRequest.getTableName())
        .append("/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        QueryStringEncoder queryStringEncoder = new QueryStringEncoder(sb.toString());
        queryStringEncoder.addParam("query", espressoRequest.getLuceneQuery());
        queryStringEncoder.addParam("start", Integer.toString(espressoRequest.getStart()));
        queryStringEncoder.addParam("count", Integer.toString(espressoRequest.getCount()));
        final String queryProcessor = espressoRequest.getQueryProcessor();
        // queryProcessor is optional and is left out of the URL when null.
        if (queryProcessor != null)
          queryStringEncoder.addParam("queryProcessor", queryProcessor);
        SortSpec[] sortSpecs = espressoRequest.getSortSpecs();
        if (sortSpecs != null)
        {
          queryStringEncoder.addParam("sort", sortSpecsToString(sortSpecs));
        }
        sourceRequest =
                new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                                       HttpMethod.GET,
                                       queryStringEncoder.toString());
      }
      break;

      case PUT:
      {
        sb.append("/").append(espressoRequest.getDbName())
        .append("/").append(espressoRequest.getTableName())
        .append("/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        sourceRequest =
                new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                                       HttpMethod.PUT,
                                       sb.toString());
        // Without request data there is no body and no Content-Length header.
        if (espressoRequest.getRequestData() != null)
        {
          sourceRequest.setContent(ChannelBuffers.
                  wrappedBuffer(espressoRequest.getRequestData()));
          sourceRequest.setHeader("Content-Length",espressoRequest.getRequestData().length);
        }
        // Content-Type reflects the encoding of the request body. An encoding type not listed here
        // leaves Content-Type unset.
        switch(espressoRequest.getRequestEncodingType())
        {
          case APPLICATION_JSON:
          {
            sourceRequest.setHeader("Content-Type","application/json");
          }
          break;
          case APPLICATION_PEGASUS_JSON:
          {
            sourceRequest.setHeader("Content-Type","application/pegasus-json");
          }
          break;
          case AVRO_JSON:
          {
            sourceRequest.setHeader("Content-Type","avro/json");
          }
          break;
          case AVRO_BINARY:
          {
            sourceRequest.setHeader("Content-Type","avro/binary");
          }
          break;
        }
      }
      break;
      // An update is sent as an HTTP POST. Unlike PUT, it has no case for
      // application/pegasus-json.
      case UPDATE:
      {
        sb.append("/").append(espressoRequest.getDbName())
        .append("/").append(espressoRequest.getTableName())
        .append("/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        sourceRequest =
                new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                                       HttpMethod.POST,
                                       sb.toString());
        if (espressoRequest.getRequestData() != null)
        {
          sourceRequest.setContent(ChannelBuffers.
                  wrappedBuffer(espressoRequest.getRequestData()));
          sourceRequest.setHeader("Content-Length",espressoRequest.getRequestData().length);
        }
        switch(espressoRequest.getRequestEncodingType())
        {
          case APPLICATION_JSON:
          {
            sourceRequest.setHeader("Content-Type","application/json");
          }
          break;
          case AVRO_JSON:
          {
            sourceRequest.setHeader("Content-Type","avro/json");
          }
          break;
          case AVRO_BINARY:
          {
            sourceRequest.setHeader("Content-Type","avro/binary");
          }
          break;
        }
        // Asks the server to return the stored content in the response to the update.
        sourceRequest.setHeader("X-ESPRESSO-Return-Content", "true");
      }
      break;
      // Multi requests use '*' in place of the table in the URL. Each sub-request names its own
      // db, table and key in its part's Content-Location header.
      case MULTI_POST:
      case MULTI_PUT:
      {
        sb.append("/").append(espressoRequest.getDbName()).append("/*/").append(StringUtils.join(espressoRequest.getKeyURI(), "/"));
        if(espressoRequest.getType() == EspressoRequest.Type.MULTI_POST)
        {
          sourceRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, sb.toString());
          sourceRequest.setHeader("X-ESPRESSO-Return-Content", "true");
        } else {
          sourceRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, sb.toString());
        }
        // The dynamic buffer grows as the multipart body is written, so its size does not need to
        // be known in advance.
        ChannelBuffer requestContent = ChannelBuffers.dynamicBuffer();
        ChannelBufferOutputStream cbos = new ChannelBufferOutputStream(requestContent);
        MimeMultipart multiPart = new MimeMultipart("byteranges");
        for(EspressoRequest subRequest : espressoRequest.getContainedRequests())
        {
          InternetHeaders headers = new InternetHeaders();
          headers.addHeader("Content-Location", "/"+subRequest.getDbName()+"/"+subRequest.getTableName()+"/"+StringUtils.join(subRequest.getKeyURI(), "/"));
          // Each part gets its own Content-Type from its sub-request's encoding; other encodings
          // leave the part without one.
          switch(subRequest.getRequestEncodingType())
          {
            case APPLICATION_JSON:
            {
              headers.addHeader("Content-Type","application/json");
            }
            break;
            case AVRO_JSON:
            {
              headers.addHeader("Content-Type","avro/json");
            }
            break;
            case AVRO_BINARY:
            {
              headers.addHeader("Content-Type","avro/binary");
            }
            break;
          }
          MimeBodyPart part = null;
          byte[] subRequestData = subRequest.getRequestData();
          if(subRequestData != null)
            part = new MimeBodyPart(headers, subRequestData);
          multiPart.addBodyPart(part);
        }
        // Serializes all parts, separated by a generated boundary, into requestContent through
        // cbos.
        multiPart.writeTo(cbos);
        if(LOG.isDebugEnabled())
        {
          LOG.debug("Content type = " + multiPart.getContentType());
          LOG.debug("Multipart output" + cbos.toString());
        }
        // The multipart content type carries the boundary parameter the server needs to split the
        // parts. Content-Length is the number of bytes just written.
        sourceRequest.setHeader(HttpHeaders.Names.CONTENT_TYPE, multiPart.getContentType());
        sourceRequest.setHeader(HttpHeaders.Names.CONTENT_LENGTH, requestContent.readableBytes());
        sourceRequest.setContent(requestContent);
      }
      break;
      // Any other request type makes encode throw, so the write fails.
      default:
      {
        throw new RuntimeException("" +
                "EspressoRequestEncoder doesn't know how to handle request type "
                + espressoRequest.getType());
      }
    }
    // set all headers based on request properties
    switch(espressoRequest.getResponseEncodingType())
    {
      // Accept follows the response encoding; an encoding type not listed here sends no Accept
      // header.
      case APPLICATION_JSON:
      {
        sourceRequest.setHeader(HttpHeaders.Names.ACCEPT,"application/json");
      }
      break;
      case AVRO_JSON:
      {
        sourceRequest.setHeader(HttpHeaders.Names.ACCEPT,"avro/json");
      }
      break;
      case AVRO_BINARY:
      {
        sourceRequest.setHeader(HttpHeaders.Names.ACCEPT,"avro/binary");
      }
      break;
    }

    // The stats header is sent only when stats are requested, and its value is always "true".
    if(espressoRequest.isStatsRequested())
    {
      sourceRequest.setHeader("X-ESPRESSO-Return-Stats",
                              espressoRequest.isStatsRequested());
    }

    sourceRequest.setHeader(HttpHeaders.Names.USER_AGENT, _httpUserAgent);

    // set HTTP headers
    for (Map.Entry<String, String> entry : espressoRequest.getHeaders().entrySet())
    {
      // Caller-supplied headers are set last, and setHeader replaces existing values, so they
      // override any header of the same name set above, including User-Agent.
      sourceRequest.setHeader(entry.getKey(), entry.getValue());
    }

    return sourceRequest;
  }

  /**
   * Builds a comma-separated list of "field order" pairs. For example, [name ASC, age DESC] gives
   * "name asc,age desc". Any order other than ASC is written as "desc".
   */
  private String sortSpecsToString(SortSpec[] sortSpecs)
  {
    StringBuilder sb = new StringBuilder();

    for (SortSpec s : sortSpecs)
    {
      if (sb.length() > 0)
        sb.append(",");
      sb.append(s.getFieldName()).append(" ").
              append(s.getOrder() == SortSpec.Order.ASC? "asc":"desc");
    }
    return sb.toString();
  }

}
