/*
 * Wraps the property store's JSON serializer so values are stored gzip-compressed. serialize
 * produces the JSON first and then compresses it. deserialize reverses the steps and treats a
 * missing or empty value as null. Both methods turn I/O failures into PropertyStoreException.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Serializes property store values as gzip-compressed JSON, so that large records (high-water marks,
 * backup URIs) stay within the size limit of a ZooKeeper node.
 */
public class PropertyCompressedJsonSerializer<T> implements PropertySerializer<T>
{
  private final PropertyJsonSerializer<T> _jsonSerializer;

  public PropertyCompressedJsonSerializer(Class<T> clazz)
  {
    _jsonSerializer = new PropertyJsonSerializer<T>(clazz);
  }

  @Override
  public byte[] serialize(T data) throws PropertyStoreException
  {
    byte[] json = _jsonSerializer.serialize(data);
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(bytes);
      gzip.write(json);
      // The stream must be closed before toByteArray, because close writes the gzip trailer.
      // Without it, the bytes would be truncated and could not be decompressed.
      gzip.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw new PropertyStoreException("cannot compress " + data, e);
    }
  }

  @Override
  public T deserialize(byte[] bytes) throws PropertyStoreException
  {
    // A missing or zero-length value maps to null instead of failing in GZIPInputStream.
    if (bytes == null || bytes.length == 0)
    {
      return null;
    }
    try
    {
      // Bytes that are not gzip data make this constructor throw IOException, which is reported
      // below as a decompression failure.
      GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
      try
      {
        // The whole decompressed value is read into memory before JSON parsing.
        return _jsonSerializer.deserialize(IOUtils.toByteArray(gzip));
      }
      finally
      {
        // Runs whether or not JSON parsing succeeds, so the stream is released on both paths.
        gzip.close();
      }
    }
    catch (IOException e)
    {
      throw new PropertyStoreException("cannot decompress a property", e);
    }
  }
}
