/*
 * Holds the metadata and optional body of one response part in final fields set only by a
 * protected constructor. One constructor takes a body with its content type and length. The other
 * keeps only location, modification date and etag, and leaves type and body null with length zero.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ContentType;

import java.nio.charset.Charset;
import java.util.Date;

public class ResponseContentPart
{
  private final ContentLocation _contentLocation;
  private final Date _lastModifiedDate;
  private final String _etag;
  private final ContentType _contentType;
  private final int _contentLength;
  private final byte[] _content;

  public ContentLocation getContentLocation()
  {
    return _contentLocation;
  }

  public Date getLastModifiedDate()
  {
    return _lastModifiedDate;
  }

  public String getEtag()
  {
    return _etag;
  }

  /**
   * False for a part made by the metadata-only constructor, and for a null body passed to the
   * other one.
   */
  public boolean hasContent()
  {
    return _content != null;
  }

  public ContentType getContentType()
  {
    return _contentType;
  }

  /**
   * Returns the length given to the constructor as is; it is never compared with the body's size.
   */
  public int getContentLength()
  {
    return _contentLength;
  }

  public byte[] getContent()
  {
    return _content;
  }

  /**
   * Decodes the body as UTF-8. A part with no body gives null, not an empty string.
   */
  public String getContentAsString()
  {
    if(_content == null){
      return null;
    }
    return new String(_content, Charset.forName("UTF-8"));
  }

  protected ResponseContentPart(ContentLocation contentLocation, Date lastModifiedDate, String etag, ContentType contentType, int contentLength, byte[] content)
  {
    _contentLocation = contentLocation;
    _lastModifiedDate = lastModifiedDate;
    _etag = etag;
    _contentType = contentType;
    _contentLength = contentLength;
    _content = content;
  }

  protected ResponseContentPart(ContentLocation contentLocation, Date lastModifiedDate, String etag)
  {
    _contentLocation = contentLocation;
    _lastModifiedDate = lastModifiedDate;
    _etag = etag;
    _contentType = null;
    _contentLength = 0;
    _content = null;
  }
}
