/*
 * Creates or drops a test database on a storage service and blocks until the service reports the
 * change. The drop path syncs schemas through SchemaLoaderUtil with the DELETE method, then polls
 * a partitionstate HTTP endpoint until no MASTER, SLAVE or ERROR partitions remain. The setup path
 * runs that drop first, syncs again with UPDATE, then polls until the number of Master partitions
 * equals the database's bucket count. Both waits share one HTTP client and give up with an
 * IOException after _maxWait milliseconds. main turns command-line options into Properties,
 * derives a management address of the same host with the port plus one, and runs DROP, CREATE or
 * RECREATE.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.schema.impl.DBSchemaImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings({"unused", "deprecation"})
public class EspressoTestDatabaseBuilder {
  // The level is set on this logger itself, so it does not follow the root logger's level; that
  // includes the DEBUG level set by the debug option.
  private final static Logger LOG = Logger.getLogger(EspressoTestDatabaseBuilder.class.getName());
  static {
    LOG.setLevel(Level.INFO);
  }

  public final static String HELP_OPT_LONG_NAME = "help";
  public final static char HELP_OPT_CHAR = 'h';
  public final static String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public final static char LOG4J_PROPS_OPT_CHAR = 'l';
  public final static String DEBUG_OPT_LONG_NAME = "debug";
  public final static char DEBUG_OPT_CHAR = 'd';

  public final static String UPLOAD_DB_OPT_LONG_NAME = "upload-db";
  private final static String UPLOAD_DB_ALIAS_OPT_LONG_NAME = "upload-db-alias";
  public final static String SCHEMA_SRC_OPT_LONG_NAME = "schema-src-root";
  public final static String SCHEMA_DST_OPT_LONG_NAME = "schema-dst-root";
  public final static String ZK_ADDRESS_OPT_LONG_NAME = "zk-address";
  public final static String ESPRESSO_ADDRESS_OPT_LONG_NAME = "espresso-address";
  public final static String CLUSTER_NAME_OPT_LONG_NAME = "cluster-name";
  private final static String OPERATION_OPT_LONG_NAME = "operation";

  // Shared by both wait loops to parse the JSON bodies of partitionstate responses.
  private static ObjectMapper _mapper = new ObjectMapper();
  // Poll interval in milliseconds. Each wait loop adds it to its elapsed time after sleeping, so
  // the timeout counts sleep time only and not the time spent on HTTP requests.
  private static final int SLEEP_TIME = 100;

  // One client with a thread-safe connection manager serves every poll made by this instance;
  // close() shuts its manager down.
  private final HttpClient _httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
  // Upper bound in milliseconds on the summed sleep time of a single wait loop.
  private final long _maxWait;

  public enum Operation {
    DROP,
    CREATE,
    RECREATE
  }

  // 600000 ms at 100 ms per poll allows up to 6000 polls, or ten minutes of sleeping.
  public EspressoTestDatabaseBuilder() {
    this(600000);
  }

  // Shuts down the shared connection manager, so call it only after the last setup or drop on this
  // instance.
  public void close() {
    _httpClient.getConnectionManager().shutdown();
  }

  public EspressoTestDatabaseBuilder(long maxWait) {
    _maxWait = maxWait;
  }

  // Always drops before creating, so an existing database under the alias is replaced. The UPDATE
  // sync must return a schema keyed by aliasDatabase, because its bucket count is the partition
  // total that the setup wait requires. espressoMgmtURI is used only by the drop wait.
  public void setupDatabase(String schemaRootDirectory, String sourceDatabase, String aliasDatabase,
      String espressoURI, String espressoMgmtURI)
      throws Exception {

    LOG.info("About to set up test database " + "\"" + sourceDatabase + "\" with alias \"" + aliasDatabase
        + "\" schemaRootDirectory \"" + schemaRootDirectory + "\" and espresso URI \"" + espressoURI + "\".");

    // The builder is kept, not just the built config, so the same settings can be built again
    // below with only the sync method changed.
    SchemaLoaderUtil.Builder schemaLoaderConfigBuilder = new SchemaLoaderUtil.Builder().setEspressoAddress(espressoURI)
        .setSchemaSrcRootDirectory(schemaRootDirectory).setUploadDbRegex(sourceDatabase).setUploadDbAlias(aliasDatabase)
        .setSyncMethod(SchemaLoaderUtil.SyncMethod.DELETE.name());
    SchemaLoaderUtil.Config schemaLoaderConfig = schemaLoaderConfigBuilder.build();

    //drop database
    SchemaLoaderUtil.syncSchema(schemaLoaderConfig);
    // Waiting here keeps the create from starting while partitions of the old database are still
    // reported.
    waitForDatabaseDrop(aliasDatabase, espressoURI, espressoMgmtURI);

    //create database
    schemaLoaderConfigBuilder.setSyncMethod(SchemaLoaderUtil.SyncMethod.UPDATE.name());
    Map<String, DBSchemaImpl> dbSchemas = SchemaLoaderUtil.syncSchema(schemaLoaderConfigBuilder.build());
    // Unlike the drop wait, this wait takes the data address and computes the management port from
    // it.
    waitForDatabaseSetup(aliasDatabase, espressoURI, dbSchemas.get(aliasDatabase).getNumBuckets());

    LOG.info("Successfully finished setting up test database " + "\"" + sourceDatabase + "\" with alias " + "\""
        + aliasDatabase + "\" schemaRootDirectory \"" + schemaRootDirectory + "\" and espresso URI \"" + espressoURI
        + "\".");
  }

  // Runs the same DELETE sync and drop wait as the first half of setupDatabase, without recreating
  // anything.
  public void dropDatabase(String schemaRootDirectory, String sourceDatabase, String aliasDatabase, String espressoURI,
      String espressoMgmtURI)
      throws Exception {

    LOG.info("About to drop test database " + "\"" + sourceDatabase + "\" with alias \"" + aliasDatabase
        + "\" schemaRootDirectory \"" + schemaRootDirectory + "\" and espresso URI \"" + espressoURI
        + "\" and espresso mgmt URI \"" + espressoMgmtURI + "\".");

    SchemaLoaderUtil.Config schemaLoaderConfig = new SchemaLoaderUtil.Builder().setEspressoAddress(espressoURI)
        .setSchemaSrcRootDirectory(schemaRootDirectory).setUploadDbRegex(sourceDatabase).setUploadDbAlias(aliasDatabase)
        .setSyncMethod(SchemaLoaderUtil.SyncMethod.DELETE.name()).build();

    SchemaLoaderUtil.syncSchema(schemaLoaderConfig);
    waitForDatabaseDrop(aliasDatabase, espressoURI, espressoMgmtURI);

    LOG.info("Successfully dropped test database " + "\"" + sourceDatabase + "\" with alias " + "\"" + aliasDatabase
        + "\" schemaRootDirectory \"" + schemaRootDirectory + "\" and espresso URI \"" + espressoURI + "\".");
  }

  // Polls host:(port+1) for the partitions of dbName in state Master and returns once the reported
  // count equals numPartitions exactly. For example, "localhost:12918" with 8 buckets polls port
  // 12919 until the JSON list has 8 entries. Failed requests and unparsable bodies are logged and
  // retried until the timeout.
  private void waitForDatabaseSetup(String dbName, String espressoHostPort, Integer numPartitions)
      throws InterruptedException, IOException, ClientProtocolException {
    LOG.info("Starting to wait for database " + "\"" + dbName + "\" setup with host:port \"" + espressoHostPort
        + "\" and " + numPartitions + "partition(s).");

    long elapsedTime = 0L;
    // espressoHostPort must have the form host:port. Without a colon, index [1] throws before any
    // polling starts.
    String host = espressoHostPort.split(":")[0];
    Integer port = Integer.valueOf(espressoHostPort.split(":")[1]);
    port++;

    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    int previousNumberOfPartitionsReady = 0;
    while (elapsedTime < _maxWait) {
      Thread.sleep(SLEEP_TIME);
      elapsedTime += SLEEP_TIME;

      final String uri = "http://" + host + ":" + port + "/partitionstate?database=" + dbName + "&state=Master";
      HttpGet httpget = new HttpGet(uri);
      LOG.debug("executing request " + httpget.getURI());
      // With 100 ms steps this holds on every 100th poll, which gives an INFO line about every ten
      // seconds. A SLEEP_TIME that does not divide 10000 would make it match only occasionally.
      if (elapsedTime % 10000 == 0) {
        LOG.info("Executing request " + httpget.getURI());
      }

      try {
        String responseBody = _httpClient.execute(httpget, responseHandler);

        // An empty body counts as not ready, and the loop keeps polling.
        if (responseBody == null) {
          continue;
        }

        // The body is read as a JSON array, and only its length is used, as the count of ready
        // partitions.
        List<Integer> partitionState = _mapper.readValue(responseBody, List.class);

        int numberOfPartitionsReady = partitionState != null ? partitionState.size() : 0;
        // Logs when the count changes between polls, or on the periodic tick, so a stalled count
        // stays quiet in between.
        if (elapsedTime % 10000 == 0 || previousNumberOfPartitionsReady != numberOfPartitionsReady) {
          LOG.info("Partitions ready: " + numberOfPartitionsReady);
        }

        // The test is equality, so a count above numPartitions also keeps the loop waiting.
        if (numberOfPartitionsReady != numPartitions) {
          previousNumberOfPartitionsReady = numberOfPartitionsReady;
          continue;
        }

        LOG.info("Successfully waited for database setup " + "\"" + dbName + "\".");
        return;
      } catch (Exception e) {
        LOG.error("FAILED to execute request " + "\"" + httpget.getURI() + "\"", e);
      }
    }
    LOG.error("FAILED due to timeout while waiting for database setup " + "\"" + dbName + "\".");
    // Reached once the summed sleeps reach _maxWait without a matching count.
    throw new IOException("Timed out while waiting for database setup " + "\"" + dbName + "\".");
  }

  // Uses espressoMgmtHostPort exactly as given. The response is read as a JSON object that maps a
  // state name to a list of partitions. The drop is done when the body parses to null, or when
  // MASTER, SLAVE and ERROR are each absent or empty. Any other keys are ignored.
  private void waitForDatabaseDrop(String dbName, String espressoHostPort, String espressoMgmtHostPort)
      throws InterruptedException, IOException, ClientProtocolException {
    LOG.info("Starting to wait for database " + "\"" + dbName + "\" drop with host:port \"" + espressoHostPort + "\".");

    long elapsedTime = 0L;
    while (elapsedTime < _maxWait) {
      Thread.sleep(SLEEP_TIME);
      elapsedTime += SLEEP_TIME;

      final String uri = "http://" + espressoMgmtHostPort + "/partitionstate?database=" + dbName;
      HttpGet httpget = new HttpGet(uri);
      LOG.debug("executing request " + httpget.getURI());

      try {
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = _httpClient.execute(httpget, responseHandler);
        // A body of JSON null makes readValue return null, which the next check treats as a
        // completed drop.
        Map<String, List<Integer>> partitionState = _mapper.readValue(response, Map.class);

        if (partitionState == null) {
          LOG.info(
              "Successfully waited for database drop " + "\"" + dbName + "\". " + "PartitionState is null.");
          return;
        }

        // Each state counts as clear when it is missing or empty. For example,
        // {"MASTER":[],"OFFLINE":[3]} passes, while {"ERROR":[3]} keeps polling.
        if ((partitionState.get("MASTER") == null || partitionState.get("MASTER").size() == 0) && (
            partitionState.get("SLAVE") == null || partitionState.get("SLAVE").size() == 0) && (
            partitionState.get("ERROR") == null || partitionState.get("ERROR").size() == 0)) {
          LOG.info(
              "Successfully waited for database drop " + "\"" + dbName + "\". " + "Master, slave, and error partitions "
                  + "null or empty.");

          return;
        }
      } catch (Exception e) {
        // Request or parse failures do not end the wait. Polling continues until a clear state or
        // the timeout.
        LOG.error("FAILED to drop database " + "\"" + dbName + "\".", e);
      }
    }
    LOG.error("FAILED due to timeout while waiting for database drop " + "\"" + dbName + "\".");
    throw new IOException("Timed out while waiting for database drop " + "\"" + dbName + "\".");
  }

  // Each OptionBuilder chain ends in create(), which builds the option and resets the builder's
  // static state for the next chain. Options created with create() and no argument have only a
  // long name, such as --operation.
  private static Options constructCommandLineOptions() {
    Option helpOption =
        OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME).withDescription("Prints command-line options info").create(HELP_OPT_CHAR);

    Option log4jPropsOption = OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME)
        .withDescription("Log4j properties to use")
        .hasArg()
        .withArgName("property_file")
        .create(LOG4J_PROPS_OPT_CHAR);

    Option debugPropsOption = OptionBuilder.withLongOpt(DEBUG_OPT_LONG_NAME)
        .withDescription("Turns on debugging info")
        .create(DEBUG_OPT_CHAR);
    Option uploadDbOption = OptionBuilder.withLongOpt(UPLOAD_DB_OPT_LONG_NAME)
        .withDescription("Database to upload")
        .hasArg()
        .withArgName("uploadDb")
        .create();
    Option uploadDbAliasOption = OptionBuilder.withLongOpt(UPLOAD_DB_ALIAS_OPT_LONG_NAME)
        .withDescription("Aliased name for the new database")
        .hasArg()
        .withArgName("uploadDbAlias")
        .create();
    Option schemaSrcOption = OptionBuilder.withLongOpt(SCHEMA_SRC_OPT_LONG_NAME)
        .withDescription("Root of schema directory to upload from")
        .hasArg()
        .withArgName("schemaSrcRoot")
        .create();
    Option schemaDstOption = OptionBuilder.withLongOpt(SCHEMA_DST_OPT_LONG_NAME)
        .withDescription("Root of schema directory to upload to")
        .hasArg()
        .withArgName("schemaDstRoot")
        .create();
    Option espressoAddressOption = OptionBuilder.withLongOpt(ESPRESSO_ADDRESS_OPT_LONG_NAME)
        .withDescription("Address of Espresso Endpoint (Router/Storage-node)")
        .hasArg()
        .withArgName("espressoAddress")
        .create();
    // The description lists the enum constants, which reads "[DROP, CREATE, RECREATE]" in the help
    // text.
    Option operationOption = OptionBuilder.withLongOpt(OPERATION_OPT_LONG_NAME)
        .withDescription("Operation to perform : one of " + Arrays.toString(Operation.values()))
        .hasArg()
        .withArgName("operation")
        .create();
    Options options = new Options();
    options.addOption(helpOption);
    options.addOption(log4jPropsOption);
    options.addOption(debugPropsOption);
    options.addOption(uploadDbOption);
    options.addOption(uploadDbAliasOption);
    options.addOption(schemaSrcOption);
    options.addOption(schemaDstOption);
    options.addOption(espressoAddressOption);
    options.addOption(operationOption);
    return options;
  }

  private static void printCliHelp(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + SchemaLoaderUtil.class.getName(), cliOptions, true);
  }

  // Exits the JVM with status 1 on a parse error and with status 0 after printing help, so it
  // returns only for a usable command line. It also configures log4j as a side effect before
  // returning.
  public static Properties processCommandLineArgs(String[] cliArgs)
      throws IOException {
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = constructCommandLineOptions();
    CommandLine cmd = null;

    try {
      cmd = cliParser.parse(cliOptions, cliArgs);
    } catch (ParseException pe) {
      System.err.println("HttpServer: failed to parse command-line options: " + pe.toString());
      printCliHelp(cliOptions);
      System.exit(1);
    }

    if (cmd.hasOption(HELP_OPT_CHAR)) {
      printCliHelp(cliOptions);
      System.exit(0);
    }

    // A file given with -l replaces the default console logging set up in the else branch.
    if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR)) {
      String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
      PropertyConfigurator.configure(log4jPropFile);
      LOG.info("Using custom logging settings from file " + log4jPropFile);
    } else {
      BasicConfigurator.configure();
      LOG.info("Using default logging settings");
    }

    if (cmd.hasOption(DEBUG_OPT_CHAR)) {
      // Raises only the root logger's level; this class's logger stays at the INFO level set in
      // its static block.
      Logger.getRootLogger().setLevel(Level.DEBUG);
    }

    // System properties act as defaults here: getProperty falls back to a system property of the
    // same name when an option is absent, while get and put see only the explicit entries.
    Properties props = new Properties(System.getProperties());

    // Each option that was given is stored under its long name. An option that was not given stays
    // unset, so getProperty for it falls back to the system property or returns null.
    String[] options =
        {UPLOAD_DB_OPT_LONG_NAME, UPLOAD_DB_ALIAS_OPT_LONG_NAME, ZK_ADDRESS_OPT_LONG_NAME, SCHEMA_SRC_OPT_LONG_NAME,
            SCHEMA_DST_OPT_LONG_NAME, ESPRESSO_ADDRESS_OPT_LONG_NAME, CLUSTER_NAME_OPT_LONG_NAME, OPERATION_OPT_LONG_NAME};
    for (String option : options) {
      if (cmd.hasOption(option)) {
        String value = cmd.getOptionValue(option);
        props.put(option, value);
      }
    }
    return props;
  }

  // The operation option is required in practice. It is upper-cased before valueOf, so "recreate"
  // works, and an unknown name throws IllegalArgumentException.
  public static void main(String[] args)
      throws Exception {

    Properties props = processCommandLineArgs(args);
    EspressoTestDatabaseBuilder helper = new EspressoTestDatabaseBuilder();
    Operation requestedOperation = Operation.valueOf(props.get(OPERATION_OPT_LONG_NAME).toString().toUpperCase());

    String espressoAddress = props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME);
    // The management address is the same host with the next port, for example "localhost:12918"
    // becomes "localhost:12919". This matches the port that waitForDatabaseSetup computes on its
    // own.
    String espressoMgmtAddress = espressoAddress.split(":")[0] + ":" + (
        Integer.parseInt(espressoAddress.split(":")[1]) + 1);

    switch (requestedOperation) {
      case DROP:
        helper.dropDatabase(props.getProperty(SCHEMA_SRC_OPT_LONG_NAME), props.getProperty(UPLOAD_DB_OPT_LONG_NAME),
            props.getProperty(UPLOAD_DB_ALIAS_OPT_LONG_NAME), props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME),
            espressoMgmtAddress);
        break;
      case CREATE:
        helper.setupDatabase(props.getProperty(SCHEMA_SRC_OPT_LONG_NAME), props.getProperty(UPLOAD_DB_OPT_LONG_NAME),
            props.getProperty(UPLOAD_DB_ALIAS_OPT_LONG_NAME), props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME),
            espressoMgmtAddress);
        break;
      // setupDatabase starts with its own drop and wait, so RECREATE runs the DELETE sync and the
      // drop wait twice before creating.
      case RECREATE:
        helper.dropDatabase(props.getProperty(SCHEMA_SRC_OPT_LONG_NAME), props.getProperty(UPLOAD_DB_OPT_LONG_NAME),
            props.getProperty(UPLOAD_DB_ALIAS_OPT_LONG_NAME), props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME),
            espressoMgmtAddress);
        helper.setupDatabase(props.getProperty(SCHEMA_SRC_OPT_LONG_NAME), props.getProperty(UPLOAD_DB_OPT_LONG_NAME),
            props.getProperty(UPLOAD_DB_ALIAS_OPT_LONG_NAME), props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME),
            espressoMgmtAddress);
        break;
    }
  }
}
