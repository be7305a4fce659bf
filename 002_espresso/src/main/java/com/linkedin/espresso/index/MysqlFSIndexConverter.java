/*
 * Command-line tool that copies a Lucene index between a file-system directory and a MySQL-backed
 * key-value store, in either direction. main validates the arguments through processCommandLine,
 * splits the host:port string, and takes both the direction and the transactional flag from the
 * first positional argument. Each conversion method builds a fresh connection pool and wraps it in
 * a MySqlKVStore for one database, partition and table. It then hands the store and the directory
 * to LuceneUtils, and afterwards shuts the pool down and closes the store.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.store.connection.MySqlDbcpConnectionPool;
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

public class MysqlFSIndexConverter
{
  private static final Logger LOG = Logger.getLogger(MysqlFSIndexConverter.class.getName());
  private static final String FS_TO_MYSQL = "f2m";
  private static final String MYSQL_TO_FS = "m2f";
  private static final String FS_TO_TXN_MYSQL = "f2t";
  private static final String TXN_MYSQL_TO_FS = "t2f";
  private static final String MYSQL_CONN_SEPARATOR = ":";

  public static void main(String[] args) throws Exception
  {
    CommandLine cl = processCommandLine(args);
    String[] posArgs = cl.getArgs();

    // Positional order is fixed: type, index path, host:port, database, partition id, table,
    // partition key. processCommandLine has already exited unless at least seven are present, and
    // parseInt throws NumberFormatException for a non-numeric partition id.
    String convertType = posArgs[0];
    String indexPath = posArgs[1];
    String mysqlConnStr = posArgs[2];
    String dbName = posArgs[3];
    int partitionId = Integer.parseInt(posArgs[4]);
    String tableName = posArgs[5];
    String partitionKey = posArgs[6];
    // Example: "localhost:3306" splits into host "localhost" and port 3306; a string with no ':'
    // gives a single element, so reading connStrs[1] throws ArrayIndexOutOfBoundsException.
    String[] connStrs = mysqlConnStr.split(MYSQL_CONN_SEPARATOR);
    String mysqlHost = connStrs[0];
    int mysqlPort = Integer.parseInt(connStrs[1]);
    boolean txnIndex = false;
    // The four type codes map onto two separate choices: f2t and t2f set txnIndex, which
    // MySqlIndexAdmin receives, while the direction is chosen below, so "f2t" means file system to
    // MySQL with txnIndex true.
    if (convertType.equals(FS_TO_TXN_MYSQL) || convertType.equals(TXN_MYSQL_TO_FS))
    {
      txnIndex = true;
    }

    if (convertType.equals(FS_TO_MYSQL) || convertType.equals(FS_TO_TXN_MYSQL))
    {
      convertFSToMysql(indexPath, mysqlHost, mysqlPort, dbName, partitionId, tableName, partitionKey, txnIndex);
    }
    else if (convertType.equals(MYSQL_TO_FS) || convertType.equals(TXN_MYSQL_TO_FS))
    {
      convertMysqlToFS(indexPath, mysqlHost, mysqlPort, dbName, partitionId, tableName, partitionKey, txnIndex);
    }
    else
    {
      // Any other code is rejected, including a different case such as "F2M", because equals is
      // case-sensitive.
      throw new IllegalArgumentException("Unknown convert type:" + convertType);
    }
  }

  public static void convertFSToMysql(String indexPath, String mysqlHost, int mysqlPort, String dbName, int partitionId,
      String tableName, String partitionKey, boolean txnIndex) throws Exception
  {
    ConnectionPool connPool = getConnectionPool(mysqlHost, mysqlPort);
    MySqlKVStore kvStore = new MySqlKVStore(dbName, partitionId, tableName, connPool, new MySqlIndexAdmin(txnIndex, connPool));
    LuceneUtils.importIndexToMysql(new File(indexPath), kvStore, partitionKey);
    connPool.shutDown();
    kvStore.close();
  }

  public static void convertMysqlToFS(String indexPath, String mysqlHost, int mysqlPort, String dbName, int partitionId,
      String tableName, String partitionKey, boolean txnIndex) throws Exception
  {
    ConnectionPool connPool = getConnectionPool(mysqlHost, mysqlPort);
    MySqlKVStore kvStore = new MySqlKVStore(dbName, partitionId, tableName, connPool, new MySqlIndexAdmin(txnIndex, connPool));
    LuceneUtils.exportMysqlIndex(new File(indexPath), kvStore, partitionKey);
    connPool.shutDown();
    kvStore.close();
  }

  private static CommandLine processCommandLine(String[] args) {
    // OptionBuilder keeps these settings in static state, so the description and long name must be
    // set just before create consumes them for the "h" option.
    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    // create the Options
    Options options = new Options();
    options.addOption(help);

    CommandLine commandLine = null;
    try {

      CommandLineParser parser = new PosixParser();
      commandLine = parser.parse(options, args);

      // Help is checked before the argument count, so -h prints usage and exits with status 0 even
      // when no positional arguments are given.
      if (commandLine.hasOption('h')) {
        printUsage(options);
        System.exit(0);
      }

      // Positional arguments are those PosixParser leaves unparsed; more than seven are accepted,
      // and main ignores the extras.
      if (commandLine.getArgs().length < 7) {
        printUsage(options);
        System.exit(1);
      }
    } catch (ParseException e) {
      System.err.println("Bad command line: " + e.getMessage());
      LOG.error("Bad command line" ,e);
      printUsage(options);
      System.exit(1);
    }
    return commandLine;

  }

  private static void printUsage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    String syntax = "IndexDocCountGetter <" + FS_TO_MYSQL + "|" + MYSQL_TO_FS + "|" + FS_TO_TXN_MYSQL + "|" + TXN_MYSQL_TO_FS + "> <fs-index-path>  <mysqlhost:mysqlport> <database> <partition-id> <table-name> <partitionKey>";
    String header = "This utility convert index between file based and mysql based " +
        "First argument: " + FS_TO_MYSQL + " means save the file system based index in mysql," +
        " " + MYSQL_TO_FS + " means dumps the mysql index onto file system\n" +
        "                " + FS_TO_TXN_MYSQL + " means file system to txn index (index are in the same db as primary, " +
        TXN_MYSQL_TO_FS + " means txn index to file system." +
        "Make sure index is committed and there is no ongoing index activity.";
    formatter.printHelp(syntax, header, options, null);
  }

  private static ConnectionPool getConnectionPool(String mysqlHost, int mysqlPort) throws Exception {
    MySqlDbcpConnectionPool.Config connPoolConfig = new MySqlDbcpConnectionPool.Config();
    connPoolConfig.setHostname(mysqlHost);
    connPoolConfig.setPort(mysqlPort);
    // Caps the pool at ten connections and asks for one connection to be opened when the pool is
    // built.
    connPoolConfig.setMaxConnections(10);
    connPoolConfig.setNumPrecreatedConnections(1);

    ConnectionPool connPool = new MySqlDbcpConnectionPool(connPoolConfig.build());
    return connPool;
  }

}
