/*
 * Base for HttpConnection implementations, turning typed header values into strings and back.
 * Subclasses supply addHeaderInternal, getHeaderInternal and the streams. Outgoing Date values are
 * written in GMT with English names. Incoming dates are tried against several patterns in order,
 * and unparseable values print a warning to stderr and fall back to the caller's default. Matching
 * overloads cover JavaMail InternetHeaders and BodyPart for multipart content, and getDataSource
 * exposes the connection as a DataSource.
 */
package com.linkedin.espresso.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

@Deprecated
public abstract class AbstractHttpConnection implements HttpConnection
{
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own formatter per connection,
   * created lazily in formatDate.
   */
  private final ThreadLocal<DateFormat> _headerDateFormatter = new ThreadLocal<DateFormat>();
  /**
   * The pattern gives an abbreviated weekday, the day of the month without padding, the month
   * abbreviation, a four-digit year, 24-hour time and the zone name.
   */
  private static final String HTTP_DATE_FOMAT = "EEE, d MMM yyyy HH:mm:ss z";

  /**
   * Tried in order, and the first pattern that parses wins, so a value matching more than one
   * pattern is read by the earliest.
   */
  private static final String[] INBOUND_HTTP_DATE_FOMATS =
          { "EEE MMM d HH:mm:ss yyyy", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz",
                  "EEE MMM d HH:mm:ss zzz yyyy"};
  private static final String EOL = "\r\n";

  /**
   * Subclass hook that adds one already-formatted header value to the outgoing request.
   */
  protected abstract void addHeaderInternal(String header, String value);

  /**
   * Subclass hook that returns one header value, or null when the header is absent.
   */
  protected abstract String getHeaderInternal(String header);

  /**
   * A non-null value wins over defaultValue; Dates go through formatDate, anything else through
   * toString; if both are null, no header is added.
   */
  @Override
  public <E> void addHeader(String header, E value, E defaultValue)
  {
    if (value != null)
    {
      if (value instanceof Date)
      {
        addHeaderInternal(header, formatDate((Date) value));
      }
      else
      {
        addHeaderInternal(header, value.toString());
      }
    }
    else if (defaultValue != null)
    {
      if (defaultValue instanceof Date)
      {
        addHeaderInternal(header, formatDate((Date) defaultValue));
      }
      else
      {
        addHeaderInternal(header, defaultValue.toString());
      }
    }
  }

  /**
   * Joins the elements with ", ", so [1, 2, 3] becomes "1, 2, 3"; a null element is appended as
   * "null". A null or empty collection falls back to defaultValue.
   */
  @Override
  public <E> void addHeader(String header, Collection<E> values, E defaultValue)
  {
    if (values != null && values.size() != 0)
    {
      StringBuilder sb = new StringBuilder();
      for (Iterator<E> iter = values.iterator(); iter.hasNext();)
      {
        E value = iter.next();
        if (value instanceof Date)
        {
          sb.append(formatDate((Date) value));
        }
        else
        {
          sb.append(value);
        }
        if (iter.hasNext())
        {
          sb.append(", ");
        }
      }
      addHeaderInternal(header, sb.toString());
    }
    else if (defaultValue != null)
    {
      if (defaultValue instanceof Date)
      {
        addHeaderInternal(header, formatDate((Date) defaultValue));
      }
      else
      {
        addHeaderInternal(header, defaultValue.toString());
      }
    }
  }

  /**
   * Same rules as the single-value overload, but the header is written into the given
   * InternetHeaders rather than the request.
   */
  @Override
  public <E> void addHeader(InternetHeaders headers, String header, E value, E defaultValue)
  {
    if (value != null)
    {
      if (value instanceof Date)
      {
        headers.addHeader(header, formatDate((Date) value));
      }
      else
      {
        headers.addHeader(header, value.toString());
      }
    }
    else if (defaultValue != null)
    {
      if (defaultValue instanceof Date)
      {
        headers.addHeader(header, formatDate((Date) defaultValue));
      }
      else
      {
        headers.addHeader(header, defaultValue.toString());
      }
    }
  }

  /**
   * The join works as in the collection overload above, with the result going into the given
   * InternetHeaders.
   */
  @Override
  public <E> void addHeader(InternetHeaders headers, String header, Collection<E> values, E defaultValue)
  {
    if (values != null && values.size() != 0)
    {
      StringBuilder sb = new StringBuilder();
      for (Iterator<E> iter = values.iterator(); iter.hasNext();)
      {
        E value = iter.next();
        if (value instanceof Date)
        {
          sb.append(formatDate((Date) value));
        }
        else
        {
          sb.append(value);
        }
        if (iter.hasNext())
        {
          sb.append(", ");
        }
      }
      headers.addHeader(header, sb.toString());
    }
    else if (defaultValue != null)
    {
      if (defaultValue instanceof Date)
      {
        headers.addHeader(header, formatDate((Date) defaultValue));
      }
      else
      {
        headers.addHeader(header, defaultValue.toString());
      }
    }
  }

  private String formatDate(Date date)
  {
    DateFormat df = _headerDateFormatter.get();
    if (df == null)
    {
      // Locale.US keeps day and month names in English whatever the JVM default is.
      df = new SimpleDateFormat(HTTP_DATE_FOMAT, Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      _headerDateFormatter.set(df);
    }
    return df.format(date);
  }

  @Override
  public String getHeaderAsString(String header, String defaultValue)
  {
    String value = getHeaderInternal(header);
    return value != null ? value : defaultValue;
  }

  /**
   * A missing header returns defaultValue; a non-numeric value such as "abc" prints a warning and
   * also returns defaultValue.
   */
  @Override
  public Integer getHeaderAsInt(String header, Integer defaultValue)
  {
    String value = getHeaderInternal(header);
    try
    {
      return value != null ? Integer.valueOf(value) : defaultValue;
    }
    catch (NumberFormatException ex)
    {
      System.err.println("Warning: Bad integer value for header (" + header + ") value (" + value + ")");
      return defaultValue;
    }
  }

  @Override
  public Date getHeaderAsDate(String header, Date defaultValue)
  {
    String value = getHeaderInternal(header);
    if (value == null)
    {
      return defaultValue;
    }
    for (String format : INBOUND_HTTP_DATE_FOMATS)
    {
      try
      {
        // Each attempt builds a new formatter with the JVM's default locale and time zone, because
        // no locale or zone is given here.
        return new SimpleDateFormat(format).parse(value);
      }
      catch (ParseException ex)
      {
        // go to the next format
      }
    }
    System.err.println("Warning: Bad date value for header (" + header + ") value (" + value + ")");
    return defaultValue;
  }

  /**
   * Returns the first value when the part carries the header more than once; MessagingException is
   * rethrown wrapped in an IOException.
   */
  @Override
  public String getHeaderAsString(BodyPart part, String header, String defaultValue)
      throws IOException
  {
    try
    {
      String[] values = part.getHeader(header);
      return (values != null && values.length > 0) ? values[0] : defaultValue;
    }
    catch (MessagingException ex)
    {
      throw new IOException(ex);
    }
  }

  @Override
  public Integer getHeaderAsInt(BodyPart part, String header, Integer defaultValue)
      throws IOException
  {
    // A null default here means a missing header is told apart from a present one and resolved to
    // this method's own defaultValue.
    String value = getHeaderAsString(part, header, null);
    try
    {
      return value != null ? Integer.valueOf(value) : defaultValue;
    }
    catch (NumberFormatException ex)
    {
      System.err.println("Warning: Bad integer value for header (" + header + ") value (" + value + ")");
      return defaultValue;
    }
  }

  @Override
  public Date getHeaderAsDate(BodyPart part, String header, Date defaultValue)
      throws IOException
  {
    // Reads the raw string first, then runs the same ordered pattern parse as
    // getHeaderAsDate(String, Date).
    String value = getHeaderAsString(part, header, null);
    if (value == null)
    {
      return defaultValue;
    }
    for (String format : INBOUND_HTTP_DATE_FOMATS)
    {
      try
      {
        return new SimpleDateFormat(format).parse(value);
      }
      catch (ParseException ex)
      {
        // go to the next format
      }
    }
    System.err.println("Warning: Bad date value for header (" + header + ") value (" + value + ")");
    return defaultValue;
  }

  @Override
  public DataSource getDataSource()
  {
    // A new view is made on each call; it holds no state of its own and reads through to this
    // connection.
    return new MyDataSource();
  }

  private class MyDataSource implements DataSource
  {

    public MyDataSource()
    {
    }

    @Override
    public String getContentType()
    {
      // Any exception from the header lookup gives null, including the IllegalStateException a
      // subclass may throw before the request has run.
      try
      {
        return getHeaderInternal("Content-Type");
      }
      catch (Exception ex)
      {
        return null;
      }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
      return AbstractHttpConnection.this.getInputStream();
    }

    @Override
    public String getName()
    {
      // Returns the runtime class name of this inner class.
      return this.getClass().getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
      return AbstractHttpConnection.this.getOutputStream();
    }
  }
}
