/*
 * Parses a document's location URI once, in the constructor, into its URL-decoded database and
 * table segments. The raw URI alone drives toString, equals and hashCode, so two URIs that decode
 * alike still differ.
 */
package com.linkedin.espresso.pub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Location of a document in a response part: the relative URI /database/table/key... of the Content-Location header.
 */
public class ContentLocation
{
  private final String _uri;
  private final String _database;
  private final String _table;

  public ContentLocation(String uri)
  {
    _uri = uri;
    String path = uri;
    int query = path.indexOf('?');
    if (query >= 0)
    {
      path = path.substring(0, query);
    }
    // Dropping the leading slash keeps the first segment the database: "/db/tab/k1?x=1" yields db
    // and tab.
    String[] parts = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
    // An empty path or "/" splits to a single empty part, giving a null database; "/db" leaves the
    // table null.
    _database = parts.length > 0 && parts[0].length() > 0 ? decode(parts[0]) : null;
    _table = parts.length > 1 ? decode(parts[1]) : null;
  }

  private static String decode(String s)
  {
    try
    {
      return URLDecoder.decode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String getDatabase()
  {
    return _database;
  }

  public String getTable()
  {
    return _table;
  }

  @Override
  public String toString()
  {
    return _uri;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof ContentLocation && _uri.equals(((ContentLocation) obj)._uri);
  }

  @Override
  public int hashCode()
  {
    return _uri.hashCode();
  }
}
