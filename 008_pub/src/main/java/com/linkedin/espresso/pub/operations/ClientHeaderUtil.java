package com.linkedin.espresso.pub.operations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes and reads typed values in header (and query parameter) maps. Setting a {@code null} or empty value removes
 * the entry; lists are written comma separated; dates in the RFC 1123 form of HTTP.
 */
class ClientHeaderUtil
{
  private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

  private ClientHeaderUtil()
  {
  }

  private static SimpleDateFormat dateFormat()
  {
    SimpleDateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  static void setParameter(Map<String, String> map, String name, String value)
  {
    if (value == null)
    {
      map.remove(name);
    }
    else
    {
      map.put(name, value);
    }
  }

  static void setParameter(Map<String, String> map, String name, Integer value)
  {
    setParameter(map, name, value == null ? null : value.toString());
  }

  static void setParameter(Map<String, String> map, String name, Boolean value)
  {
    setParameter(map, name, value == null ? null : value.toString());
  }

  static void setParameter(Map<String, String> map, String name, Date value)
  {
    setParameter(map, name, value == null ? null : dateFormat().format(value));
  }

  static void setParameter(Map<String, String> map, String name, List<String> values)
  {
    setParameter(map, name, join(values, ""));
  }

  static void setParameter(Map<String, String> map, String name, EnumSet<?> values)
  {
    setParameter(map, name, join(values, ""));
  }

  /**
   * Writes each value followed by the suffix, e.g. the ";schema_version=N" of an Accept header.
   */
  static void setParameter(Map<String, String> map, String name, EnumSet<?> values, String suffix)
  {
    setParameter(map, name, join(values, suffix));
  }

  private static String join(Collection<?> values, String suffix)
  {
    if (values == null || values.isEmpty())
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Object value : values)
    {
      if (sb.length() > 0)
      {
        sb.append(',');
      }
      sb.append(value).append(suffix);
    }
    return sb.toString();
  }

  static String readParameterString(Map<String, String> map, String name)
  {
    return map.get(name);
  }

  /**
   * @return the comma separated values, trimmed; an empty (modifiable) list if there is no entry
   */
  static List<String> readParameterStrings(Map<String, String> map, String name)
  {
    List<String> values = new ArrayList<String>();
    String s = map.get(name);
    if (s != null)
    {
      for (String value : s.split(","))
      {
        value = value.trim();
        if (value.length() > 0)
        {
          values.add(value);
        }
      }
    }
    return values;
  }

  /**
   * @return the date, or {@code null} if there is no entry or it is not an RFC 1123 date
   */
  static Date readParameterDate(Map<String, String> map, String name)
  {
    String s = map.get(name);
    if (s == null)
    {
      return null;
    }
    try
    {
      return dateFormat().parse(s.trim());
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  static Integer readParameterInteger(Map<String, String> map, String name)
  {
    String s = map.get(name);
    return s == null ? null : Integer.valueOf(s.trim());
  }

  static Long readParameterLong(Map<String, String> map, String name)
  {
    String s = map.get(name);
    return s == null ? null : Long.valueOf(s.trim());
  }
}
