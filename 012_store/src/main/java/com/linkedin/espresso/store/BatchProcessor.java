/*
 * Buffers rows for one table of one database partition and writes them in batches, using the mode
 * chosen at construction: a temporary file loaded with "load data local infile", one multi-row
 * parameterized JDBC insert, or a pooled LISocketConnection. insert encodes each request's key and
 * value, and updateBatchCounter flushes and reopens the batch each time _batchCounter reaches
 * _batchSize, so flushBatch and startBatch are called as a pair. In LOAD_IN_FILE mode a background
 * thread recycles files: startBatch passes the finished file to _filesToDelete, and the cleaner
 * empties it and returns it to _filesToWrite, from which startBatch takes the next one. doQuery
 * and doBatchQuery retry failing statements with growing sleeps, and shutdown interrupts the
 * cleaner and shuts the socket pool.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.store.connection.LISocketConnection;
import com.linkedin.espresso.store.connection.LISocketConnectionPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class BatchProcessor
{
  /**
   * Pool used by doQuery and doBatchQuery, so it serves both the JDBC insert and the LOAD_IN_FILE
   * load statement.
   */
  private final ConnectionPool _jdbcPool;
  private final LISocketConnectionPool _liSocketPool;
  /**
   * Rows per batch; updateBatchCounter flushes only when the counter equals this exactly, so a
   * value of zero or less never triggers an automatic flush.
   */
  private final int _batchSize;
  /**
   * When true, doQuery and doBatchQuery return without touching the database, but rows are still
   * encoded and files still written.
   */
  private final boolean _dryRun;
  private final BatchMode _batchMode;
  /**
   * Finished batch files waiting for the cleaner thread to empty them.
   */
  private final LinkedBlockingQueue<File> _filesToDelete;
  /**
   * Empty files ready for the next batch: seeded with up to ten temp files by the constructor and
   * refilled by the cleaner.
   */
  private final LinkedBlockingQueue<File> _filesToWrite;
  private final Thread _batchCleaner;

  public static enum BatchMode
  {
    JDBC,
    LOAD_IN_FILE,
    SOCKET
  }

  /**
   * Rows added since the last flush; it is also added to each request's key, so key "100" with
   * three rows already in the batch is stored as 103.
   */
  private int _batchCounter = 0;

  private File _file = null;
  /**
   * Open only while a LOAD_IN_FILE batch is in progress; flushBatch closes it and sets it to null
   * until startBatch opens the next file.
   */
  private BufferedOutputStream _writer = null;
  private String _table;
  private String _db;

  private static final String DB_PREFIX = "es_";

  /**
   * JDBC statement text, grown as "insert into db.table values (?,?),(?,?)," with one pair per
   * row; flushBatch trims the trailing comma.
   */
  private StringBuffer _query;
  /**
   * Parameters for the JDBC statement, kept in step with _queryValues: the n-th key and n-th value
   * fill the n-th "(?,?)".
   */
  private final List<Integer> _queryKeys = new ArrayList<Integer>();
  private final List<String> _queryValues = new ArrayList<String>();

  private static final int MAX_TRIES = 5;
  private static final int SLEEP_BETWEEN_TRIES = 2000;

  /**
   * Builds the qualified database name as prefix + db + "_" + partNum, so db "foo" with partition
   * 3 becomes "es_foo_3", and sizes the query buffer at 2048 characters per row. LOAD_IN_FILE and
   * JDBC open their first batch here; SOCKET opens none.
   */
  public BatchProcessor(ConnectionPool jdbcPool, LISocketConnectionPool liSocketPool, int batchFlushSize, boolean batchDryRun, BatchMode batchMode,
                        String db,
                        int partNum,
                        String table) throws EspressoException
  {
    _jdbcPool = jdbcPool;
    _liSocketPool = liSocketPool;
    _batchSize = batchFlushSize;
    _filesToDelete = new LinkedBlockingQueue<File>();
    _filesToWrite = new LinkedBlockingQueue<File>();
    _db = DB_PREFIX + db + "_" + partNum;
    _table = table;
    _query = new StringBuffer(_batchSize * 2048);
    _dryRun = batchDryRun;
    _batchMode = batchMode;
    switch(_batchMode)
    {
    case LOAD_IN_FILE:
      // A file that fails to be created is only logged, so the queue may hold fewer than ten;
      // startBatch then blocks in take until the cleaner returns one.
      for (int i = 0; i < 10; i++)
      {
        try
        {
          File newFile = File.createTempFile("espresso-stream-" + i, null);
          _filesToWrite.add(newFile);
        } catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      _batchCleaner = startBatchCleaner();
      startBatch();

      break;
    case JDBC:
      startBatch();

      _batchCleaner = null;
      break;
    case SOCKET:
      _batchCleaner = null;
      break;
    default:
      _batchCleaner = null;
      break;
    }
  }

  /**
   * Starts a thread only in LOAD_IN_FILE mode and returns null otherwise.
   */
  private Thread startBatchCleaner()
  {
    if (_batchMode.equals(BatchMode.LOAD_IN_FILE))
    {
      Thread batchCleaner = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // Starts non-null so the loop is entered; take never yields null, so the thread ends
          // only when shutdown interrupts it.
          File fileToDelete = new File("");
          while (fileToDelete != null)
          {
            try
            {
              fileToDelete = _filesToDelete.take();
              if (fileToDelete != null)
              {
                // Deleting and recreating the file empties it before reuse; if createNewFile
                // throws, the file is logged and not put back, leaving one fewer file in rotation.
                fileToDelete.delete();
                fileToDelete.createNewFile();
                _filesToWrite.put(fileToDelete);
              }
            }
            catch (InterruptedException e)
            {
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
      }, "batchCleaner");
      batchCleaner.start();
      return batchCleaner;
    }
    return null;
  }

  /**
   * Borrows a connection only to start the batch on the server and returns it to the pool even if
   * startBatch throws.
   */
  private void startLiSocketBatch() throws EspressoException
  {
    LISocketConnection connection = _liSocketPool.getConnection();
    try
    {
      connection.startBatch(_db, _table);
    }
    finally
    {
      _liSocketPool.releaseConnection(connection);
    }
  }

  /**
   * Opens a new batch for the current mode; any failure, including an interrupt while waiting for
   * a file, is rethrown wrapped.
   */
  private void startBatch() throws EspressoException
  {
    try
    {
      switch(_batchMode)
      {
        case LOAD_IN_FILE:
          if (_file != null)
          {
            // Hands the previous file to the cleaner; the first call has no previous file.
            _filesToDelete.add(_file);
          }
          // Blocks until the cleaner has recycled a file when none is free.
          _file = _filesToWrite.take();
          _writer = new BufferedOutputStream(new FileOutputStream(_file));
          break;
        case JDBC:
          // Resets the statement and both parameter lists so the next batch starts with no rows.
          _query.setLength(0);
          _query.append("insert into " + _db + "." + _table + " values ");
          _queryKeys.clear();
          _queryValues.clear();
          break;
        case SOCKET:
          startLiSocketBatch();
        break;
        default:
          break;
      }
    }
    catch(Exception e)
    {
      throw new EspressoException("Error starting batch:",e);
    }
  }

  /**
   * Runs a plain update statement with retries: up to six attempts, sleeping 0, 2000, 4000, 6000
   * and 8000 ms after the first five failures (20 s in total) before throwing the last error
   * wrapped. The finally block returns the connection on every pass, including each retry.
   */
  public void doQuery(String query) throws EspressoException
  {
    if (_dryRun)
      return;
    int i = 0;
    while(true)
    {
      Connection connection = null;
      try {
        connection = _jdbcPool.getConnection();

        Statement st = connection.createStatement();
        st.executeUpdate(query);

        return;
      }
      catch(Exception e) {
        if (i < 5) {
            try {
                if (i > 0) {
                    // The first retry is immediate; later ones wait i*2000 ms, and an interrupt
                    // during the wait only shortens it.
                    Thread.sleep(i*2000);
                }
            } catch (InterruptedException te) {
                // Ignore and retry
            }
            if (connection != null) {
                _jdbcPool.releaseConnection(connection);
                connection = _jdbcPool.getConnection();
            }
            i++;
            continue;
        }
        throw new EspressoException("Error running query:", e);
      } finally {
          if(connection != null)
          {
              _jdbcPool.releaseConnection(connection);
          }
      }
    }
  }

  /**
   * Same retry schedule as doQuery, but prepares the statement and binds each row's key and value
   * as consecutive parameters.
   */
  private void doBatchQuery(String query, List<Integer> keys, List<String> values) throws EspressoException
  {
    if (_dryRun)
      return;
    int i = 0;
    while(true)
    {
      Connection connection = null;
      try {
        connection = _jdbcPool.getConnection();

        PreparedStatement st = connection.prepareStatement(query);
        int p = 1;
        // Two rows bind setInt(1), setString(2), setInt(3), setString(4), matching "(?,?),(?,?)".
        for (int n = 0; n < keys.size(); n++) {
          st.setInt(p++, keys.get(n));
          st.setString(p++, values.get(n));
        }
        st.executeUpdate();

        return;
      }
      catch(Exception e) {
        if (i < 5) {
            try {
                if (i > 0) {
                    Thread.sleep(i*2000);
                }
            } catch (InterruptedException te) {
                // Ignore and retry
            }
            if (connection != null) {
                _jdbcPool.releaseConnection(connection);
                connection = _jdbcPool.getConnection();
            }
            i++;
            continue;
        }
        throw new EspressoException("Error running query:", e);
      } finally {
          if(connection != null)
          {
              _jdbcPool.releaseConnection(connection);
          }
      }
    }
  }

  /**
   * Sends the current batch and resets the counter first, keeping the old count for the socket
   * flush. JDBC trims the trailing comma and runs the insert; SOCKET flushes that many rows on the
   * given connection and then returns it to the pool; LOAD_IN_FILE closes the file and loads it.
   * startBatch must be called afterwards to accept more rows.
   */
  public void flushBatch(LISocketConnection connection) throws EspressoException
  {
    int batchSize = _batchCounter;
    _batchCounter=0;
    try
    {
      switch (_batchMode)
      {
        case LOAD_IN_FILE:
          break;
        case JDBC:
          _query.setLength(_query.length() - 1);
          doBatchQuery(_query.toString(), _queryKeys, _queryValues);
          return;
        case SOCKET:
          if (_liSocketPool != null)
          {
            try
            {
              connection.flushBatch(batchSize);
            } finally {
              _liSocketPool.releaseConnection(connection);
            }
            return;
          }
          break;
        default:
          return;
      }
      // Closing pushes buffered bytes to disk before the server reads the file; the null tells
      // insert that a new batch must be started.
      if (_writer != null)
      {
        _writer.close();
        _writer = null;
      }
      // The field rules match the lines insert writes: comma-separated, value in double quotes,
      // quotes and backslashes escaped with a backslash; the Java literal yields the SQL text
      // '\\'.
      doQuery(
              "load data local infile '" + _file.getAbsolutePath() +
              "' into table " +
              _db + "." + _table +
              " fields terminated by ','" +
              " optionally enclosed by '\"' " +
              " escaped by '\\\\'");
    }
    catch (Exception e)
    {
      throw new EspressoException("Error flushing batch:", e);
    }
  }

  /**
   * Applies the same key offset as the JDBC and file paths; a non-numeric key throws
   * NumberFormatException.
   */
  private void liSocketInsert(LISocketConnection connection, String database, String table, String key, byte[] value) throws EspressoException
  {
    int intKey = Integer.parseInt(key);
    intKey += _batchCounter;
    connection.insert(database, table, intKey, value);
  }

  /**
   * Adds each request as one row, using only the first key part and the raw request data. In
   * SOCKET mode one connection is borrowed for the whole array and released at the end, or
   * discarded if any row fails. Returns 200 whatever the number of rows.
   */
  public long insert(String databaseName,
                     String tableName,
                     EspressoRequest[] requests) throws EspressoException
  {
    LISocketConnection liSocketConnection = null;
    if (_batchMode.equals(BatchMode.SOCKET))
    {
      liSocketConnection = _liSocketPool.getConnection();
    }

    try {
      for (int requestIndex = 0; requestIndex < requests.length; requestIndex++)
      {
        EspressoRequest espressoRequest = requests[requestIndex];
        PartitionUnawareResourceKey resourceKey = espressoRequest.getResourceKey();
        String key = resourceKey.getKeyParts()[0];
        byte[] value = espressoRequest.getRequestData();


        switch(_batchMode)
        {
          case LOAD_IN_FILE:
          case JDBC:
            try
            {

              // need to flush out any outstanding batch in LOAD_IN_FILE mode
              if (_batchMode.equals(BatchMode.LOAD_IN_FILE) && _writer == null)
              {
                flushBatch(null);
                startBatch();
              }

              // encode the key as decimal digits, followed by the quoted value
              int realKey = Integer.parseInt(key);
              // With _batchCounter at 3 and key "100", realKey becomes 103.
              realKey += _batchCounter;
              // JDBC stores negative keys as 0, matching the digit loop below, which writes "0"
              // for any key that is not positive.
              int rowKey = realKey > 0 ? realKey : 0;
              // Worst case per value byte is two bytes (escape plus byte); the 20 spare bytes
              // cover at most ten key digits, the comma, two quotes and the newline.
              byte[] b = new byte[value.length * 2 + 20];
              int j = 0;
              int r;
              // Digits come out least significant first: 103 is written as '3','0','1'.
              while (realKey > 0) {
                r = realKey % 10;
                b[j++] = (byte) ('0' + r);
                realKey = (realKey - r) / 10;
              }
              if (j == 0)
              {
                b[j++] = '0';
              } else {
                // Reverses the first j bytes in place by swapping b[k] with b[j-k-1]; "301"
                // becomes "103".
                int half = j / 2;
                for (int k = j-1; k >= half; k--)
                {
                  byte tmp = b[k];
                  b[k] = b[j - k - 1];
                  b[j - k - 1] = tmp;
                }
              }
              b[j++] = ',';
              b[j++] = '\"';
              for (int i = 0; i < value.length; i++)
              {
                // escape quotes and backslashes
                if (value[i] == '\"' || value[i] == '\\') {
                  b[j++] = '\\';
                }
                b[j++] = value[i];
              }
              b[j++] = '\"';
              b[j++] = '\n';
              // Only the file path uses the encoded bytes; JDBC keeps the clamped key and the raw
              // value decoded with the platform default charset.
              if (_batchMode.equals(BatchMode.LOAD_IN_FILE))
              {
                _writer.write(b, 0, j);
              } else {
                _query.append("(?,?),");
                _queryKeys.add(rowKey);
                _queryValues.add(new String(value));
              }
            }
            catch(Exception x) {
              throw new EspressoException("Error writing to file", x);
            }
            break;
          case SOCKET:
            liSocketInsert(liSocketConnection, databaseName, tableName, key, value);
            break;
          default:
            break;
        }
        // Counts the row in every mode and flushes once the batch is full.
        updateBatchCounter(liSocketConnection);
      } // end loop
    }
    catch(Exception e)
    {
      // A failed socket connection is discarded instead of returned, and nulling it stops the
      // finally block from releasing it again.
      if (_batchMode.equals(BatchMode.SOCKET))
      {
        _liSocketPool.trashConnection(liSocketConnection);
        liSocketConnection = null;
      }
      throw new EspressoException("Error inserting batch:", e);
    }
    finally
    {
      if (liSocketConnection != null)
      {
        _liSocketPool.releaseConnection(liSocketConnection);
      }
    }
    return 200;
  }

  /**
   * SOCKET flushes and restarts on the connection insert is holding, instead of calling
   * flushBatch, whose SOCKET branch would return that connection to the pool while insert still
   * uses it for later rows. Other modes flush through flushBatch and open the next batch with
   * startBatch.
   */
  private void updateBatchCounter(LISocketConnection liSocketConnection) throws EspressoException
  {
    _batchCounter++;
    if(_batchCounter == _batchSize)
    {
      try
      {
        if (_batchMode.equals(BatchMode.SOCKET))
        {
          int batchSize = _batchCounter;
          _batchCounter = 0;
          liSocketConnection.flushBatch(batchSize);
          liSocketConnection.startBatch(_db, _table);
        }
        else
        {
          flushBatch(liSocketConnection);
          startBatch();
        }
      }
      catch (Exception e)
      {
        System.out.println("caught exception " + e);
        throw new EspressoException("Error flushing batch during insert:", e);
      }
    }
  }
 
  /**
   * Interrupting the cleaner ends its blocking take; the JDBC pool is left open.
   */
  public void shutdown()
  {
    if (_batchCleaner != null)
    {
      _batchCleaner.interrupt();
    }
    if (_liSocketPool != null)
    {
      _liSocketPool.shutdown();
    }
  }
}
