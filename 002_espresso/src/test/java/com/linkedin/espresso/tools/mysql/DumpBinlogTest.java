/*
 * Checks DumpBinlog against a real MariaDB binlog. The test rotates the binlog, notes the new file
 * and position, writes one insert and one delete to a partition 97 table and rotates again, so
 * those changes end up in a closed file. DumpBinlog then reads that file from the noted position
 * with a file schema registry. The anonymous listener buffers each transaction from onBegin and
 * passes it to seen at onCommit only when one of its rows is in partition 97.
 */
package com.linkedin.espresso.tools.mysql;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

/** DumpBinlog on the binlog of MariaDB on localhost:3306 (espresso/espresso; stubs/mariadb/setup.sh turns it on) */
public class DumpBinlogTest
{
  /**
   * Writes to the demo table EspressoDB/IdNamePair in partition 97 are read back from the binlog file, starting past
   * its format description, as transactions of rows with their Avro documents decoded by the node's schema registry.
   */
  @Test
  public void testDecodesRowsOfBinlogFile() throws Exception
  {
    File binlog;
    long start;
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "espresso", "espresso"))
    {
      Statement stmt = conn.createStatement();
      // Dropped first so a run that failed before its cleanup does not break CREATE.
      stmt.executeUpdate("DROP DATABASE IF EXISTS es_EspressoDB_97");
      stmt.executeUpdate("CREATE DATABASE es_EspressoDB_97");
      stmt.executeUpdate("CREATE TABLE es_EspressoDB_97.IdNamePair (id INT PRIMARY KEY, timestamp BIGINT NOT NULL, "
          + "etag VARCHAR(10) NOT NULL, flags BIT(32), rstate VARCHAR(256), expires BIGINT, val LONGBLOB, "
          + "schema_version SMALLINT NOT NULL)");
      // Starts a new binlog file, so the position read next is in a file holding only what
      // follows.
      stmt.executeUpdate("FLUSH BINARY LOGS");
      ResultSet rs = stmt.executeQuery("SHOW MASTER STATUS");
      rs.next();
      start = rs.getLong("Position");
      String file = rs.getString("File");
      rs = stmt.executeQuery("SELECT @@log_bin_basename");
      rs.next();
      // log_bin_basename gives the binlog directory; the current file name is joined to it.
      binlog = new File(new File(rs.getString(1)).getParent(), file);
      // {"id":7,"name":"Ann"}: zig-zag 7, then length 3 and the text
      stmt.executeUpdate("INSERT INTO es_EspressoDB_97.IdNamePair VALUES (7, 1000, 'e1', NULL, NULL, NULL, x'0E06416E6E', 1)");
      stmt.executeUpdate("DELETE FROM es_EspressoDB_97.IdNamePair WHERE id = 7");
      // Rotates again, closing the file that holds the insert and the delete; the DROP below is
      // logged to the next file.
      stmt.executeUpdate("FLUSH BINARY LOGS");
      stmt.executeUpdate("DROP DATABASE es_EspressoDB_97");
    }

    File registry = new File(getClass().getResource("/schemas_registry").toURI());
    DumpBinlog dumper = DumpBinlog.init(new String[] { "--schemata-type", "FILE", "--schemata-path", registry.getPath(),
        binlog.getPath() }, new ArrayList<File>());
    final List<String> seen = new ArrayList<String>();
    dumper.addEspressoBinlogEventListener(new EspressoBinlogEventListener()
    {
      // Rows of the transaction being read, cleared at each onBegin.
      private final List<String> _transaction = new ArrayList<String>();
      // Set when any row of the current transaction is in partition 97.
      private boolean _ours;

      public void onBegin(long serverId, long groupId, String dbName, String binlogFileName, long binlogPosition)
      {
        _transaction.clear();
        _transaction.add("BEGIN");
        _ours = false;
      }

      public void onWriteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro)
      {
        _transaction.add("WRITE " + key + " " + avro);
        // Other activity on the server can appear in the same binlog, so only partition 97 rows
        // mark the transaction as one to keep.
        _ours |= key.getPartitionId() == 97;
      }

      public void onDeleteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro)
      {
        _transaction.add("DELETE " + key + " " + avro);
        _ours |= key.getPartitionId() == 97;
      }

      public void onUpdateRow(long serverId, PartitionAwareResourceKey key, Resource beforeResource, String beforeAvro,
          Resource afterResource, String afterAvro)
      {
        // The test issues no update, so this only shows up in seen if an unexpected update is
        // decoded.
        _transaction.add("UPDATE " + key);
      }

      public void onCommit(long serverId, long groupId, long xid, long timestamp, long nextBinlogPosition)
      {
        // Transactions without a partition 97 row are dropped here.
        if (_ours)
        {
          seen.addAll(_transaction);
          seen.add("COMMIT");
        }
      }

      public void onAbort(long serverId)
      {
      }
    });
    // Starts at the position read after the first rotation.
    dumper.doBinlogDump(new File[] { binlog }, start);

    // Two transactions, each with one row; the delete also carries the deleted document.
    Assert.assertEquals(seen, Arrays.asList("BEGIN", "WRITE /EspressoDB/IdNamePair/7 {\"id\":7,\"name\":\"Ann\"}", "COMMIT",
        "BEGIN", "DELETE /EspressoDB/IdNamePair/7 {\"id\":7,\"name\":\"Ann\"}", "COMMIT"));
  }
}
