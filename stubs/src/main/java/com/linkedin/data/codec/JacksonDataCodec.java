// Stand-in for LinkedIn's com.linkedin.data.codec.JacksonDataCodec (pegasus data library): DataMap to and from
// JSON bytes, through Jackson 1.9.
package com.linkedin.data.codec;

import com.linkedin.data.DataMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonDataCodec
{
  private final ObjectMapper _mapper = new ObjectMapper();

  public JacksonDataCodec()
  {
    _mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
  }

  /**
   * @throws IOException if the bytes are not a JSON object
   */
  public DataMap bytesToMap(byte[] bytes) throws IOException
  {
    Object value = _mapper.readValue(bytes, Object.class);
    if (!(value instanceof Map))
    {
      throw new IOException("JSON is not an object: " + new String(bytes, "UTF-8"));
    }
    return (DataMap) toData(value);
  }

  public void writeMap(DataMap map, OutputStream out) throws IOException
  {
    _mapper.writeValue(out, map);
  }

  private static Object toData(Object value)
  {
    if (value instanceof Map)
    {
      DataMap map = new DataMap();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
      {
        map.put((String) e.getKey(), toData(e.getValue()));
      }
      return map;
    }
    if (value instanceof List)
    {
      // In this stub a JSON array becomes a plain ArrayList, whereas the pegasus codec builds a
      // DataList.
      List<Object> list = new ArrayList<Object>();
      for (Object item : (List<?>) value)
      {
        list.add(toData(item));
      }
      return list;
    }
    return value;
  }
}
