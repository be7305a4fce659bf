/*
 * Collects a Lucene index file in a growable byte array. Writes and seeks move one cursor, while
 * _length keeps the furthest byte written, so seeking back and rewriting does not shrink the file.
 * On close, exactly _length bytes are copied and put first into the RAM cache, then into the
 * key-value store under the file's name. Flush does nothing, so neither store sees any bytes
 * before close.
 */
package com.linkedin.espresso.store.index;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.IndexOutput;

/**
 * Writes a Lucene index file into memory; on close the file is put into the RAM cache of its directory and written
 * through to the key-value store.
 */
public class KVIndexOutput extends IndexOutput
{
  private final String _name;
  private final KVStore<String, byte[]> _store;
  private final RAMKVStore _cache;
  private byte[] _data;
  private int _position = 0;
  private int _length = 0;

  public KVIndexOutput(String name, KVStore<String, byte[]> store, RAMKVStore cache, int bufferSize)
  {
    _name = name;
    _store = store;
    _cache = cache;
    _data = new byte[bufferSize];
  }

  @Override
  public void writeByte(byte b) throws IOException
  {
    ensureCapacity(_position + 1);
    _data[_position++] = b;
    _length = Math.max(_length, _position);
  }

  @Override
  public void writeBytes(byte[] b, int offset, int length) throws IOException
  {
    ensureCapacity(_position + length);
    System.arraycopy(b, offset, _data, _position, length);
    _position += length;
    _length = Math.max(_length, _position);
  }

  private void ensureCapacity(int size)
  {
    if (size > _data.length)
    {
      // Grows to the larger of double the buffer or the size needed; for example, a 16-byte buffer
      // that needs 40 bytes becomes 40, and one that needs 20 becomes 32.
      _data = Arrays.copyOf(_data, Math.max(size, 2 * _data.length));
    }
  }

  @Override
  public void flush() throws IOException
  {
  }

  @Override
  public void close() throws IOException
  {
    byte[] value = Arrays.copyOf(_data, _length);
    _cache.put(_name, value);
    _store.put(_name, value);
  }

  @Override
  public long getFilePointer()
  {
    return _position;
  }

  @Override
  public void seek(long pos) throws IOException
  {
    _position = (int) pos;
  }

  @Override
  public long length() throws IOException
  {
    return _length;
  }
}
