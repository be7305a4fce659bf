/*
 * Reads a file of databus events, one JSON object per line, and prints each event's partition,
 * sequence number, decoded key and, optionally, its record data as Avro JSON. main turns the
 * command-line arguments into Properties layered over the system properties, then into a checked
 * Config through Builder, and passes that Config to deserializeEvent. deserializeEvent loads
 * schemas from a file-based registry for the chosen db and table. It uses the table schema to
 * split each binary key into parts and the latest document schema to convert each binary value.
 * Logging is set up while the arguments are parsed, so parsing has to run before anything else
 * logs.
 */
package com.linkedin.espresso.tools.dbusevent;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.util.ReplicatedKeyDeserializer;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.TableSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.xeril.util.base64.Base64;

public class DbusEventDeserializer
{
  public static enum StoreOperation {
    DELETE,
    CREATE;
  };

  private static final Logger LOG = Logger.getLogger(DbusEventDeserializer.class);

  /**
   * Mode handed to the schema registry config so that schemas are read as files under the schema
   * root directory.
   */
  private static final String SCHEMA_REGISTRY_FILE_MODE = "file";

  public static final String HELP_OPT_LONG_NAME = "help";
  public static final char HELP_OPT_CHAR = 'h';

  public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public static final char LOG4J_PROPS_OPT_CHAR = 'l';

  public static final String DEBUG_OPT_LONG_NAME = "debug";
  public static final char DEBUG_OPT_CHAR = 'd';

  public static final String EVENT_FILE_NAME_OPT_LONG_NAME = "event-file-name";
  public static final String SCHEMA_ROOT_OPT_LONG_NAME = "schema-root";
  public static final String DB_NAME_OPT_LONG_NAME = "db-name";
  public static final String TABLE_NAME_OPT_LONG_NAME = "table-name";
  private static final String DISPLAY_DATA_OPT_LONG_NAME = "display-data";
  /**
   * JSON field names read from each event line; a line missing the partition, sequence or key
   * field makes toString run on null and stops the run, while the value field is read only when
   * data display is on.
   */
  private static final String EVENT_VALUE_NAME = "value";
  private static final String EVENT_SEQUENCE_NAME = "sequence";
  private static final String EVENT_PHYSICAL_PARTID_NAME = "physicalPartitionId";
  private static final String EVENT_KEY_BYTES_NAME = "keyBytes";

  public static Builder configBuilder()
  {
    return new Builder();
  }

  /**
   * Immutable settings read by deserializeEvent; the no-argument constructor leaves every field
   * null and skips the checks that Builder.build makes.
   */
  public static class Config {
    private final String _schemaRootDirectory;
    private final String _dbName;
    private final String _tableName;
    private final String _eventFileName;
    private final String _schemaFileName;
    private final String _displayData;

    public Config (String schemaRootDirectory, String dbName, String tableName, String eventFileName, String schemaFileName, String displayData) {
      _schemaRootDirectory = schemaRootDirectory;
      _dbName = dbName;
      _tableName = tableName;
      _eventFileName = eventFileName;
      _schemaFileName = schemaFileName;
      _displayData = displayData;

    }

    public Config ()
    {
      _schemaRootDirectory = null;
      _dbName = null;
      _tableName = null;
      _eventFileName = null;
      _schemaFileName = null;
      _displayData = null;
    }
    public String getSchemaRootDirectory() {
      return _schemaRootDirectory;
    }

    public String getDbName() {
      return _dbName;
    }

    public String getTableName() {
      return _tableName;
    }

    public String getEventFileName() {
      return _eventFileName;
    }

    public String getSchemaFileName() {
      return _schemaFileName;
    }

    public String getDisplayData() {
      return _displayData;
    }
  }

  /**
   * Mutable collector of settings; every setter returns this so calls can be chained, and nothing
   * is checked until build.
   */
  public static class Builder {
    private String _schemaRootDirectory;
    private String _dbName;
    private String _tableName;
    private String _eventFileName;
    private String _schemaFileName;
    private String _displayData;

    public Builder() {
    }

    /**
     * Only the event file name and the schema root are required; db name, table name and display
     * flag may stay null in the built Config.
     */
    public Config build() throws InvalidConfigException {
      if (_eventFileName == null)
      {
        throw new InvalidConfigException("event file name cannot be null");
      }
      if (_schemaRootDirectory == null)
      {
        throw new InvalidConfigException("schema root directory cannot be null");
      }
      return new Config(_schemaRootDirectory, _dbName, _tableName, _eventFileName, _schemaFileName, _displayData);
    }
  
    public Builder setSchemaRootDirectory(String schemaRootDirectory) {
      _schemaRootDirectory = schemaRootDirectory;
      return this;
    }
   
    public Builder setDbName(String dbName) {
      _dbName = dbName;
      return this;
    }
   
    public Builder setTableName(String tableName) {
      _tableName = tableName;
      return this;
    }
   
    public Builder setEventFileName(String eventFileName) {
      _eventFileName = eventFileName;
      return this;
    }
   
    public Builder setSchemaFileName(String schemaFileName) {
      _schemaFileName = schemaFileName;
      return this;
    }

    public Builder setDisplayData(String displayData) {
      _displayData = displayData;
      return this;
    }
  }

  /**
   * Generate command-line options for the DbusEventDeserializer tool
   * @return Options with which the DbusEventDeserializer tool can be called
   */
  @SuppressWarnings("static-access")
  private static Options constructCommandLineOptions()
  {
    // OptionBuilder keeps its settings in static state that each create call consumes and resets,
    // so each option's calls must end with create before the next option's calls begin.
    OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME);
    OptionBuilder.withDescription("Prints command-line options info");
    Option helpOption = OptionBuilder.create(HELP_OPT_CHAR);

    OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Log4j properties to use");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("property_file");
    Option log4jPropsOption = OptionBuilder.create(LOG4J_PROPS_OPT_CHAR);

    OptionBuilder.withLongOpt(DEBUG_OPT_LONG_NAME);
    OptionBuilder.withDescription("Turns on debugging info");
    Option debugPropsOption = OptionBuilder.create(DEBUG_OPT_CHAR);

    OptionBuilder.withLongOpt(EVENT_FILE_NAME_OPT_LONG_NAME);
    OptionBuilder.withDescription("File name of the databus events");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("eventFileName");
    // Created without a short name, so this option and the four below it can only be given by long
    // name; these long names also serve as the property keys.
    Option eventFileNameOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(SCHEMA_ROOT_OPT_LONG_NAME);
    OptionBuilder.withDescription("Root of schema registry");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("schemaRoot");
    Option schemaRootOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(DB_NAME_OPT_LONG_NAME);
    OptionBuilder.withDescription("Espresso Db name to deserialize");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("dbName");
    Option dbNameOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(TABLE_NAME_OPT_LONG_NAME);
    OptionBuilder.withDescription("Espresso Table name to deserialize");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("tableName");
    Option tableNameOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(DISPLAY_DATA_OPT_LONG_NAME);
    OptionBuilder.withDescription("set to true if want to deserialize the data");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("dispalyData");
    Option displayDataOption = OptionBuilder.create();

    Options options = new Options();

    options.addOption(helpOption);
    options.addOption(log4jPropsOption);
    options.addOption(debugPropsOption);
    options.addOption(eventFileNameOption);
    options.addOption(schemaRootOption);
    options.addOption(dbNameOption);
    options.addOption(tableNameOption);
    options.addOption(displayDataOption);


    return options;
  }

  /**
   * Print usage information for the DbusEventDeserializer tool to standard out
   * @param cliOptions supported by the tool
   */
  private static void printCliHelp(Options cliOptions)
  {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + DbusEventDeserializer.class.getName(), cliOptions, true);
  }

  /**
   * Copies only keys that resolve to a value, so an unset key keeps the builder's null and build
   * then rejects a missing event file or schema root with InvalidConfigException.
   */
  private static Config getConfigFromProperties(Properties props) throws InvalidConfigException
  {
    Builder builder = configBuilder();
    // getProperty falls back to the system-property defaults, so a JVM setting such as
    // -Dschema-root=dir works when the flag is absent from the command line.
    String schemaSrcRootDirectory = props.getProperty(SCHEMA_ROOT_OPT_LONG_NAME);
    if (schemaSrcRootDirectory != null ) {
      builder.setSchemaRootDirectory(schemaSrcRootDirectory);
    }

    String tableName = props.getProperty(TABLE_NAME_OPT_LONG_NAME);
    if (tableName != null) {
      builder.setTableName(tableName);
    }
    String dbName = props.getProperty(DB_NAME_OPT_LONG_NAME);
    if (dbName != null) {
      builder.setDbName(dbName);
    }
    String eventFileName = props.getProperty(EVENT_FILE_NAME_OPT_LONG_NAME);
    if (eventFileName != null) {
      builder.setEventFileName(eventFileName);
    }

    String displayData = props.getProperty(DISPLAY_DATA_OPT_LONG_NAME);
    if (displayData != null) {
      builder.setDisplayData(displayData);
    }

    return builder.build();
  }
  /**
   * Process command-line arguments and return properties, backed by the system
   * properties, with the values given on the command line
   * @param cliArgs command-line argument array passed to tool's main method
   */
  public static Properties processCommandLineArgs(String[] cliArgs) throws IOException
  {
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = constructCommandLineOptions();
    // Stays null only when parsing fails, and that path exits before cmd is used.
    CommandLine cmd = null;

    try
    {
      cmd = cliParser.parse(cliOptions, cliArgs);
    } catch (ParseException pe)
    {
      // A bad argument prints the error and the usage text, then ends the JVM with status 1; help
      // ends it with status 0.
      System.err.println("failed to parse command-line options: "
                         + pe.toString());
      printCliHelp(cliOptions);
      System.exit(1);
    }

    if (cmd.hasOption(HELP_OPT_CHAR))
    {
      printCliHelp(cliOptions);
      System.exit(0);
    }

    // Logging must be configured here, before the first LOG.info call, from either the given log4j
    // file or the basic console setup.
    if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR))
    {
      String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
      PropertyConfigurator.configure(log4jPropFile);
      LOG.info("Using custom logging settings from file " + log4jPropFile);

    }
    else
    {
        BasicConfigurator.configure();
        LOG.info("Using default logging settings");
    }

    // Runs after configuration so that the DEBUG level overrides whatever root level the
    // properties file or basic setup chose.
    if (cmd.hasOption(DEBUG_OPT_CHAR))
    {
      Logger.getRootLogger().setLevel(Level.DEBUG);
    }
    
    // Values put below override the defaults; any key not given on the command line is looked up
    // in the system properties instead.
    Properties props = new Properties(System.getProperties());

    // Only these five value-carrying options become properties; help, log4j file and debug are
    // fully handled above.
    String[] options = {EVENT_FILE_NAME_OPT_LONG_NAME, TABLE_NAME_OPT_LONG_NAME, SCHEMA_ROOT_OPT_LONG_NAME, DB_NAME_OPT_LONG_NAME, DISPLAY_DATA_OPT_LONG_NAME };
    for (String option : options )
    {
      if (cmd.hasOption(option))
      {
        String value = cmd.getOptionValue(option);
        props.put(option, value);
      }
    }

    return props;
  }


  /**
   * Runs argument parsing, config building and event printing in that order; a missing required
   * setting surfaces as InvalidConfigException from getConfigFromProperties.
   */
  public static void main(String[] args) throws Exception
  {
    Properties props = processCommandLineArgs(args);
    Config config = getConfigFromProperties(props);


    deserializeEvent(config);
  }

  public static void deserializeEvent(Config config) throws InvalidConfigException, Exception 
  {
    String eventFileName = config.getEventFileName();
    System.out.println("Input file = " + config.getEventFileName());
    // A missing input file is logged and the method returns normally, so the process exits without
    // printing any events.
    if (!new File(eventFileName).exists())
    {
      LOG.error("file does not exist = " + eventFileName);
      return;
    }
    // Display is on only for the exact, case-sensitive string "true"; "TRUE", "yes" or a missing
    // flag all leave it off.
    boolean displayData = (config.getDisplayData() != null) && config.getDisplayData().equals("true");
    SchemaRegistry.Config fbsrConfig = new SchemaRegistry.Config();
    fbsrConfig.setRootSchemaNamespace(config.getSchemaRootDirectory());
    fbsrConfig.setMode(SCHEMA_REGISTRY_FILE_MODE);
    EspressoSchemaRegistry fileBasedSchemaRegistry = SchemaRegistryFactory.getFileBasedSchemaRegistry(fbsrConfig.build());


    String dbName = config.getDbName();
    String documentSchemaName = config.getTableName();
    // The latest document schema is used as both the writer and reader schema when values are
    // converted below.
    DocumentSchema docSchema = fileBasedSchemaRegistry.getLatestDocumentSchema(dbName, documentSchemaName);

    TableSchema tableSchema = fileBasedSchemaRegistry.getTableSchema(dbName, documentSchemaName);

    // Built from the table schema so that it can split each binary key into its string parts.
    ReplicatedKeyDeserializer keyDecoder = new ReplicatedKeyDeserializer(tableSchema);

    ObjectMapper mapper = new ObjectMapper();

    BufferedReader reader = new BufferedReader(new FileReader(eventFileName));
    String line;
    byte[] output = null;
    byte[] input = null;
    while ((line = reader.readLine()) != null) {
      // Each line is parsed on its own into a map; a line that is not valid JSON throws and ends
      // the run.
      Map<String,Object> userData = mapper.readValue(line, new TypeReference<Map<String, Object>>() {});

      StringBuilder sb = new StringBuilder();
      // Going through toString lets a JSON number or a quoted number both work, for example 3 or
      // "3" both give partId 3.
      int partId = Integer.parseInt(userData.get(EVENT_PHYSICAL_PARTID_NAME).toString());

      sb.append("partId=").append(partId).append(", ");

      // Parsed as long because sequence numbers can exceed the int range; Jackson may hand over an
      // Integer, a Long or a String, and toString covers each of them.
      long scn = Long.parseLong(userData.get(EVENT_SEQUENCE_NAME).toString());
      sb.append("scn=").append(scn).append(", ");

      // get key
      byte[] keyBytes = Base64.decode(userData.get(EVENT_KEY_BYTES_NAME).toString());
      // keyBytes holds the Base64 text of the binary key, which the table-schema decoder splits
      // into parts.
      String[] keyParts = keyDecoder.getKeyParts(keyBytes);
      // When decoding yields no parts, an error goes to standard error but the line is still
      // printed, just without a key.
      if (keyParts != null && keyParts.length > 0) 
      {
        sb.append("key=").append(keyParts[0]);
      }
      else
      {
        // The raw key bytes are shown with the platform default charset next to the original
        // Base64 text.
        System.err.println("ERROR decoding keyBytes = " + new String(keyBytes) + ", orig base64=" + userData.get(EVENT_KEY_BYTES_NAME).toString());
      }

      // Remaining parts are joined with colons, for example parts a, b, c give "key=a:b:c"; the
      // null check keeps the loop from running when decoding failed.
      for (int i = 1; keyParts != null && i < keyParts.length ; i++) 
      {
        sb.append(":").append(keyParts[i]);
      }

      // get data
      if (displayData) 
      {
        // The value is Base64 text of Avro binary data, converted to Avro JSON with the same
        // document schema on both sides.
        input = Base64.decode(userData.get(EVENT_VALUE_NAME).toString());
        output = BlobInspector.convert(ContentType.AVRO_BINARY, ContentType.AVRO_JSON, input, docSchema, docSchema );
        // The converted bytes are turned into text with the platform default charset.
        sb.append(", data=").append(new String(output));
      }

      // Each event prints as one line, for example "partId=3, scn=100, key=a:b, data={...}".
      System.out.println(sb.toString());
    }
  }
}
