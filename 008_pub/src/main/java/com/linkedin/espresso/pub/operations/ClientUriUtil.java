package com.linkedin.espresso.pub.operations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the relative URI of an Espresso request: /database/table/key1/key2...?name=value&...
 * <ul>
 * <li>a key part given as an array is a multi-key part, written (k1,k2,...);</li>
 * <li>a key part given as a map is a map key, written name:value;name:value (names and values escaped already);</li>
 * <li>any other key part is written as its string form;</li>
 * <li>keys without a table (a transaction over the tables of one key) are written /database/&#42;/key.</li>
 * </ul>
 * Every name, value and key is URL encoded (UTF-8, space as %20); query parameters are written in name order.
 */
public class ClientUriUtil
{
  private ClientUriUtil()
  {
  }

  public static String buildPath(String database, String table, Object[] keys, Map<String, String> queryParameters)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('/').append(encode(database));
    if (table != null || keys != null)
    {
      sb.append('/').append(table != null ? encode(table) : "*");
      if (keys != null)
      {
        for (Object key : keys)
        {
          sb.append('/');
          appendKey(sb, key);
        }
      }
    }
    if (queryParameters != null && !queryParameters.isEmpty())
    {
      char sep = '?';
      for (Map.Entry<String, String> param : new TreeMap<String, String>(queryParameters).entrySet())
      {
        sb.append(sep).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        sep = '&';
      }
    }
    return sb.toString();
  }

  private static void appendKey(StringBuilder sb, Object key)
  {
    if (key.getClass().isArray())
    {
      Object[] parts = (Object[]) key;
      sb.append('(');
      for (int i = 0; i < parts.length; i++)
      {
        if (i > 0)
        {
          sb.append(',');
        }
        sb.append(encode(parts[i].toString()));
      }
      sb.append(')');
    }
    else if (key instanceof Map)
    {
      boolean first = true;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) key).entrySet())
      {
        if (!first)
        {
          sb.append(';');
        }
        sb.append(encode(entry.getKey().toString())).append(':').append(encode(entry.getValue().toString()));
        first = false;
      }
    }
    else
    {
      sb.append(encode(key.toString()));
    }
  }

  private static String encode(String s)
  {
    try
    {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
