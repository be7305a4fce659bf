package com.linkedin.espresso.common.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the Espresso components.
 */
public class CommonUtils
{
  private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

  private CommonUtils()
  {
  }

  /**
   * Parses an HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT" (the Expires header).
   */
  public static Date parseRFC1123Date(String date) throws ParseException
  {
    SimpleDateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.parse(date);
  }
}
