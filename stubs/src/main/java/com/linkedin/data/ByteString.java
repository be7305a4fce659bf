// Stand-in for LinkedIn's com.linkedin.data.ByteString (pegasus data library): an immutable sequence of bytes.
package com.linkedin.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public final class ByteString
{
  private static final ByteString EMPTY = new ByteString(new byte[0]);

  private final byte[] _bytes;

  private ByteString(byte[] bytes)
  {
    _bytes = bytes;
  }

  public static ByteString empty()
  {
    return EMPTY;
  }

  /** @return a ByteString holding a copy of the given bytes */
  public static ByteString copy(byte[] bytes)
  {
    return new ByteString(Arrays.copyOf(bytes, bytes.length));
  }

  public int length()
  {
    return _bytes.length;
  }

  public byte[] copyBytes()
  {
    return Arrays.copyOf(_bytes, _bytes.length);
  }

  public InputStream asInputStream()
  {
    return new ByteArrayInputStream(_bytes);
  }
}
