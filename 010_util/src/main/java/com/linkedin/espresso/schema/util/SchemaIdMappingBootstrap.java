/*
 * Rebuilds schema-id mappings from the schema files under a root, working against either ZooKeeper
 * or the local file system as the mode option picks. main opens two property stores: one rooted at
 * the schema root for reading schemata, and one at schemaRoot/schema_id_mapping for the mappings.
 * For the db namespace and then the table namespace, it removes that namespace's existing entry,
 * lists the schema keys, drops Subversion metadata entries, and sorts the rest. It then requests
 * an id for each key from SchemaIdMappingStore, with the create flag set to true, in that sorted
 * order.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceSerializer;
import com.linkedin.espresso.schema.SchemaIdMappingStore;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreFactory;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generate schema_id_mapping under /${schemaRoot}/schema_id_mapping from /${schemaRoot}/schemata directory
 *
 */
public class SchemaIdMappingBootstrap {
  public static final Logger logger = Logger.getLogger(SchemaIdMappingBootstrap.class);

  public static final String mode = "mode";
  public static final String zkServerAddress = "zkSvr";
  public static final String schemaRoot = "schemaRoot";
  public static final String help = "help";

  /**
   * OptionBuilder keeps static state between calls, so this method is synchronized to keep two of
   * its own callers from mixing chains.
   */
  private static synchronized Options constructCommandLineOptions() {
    Option helpOption = OptionBuilder.withLongOpt(help).withDescription("Prints command-line options info").create();

    Option bootstrapModeOption =
        OptionBuilder.withLongOpt(mode).withDescription("Provide mode: zookeeper-based (zk) or file-based (file) schema registry").create();
    bootstrapModeOption.setArgs(1);
    // Because mode and schemaRoot are marked required, a missing one makes parse throw. The catch
    // below then prints usage and exits with status 1.
    bootstrapModeOption.setRequired(true);
    bootstrapModeOption.setArgName("Bootstrap mode: zk or file (Required)");

    Option zkServerOption =
        OptionBuilder.withLongOpt(zkServerAddress).withDescription("Provide zookeeper server address").create();
    zkServerOption.setArgs(1);
    zkServerOption.setArgName("ZookeeperServerAddress (Optional)");

    Option schemaRootOption = OptionBuilder.withLongOpt(schemaRoot).withDescription("Provide schema root dir").create();
    schemaRootOption.setArgs(1);
    schemaRootOption.setRequired(true);
    schemaRootOption.setArgName("Schema root dir (Required)");

    Options options = new Options();
    options.addOption(helpOption);
    options.addOption(bootstrapModeOption);
    options.addOption(zkServerOption);
    options.addOption(schemaRootOption);

    return options;
  }

  public static void printUsage(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + SchemaIdMappingBootstrap.class.getName(), cliOptions);
  }

  /**
   * Returns the parsed command line or ends the process with status 1 after logging the error and
   * printing usage.
   */
  public static CommandLine processCommandLineArgs(String[] cliArgs)
      throws Exception {
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = constructCommandLineOptions();
    try {
      return cliParser.parse(cliOptions, cliArgs);
    } catch (ParseException pe) {
      logger.error("fail to parse command-line options:" + pe.toString());
      printUsage(cliOptions);
      System.exit(1);
    }

    return null;
  }

  public static void main(String[] args)
      throws Exception {
    logger.info("RUN at " + new Date(System.currentTimeMillis()));

    CommandLine cmd = processCommandLineArgs(args);
    String bootstrapMode = cmd.getOptionValue(mode);
    String zkAddr = cmd.getOptionValue(zkServerAddress);
    String schemaRootDir = cmd.getOptionValue(schemaRoot);

    // Only zk mode needs zkSvr; file mode ignores it.
    if (bootstrapMode.equals("zk") && zkAddr == null) {
      logger.error("zookeeper server address is required in zk mode");
      System.exit(1);
    }

    PropertyStore<Resource> schemaStore = null;
    PropertyStore<ZNRecord> store = null;

    // In both modes the mapping store sits in the schema_id_mapping child of the schema root, next
    // to the schemata tree that the other store reads.
    if (bootstrapMode.equals("zk")) {
      PropertySerializer<Resource> serializer = new ResourceSerializer.PropertyResourceSerializer();
      schemaStore = PropertyStoreFactory.getZKPropertyStore(zkAddr, serializer, schemaRootDir);

      store = PropertyStoreFactory.getZKPropertyStore(zkAddr, new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
          schemaRootDir + "/" + "schema_id_mapping");
    } else if (bootstrapMode.equals("file")) {
      schemaStore = new FilePropertyStore<Resource>(new ResourceSerializer.PropertyResourceSerializer(),
          schemaRootDir, new PropertyJsonComparator<Resource>(Resource.class));

      store = new FilePropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
          schemaRootDir + "/" + "schema_id_mapping", new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
    }
    else {
      // Any mode other than "zk" or "file" exits with status 1 before either store is used.
      logger.error("unsupport mode:" + bootstrapMode);
      System.exit(1);
    }

    // The db namespace is processed before table, each from its own schemata subdirectory.
    bootstrapSchemaIdMapping(bootstrapMode, schemaStore, store, "db", "/schemata/db");
    bootstrapSchemaIdMapping(bootstrapMode, schemaStore, store, "table", "/schemata/table");

    logger.info("END at " + new Date(System.currentTimeMillis()));
  }
  
  private static void bootstrapSchemaIdMapping(String bootstrapMode, PropertyStore<Resource> schemaStore, PropertyStore<ZNRecord> store, String namespace, String schemaPath) throws Exception {
    // The namespace entry is removed from the mapping store first, so the mapping for this
    // namespace is built again from the current schema keys.
    store.removeProperty(namespace);
    SchemaIdMappingStore mappingStore = new SchemaIdMappingStore(store);

    List<String> keys = schemaStore.getPropertyNames(schemaPath);
    Iterator<String> iter = keys.iterator();
    while (iter.hasNext()) {
      String eachKey = iter.next();
      // Any key containing "/.svn" is dropped. Removing through the iterator keeps the traversal
      // of the list valid.
      if (eachKey.indexOf("/.svn") != -1) {
        iter.remove();
      }
    }
    // Sorts in natural String order, which is lexicographic, so "10" sorts before "9". Ids are
    // therefore requested in that order.
    Collections.sort(keys, new Comparator<String>()
    {
      @Override
      public int compare(String o1, String o2) {
        return o1.compareTo(o2);
      }
    });

    logger.info(namespace + " keys(" + keys.size() + "):" + keys);

    for (String key : keys) {
      // Keeps only the text before the first '.', so "Member.json" is requested as "Member". Two
      // files that differ only after their first dot map to the same key.
      key = StringUtils.split(key, '.')[0];
      mappingStore.getIdForSchemaKey(key, namespace, true);
    }
  }
}
