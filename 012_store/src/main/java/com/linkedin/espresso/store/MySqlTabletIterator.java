/*
 * Pages through the rows of one partition's table in key order, turning each row into a Resource.
 * The constructor builds a SELECT template ordered by all key-part columns. hasNext refills a
 * buffered iterator through refreshCurIterator once the current page is drained. next goes through
 * hasNext, so it works without a prior hasNext call. _offset and _curIterator are unsynchronized
 * state shared by these calls.
 */
package com.linkedin.espresso.store;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceKeyBuilder;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Iterate over the resources of a particular tablet in an internally buffered fashion.
 * this is not thread-safe.
 */
class MySqlTabletIterator implements Iterator<Resource>
{
  private static final Logger LOG = Logger.getLogger(MySqlTabletIterator.class.getName());

  private final DBSchema _dbSchema;
  private final TableSchema _tableSchema;
  private final ConnectionPool _connPool;
  private final int _bufSize;

  /**
   * Rows fetched so far; it is the OFFSET of the next page.
   */
  private int _offset;
  private Iterator<Resource> _curIterator;
  private final String _sqlTemplate;

  MySqlTabletIterator(final DBSchema dbSchema, final TableSchema tableSchema,
      final int partitionId, final ConnectionPool connPool, final int bufSize)
  {
    _dbSchema = dbSchema;
    _tableSchema = tableSchema;
    _connPool = connPool;
    _bufSize = bufSize;
    _offset = 0;

    final StringBuilder sql = new StringBuilder("SELECT ");
    appendKeyPartNames(sql, _tableSchema);
    sql.append(", ");
    Joiner.on(", ").appendTo(sql, "val", "timestamp", "etag", "schema_version");
    final String fullTableName =
        MySqlStatementFactory.getFullyQualifiedSqlTableName(_dbSchema.getName(), _tableSchema.getName(), partitionId);
    // Ordering by every key-part column keeps page boundaries stable, so successive pages neither
    // skip nor repeat rows while the table is unchanged.
    sql.append(" FROM " + fullTableName + " ORDER BY ");
    appendKeyPartNames(sql, _tableSchema);
    // Filled per page by String.format; with bufSize 100, the third page becomes LIMIT 100 OFFSET
    // 200.
    sql.append(" LIMIT %d OFFSET %d");

    _sqlTemplate = sql.toString();
  }

  @Override
  public boolean hasNext()
  {
    if (_curIterator != null && _curIterator.hasNext())
    {
      return true;
    }

    // An empty page leaves an empty iterator, so hasNext returns false; once at the end, every
    // further hasNext call runs another query.
    refreshCurIterator();

    return _curIterator.hasNext();
  }

  @Override
  public Resource next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException("No more elements in this iterator.");
    }

    return _curIterator.next();
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException("remove() is not supported.");
  }

  private void appendKeyPartNames(final StringBuilder sql, final TableSchema tableSchema)
  {
    for (int i=0; i < tableSchema.getKeyPartTypes().size(); i++)
    {
      final KeyPartType kpt = tableSchema.getKeyPartTypes().get(i);
      sql.append(kpt.getName());
      if (i < tableSchema.getKeyPartTypes().size() - 1)
      {
        sql.append(", ");
      }
    }
  }

  private void refreshCurIterator()
  {
    final List<Resource> resources = new LinkedList<Resource>();
    final String sql = String.format(_sqlTemplate, _bufSize, _offset);

    final Connection conn = _connPool.getConnection();
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      final ResultSet rs = stmt.executeQuery(sql);
      while (rs.next())
      {
        final PartitionAwareResourceKey key = ResourceKeyBuilder.fromResultSet(_dbSchema, _tableSchema, rs);
        final Blob blob = rs.getBlob("val");
        // Blob positions start at 1 in JDBC, so this reads the whole value.
        final byte[] value = blob.getBytes(1l, (int)blob.length());
        final long ts = rs.getLong("timestamp");
        final long etag = rs.getLong("etag");
        final int version = rs.getInt("schema_version");

        resources.add(new Resource(key.getPartitionUnawareKey(), value, ts, String.valueOf(etag), version));
      }
    }
    catch (SQLException e)
    {
      // Iterator methods cannot throw checked exceptions, so failures are rethrown unchecked with
      // the SQL in the message.
      throw new RuntimeException("Error while refreshing iterator: " + sql, e);
    }
    catch (EspressoException e)
    {
      throw new RuntimeException("Error while refreshing iterator: " + sql, e);
    }
    finally
    {
      if ( stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          LOG.error("Error closing statement", e);
        }
      }
      // The connection goes back to the pool in every outcome, after the statement is closed.
      _connPool.releaseConnection(conn);
    }
    _curIterator = resources.iterator();
    // Advance by the rows actually returned: a full page of 100 moves the offset from 0 to 100,
    // and a short page of 37 moves it from 100 to 137, after which the next query finds nothing if
    // the table is unchanged.
    _offset += resources.size();
  }
}
