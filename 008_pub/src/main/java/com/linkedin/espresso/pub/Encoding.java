package com.linkedin.espresso.pub;

/**
 * Content encodings, as named in the Content-Encoding and Accept-Encoding headers.
 */
public enum Encoding
{
  IDENTITY("identity"),
  GZIP("gzip"),
  SNAPPY("snappy");

  private final String _type;

  private Encoding(String type)
  {
    _type = type;
  }

  /**
   * @param type a Content-Encoding or Accept-Encoding value; parameters after ';' are ignored
   * @return the encoding named by the value
   * @throws IllegalArgumentException if the value names no known encoding
   */
  public static Encoding forType(String type)
  {
    if (type != null)
    {
      int semi = type.indexOf(';');
      String name = (semi < 0 ? type : type.substring(0, semi)).trim();
      for (Encoding encoding : values())
      {
        if (encoding._type.equalsIgnoreCase(name))
        {
          return encoding;
        }
      }
    }
    throw new IllegalArgumentException("Unknown encoding: " + type);
  }

  @Override
  public String toString()
  {
    return _type;
  }
}
