/*
 * Serves Lucene reads from a byte array already in memory. One int cursor is advanced by reads and
 * moved by seek, a read past the end throws IOException naming the file, and close has nothing to
 * release.
 */
package com.linkedin.espresso.store.index;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;

/**
 * Reads a Lucene index file held in memory as one byte array.
 */
public class KVIndexInput extends IndexInput
{
  private final String _name;
  private final byte[] _data;
  private int _position = 0;

  public KVIndexInput(String name, byte[] data)
  {
    _name = name;
    _data = data;
  }

  @Override
  public byte readByte() throws IOException
  {
    if (_position >= _data.length)
    {
      throw new IOException("read past EOF: " + _name);
    }
    return _data[_position++];
  }

  @Override
  public void readBytes(byte[] b, int offset, int len) throws IOException
  {
    // The whole range is checked before copying, so a short read throws and leaves the cursor
    // where it was; for example, with 10 bytes, position 8 and len 4, the read fails.
    if (_position + len > _data.length)
    {
      throw new IOException("read past EOF: " + _name);
    }
    System.arraycopy(_data, _position, b, offset, len);
    _position += len;
  }

  @Override
  public void close() throws IOException
  {
  }

  @Override
  public long getFilePointer()
  {
    return _position;
  }

  @Override
  public void seek(long pos) throws IOException
  {
    // No bounds check is made here, so a seek past the end fails only at the next read.
    _position = (int) pos;
  }

  @Override
  public long length()
  {
    return _data.length;
  }
}
