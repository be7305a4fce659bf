// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/** JSON (Jackson 1.x) serializer for bean-like values such as ZNRecord or Integer. */
public class PropertyJsonSerializer<T> implements PropertySerializer<T>
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  static
  {
    MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  private final Class<T> _clazz;

  public PropertyJsonSerializer(Class<T> clazz)
  {
    _clazz = clazz;
  }

  @Override
  public byte[] serialize(T data) throws PropertyStoreException
  {
    try
    {
      return MAPPER.writeValueAsBytes(data);
    }
    catch (Exception e)
    {
      throw new PropertyStoreException("cannot serialize " + data, e);
    }
  }

  @Override
  public T deserialize(byte[] bytes) throws PropertyStoreException
  {
    if (bytes == null || bytes.length == 0)
    {
      return null;
    }
    try
    {
      return MAPPER.readValue(bytes, _clazz);
    }
    catch (Exception e)
    {
      throw new PropertyStoreException("cannot deserialize " + _clazz.getName(), e);
    }
  }
}
