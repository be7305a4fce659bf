/*
 * Command-line tool that builds search indexes for one partition of a database, table by table,
 * from the data held in MySQL. main validates the arguments through processCommandLine and picks a
 * ZooKeeper-based or file-based schema retriever. It then builds two connection-pool configs with
 * getConnPoolConfig, one for the primary data and one for the index store. Next it reads the
 * partition's watermark SCN once from the storage engine and streams each table through a
 * storage-engine iterator into the SearchIndexManager. Both the index manager and the storage
 * engine are shut down in a finally block, whether indexing succeeds or throws.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.connection.MySqlDbcpConnectionPool;
import com.linkedin.espresso.store.index.SearchIndex;
import com.linkedin.espresso.store.index.SearchIndexManager;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <code>BulkIndexer</code> generates indexes for resources in a partition of a database (or for specific
 * tables in that partition).
 */
public class BulkIndexer
{
  private static final Logger LOG = Logger.getLogger(BulkIndexer.class.getName());
  /**
   * Batch size passed to the storage-engine iterator when -f/--fetch-size is absent.
   */
  private static final int DEFAULT_FETCH_SIZE = 500000;
  /**
   * Sentinel for an absent port option: getConnPoolConfig parses it as the default value and then
   * skips setPort, so the pool config keeps its own port.
   */
  private static final int UNSPECIFIED_MYSQL_PORT = -1;

  /**
   * Short option names used both to build the Options and to read values back; commons-cli returns
   * a value by short name whichever form, short or long, was typed.
   */
  private static final String OPT_TABLE = "t";
  private static final String OPT_OUTPUT_DIR = "o";
  /**
   * These MySQL keys are multi-character short names such as -primaryHost, with separate
   * hyphenated long names such as --primary-mysql-host set in processCommandLine.
   */
  private static final String OPT_PRIMARY_MYSQL_HOST = "primaryHost";
  private static final String OPT_PRIMARY_MYSQL_PORT = "primaryPort";
  private static final String OPT_PRIMARY_MYSQL_USER = "primaryUser";
  private static final String OPT_PRIMARY_MYSQL_PASSWORD = "primaryPassword";

  private static final String OPT_INDEX_MYSQL_HOST = "indexHost";
  private static final String OPT_INDEX_MYSQL_PORT = "indexPort";
  private static final String OPT_INDEX_MYSQL_USER = "indexUser";
  private static final String OPT_INDEX_MYSQL_PASSWORD = "indexPassword";

  private static final String OPT_USE_CFS = "c";
  private static final String OPT_FETCH_SIZE = "f";
  private static final String OPT_SCHEMA_REG_MODE = "m";
  private static final String OPT_ZK_ADDRESS = "z";
  private static final String OPT_SCHEMA_REG_ROOT = "r";
  private static final String OPT_TXN_INDEX = "ti";


  /**
   * Exceptions from schema lookup or indexing propagate out of main, and a partition id or fetch
   * size that is not an integer throws NumberFormatException.
   */
  public static void main(String[] args)
    throws Exception
  {
    CommandLine cl = processCommandLine(args);

    LOG.setLevel(Level.INFO);

    String[] posArgs = cl.getArgs();

    // processCommandLine guarantees exactly two positional arguments, so these reads stay in
    // bounds: the database name, then the numeric partition id.
    String db = posArgs[0];
    int partitionId = Integer.parseInt(posArgs[1]);
    // Null when -t is never given; otherwise it holds every -t value in order, duplicates
    // included, so a table named twice goes through the indexing loop twice.
    String[] tables = cl.getOptionValues(OPT_TABLE);
    String outputDir = cl.getOptionValue(OPT_OUTPUT_DIR, ".");
    boolean useCompoundFile = cl.hasOption(OPT_USE_CFS);
    int fetchSize = Integer.parseInt(cl.getOptionValue(OPT_FETCH_SIZE, String.valueOf(DEFAULT_FETCH_SIZE)));

    SchemaRegistry.Config config = new SchemaRegistry.Config();
    // Defaults to zk; processCommandLine has already rejected anything other than zk or file, so
    // the else branch below means zk.
    String mode = cl.getOptionValue(OPT_SCHEMA_REG_MODE, "zk");
    config.setMode(mode);
    // The root namespace and ZooKeeper address are overridden only when supplied; otherwise the
    // config keeps its defaults.
    if (cl.hasOption(OPT_SCHEMA_REG_ROOT))
    {
      config.setRootSchemaNamespace(cl.getOptionValue(OPT_SCHEMA_REG_ROOT));
    }

    if (cl.hasOption(OPT_ZK_ADDRESS))
    {
      config.setZkAddress(cl.getOptionValue(OPT_ZK_ADDRESS));
    }

    SchemaRetriever schemaRetriever;
    if (mode.equals("file"))
    {
      schemaRetriever = SchemaRegistryFactory.getFileBasedSchemaRegistry(config.build());
    }
    else
    {
      schemaRetriever =  SchemaRegistryFactory.getZKBasedSchemaRegistry(config.build());
    }
    // If user doesn't provide any table names, then create indexes for all tables in the database.
    if (tables == null)
    {
      // Takes the names of all table schemas the registry holds for the database; an empty list
      // gives an empty array and the indexing loop does nothing.
      List<TableSchema> tsList = schemaRetriever.getAllTableSchemas(db);
      tables = new String[tsList.size()];
      int idx=0;
      for(TableSchema ts : tsList)
        tables[idx++] = ts.getName();
    }

    // Construct connection configs
    MySqlDbcpConnectionPool.Config sePoolConfig = getConnPoolConfig(cl, true);
    // Both configs are built from the command line even when the index one is replaced below for a
    // transactional index.
    MySqlDbcpConnectionPool.Config siPoolConfig = getConnPoolConfig(cl, false);

    boolean isTxnIndex = cl.hasOption(OPT_TXN_INDEX);

    // For a transactional index the index pool reuses the primary pool's Config object, so every
    // --index-mysql-* option is ignored.
    if (isTxnIndex)
    {
      siPoolConfig = sePoolConfig;
      LOG.info("Transactional Index resides in the same mysql table space as the primary data. Mysql config related to index mysql  connection pool is ignored");
    }

    MySqlStorageEngine.Config seConfig = new MySqlStorageEngine.Config();
    seConfig.setConnectionPool(sePoolConfig);
    StorageEngine se = new MySqlStorageEngine(seConfig.build());
    // The watermark is read once, before any table is indexed, and the same SCN is passed to
    // createTabletIndex for every table in this run.
    EspressoSCN scn = se.getWatermark(db, partitionId, null);

    // Index MySQL pool, file-system root (the current directory unless -o is given) and the
    // compound-file flag all go into the index manager's config.
    SearchIndexManager.Config siConfig = new SearchIndexManager.Config();
    siConfig.getSearchIndexMysql().setConnectionPool(siPoolConfig);
    siConfig.getSearchIndexFileSystemPartition().setIndexRootPath(outputDir);
    siConfig.getSearchIndexFileSystemPartition().setUseCompoundFileFormat(useCompoundFile);

    SearchIndexManager manager = new SearchIndexManager(siConfig.build(), schemaRetriever, isTxnIndex, null);

    // Looked up once and shared by every per-table iterator.
    DBSchema dbSchema = schemaRetriever.getDBSchema(db);
    try
    {
      // Tables are indexed one after another; an exception on one table ends the loop, leaves the
      // later tables unindexed and jumps to the finally block.
      for(String table: tables)
      {
        // Each table is read through a storage-engine iterator over this partition, fetching
        // fetchSize resources per batch, and fed to createTabletIndex on the manager viewed as a
        // SearchIndex.
        TableSchema tblSchema = schemaRetriever.getTableSchema(db, table);
        ((SearchIndex) manager).createTabletIndex(tblSchema, partitionId, scn.getSCN(), se.iterator(dbSchema, tblSchema, partitionId, fetchSize));
        LOG.info("Finished indexing " + table);
      }
    }
    finally
    {
      ((SearchIndex) manager).shutdown();
      // Runs after the index manager shutdown, and both run even if indexing threw.
      se.shutDown();
    }
  }

  /**
   * Exits the JVM on help, parse errors, a wrong positional count or an invalid mode, so any value
   * it returns is non-null and has exactly two positional arguments.
   */
  @SuppressWarnings("static-access")
  private static CommandLine processCommandLine(String[] args)
  {
    // OptionBuilder keeps its settings in static state that each create() consumes and resets, so
    // each group of with/hasArg calls must stay directly before its own create(); moving one would
    // attach the setting to the wrong option.
    OptionBuilder.withArgName("table");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The name of the table. This option can be specified multiple times if multiple tables are indexed. If it is not specified, then all tables in the database are indexed.");
    OptionBuilder.withLongOpt("table");
    Option table = OptionBuilder.create(OPT_TABLE);

    OptionBuilder.withArgName("output-dir");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The directory in which to create the indexes.");
    OptionBuilder.withLongOpt("output-dir");
    Option outputDir = OptionBuilder.create(OPT_OUTPUT_DIR);

    // No hasArg, so -c is a plain flag that main reads with hasOption.
    OptionBuilder.withArgName("use-cfs");
    OptionBuilder.withDescription("Indicates whether CFS file format should be used for the generated indexes.");
    OptionBuilder.withLongOpt("use-cfs");
    Option useCfs = OptionBuilder.create(OPT_USE_CFS);

    OptionBuilder.withArgName("fetch-size");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The number of resources to fetch from the database in one batch. Defaults to " + DEFAULT_FETCH_SIZE + '.');
    OptionBuilder.withLongOpt("fetch-size");
    Option fetchSize = OptionBuilder.create(OPT_FETCH_SIZE);

    OptionBuilder.withArgName("mode");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The schema registry mode; must be one of \"zk\" or \"file\".");
    OptionBuilder.withLongOpt("mode");
    Option mode = OptionBuilder.create(OPT_SCHEMA_REG_MODE);

    OptionBuilder.withArgName("zk-address");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The address of zookeeper; by default it is \"localhost:2181\".");
    OptionBuilder.withLongOpt("zk-address");
    Option zkAddress = OptionBuilder.create(OPT_ZK_ADDRESS);

    OptionBuilder.withArgName("schema-registry-root");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The root of the schema registry.");
    OptionBuilder.withLongOpt("schema-registry-root");
    Option schemaRegistryRoot = OptionBuilder.create(OPT_SCHEMA_REG_ROOT);

    OptionBuilder.withArgName("primary-mysql-host");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The primary mysql hostname.");
    OptionBuilder.withLongOpt("primary-mysql-host");
    Option primaryMysqlHost = OptionBuilder.create(OPT_PRIMARY_MYSQL_HOST);

    OptionBuilder.withArgName("primary-mysql-port");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The port used by the MySQL instance serving the primary data.");
    OptionBuilder.withLongOpt("primary-mysql-port");
    Option primaryMySqlPort = OptionBuilder.create(OPT_PRIMARY_MYSQL_PORT);

    OptionBuilder.withArgName("primary-mysql-username");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The primary mysql user name.");
    OptionBuilder.withLongOpt("primary-mysql-username");
    Option primaryMysqlUser = OptionBuilder.create(OPT_PRIMARY_MYSQL_USER);

    OptionBuilder.withArgName("primary-mysql-password");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The primary mysql password.");
    OptionBuilder.withLongOpt("primary-mysql-password");
    Option primaryMysqlPassword = OptionBuilder.create(OPT_PRIMARY_MYSQL_PASSWORD);

    OptionBuilder.withArgName("index-mysql-host");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The index mysql hostname.");
    OptionBuilder.withLongOpt("index-mysql-host");
    Option indexMysqlHost = OptionBuilder.create(OPT_INDEX_MYSQL_HOST);

    OptionBuilder.withArgName("index-mysql-port");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The port used by the MySQL instance serving the index files. " +
                                  "This is relevant only for partitionKey index.");
    OptionBuilder.withLongOpt("index-mysql-port");
    Option indexMySqlPort = OptionBuilder.create(OPT_INDEX_MYSQL_PORT);

    OptionBuilder.withArgName("index-mysql-username");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The index mysql user name.");
    OptionBuilder.withLongOpt("index-mysql-username");
    Option indexMysqlUser = OptionBuilder.create(OPT_INDEX_MYSQL_USER);

    OptionBuilder.withArgName("index-mysql-password");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("The index mysql password.");
    OptionBuilder.withLongOpt("index-mysql-password");
    Option indexMysqlPassword = OptionBuilder.create(OPT_INDEX_MYSQL_PASSWORD);


    // Also a flag without an argument; when present, main reuses the primary pool config for the
    // index.
    OptionBuilder.withArgName("isTransactionalIndex");
    OptionBuilder.withDescription("set if the index is transactional, so index should be stored in the same table space as the primary.");
    OptionBuilder.withLongOpt("isTransactionalIndex");
    Option isTxnIndex = OptionBuilder.create(OPT_TXN_INDEX);

    // Checked right after parsing; it prints usage and exits with status 0.
    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    Options options = new Options();
    options.addOption(table);
    options.addOption(outputDir);
    options.addOption(useCfs);
    options.addOption(fetchSize);
    options.addOption(mode);
    options.addOption(zkAddress);
    options.addOption(schemaRegistryRoot);
    options.addOption(primaryMysqlHost);
    options.addOption(primaryMySqlPort);
    options.addOption(primaryMysqlUser);
    options.addOption(primaryMysqlPassword);
    options.addOption(indexMysqlHost);
    options.addOption(indexMySqlPort);
    options.addOption(indexMysqlUser);
    options.addOption(indexMysqlPassword);
    options.addOption(isTxnIndex);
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

      // More or fewer than the two positional arguments, database and partition id, prints usage
      // and exits with status 1.
      if (commandLine.getArgs().length != 2)
      {
        printUsage(options);
        System.exit(1);
      }

      // Check mode.
      if (commandLine.hasOption(OPT_SCHEMA_REG_MODE))
      {
        String optionValue = commandLine.getOptionValue(OPT_SCHEMA_REG_MODE);
        // The comparison is case-sensitive, so "ZK" or "File" is rejected here.
        if (!optionValue.equals("zk") && !optionValue.equals("file"))
        {
          printUsage(options);
          System.exit(1);
        }
      }

    }
    catch (ParseException e)
    {
      // Parse errors such as an unknown option or a missing option argument go to stderr and the
      // log before exiting with status 1.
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
    // Help text wraps at 100 columns.
    formatter.setWidth(100);
    String syntax = "BulkIndexer [options] <database> <partition-id>";
    String header = "This utility creates indexes for a partition of a database (or a specific table " +
                    "in that partition). It connects to the MySQL instance that hosts primary data using " +
                    "the default espresso connection string (\"jdbc:mysql://localhost/?user=espresso&password=espresso\").";

    formatter.printHelp(syntax, header, options, null);
  }

  /**
   * Get MySqlDbcpConnectionPool config based on command line parsing information.
   *
   * @param cl
   *    CommandLine
   * @param isPrimary
   *    if this for primary mysql
   * @return
   *    MySqlDbcpConnectionPool.Config
   */
  private static MySqlDbcpConnectionPool.Config getConnPoolConfig(CommandLine cl, boolean isPrimary)
  {
    // Chooses which four option keys to read, so one routine serves both the primary and the index
    // pool.
    String mysqlHostOpt, mysqlPortOpt, mysqlUserOpt, mysqlPasswordOpt;
    if (isPrimary)
    {
      // primary mysql
      mysqlHostOpt = OPT_PRIMARY_MYSQL_HOST;
      mysqlPortOpt = OPT_PRIMARY_MYSQL_PORT;
      mysqlUserOpt = OPT_PRIMARY_MYSQL_USER;
      mysqlPasswordOpt = OPT_PRIMARY_MYSQL_PASSWORD;
    }
    else
    {
      // index mysql
      mysqlHostOpt = OPT_INDEX_MYSQL_HOST;
      mysqlPortOpt = OPT_INDEX_MYSQL_PORT;
      mysqlUserOpt = OPT_INDEX_MYSQL_USER;
      mysqlPasswordOpt = OPT_INDEX_MYSQL_PASSWORD;
    }

    String mysqlHost = cl.getOptionValue(mysqlHostOpt);
    // An absent port option parses the sentinel -1, and a non-numeric port throws
    // NumberFormatException. For example, --primary-mysql-port 3307 gives 3307 and setPort is
    // called; without it the port is left unset.
    int mysqlPort = Integer.parseInt(cl.getOptionValue(mysqlPortOpt, String.valueOf(UNSPECIFIED_MYSQL_PORT)));
    String mysqlUser = cl.getOptionValue(mysqlUserOpt);
    String mysqlPassword = cl.getOptionValue(mysqlPasswordOpt);
    MySqlDbcpConnectionPool.Config config = new MySqlDbcpConnectionPool.Config();
    // Each setter runs only when its option was given, so an unspecified host, user or password
    // keeps whatever the new Config holds by default.
    if (mysqlHost != null)
    {
      config.setHostname(mysqlHost);
    }
    if (mysqlPort != UNSPECIFIED_MYSQL_PORT)
    {
      config.setPort(mysqlPort);
    }
    if (mysqlUser != null)
    {
      config.setUserName(mysqlUser);
    }
    if (mysqlPassword != null)
    {
      config.setPassword(mysqlPassword);
    }
    // Returned unbuilt; main passes it to the storage-engine and index configs, which share this
    // one instance for a transactional index.
    return config;
  }
}
