// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.Map;
import java.util.TreeMap;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

/**
 * Picks the serializer registered for the longest path prefix (the path itself or a parent of it),
 * else the default one.
 */
public class ChainedPathZkSerializer implements PathBasedZkSerializer
{
  public static class Builder
  {
    private final ZkSerializer _default;
    private final Map<String, ZkSerializer> _serializers = new TreeMap<String, ZkSerializer>();

    private Builder(ZkSerializer dflt)
    {
      _default = dflt;
    }

    /** use the serializer for the path and everything below it */
    public Builder serialize(String path, ZkSerializer serializer)
    {
      _serializers.put(path, serializer);
      return this;
    }

    public ChainedPathZkSerializer build()
    {
      return new ChainedPathZkSerializer(_default, _serializers);
    }
  }

  public static Builder builder(ZkSerializer defaultSerializer)
  {
    return new Builder(defaultSerializer);
  }

  private final ZkSerializer _default;
  private final Map<String, ZkSerializer> _serializers;

  private ChainedPathZkSerializer(ZkSerializer dflt, Map<String, ZkSerializer> serializers)
  {
    _default = dflt;
    _serializers = serializers;
  }

  private ZkSerializer serializerFor(String path)
  {
    ZkSerializer found = _default;
    int foundLength = -1;
    for (Map.Entry<String, ZkSerializer> e : _serializers.entrySet())
    {
      String prefix = e.getKey();
      if ((path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
          && prefix.length() > foundLength)
      {
        found = e.getValue();
        foundLength = prefix.length();
      }
    }
    return found;
  }

  @Override
  public byte[] serialize(Object data, String path) throws ZkMarshallingError
  {
    return serializerFor(path).serialize(data);
  }

  @Override
  public Object deserialize(byte[] bytes, String path) throws ZkMarshallingError
  {
    return serializerFor(path).deserialize(bytes);
  }
}
