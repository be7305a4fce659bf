/*
 * Fetches DB, table and document schemas over HTTP from a schema server at host:port and wraps the
 * raw response bytes, with their CRC and the fetch time, in schema objects. Each getter builds a
 * URL from the same prefix, uses its path part as the cache key and consults a static map before
 * fetching. Successful results and most failures are cached, a failure as null. Listing and
 * id-based lookups are not offered and throw UnsupportedOperationException.
 */
package com.linkedin.espresso.tools.mysql;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.tools.util.HttpRestClient;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

public class HTTPSchemaRetriever implements SchemaRetriever
{
  private HttpRestClient _client = new HttpRestClient();
  private String _host;
  /**
   * Default port kept when the host-only constructor is used.
   */
  private int _port = 12918;

  /**
   * Static, so shared by every instance; keys are paths without host or port, so an entry cached
   * for one server is returned to instances pointing at another. A null value records a failed
   * fetch.
   */
  private static Map<String, DBSchema> _dbSchemaCache = new HashMap<String, DBSchema>();
  private static Map<String, TableSchema> _tableSchemaCache = new HashMap<String, TableSchema>();
  private static Map<String, DocumentSchema> _docSchemaCache = new HashMap<String, DocumentSchema>();

  public HTTPSchemaRetriever(String host, int port)
  {
    _host = host;
    _port = port;
  }

  public HTTPSchemaRetriever(String host)
  {
    _host = host;
  }

  @Override
  public DBSchema getDBSchema(String dbName) throws EspressoException
  {
    StringBuilder b = new StringBuilder();
    b.append("http://");
    b.append(_host);
    b.append(':');
    b.append(Integer.toString(_port, 10));

    int pos = b.length();
    b.append("/schemata/db/");
    b.append(dbName);

    if (_dbSchemaCache.containsKey(b.substring(pos)))
    {
      DBSchema s = _dbSchemaCache.get(b.substring(pos));
      // A cached null means an earlier fetch failed; the failure is reported again without
      // repeating the request.
      if (s == null)
      {
        throw new EspressoException("Exception");
      }
      return s;
    }
    DBSchema s;
    try
    {
      PartitionUnawareResourceKey uri = PartitionUnawareResourceKey.fromURI(b.substring(pos));
      String content = _client.getRawResponse(b.toString());
      // The bytes use the platform default charset, and the CRC is taken over exactly these bytes.
      byte[] data = content.getBytes();
      String crc = BlobUtils.getCRC(data);
      s = new DBSchemaImpl(uri, data, System.currentTimeMillis(), crc, 1);
    }
    catch (URISyntaxException e)
    {
      // A malformed path is not recorded in the cache.
      throw new EspressoException("URISyntaxException", e);
    }
    catch (Exception e)
    {
      // Any other failure is cached as null, so later calls for the same path fail at once.
      _dbSchemaCache.put(b.substring(pos), null);
      throw new EspressoException("Exception", e);
    }
    _dbSchemaCache.put(b.substring(pos), s);
    return s;
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String database) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }

  public List<DocumentSchema> getAllDocumentSchemas(String database) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public TableSchema getTableSchema(String dbName, String tableName) throws EspressoException
  {
    StringBuilder b = new StringBuilder();
    b.append("http://");
    b.append(_host);
    b.append(':');
    b.append(Integer.toString(_port, 10));

    int pos = b.length();
    b.append("/schemata/table/");
    b.append(dbName);
    b.append('/');
    b.append(tableName);

    if (_tableSchemaCache.containsKey(b.substring(pos)))
    {
      TableSchema s = _tableSchemaCache.get(b.substring(pos));
      if (s == null)
      {
        throw new EspressoException("Exception");
      }
      return s;
    }
    TableSchema s;
    try
    {
      String content = _client.getRawResponse(b.toString());
      byte[] data = content.getBytes();

      // The body must parse as a JSON object with a "version" field; otherwise the
      // EspressoException thrown below is caught by the generic handler, cached as null and
      // rethrown wrapped.
      Object o = JSONValue.parse(new String(data));

      if (!(o instanceof Map))
      {
        throw new EspressoException("Exception");
      }
      @SuppressWarnings("rawtypes")
      Object v = ((Map) o).get("version");
      if (null == v)
      {
        throw new EspressoException("Exception");
      }
      String crc = BlobUtils.getCRC(data);
      // The key is built from database, table and the server-reported version rather than parsed
      // from the request path, so it carries a version that the URL lacks.
      PartitionUnawareResourceKey key = new PartitionUnawareResourceKey("schemata", "table", new String[]
      { dbName, tableName, v.toString() });
      s = new TableSchemaImpl(new PartitionAwareResourceKey(key, 3, 0), data, System.currentTimeMillis(), crc, 1);
    }
    catch (URISyntaxException e)
    {
      throw new EspressoException("URISyntaxException", e);
    }
    catch (Exception e)
    {
      _tableSchemaCache.put(b.substring(pos), null);
      throw new EspressoException("Exception while fetching " + b.toString(), e);
    }
    _tableSchemaCache.put(b.substring(pos), s);
    return s;
  }

  @Override
  public DocumentSchema getLatestDocumentSchema(String dbName, String documentName) throws EspressoException
  {
    StringBuilder b = new StringBuilder();
    b.append("http://");
    b.append(_host);
    b.append(':');
    b.append(Integer.toString(_port, 10));

    int pos = b.length();
    b.append("/schemata/document/");
    b.append(dbName);
    b.append('/');
    b.append(documentName);

    // Shares the document cache with getDocumentSchemaByVersion; this path has no trailing version
    // segment, so the two lookups keep separate entries.
    if (_docSchemaCache.containsKey(b.substring(pos)))
    {
      DocumentSchema s = _docSchemaCache.get(b.substring(pos));
      if (s == null)
      {
        throw new EspressoException("Exception");
      }
      return s;
    }
    DocumentSchema s;
    try
    {
      PartitionUnawareResourceKey uri = PartitionUnawareResourceKey.fromURI(b.substring(pos));
      String content = _client.getRawResponse(b.toString());
      byte[] data = content.getBytes();
      String crc = BlobUtils.getCRC(data);
      s = new DocumentSchemaImpl(new PartitionAwareResourceKey(uri, 3, 0), data, System.currentTimeMillis(), crc, 1);
    }
    catch (URISyntaxException e)
    {
      throw new EspressoException("URISyntaxException", e);
    }
    catch (Exception e)
    {
      _docSchemaCache.put(b.substring(pos), null);
      throw new EspressoException("Exception", e);
    }
    _docSchemaCache.put(b.substring(pos), s);
    return s;
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(String dbName, String documentName, int version) throws EspressoException
  {
    StringBuilder b = new StringBuilder();
    b.append("http://");
    b.append(_host);
    b.append(':');
    b.append(Integer.toString(_port, 10));

    int pos = b.length();
    b.append("/schemata/document/");
    b.append(dbName);
    b.append('/');
    b.append(documentName);
    b.append('/');
    // e.g. version 2 gives the path "/schemata/document/mydb/mydoc/2", cached apart from the
    // latest-version path.
    b.append(Integer.toString(version, 10));

    if (_docSchemaCache.containsKey(b.substring(pos)))
    {
      DocumentSchema s = _docSchemaCache.get(b.substring(pos));
      if (s == null)
      {
        throw new EspressoException("Exception");
      }
      return s;
    }
    DocumentSchema s;
    try
    {
      PartitionUnawareResourceKey uri = PartitionUnawareResourceKey.fromURI(b.substring(pos));
      String content = _client.getRawResponse(b.toString());
      byte[] data = content.getBytes();
      String crc = BlobUtils.getCRC(data);
      s = new DocumentSchemaImpl(new PartitionAwareResourceKey(uri, 3, 0), data, System.currentTimeMillis(), crc, 1);
    }
    catch (URISyntaxException e)
    {
      throw new EspressoException("URISyntaxException", e);
    }
    catch (Exception e)
    {
      _docSchemaCache.put(b.substring(pos), null);
      throw new EspressoException("Exception", e);
    }
    _docSchemaCache.put(b.substring(pos), s);
    return s;
  }

  /**
   * Any EspressoException, including a cached earlier failure, reads as false; otherwise a schema
   * was returned and the result is true.
   */
  public boolean documentSchemaExists(String dbName, String documentName, int version)
  {
    try
    {
      return (null != getDocumentSchemaByVersion(dbName, documentName, version));
    }
    catch (EspressoException ex)
    {
      return false;
    }
  }

  /**
   * Id-based lookups in either direction throw in the same way.
   */
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }

  public Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }

  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }

  public Integer getIdForDBSchema(String dbName, int version) throws EspressoException
  {
    throw new UnsupportedOperationException();
  }
}
