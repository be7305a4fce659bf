// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import com.linkedin.helix.ZNRecord;

/** Compact JSON form of a {@link ZNRecord} (the same form as PropertyJsonSerializer&lt;ZNRecord&gt;). */
public class ZNRecordSerializer implements ZkSerializer
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  static
  {
    MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public byte[] serialize(Object data) throws ZkMarshallingError
  {
    // Any object, null included, is accepted here; Helix's own ZNRecordSerializer refuses input
    // that is not a ZNRecord.
    if (data == null)
    {
      return null;
    }
    try
    {
      return MAPPER.writeValueAsBytes(data);
    }
    catch (Exception e)
    {
      throw new ZkMarshallingError(e);
    }
  }

  @Override
  public Object deserialize(byte[] bytes) throws ZkMarshallingError
  {
    if (bytes == null || bytes.length == 0)
    {
      return null;
    }
    try
    {
      return MAPPER.readValue(bytes, ZNRecord.class);
    }
    catch (Exception e)
    {
      throw new ZkMarshallingError(e);
    }
  }
}
