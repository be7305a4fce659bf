/*
 * Command-line tool that drops and re-creates one database and one of its tables in MySQL from a
 * file-based schema registry. main parses GNU-style options into plain strings, builds a
 * FileBasedSchemaRegistry and a MySqlStorageEngine config from them, and hands both to runDDL.
 * runDDL looks up the database schema by name and calls dropDatabase, createDatabase and
 * createTable on the engine in that order. Parse errors and the help flag end the process before
 * any database work starts.
 */
package com.linkedin.espresso.storagenode.util;

import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.store.MySqlStorageEngine;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class DDLGenerator {

  public static final String MODULE = DDLGenerator.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Each option pairs a long name with a one-character short name; main looks options up by the
   * character only, so every character must stay unique across the set.
   */
  public static final String HELP_OPT_LONG_NAME = "help";
  public static final char HELP_OPT_CHAR = 'h';
  public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public static final char LOG4J_PROPS_OPT_CHAR = 'l';
  public static final String CMD_LINE_PROPS_OPT_LONG_NAME = "cmdline_props";
  public static final char CMD_LINE_PROPS_OPT_CHAR = 'c';

  public static final String DEBUG_OPT_LONG_NAME = "debug";
  public static final char DEBUG_OPT_CHAR = 'd';

  public static final String DB_NAME_OPT_LONG_NAME = "dbname";
  public static final char DB_NAME_OPT_CHAR = 'n';

  public static final String TABLE_NAME_OPT_LONG_NAME = "tablename";
  public static final char TABLE_NAME_OPT_CHAR = 't';

  public static final String DB_URI_OPT_LONG_NAME = "dburi";
  public static final char DB_URI_OPT_CHAR = 'u';

  public static final String DB_USER_OPT_LONG_NAME = "dbuser";
  public static final char DB_USER_OPT_CHAR = 's';

  public static final String DB_PASSWORD_OPT_LONG_NAME = "dbpassword";
  public static final char DB_PASSWORD_OPT_CHAR = 'w';
  
  public static final String SCHEMA_REG_OPT_LONG_NAME = "schemareg";
  public static final char SCHEMA_REG_OPT_CHAR = 'r';

  /**
   * OptionBuilder keeps its settings in static state that create resets, so each chain must end
   * with create before the next chain begins, and concurrent callers would mix their settings.
   */
  private static Options constructCommandLineOptions() {
    Option helpOption =
        OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME)
                     .withDescription("Prints command-line options info")
                     .create(HELP_OPT_CHAR);

    // Options built with hasArg take one value, as in "-l log4j.properties"; options without it
    // are plain flags.
    Option log4jPropsOption =
        OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME)
                     .withDescription("Log4j properties to use")
                     .hasArg()
                     .withArgName("property_file")
                     .create(LOG4J_PROPS_OPT_CHAR);

    Option debugPropsOption =
        OptionBuilder.withLongOpt(DEBUG_OPT_LONG_NAME)
                     .withDescription("Turns on debugging info")
                     .create(DEBUG_OPT_CHAR);

    Option dbNamePropsOption =
        OptionBuilder.withLongOpt(DB_NAME_OPT_LONG_NAME)
                     .withDescription("Database name to create DDL for")
                     .hasArg()
                     .withArgName("db_name")
                     .create(DB_NAME_OPT_CHAR);

    Option dbUriPropsOption =
        OptionBuilder.withLongOpt(DB_URI_OPT_LONG_NAME)
                     .withDescription("Database URI to create DDL for")
                     .hasArg()
                     .withArgName("db_uri")
                     .create(DB_URI_OPT_CHAR);

    Option dbUserPropsOption =
        OptionBuilder.withLongOpt(DB_USER_OPT_LONG_NAME)
                     .withDescription("Database Username to create DDL for")
                     .hasArg()
                     .withArgName("db_user")
                     .create(DB_USER_OPT_CHAR);

    Option dbPasswordPropsOption =
        OptionBuilder.withLongOpt(DB_PASSWORD_OPT_LONG_NAME)
                     .withDescription("Database Password to create DDL for")
                     .hasArg()
                     .withArgName("db_password")
                     .create(DB_PASSWORD_OPT_CHAR);

    Option tableNamePropsOption =
        OptionBuilder.withLongOpt(TABLE_NAME_OPT_LONG_NAME)
                     .withDescription("TABLE name to create DDL for")
                     .hasArg()
                     .withArgName("table_name")
                     .create(TABLE_NAME_OPT_CHAR);

    Option cmdLinePropsOption =
        OptionBuilder.withLongOpt(CMD_LINE_PROPS_OPT_LONG_NAME)
                     .withDescription("Cmd line override of config properties. Semicolon separated.")
                     .hasArg()
                     .withArgName("Semicolon_separated_properties")
                     .create(CMD_LINE_PROPS_OPT_CHAR);

    Option schemaRegistryPathOption =
        OptionBuilder.withLongOpt(SCHEMA_REG_OPT_LONG_NAME)
                     .withDescription("Database name to create DDL for")
                     .hasArg()
                     .withArgName("db_name")
                     .create(SCHEMA_REG_OPT_CHAR);
    
    // Only options registered here are accepted; GnuParser throws ParseException on any other
    // option, which main turns into help output and exit code 1.
    Options options = new Options();
    options.addOption(helpOption);
    options.addOption(log4jPropsOption);
    options.addOption(debugPropsOption);
    options.addOption(dbNamePropsOption);
    options.addOption(dbUriPropsOption);
    options.addOption(dbUserPropsOption);
    options.addOption(dbPasswordPropsOption);
    options.addOption(tableNamePropsOption);
    options.addOption(cmdLinePropsOption);
    options.addOption(schemaRegistryPathOption);
    return options;
  }

  /**
   * Usage is printed under the command name "java" followed by this class's fully qualified name,
   * with one entry per registered option.
   */
  private static void printCliHelp(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + DDLGenerator.class.getName(), cliOptions);
  }

  /**
   * Absent options stay null and leave the registry and connection-pool defaults in place, so a
   * run with no options relies entirely on those defaults.
   */
  public static void main(String[] cliArgs) throws Exception {
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = constructCommandLineOptions();
    CommandLine cmd = null;

    try {
      // parse the command-line arguments
      cmd = cliParser.parse(cliOptions, cliArgs);
    } catch (ParseException pe) {
      System.err.println("HttpServer: failed to parse command-line options: " +
          pe.toString());
      printCliHelp(cliOptions);
      // System.exit does not return, so cmd is always non-null once the help check below runs.
      System.exit(1);
    }

    // Help takes priority over every other option: with -h nothing else is read and the process
    // exits with code 0.
    if (cmd.hasOption(HELP_OPT_CHAR)) {
      printCliHelp(cliOptions);
      System.exit(0);
    }

    // Parse cmd-line arguments
    String schemaRegistryRoot = null;
    if (cmd.hasOption(SCHEMA_REG_OPT_CHAR)) {
      schemaRegistryRoot = cmd.getOptionValue(SCHEMA_REG_OPT_CHAR);
    }

    // Loading this class registers the MySQL JDBC driver with DriverManager, which JDBC
    // connections to MySQL URLs need; a ClassNotFoundException here propagates out of main.
    Class.forName("com.mysql.jdbc.Driver");

    String dbUri = null;
    if (cmd.hasOption(DB_URI_OPT_CHAR)) {
        dbUri = cmd.getOptionValue(DB_URI_OPT_CHAR);
    }
    String dbUser = null;
    if (cmd.hasOption(DB_USER_OPT_CHAR)) {
        dbUser = cmd.getOptionValue(DB_USER_OPT_CHAR);
    }
    String dbPass = null;
    if (cmd.hasOption(DB_PASSWORD_OPT_CHAR)) {
        dbPass = cmd.getOptionValue(DB_PASSWORD_OPT_CHAR);
    }
    String dbName = null;
    if (cmd.hasOption(DB_NAME_OPT_CHAR)) {
        dbName = cmd.getOptionValue(DB_NAME_OPT_CHAR);
    }
    String tableName = null;
    if (cmd.hasOption(TABLE_NAME_OPT_CHAR)) {
        tableName = cmd.getOptionValue(TABLE_NAME_OPT_CHAR);
    }
    // Without -r no root directory is set and the registry uses its config's default.
    FileBasedSchemaRegistry.Config schemaRegistryConfigBuilder = new FileBasedSchemaRegistry.Config();
    if (null != schemaRegistryRoot) {
        schemaRegistryConfigBuilder.setRootSchemaDirectory(schemaRegistryRoot);
    }
    SchemaRetriever schemaRetriever = new FileBasedSchemaRegistry(schemaRegistryConfigBuilder.build());
    MySqlStorageEngine.Config mySqlConfigBuilder = new MySqlStorageEngine.Config();
    // the database URI is host[:port]
    if (null != dbUri) {
      // For "dbhost:3306" the hostname is "dbhost" and the port 3306; for "dbhost" only the
      // hostname is set; for "a:1:2" anything after the second part is ignored. A non-numeric port
      // makes Integer.parseInt throw NumberFormatException out of main.
      String[] hostPort = dbUri.split(":");
      mySqlConfigBuilder.getConnectionPool().setHostname(hostPort[0]);
      if (hostPort.length > 1) {
        mySqlConfigBuilder.getConnectionPool().setPort(Integer.parseInt(hostPort[1]));
      }
    }
    if (null != dbUser) {
      mySqlConfigBuilder.getConnectionPool().setUserName(dbUser);
    }
    if (null != dbPass) {
      mySqlConfigBuilder.getConnectionPool().setPassword(dbPass);
    }
    // The engine is built only after every connection setting above is applied, because build
    // reads the config as it stands at that moment.
    MySqlStorageEngine mySqlStorageEngine = new MySqlStorageEngine(mySqlConfigBuilder.build());

    runDDL(mySqlStorageEngine, dbName, tableName, schemaRetriever);
  }
  
  /**
   * Both lookups use the same dbName, and createTable gets the same dbSchema that was just dropped
   * and re-created; each step is a separate call, so a failure in a later step is thrown after the
   * earlier steps have already run.
   */
  public static void runDDL(MySqlStorageEngine mySqlStorageEngine, String dbName, String tableName, SchemaRetriever schemaRetriever) throws Exception {
  
    LOG.info("Configuration: dbName = " + dbName + "; tableName = " + tableName);

      DBSchema dbSchema = schemaRetriever.getDBSchema(dbName);
      
      mySqlStorageEngine.dropDatabase(dbSchema);

      mySqlStorageEngine.createDatabase(dbSchema);

      mySqlStorageEngine.createTable(dbSchema,
                                     schemaRetriever.getTableSchema(dbName, tableName),
                                     true);
  }
}
