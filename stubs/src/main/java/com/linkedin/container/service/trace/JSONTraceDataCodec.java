// Stand-in for LinkedIn's com.linkedin.container.service.trace.JSONTraceDataCodec (container service-call tracing, a
// host facility not served by any registry).
package com.linkedin.container.service.trace;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.xeril.util.base64.Base64;

/**
 * Trace data as a JSON object {"treeId": "base64 of the tree id"}. Text that is not such an object is taken as the
 * tree id itself, so that reading trace data never fails a request.
 */
public class JSONTraceDataCodec implements ICTraceDataHandler.TraceDataCodec
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public byte[] decodeTreeId(String encoded)
  {
    try
    {
      Object treeId = MAPPER.readValue(encoded, Map.class).get("treeId");
      if (treeId != null)
      {
        return Base64.decode(treeId.toString());
      }
    }
    catch (IOException e)
    {
      // not JSON: fall through
    }
    catch (IllegalArgumentException e)
    {
      // not base64: fall through
    }
    return encoded.getBytes(Charset.forName("UTF-8"));
  }

  @Override
  public String encode(byte[] treeId)
  {
    try
    {
      return MAPPER.writeValueAsString(Collections.singletonMap("treeId", Base64.encodeBytes(treeId)));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
