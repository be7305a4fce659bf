/*
 * Command-line tool that prints one property of a database schema read from a file-based schema
 * registry. processCommandLineArgs turns GNU-style options into a Properties object keyed by the
 * long option names, exiting on a parse error or a help request. printSchemaProperty(Properties)
 * then builds a file-mode registry rooted at the schema source directory, loads the named
 * database's schema and hands it to the private overload. main runs these two steps in that order.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.DBSchema;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A simple utility that reads a Schema from a file-based schema registry and extracts a property.
 * The output is just the property's value -- this allows the values to be easily imported into
 * shell scripts, etc. The only property currently supported is "numBuckets".
 */
public class SchemaParser {
  public static final String HELP_LONG_OPT = "help";
  public static final String HELP_OPT_CHAR = "h";
  public static final String DB_NAME_LONG_OPT = "db-name";
  public static final String DB_NAME_OPT_CHAR = "D";
  public static final String SCHEMA_SRC_LONG_OPT = "schema-src-root";
  public static final String SCHEMA_SRC_OPT_CHAR = "S";
  public static final String PROP_NAME_LONG_OPT = "property-name";
  public static final String PROP_NAME_OPT_CHAR = "P";
  private static final boolean debug = false;

  private static void printSchemaProperty(DBSchema dbSchema, String property) {
    // Any other property name prints nothing; a null name, as when -P is omitted, throws
    // NullPointerException here.
    if (property.equals("numBuckets")) {
      // The bucket count printed is the partition manager's partition count.
      System.out.println(dbSchema.getPartitionManager().getNumPartitions());
    }
  }

  public static void printSchemaProperty(Properties props) throws Exception {
    SchemaRegistry.Config config = new SchemaRegistry.Config();
    // Keys are the long option names because processCommandLineArgs stores each value under them.
    config.setRootSchemaNamespace(props.getProperty(SCHEMA_SRC_LONG_OPT));
    config.setMode("file");
    EspressoSchemaRegistry schemaRegistry = SchemaRegistryFactory.getFileBasedSchemaRegistry(config.build());
    DBSchema dbSchema = schemaRegistry.getDBSchema(props.getProperty(DB_NAME_LONG_OPT));
    printSchemaProperty(dbSchema, props.getProperty(PROP_NAME_LONG_OPT));
  }

  private static void printCliHelp(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + SchemaParser.class.getName(), cliOptions, true);
  }

  public static Properties processCommandLineArgs(String[] cliArgs) throws IOException
  {
    CommandLineParser cliParser = new GnuParser();
    Options options = new Options();
    options.addOption(HELP_OPT_CHAR, HELP_LONG_OPT, false, "Displays usage");
    options.addOption(DB_NAME_OPT_CHAR, DB_NAME_LONG_OPT, true, "Database name");
    options.addOption(SCHEMA_SRC_OPT_CHAR, SCHEMA_SRC_LONG_OPT, true, "Schema source root directory");
    options.addOption(PROP_NAME_OPT_CHAR, PROP_NAME_LONG_OPT, true, "Property name (e.g. numBuckets)");
    CommandLine cmd = null;
    try {
      // cmd stays null only if parsing throws, and that path exits before cmd is used.
      cmd = cliParser.parse (options, cliArgs);
    } catch(ParseException pe) {
      System.err.println("SchemaParser: failed to parse command-line options: " + pe.toString());
      printCliHelp(options);
      System.exit(1);
    }

    if (cmd.hasOption(HELP_OPT_CHAR)) {
      printCliHelp(options);
      System.exit(0);
    }

    // Using system properties as defaults makes getProperty fall back to them, so running with
    // -Ddb-name=foo supplies the database when the -D option is absent.
    Properties props = new Properties(System.getProperties());
    String[] optionNames = new String[] { DB_NAME_LONG_OPT, SCHEMA_SRC_LONG_OPT, PROP_NAME_LONG_OPT };
    for (String optionName: optionNames)
    {
      if(cmd.hasOption(optionName))
      {
        String value = cmd.getOptionValue(optionName);
        // Only non-null values are stored, so an absent option leaves any system-property default
        // visible.
        if(value != null) {
          props.put(optionName, value);
        }
      }
    }

    return props;
  }

  public static void main(String[] args) throws Exception {
    Properties props = SchemaParser.processCommandLineArgs(args);
    printSchemaProperty(props);
  }
}
