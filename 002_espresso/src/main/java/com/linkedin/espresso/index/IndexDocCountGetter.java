/*
 * Command-line tool that prints the number of documents in a tablet's index, taken either from a
 * Lucene index on the file system or from an index kept in MySQL. main picks the backend from the
 * first positional argument, reads the second as a directory or a MySQL address accordingly, and
 * prints "DocCount N" with no newline. The fs path goes through docCountFSIndex, and both MySQL
 * variants go through docCountMysqlIndex, which opens its own connection pool and shuts it down
 * before returning.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.store.connection.MySqlDbcpConnectionPool;
import com.linkedin.espresso.store.index.IndexIdentifier;
import com.linkedin.espresso.store.index.LuceneUtils;
import com.linkedin.espresso.store.index.MySqlIndexAdmin;
import com.linkedin.espresso.store.index.MySqlKVStore;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class IndexDocCountGetter
{
  private static final Logger LOG = Logger.getLogger(IndexDocCountGetter.class.getName());
  /**
   * Accepted values of the first positional argument; matching is case-sensitive.
   */
  private static final String FS_INDEX_TYPE = "fs";
  private static final String MYSQL_INDEX_TYPE = "mysql";
  private static final String MYSQL_TXN_INDEX_TYPE = "txnMysql";
  private static final String MYSQL_CONN_SEPARATOR = ":";
  /**
   * Host used when the MySQL address is a bare port.
   */
  private static final String DEFAULT_MYSQL_HOST = "localhost"; 
  
  public static void main(String[] args)
    throws Exception
  {
    CommandLine cl = processCommandLine(args);

    String[] posArgs = cl.getArgs();
    String indexImplType  = posArgs[0];

    // Database, partition and table sit at positions 2 to 4 for every backend; processCommandLine
    // guarantees at least five positional arguments.
    String db = posArgs[2];
    int partitionId = Integer.parseInt(posArgs[3]); 
    String table = posArgs[4];
    
    int docCount = 0;
    
    if (indexImplType.equals(FS_INDEX_TYPE)) //fs based index
    {
      String fsIndexRoot = posArgs[1];
      docCount = docCountFSIndex(fsIndexRoot, db, partitionId, table);

    }
    else if(indexImplType.equals(MYSQL_INDEX_TYPE) || indexImplType.equals(MYSQL_TXN_INDEX_TYPE))
    {
      String mysqlConnStr = posArgs[1]; //support both host:port and port
      // Splits on the colon: "host1:3306" gives host host1 and port 3306, while "3306" gives
      // localhost and 3306. Any other piece count falls to the else branch and parses only the
      // first piece, so "a:b:c" throws NumberFormatException on "a".
      String[] connStrs = mysqlConnStr.split(MYSQL_CONN_SEPARATOR);
      String mysqlHost = DEFAULT_MYSQL_HOST;
      int mysqlPort = -1;
      if (connStrs.length == 2)
      {
        mysqlHost = connStrs[0];
        mysqlPort = Integer.parseInt(connStrs[1]);
      }
      else
      {
        // connect to the default host with the port given
        mysqlPort = Integer.parseInt(connStrs[0]);
      }
      
      boolean txnIndex = false;
      // txnMysql handles the address the same way and differs from mysql only in the flag passed
      // on to MySqlIndexAdmin.
      if (indexImplType.equals(MYSQL_TXN_INDEX_TYPE))
      {
        txnIndex = true;
      }
      
      docCount = docCountMysqlIndex(mysqlHost, mysqlPort, db, partitionId, table, txnIndex);

    }
    else
    {
      // Any other type ends the run with this exception before anything is printed.
      throw new IllegalArgumentException("SearchIndex type:" + indexImplType + " not recognized. Valid values are " + FS_INDEX_TYPE + " or " + MYSQL_INDEX_TYPE);
    }

    System.out.print("DocCount " + Integer.toString(docCount));
  }
  
  public static int docCountFSIndex(String indexRoot, String dbName, int partitionId, String tableName)
    throws Exception
  {
    // Uses partition granularity, so getIndexPath resolves this tablet's directory under
    // indexRoot.
    IndexIdentifier indexInfo = new IndexIdentifier(dbName, partitionId, tableName, null, new IndexGranularity(IndexGranularity.Type.Partition));
    File indexDir = new File(indexInfo.getIndexPath(indexRoot));
    
    int docCount = LuceneUtils.getFSIndexDocCount(indexDir);
    // The result is one less than the LuceneUtils count: a count of 101 prints as DocCount 100.
    // The MySQL path makes no such adjustment.
    docCount--;
    return docCount;
  }
  
  public static int docCountMysqlIndex(String mysqlHost, int mysqlPort, String dbName, int partitionId, String tableName, boolean txnIndex)
    throws Exception
  {
    MySqlDbcpConnectionPool.Config connPoolConfig = new MySqlDbcpConnectionPool.Config();
    connPoolConfig.setHostname(mysqlHost);
    connPoolConfig.setPort(mysqlPort);
    
    // The pool is capped at 10 connections with one created up front; user and password are not
    // set, so the config's defaults apply.
    connPoolConfig.setMaxConnections(10);
    connPoolConfig.setNumPrecreatedConnections(1);
    
    ConnectionPool connPool = new MySqlDbcpConnectionPool(connPoolConfig.build());    
    // One pool backs both the key-value store and its index admin, and txnIndex selects the
    // admin's mode.
    MySqlKVStore kvStore = new MySqlKVStore(dbName, partitionId, tableName, connPool, new MySqlIndexAdmin(txnIndex, connPool));

    int docCount = LuceneUtils.getMysqlIndexDocCount(kvStore);
    // The store is closed before the pool it uses is shut down.
    kvStore.close();
    connPool.shutDown();
    
    return docCount;
  }
  
  
  @SuppressWarnings("static-access")
  private static CommandLine processCommandLine(String[] args)
  {
    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    Options options = new Options();
    options.addOption(help);


    CommandLine commandLine = null;
    try
    {
      CommandLineParser parser = new PosixParser();
      commandLine = parser.parse(options, args);
      if (commandLine.hasOption('h'))
      {
        printUsage(options);
        System.exit(0);
      }

      // Five positional arguments are the minimum, and extras are ignored.
      if (commandLine.getArgs().length < 5)
      {
        printUsage(options);
        System.exit(1);
      }
    }
    catch (ParseException e)
    {
      System.err.println("Bad command line: " + e.getMessage());
      LOG.error("Bad command line", e);
      printUsage(options);
      System.exit(1);
    }

    return commandLine;
  }

  private static void printUsage(Options options)
  {
    HelpFormatter formatter = new HelpFormatter();
    String syntax = "IndexDocCountGetter <fs|mysql|txnMysql> <fs-index-root|host:mysql-port> <database> <partition-id> <table-name>";
    String header = "This utility returns the document counts in the index(indices) for a tablet in a partition. If the first argument is txnMysql, it means the index update is in the same txn as the primary data. " + 
    		        "The second argument is the index root directory for fs based index or the mysql host:port (or just port) for mysql based index. \n" +
    		        "Make sure index is committed before invoke this tool to get the up-to-date doc counts, any changes after the last index commit is not visible to this tool";

    formatter.printHelp(syntax, header, options, null);
  }
}
