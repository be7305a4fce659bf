package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.ResponseStatus;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One part (document) of an Espresso response: its status, its headers and its content. The document attributes
 * are read from the headers, as {@link InternalResponse} does for the whole response.
 */
public class InternalResponsePart
{
  private final Map<String, String> _headers;
  private final ResponseStatus _responseStatus;
  private final byte[] _content;

  /**
   * @param headers the part headers
   * @param responseStatus the part status
   * @param content the part content, {@code null} if there is none
   */
  public InternalResponsePart(Map<String, String> headers, ResponseStatus responseStatus, byte[] content)
  {
    _headers = headers;
    _responseStatus = responseStatus;
    _content = content;
  }

  public ResponseStatus getResponseStatus()
  {
    return _responseStatus;
  }

  public Map<String, String> getHeaders()
  {
    return _headers;
  }

  public String getEspressoErrorClass()
  {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Error");
  }

  public String getEspressoErrorMessage()
  {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Error-Message");
  }

  /**
   * @return the location of the document (Content-Location header), or {@code null} if not given
   */
  public ContentLocation getContentLocation()
  {
    String s = ClientHeaderUtil.readParameterString(_headers, "Content-Location");
    return s == null ? null : new ContentLocation(s);
  }

  /**
   * @return the location of the document schema (X-ESPRESSO-Schema-Location header), or {@code null} if not given
   */
  public ContentLocation getSchemaLocation()
  {
    String s = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Schema-Location");
    return s == null ? null : new ContentLocation(s);
  }

  public Date getLastModifiedDate()
  {
    return ClientHeaderUtil.readParameterDate(_headers, "Last-Modified");
  }

  public String getEtag()
  {
    return ClientHeaderUtil.readParameterString(_headers, "ETag");
  }

  /**
   * @return the content type (Content-Type header without its parameters), or {@code null} if not given
   */
  public ContentType getContentType()
  {
    String s = ClientHeaderUtil.readParameterString(_headers, "Content-Type");
    return s == null ? null : ContentType.forType(s);
  }

  /**
   * @return the Content-Length header, or else the length of the content (0 if there is none)
   */
  public int getContentLength()
  {
    Integer length = ClientHeaderUtil.readParameterInteger(_headers, "Content-Length");
    if (length != null)
    {
      return length.intValue();
    }
    return _content == null ? 0 : _content.length;
  }

  public byte[] getContent()
  {
    return _content;
  }

  public String getContentAsString()
  {
    return _content == null ? null : new String(_content, Charset.forName("UTF-8"));
  }

  public boolean hasContent()
  {
    return _content != null;
  }

  /**
   * @return the partitions named in the X-ESPRESSO-Partition header (comma separated), or {@code null} if not given
   */
  public int[] getPartitions()
  {
    if (ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Partition") == null)
    {
      return null;
    }
    List<String> values = ClientHeaderUtil.readParameterStrings(_headers, "X-ESPRESSO-Partition");
    int[] partitions = new int[values.size()];
    for (int i = 0; i < partitions.length; i++)
    {
      partitions[i] = Integer.parseInt(values.get(i));
    }
    return partitions;
  }

  @Override
  public String toString()
  {
    return "status: " + _responseStatus + "; headers: " + _headers
        + "; content-length: " + (_content == null ? 0 : _content.length);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_headers == null) ? 0 : _headers.hashCode());
    result = prime * result + ((_responseStatus == null) ? 0 : _responseStatus.hashCode());
    result = prime * result + Arrays.hashCode(_content);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    InternalResponsePart other = (InternalResponsePart) obj;
    return (_headers == null ? other._headers == null : _headers.equals(other._headers))
        && _responseStatus == other._responseStatus
        && Arrays.equals(_content, other._content);
  }
}
