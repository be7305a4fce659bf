/*
 * Command-line check of whether given documents are present in the partition-level index of one
 * table, stored either as Lucene files on disk or in MySQL. main validates the arguments through
 * processCommandLine and picks docsIndexedFS or docsIndexedMysql from the first positional
 * argument. Each of those parses the document list with getDocSpecs and asks LuceneUtils about one
 * document at a time, in input order. main parses the same list again so that result i lines up
 * with key i, then prints key:boolean pairs joined by commas.
 */
package com.linkedin.espresso.index;

import com.google.common.base.Joiner;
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

/**
 * Usage:
 * IndexDocVerifier <fs|mysql|txnMysql> <fs-index-root|host:mysql-port> <database> <partition-id> <table-name> <key1:fieldName1:fielValue1,key2:fieldName2:fieldName2>
 * Output will be key:true (or false) separated by comma
 */
public class IndexDocVerifier {
  private static final Logger LOG = Logger.getLogger(IndexDocVerifier.class.getName());

  private static final String FS_INDEX_TYPE = "fs";
  private static final String MYSQL_INDEX_TYPE = "mysql";
  private static final String MYSQL_TXN_INDEX_TYPE = "txnMysql";
  private static final String DOC_SEPARATOR = ",";
  private static final String MYSQL_CONN_SEPARATOR = ":";
  private static final String DEFAULT_MYSQL_HOST = "localhost";

  /**
   * One parsed entry of the document list, split on colons: "k1:name:bob" gives key k1, field name
   * and value bob; "k1" or "k1:name" give a null field name and value, so only the key is checked;
   * "k1:name:bob:x" keeps bob and drops x.
   */
  private static class DocSpec {
    private static final String FIELD_SEPARATOR = ":";

    public final String _key;
    public final String _fieldName;
    public final String _fieldValue;

    public DocSpec(String docSpecStr) {
      String[] parts = docSpecStr.split(FIELD_SEPARATOR);
      _key = parts[0];
      if (parts.length >= 3) {
        _fieldName = parts[1];
        _fieldValue = parts[2];
      } else {
        _fieldName = null;
        _fieldValue = null;
      }
    }
  }

  /**
   * Positional arguments 0 to 5 are type, location, database, partition, table and document list;
   * processCommandLine has already exited unless at least six are present, so these reads stay in
   * range.
   */
  public static void main(String[] args) throws Exception {
    CommandLine cl = processCommandLine(args);
    String[] posArgs = cl.getArgs();
    String indexImplType = posArgs[0];
    String db = posArgs[2];
    int partitionId = Integer.parseInt(posArgs[3]);
    String table = posArgs[4];
    String docSpecsStr = posArgs[5];

    boolean[] isIndexedArr;
    if (indexImplType.equals(FS_INDEX_TYPE)) {
      String fsIndexRoot = posArgs[1];
      isIndexedArr = docsIndexedFS(fsIndexRoot, db, partitionId, table, docSpecsStr);
    } else if (indexImplType.equals(MYSQL_INDEX_TYPE) || indexImplType.equals(MYSQL_TXN_INDEX_TYPE)) {
      String mysqlConnStr = posArgs[1];
      // The location is host:port or a bare port: "db1:3306" gives host db1 and port 3306, and
      // "3306" gives localhost and 3306. Any other count of parts falls to the else branch and
      // parses the first part as the port, so "a:b:c" throws NumberFormatException.
      String[] connStrs = mysqlConnStr.split(MYSQL_CONN_SEPARATOR);
      String mysqlHost = DEFAULT_MYSQL_HOST;
      int mysqlPort = -1;
      if (connStrs.length == 2) {
        mysqlHost = connStrs[0];
        mysqlPort = Integer.parseInt(connStrs[1]);
      } else {
        mysqlPort = Integer.parseInt(connStrs[0]);
      }
      // Both MySQL types share one path; only txnMysql sets the flag handed on to MySqlIndexAdmin.
      boolean txnIndex = false;
      if (indexImplType.equals(MYSQL_TXN_INDEX_TYPE)) {
        txnIndex = true;
      }
      isIndexedArr = docsIndexedMysql(mysqlHost, mysqlPort, db, partitionId, table, docSpecsStr, txnIndex);
    } else {
      // invalid index type
      throw new IllegalArgumentException("SearchIndex type:" + indexImplType 
          + " not recognized. Valid values are " + FS_INDEX_TYPE + " or " + MYSQL_INDEX_TYPE);
    }
    String[] results = new String[isIndexedArr.length];
    // The list is parsed again with the same split, so docSpecs[i] is the entry whose answer is
    // isIndexedArr[i]. For "k1,k2:name:bob" the output could be "k1:true,k2:false", printed
    // without a trailing newline.
    DocSpec[] docSpecs = getDocSpecs(docSpecsStr);
    for (int i = 0; i < isIndexedArr.length; i++) {
      results[i] = String.valueOf(docSpecs[i]._key + ":" + isIndexedArr[i]);
    }
    //Output to user: ",".join(results)
    System.out.print(Joiner.on(",").join(results));
  }

  /**
   * Builds the partition-granularity index directory for the table under indexRoot and checks
   * every entry against it; the returned array has one flag per entry.
   */
  public static boolean[] docsIndexedFS(String indexRoot, String dbName, int partitionId, 
      String tableName, String docSpecsStr) throws Exception {
  	DocSpec[] docSpecs = getDocSpecs(docSpecsStr);
    boolean[] isIndexedArr = new boolean[docSpecs.length];

    // construct index dir
    IndexIdentifier indexInfo = new IndexIdentifier(dbName, partitionId, tableName, null,
        new IndexGranularity(IndexGranularity.Type.Partition));
    File indexDir = new File(indexInfo.getIndexPath(indexRoot));

    for (int i = 0; i < docSpecs.length; i++) {
    	isIndexedArr[i] = LuceneUtils.docIndexedInFSIndex(indexDir, docSpecs[i]._key, docSpecs[i]._fieldName, 
    	    docSpecs[i]._fieldValue);
    }
    return isIndexedArr;
  }

  /**
   * Opens a pool of at most 10 connections with one created up front, wraps it in a MySqlKVStore
   * for this table partition, and checks every entry in input order. The store is closed first,
   * then the pool it was built on.
   */
  public static boolean[] docsIndexedMysql(String mysqlHost, int mysqlPort, String dbName, int partitionId, 
      String tableName, String docSpecsStr, boolean txnIndex) throws Exception {
    DocSpec[] docSpecs = getDocSpecs(docSpecsStr);
    boolean[] isIndexedArr = new boolean[docSpecs.length];

    MySqlDbcpConnectionPool.Config connPoolConfig = new MySqlDbcpConnectionPool.Config();
    connPoolConfig.setHostname(mysqlHost);
    connPoolConfig.setPort(mysqlPort);

    connPoolConfig.setMaxConnections(10);
    connPoolConfig.setNumPrecreatedConnections(1);

    ConnectionPool connPool = new MySqlDbcpConnectionPool(connPoolConfig.build());
    MySqlKVStore kvStore = new MySqlKVStore(dbName, partitionId, tableName, connPool, new MySqlIndexAdmin(txnIndex, 
        connPool));
    for (int i = 0; i < docSpecs.length; i++) {
      isIndexedArr[i] = LuceneUtils.docIndexedInMysqlIndex(kvStore, docSpecs[i]._key, docSpecs[i]._fieldName, 
          docSpecs[i]._fieldValue);
    }
    kvStore.close();
    connPool.shutDown();
    return isIndexedArr;
  }

  // shortcut to assume host is localhost
  public static boolean[] docsIndexedMysql(int mysqlPort, String dbName, int partitionId, 
      String tableName, String docSpecsStr, boolean txnIndex) throws Exception {
    return docsIndexedMysql(DEFAULT_MYSQL_HOST, mysqlPort, dbName, partitionId, tableName, docSpecsStr, txnIndex);
  }

  /**
   * Only -h/--help is a named option; everything else comes back as positional arguments. Help
   * exits with status 0, while a parse error or fewer than six positionals prints usage and exits
   * with 1, so a returned CommandLine is never null.
   */
  private static CommandLine processCommandLine(String[] args) {
    // OptionBuilder keeps the description and long name in static state until create("h") consumes
    // them, so these three calls must stay together and in this order.
    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    Options options = new Options();
    options.addOption(help);

    CommandLine commandLine = null;
    try {
      CommandLineParser parser = new PosixParser();
      commandLine = parser.parse(options, args);

      if (commandLine.hasOption('h')) {
        printUsage(options);
        System.exit(0);
      }

      if (commandLine.getArgs().length < 6) { // need at least 6 positional arguments
        printUsage(options);
        System.exit(1);
      }

    } catch (ParseException e) {
      System.err.println("Bad command line: " + e.getMessage());
      LOG.error("Bad command line", e);
      printUsage(options);
      System.exit(1);
    }
    return commandLine;
  }

  private static void printUsage(Options options) {
    // usage 
    HelpFormatter formatter = new HelpFormatter();
    String syntax = "IndexDocCountGetter <fs|mysql|txnMysql> <fs-index-root|host:mysql-port> <database> <partition-id> " + 
        "<table-name> <key1[:fieldName1:fielValue1],key2[:fieldName2:fieldName2],....>";
    String header = "This utility check whether a list of docs, specificed by key (and optional fieldName:fieldValue> pair) "
        + " are in the index(indices) for a tablet in a partition. If the first argument is txnMysql, it means the index update is in the same txn as the primary data." +		"The second argument is the index root directory for fs based index or the mysql host:port for mysql based index. \n" + 
		"Make sure index is committed before invoke this tool to get the up-to-date doc counts, any changes after the last index commit is not visible to this tool " +
        "Issue a query after writes can also force the index to flush to file system";
    formatter.printHelp(syntax, header, options, null);
  }

  /**
   * String.split drops trailing empty entries: "k1,k2," gives two specs, while "k1,,k2" keeps a
   * spec with an empty key in the middle.
   */
  private static DocSpec[] getDocSpecs(String docSpecsStr) {
    String[] docSpecStrs = docSpecsStr.split(DOC_SEPARATOR);
    DocSpec[] docSpecs = new DocSpec[docSpecStrs.length];
    for (int i = 0; i < docSpecStrs.length; i++) {
      docSpecs[i] = new DocSpec(docSpecStrs[i]);
    }
    return docSpecs;
  }
}
