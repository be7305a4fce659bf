package com.linkedin.espresso.pub;

/**
 * Content formats of Espresso documents, as named in the Content-Type and Accept headers.
 */
public enum ContentType
{
  APPLICATION_JSON("application/json"),
  AVRO_JSON("avro/json"),
  AVRO_BINARY("avro/binary"),
  APPLICATION_PEGASUS_JSON("application/pegasus-json"),
  BYTES("bytes");

  private final String _mimeType;

  private ContentType(String mimeType)
  {
    _mimeType = mimeType;
  }

  public String getMimeType()
  {
    return _mimeType;
  }

  /**
   * @param type a Content-Type or Accept media type; parameters after ';' are ignored
   * @return the content type named by the media type
   * @throws IllegalArgumentException if the media type is not one of the Espresso content types
   */
  public static ContentType forType(String type)
  {
    if (type != null)
    {
      int semi = type.indexOf(';');
      String mime = (semi < 0 ? type : type.substring(0, semi)).trim();
      for (ContentType contentType : values())
      {
        if (contentType._mimeType.equalsIgnoreCase(mime))
        {
          return contentType;
        }
      }
    }
    throw new IllegalArgumentException("Unknown content type: " + type);
  }

  @Override
  public String toString()
  {
    return _mimeType;
  }
}
