/*
 * Uploads, replaces or deletes Espresso schemas (database, table and document) by syncing a local
 * schema directory into a destination store, driven from the command line. Command-line flags
 * become Properties that fall back to JVM system properties. Those are turned into a validated
 * Config through Builder, and main then runs one or two SchemaTool.syncSchema passes chosen by
 * SyncMethod. syncSchema(Config) is a second path: it reads the source through a file-based
 * registry and writes into either a ZooKeeper registry or an HTTP schema store. On that path
 * syncSchemaStores first collects every matching schema through a listener, then uploadSchemas
 * walks the collected maps once per StoreOperation, in the order database, documents, tables.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.oldclient.impl.EspressoClient;
import com.linkedin.espresso.oldclient.impl.EspressoClientInterface;
import com.linkedin.espresso.oldclient.impl.HttpSchemaStore;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.SchemaStore;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.MutableTableSchema;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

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

public class SchemaLoaderUtil {
  /**
   * Chooses, for one pass of uploadSchemas, whether each collected schema is removed from the
   * destination by name and version or written to it.
   */
  public enum StoreOperation {
    DELETE,
    CREATE;
  }

  private static final Logger LOG = Logger.getLogger(SchemaLoaderUtil.class);
  /**
   * Mode strings handed to SchemaRegistry.Config: the ZooKeeper mode is used for the destination
   * registry and the file mode for the source registry.
   */
  private static final String SCHEMA_REGISTRY_ZK_MODE = "zk";
  private static final String SCHEMA_REGISTRY_FILE_MODE = "file";

  /**
   * These three options also have a one-character form; the upload options further down are
   * long-only.
   */
  public static final String HELP_OPT_LONG_NAME = "help";
  public static final char HELP_OPT_CHAR = 'h';
  public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public static final char LOG4J_PROPS_OPT_CHAR = 'l';
  public static final String DEBUG_OPT_LONG_NAME = "debug";
  public static final char DEBUG_OPT_CHAR = 'd';

  /**
   * The long names double as the Properties keys that processCommandLineArgs fills and
   * getConfigFromProperties reads. Renaming one changes both the flag and the -D system property
   * it falls back to.
   */
  public static final String UPLOAD_DB_OPT_LONG_NAME = "upload-db-regex";
  private static final String UPLOAD_DB_ALIAS_OPT_LONG_NAME = "upload-db-alias";
  public static final String SCHEMA_SRC_OPT_LONG_NAME = "schema-src-root";
  public static final String SCHEMA_DST_OPT_LONG_NAME = "schema-dst-root";
  public static final String ZK_ADDRESS_OPT_LONG_NAME = "zk-address";
  public static final String ESPRESSO_ADDRESS_OPT_LONG_NAME = "espresso-address";
  public static final String CLUSTER_NAME_OPT_LONG_NAME = "cluster-name";
  private static final String SYNC_METHOD_OPT_LONG_NAME = "sync-method";
  /**
   * The num-partitions flag feeds the bucket count held in Config.
   */
  private static final String NUM_BUCKETS_OPT_LONG_NAME = "num-partitions";

  public static Builder configBuilder() {
    return new Builder();
  }

  /**
   * Different methods of syncing schemas
   * UPDATE : simply create new versions of schemas based on src
   * RECREATE : Delete schema versions in espresso and then create them from src
   * DELETE : Delete schema versions from espresso using src as the guide
   */
  public enum SyncMethod {
    UPDATE,
    RECREATE,
    DELETE
  }

  /**
   * Holds the settings for one run. The constructors check nothing; validation happens only in
   * Builder.build, so a Config made directly can hold any combination.
   */
  public static class Config {
    private final String _schemaSrcRootDirectory;
    private final String _schemaDstRootDirectory;
    private final String _zkAddress;
    private final String _uploadDbRegex;
    private final String _uploadDbAlias;
    private final String _espressoAddress;
    private final SyncMethod _syncMethod;
    private final int _numBuckets;

    public Config(String schemaSrcRootDirectory,
                  String schemaDstRootDirectory,
                  String zkAddress,
                  String uploadDbRegex,
                  String uploadDbAlias,
                  String espressoAddress,
                  SyncMethod syncMethod,
                  int numBuckets) {
      _schemaSrcRootDirectory = schemaSrcRootDirectory;
      _schemaDstRootDirectory = schemaDstRootDirectory;
      _zkAddress = zkAddress;
      _uploadDbRegex = uploadDbRegex;
      _uploadDbAlias = uploadDbAlias;
      _espressoAddress = espressoAddress;
      _syncMethod = syncMethod;
      _numBuckets = numBuckets;
    }

    /**
     * Defaults are the regex string "*", a local Espresso address, the UPDATE method and -1
     * buckets, with no source, destination or ZooKeeper setting.
     */
    public Config() {
      _schemaSrcRootDirectory = null;
      _schemaDstRootDirectory = null;
      _zkAddress = null;
      _uploadDbRegex = "*";
      _uploadDbAlias = null;
      _espressoAddress = "localhost:12918";
      _syncMethod = SyncMethod.UPDATE;
      // -1 means no bucket override: uploadSchemas calls setNumBuckets only when the value is not
      // -1, and main passes the value to SchemaTool as it is.
      _numBuckets = -1;
    }

    public String getSchemaSrcRootDirectory() {
      return _schemaSrcRootDirectory;
    }

    public String getSchemaDstRootDirectory() {
      return _schemaDstRootDirectory;
    }

    public String getZkAddress() {
      return _zkAddress;
    }

    public String getUploadDbRegex() {
      return _uploadDbRegex;
    }

    public String getUploadDbAlias() {
      return _uploadDbAlias;
    }

    public String getEspressoAddress() {
      return _espressoAddress;
    }

    public SyncMethod getSyncMethod() {
      return _syncMethod;
    }

    public int getNumBuckets() {
      return _numBuckets;
    }
  }

  /**
   * Collects raw string settings and validates them in build. Unlike the no-argument Config, it
   * starts with no Espresso address, no regex and no sync method.
   */
  public static class Builder {
    private String _schemaSrcRootDirectory;
    private String _schemaDstRootDirectory;
    private String _zkAddress;
    private String _uploadDbRegex;
    private String _uploadDbAlias;
    private String _espressoAddress;
    private String _syncMethod;
    /**
     * Starts at the same -1 sentinel as Config, so bucket counts stay unchanged unless
     * setNumBuckets is called.
     */
    private int _numBuckets = -1;

    public Builder() {}

    /**
     * Throws InvalidConfigException when the source root is missing, when neither a ZooKeeper nor
     * an Espresso address is set, or when the sync method is absent or unknown. Other fields,
     * including the destination root and the regex, may stay null.
     */
    public Config build() throws InvalidConfigException {
      if (_schemaSrcRootDirectory == null)
        throw new InvalidConfigException("schema src root directory cannot be null");
      if (_zkAddress == null && _espressoAddress == null)
        throw new InvalidConfigException("Zk address and Espresso address both cannot be null");


      SyncMethod syncMethod = null;
      try {
        // The text is upper-cased first, so "recreate" gives RECREATE. A null method makes
        // toUpperCase throw NullPointerException and an unknown name makes valueOf throw
        // IllegalArgumentException; both are caught below and reported with the list of valid
        // names.
        syncMethod = SyncMethod.valueOf(_syncMethod.toUpperCase());
      } catch (Exception e) {
        throw new InvalidConfigException("SyncMethod " + _syncMethod + " is not one of " + Arrays.toString(SyncMethod.values()));
      }

      return new Config(_schemaSrcRootDirectory,
                        _schemaDstRootDirectory,
                        _zkAddress,
                        _uploadDbRegex,
                        _uploadDbAlias,
                        _espressoAddress,
                        syncMethod,
                        _numBuckets);
    }

    public Builder setSchemaSrcRootDirectory(String schemaSrcRootDirectory) {
      _schemaSrcRootDirectory = schemaSrcRootDirectory;
      return this;
    }

    public Builder setSchemaDstRootDirectory(String schemaDstRootDirectory) {
      _schemaDstRootDirectory = schemaDstRootDirectory;
      return this;
    }

    public Builder setZkAddress(String zkAddress) {
      _zkAddress = zkAddress;
      return this;
    }

    public Builder setUploadDbRegex(String uploadDbRegex) {
      _uploadDbRegex = uploadDbRegex;
      return this;
    }

    public Builder setUploadDbAlias(String uploadDbAlias) {
      _uploadDbAlias = uploadDbAlias;
      return this;
    }

    public Builder setEspressoAddress(String espressoAddress) {
      _espressoAddress = espressoAddress;
      return this;
    }

    public Builder setSyncMethod(String syncMethod) {
      _syncMethod = syncMethod;
      return this;
    }

    /**
     * Returns void rather than the builder, so it cannot sit in a setter chain and must be called
     * on its own, as getConfigFromProperties does.
     */
    public void setNumBuckets(int numBuckets) {
      _numBuckets = numBuckets;
    }
  }

  /**
   *
   * @return CLI Options for the schema loader tool
   */
  private static Options constructCommandLineOptions() {
    // OptionBuilder keeps its settings in static fields that each create call consumes and resets.
    // Each option's withX calls must therefore end with its own create before the next option
    // starts, and this method must not run at the same time as other OptionBuilder users.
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

    OptionBuilder.withLongOpt(UPLOAD_DB_OPT_LONG_NAME);
    OptionBuilder.withDescription("Database to upload");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("uploadDb");
    // create() with no character makes this option and the ones after it long-only, so they are
    // given as --upload-db-regex and so on.
    Option uploadDbOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(UPLOAD_DB_ALIAS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Aliased name for the new database");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("uploadDbAlias");
    Option uploadDbAliasOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(SCHEMA_SRC_OPT_LONG_NAME);
    OptionBuilder.withDescription("Local root directory to upload from");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("schemaSrcRoot");
    Option schemaSrcOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(SCHEMA_DST_OPT_LONG_NAME);
    OptionBuilder.withDescription("Root ZooKeeper schema directory to upload to when using --zk-address");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("schemaDstRoot");
    Option schemaDstOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(ZK_ADDRESS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Upload directly to ZK at this address (using --espresso-address is safer)");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("host:port");
    Option zkAddressOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(ESPRESSO_ADDRESS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Upload using Espresso Router/Storage-node at this address (safer than using --zk-address)");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("host:port");
    Option espressoAddressOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(SYNC_METHOD_OPT_LONG_NAME);
    OptionBuilder.withDescription("Sync method to use : one of " + Arrays.toString(SyncMethod.values()));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("method");
    Option syncMethodOption = OptionBuilder.create();

    OptionBuilder.withLongOpt(NUM_BUCKETS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Number of partitions to use");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("numPartitions");
    Option numBucketsOptions = OptionBuilder.create();

    Options options = new org.apache.commons.cli.Options();
    options.addOption(helpOption);
    options.addOption(log4jPropsOption);
    options.addOption(debugPropsOption);
    options.addOption(uploadDbOption);
    options.addOption(uploadDbAliasOption);
    options.addOption(numBucketsOptions);
    options.addOption(schemaSrcOption);
    options.addOption(schemaDstOption);
    options.addOption(zkAddressOption);
    options.addOption(espressoAddressOption);
    options.addOption(syncMethodOption);

    return options;
  }

  /**
   * Reads the whole source registry into in-memory maps, applies the sync method to dstStore and
   * returns the collected database schemas keyed by name; after a rename the map also holds an
   * entry under the alias. uploadDb is a regular expression that String.matches checks against the
   * full database name, and null selects every database. For example "member.*" selects memberdb,
   * but "member" does not.
   */
  public static Map<String, DBSchemaImpl> syncSchemaStores(final EspressoSchemaRegistry srcRegistry,
                                                           SchemaStore dstStore,
                                                           SyncMethod syncMethod,
                                                           final String uploadDb,
                                                           final String uploadDbAlias,
                                                           final int numBuckets)
      throws Exception {
    // Atomic holders let the anonymous listener below update the counts; the maps are final
    // because the listener captures them as well.
    final AtomicInteger srcSchemaCounter = new AtomicInteger();
    final AtomicInteger dstUpdateCounter = new AtomicInteger();
    final Map<String, DBSchemaImpl> dbSchemas = new HashMap<String, DBSchemaImpl>();
    // Table schemas grouped by database name and then keyed by table name, so a second table with
    // the same name in one database replaces the first.
    final Map<String, Map<String, TableSchemaImpl>> dbTableSchemaMap = new HashMap<String, Map<String, TableSchemaImpl>>();
    // Document schemas grouped by database name and then by document name, each keeping a list of
    // every version seen so that uploadSchemas can sort them and send them in version order.
    final Map<String, Map<String, List<DocumentSchemaImpl>>> dbDocumentSchemaMap = new HashMap<String, Map<String, List<DocumentSchemaImpl>>>();
    srcRegistry.registerListener(new SchemaChangeListener() {
      @Override
      public void notifySchema(EspressoSchema schema) {
        // Counts every notification, including schemas the regex filters out and unrecognized
        // types, so the closing summary compares uploads against everything the source reported.
        srcSchemaCounter.addAndGet(1);
        if (schema instanceof DBSchemaImpl) {
          DBSchemaImpl dbSchema = (DBSchemaImpl) schema;
          System.out.println("uploadDb = " + uploadDb + " db = " + dbSchema.getName());
          // matches requires the whole name to fit the pattern; a pattern that only fits a
          // substring selects nothing.
          if (uploadDb == null || dbSchema.getName().matches(uploadDb)) {
            dbSchemas.put(dbSchema.getName(), dbSchema);
          }
        } else if (schema instanceof TableSchemaImpl) {
          TableSchemaImpl tabSchema = (TableSchemaImpl) schema;
          if (uploadDb == null || tabSchema.getDBName().matches(uploadDb)) {
            if (!dbTableSchemaMap.containsKey(tabSchema.getDBName()))
              dbTableSchemaMap.put(tabSchema.getDBName(), new HashMap<String, TableSchemaImpl>());
            dbTableSchemaMap.get(tabSchema.getDBName()).put(tabSchema.getName(), tabSchema);
          }
        } else if (schema instanceof DocumentSchemaImpl) {
          DocumentSchemaImpl docSchema = (DocumentSchemaImpl) schema;
          if (uploadDb == null || docSchema.getDbName().matches(uploadDb)) {
            if (!dbDocumentSchemaMap.containsKey(docSchema.getDbName()))
              dbDocumentSchemaMap.put(docSchema.getDbName(), new HashMap<String, List<DocumentSchemaImpl>>());
            if (!dbDocumentSchemaMap.get(docSchema.getDbName()).containsKey(docSchema.getName())) {
              List<DocumentSchemaImpl> docSchemaList = new ArrayList<DocumentSchemaImpl>();
              dbDocumentSchemaMap.get(docSchema.getDbName()).put(docSchema.getName(), docSchemaList);
            }
            dbDocumentSchemaMap.get(docSchema.getDbName()).get(docSchema.getName()).add(docSchema);
          }
        } else {
          System.err.println("unrecognized schema type");
        }
      }

      // Deletion notices from the source are ignored; only schemas announced as present take part
      // in the sync.
      @Override
      public void notifyDeleteSchema(EspressoSchema schema) {
      }
    });
    // The maps are read only after shutdownSynchronously returns, so from that point the collected
    // set is treated as complete.
    srcRegistry.start();
    srcRegistry.shutdownSynchronously();

    // RECREATE runs a full delete pass and then a full create pass over the same maps; UPDATE and
    // DELETE run one pass each.
    switch (syncMethod) {
    case RECREATE:
      uploadSchemas(dstStore,
                    uploadDb,
                    uploadDbAlias,
                    numBuckets,
                    dstUpdateCounter,
                    dbSchemas,
                    dbTableSchemaMap,
                    dbDocumentSchemaMap,
                    StoreOperation.DELETE);
      // This pass reuses dbSchemas after the delete pass may have added an alias entry.
      // uploadSchemas skips that entry, so the alias is not processed twice.
      uploadSchemas(dstStore,
                    uploadDb,
                    uploadDbAlias,
                    numBuckets,
                    dstUpdateCounter,
                    dbSchemas,
                    dbTableSchemaMap,
                    dbDocumentSchemaMap,
                    StoreOperation.CREATE);
      break;
    case DELETE:
      uploadSchemas(dstStore,
                    uploadDb,
                    uploadDbAlias,
                    numBuckets,
                    dstUpdateCounter,
                    dbSchemas,
                    dbTableSchemaMap,
                    dbDocumentSchemaMap,
                    StoreOperation.DELETE);
      break;
    case UPDATE:
      uploadSchemas(dstStore,
                    uploadDb,
                    uploadDbAlias,
                    numBuckets,
                    dstUpdateCounter,
                    dbSchemas,
                    dbTableSchemaMap,
                    dbDocumentSchemaMap,
                    StoreOperation.CREATE);
      break;
    }

    // With RECREATE the first number counts both passes: one database with two document versions
    // and one table makes 4 calls per pass, so the output reads "Synced 8 schemas out of 4".
    System.out.println("Synced " + dstUpdateCounter.get() + " schemas out of " + srcSchemaCounter.get());

    return dbSchemas;
  }

  /**
   * Applies one StoreOperation to each collected database in this order: the database schema, then
   * its document versions sorted oldest first, then its tables. Each store call adds one to
   * dstUpdateCounter. With an alias, every schema is renamed before its call, while lookups into
   * the document and table maps still use the source name.
   */
  private static void uploadSchemas(SchemaStore dstStore,
                                    final String uploadDb,
                                    final String uploadDbAlias,
                                    final int numBuckets,
                                    final AtomicInteger dstUpdateCounter,
                                    Map<String, DBSchemaImpl> dbSchemas,
                                    Map<String, Map<String, TableSchemaImpl>> dbTableSchemaMap,
                                    Map<String, Map<String, List<DocumentSchemaImpl>>> dbDocumentSchemaMap,
                                    StoreOperation operation) throws Exception {
    try {
      // The alias is compared with the regex text itself, so an alias equal to the
      // --upload-db-regex string means no rename, and a null alias never renames.
      boolean needToSwitchDbName = (uploadDbAlias != null && !uploadDbAlias.equals(uploadDb));

      // Iterates over a copy of the keys because the loop puts alias entries into dbSchemas;
      // iterating the live key set would throw ConcurrentModificationException.
      for (String dbName : new ArrayList<String>(dbSchemas.keySet())) {
        // Skips an entry already named as the alias, such as one added by the delete pass in
        // RECREATE, so renamed schemas are not sent a second time.
        if (needToSwitchDbName && dbName.equals(uploadDbAlias)) {
          continue;
        }
        DBSchemaImpl dbSchema = dbSchemas.get(dbName);

        // Each matched database is renamed to the alias and stored under it; when several
        // databases match, the alias entry ends up holding the last one processed.
        if (needToSwitchDbName) {
          dbSchema = dbSchema.switchDbName(uploadDbAlias);
          dbSchemas.put(uploadDbAlias, dbSchema);
        }

        // -1 leaves the bucket count as the source has it; any other value, including 0, is passed
        // to setNumBuckets.
        if (numBuckets != -1) {
          dbSchema = dbSchema.setNumBuckets(numBuckets);
        }

        switch (operation) {
        case DELETE:
          // Deletes by name and version, so only the exact version read from the source is removed
          // from the destination.
          dstStore.deleteDBSchema(dbSchema.getName(), dbSchema.getVersion());
          break;
        case CREATE:
          dstStore.createDBSchema(dbSchema);
          break;
        }

        dstUpdateCounter.addAndGet(1);

        // Looked up under the source name even after a rename, because the maps were built from
        // source names.
        Map<String, List<DocumentSchemaImpl>> docSchemaMap = dbDocumentSchemaMap.get(dbName);
        if (docSchemaMap == null) {
          LOG.warn("DB " + dbName + " does not have corresponding document");
          // Moves straight on to the next database.
          continue;
        }

        for (Map.Entry<String, List<DocumentSchemaImpl>> docEntry : docSchemaMap.entrySet()) {
          List<DocumentSchemaImpl> documentSchemas = docEntry.getValue();
          // Sorts the shared list in place by ascending version, so for versions 3, 1, 2 the store
          // sees 1, 2, 3 in both the delete and the create pass.
          Collections.sort(documentSchemas, new Comparator<DocumentSchemaImpl>() {
            @Override
            public int compare(DocumentSchemaImpl schema1, DocumentSchemaImpl schema2) {
              return schema1.getVersion() - schema2.getVersion();
            }
          });
          for (DocumentSchemaImpl docSchema : documentSchemas) {
            // Renames each document version to the alias before the store call, matching the
            // database schema sent above.
            if (needToSwitchDbName)
              docSchema = docSchema.switchDbName(uploadDbAlias);

            switch (operation) {
            case DELETE:
              dstStore.deleteDocumentSchema(docSchema.getDbName(), docSchema.getName(), docSchema.getVersion());
              break;
            case CREATE:
              dstStore.createDocumentSchema(docSchema);
              break;
            }

            dstUpdateCounter.incrementAndGet();
          }
        }

        Map<String, TableSchemaImpl> tableSchemaMap = dbTableSchemaMap.get(dbName);
        if (tableSchemaMap == null) {
          LOG.warn("DB " + dbName + " does not have corresponding tables");
          continue;
        }

        for (Map.Entry<String, TableSchemaImpl> tableEntry : tableSchemaMap.entrySet()) {
          TableSchemaImpl tableSchema = tableEntry.getValue();
          if (needToSwitchDbName) {
            // Tables are renamed through their mutable form: switchDatabase on the
            // MutableTableSchema, then a new TableSchemaImpl built from the result.
            MutableTableSchema mutableSchema = tableEntry.getValue().getMutableTableSchema();
            MutableTableSchema convertedSchema = mutableSchema.switchDatabase(uploadDbAlias);
            tableSchema = TableSchemaImpl.fromMutableTableSchema(convertedSchema);
          }

          switch (operation) {
          case DELETE:
            dstStore.deleteTableSchema(tableSchema.getDBName(), tableSchema.getName(), tableSchema.getVersion());
            break;
          case CREATE:
            dstStore.createTableSchema(tableSchema);
            break;
          }

          dstUpdateCounter.incrementAndGet();
        }
      }
    } catch (Exception e) {
      // Logs and rethrows the same exception, so the caller still fails; store calls made before
      // the failure are not undone here.
      LOG.error(e);
      LOG.error("SchemaUpload failed. This is not good");
      throw e;
    }
  }

  private static void printCliHelp(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    // Usage is printed at a width of 120 characters, under a header that names the two destination
    // choices.
    helpFormatter.setWidth(120);
    helpFormatter.printHelp("java " + SchemaLoaderUtil.class.getName() + " [options]",
                            "This tool can upload schemas to an Espresso cluster or directly to ZooKeeper.\n"
                                + "Use either --espresso-address or --zk-address.",
                            cliOptions,
                            "");
  }

  /**
   * Copies each known key that is present into a Builder and lets build validate the result;
   * absent keys keep the builder's defaults. A num-partitions value that is not an integer raises
   * RuntimeException rather than InvalidConfigException, so main does not print help for it.
   */
  private static Config getConfigFromProperties(Properties props) throws InvalidConfigException {
    Builder builder = configBuilder();

    String schemaSrcRootDirectory = props.getProperty(SCHEMA_SRC_OPT_LONG_NAME);
    if (schemaSrcRootDirectory != null) {
      builder.setSchemaSrcRootDirectory(schemaSrcRootDirectory);
    }
    String zkAddress = props.getProperty(ZK_ADDRESS_OPT_LONG_NAME);
    if (zkAddress != null) {
      builder.setZkAddress(zkAddress);
    }
    String schemaDstRootDirectory = props.getProperty(SCHEMA_DST_OPT_LONG_NAME);
    if (schemaDstRootDirectory != null) {
      builder.setSchemaDstRootDirectory(schemaDstRootDirectory);
    }
    String uploadDb = props.getProperty(UPLOAD_DB_OPT_LONG_NAME);
    if (uploadDb != null) {
      builder.setUploadDbRegex(uploadDb);
    }
    String numBucketsStr = props.getProperty(NUM_BUCKETS_OPT_LONG_NAME);
    if (numBucketsStr != null) {
      try {
        int numBuckets = Integer.parseInt(numBucketsStr);
        builder.setNumBuckets(numBuckets);
      } catch (Exception e) {
        throw new RuntimeException("Number of partitions needs to be a number", e);
      }
    }

    String uploadDbAlias = props.getProperty(UPLOAD_DB_ALIAS_OPT_LONG_NAME);
    if (uploadDbAlias != null) {
      builder.setUploadDbAlias(uploadDbAlias);
    }
    String espressoAddress = props.getProperty(ESPRESSO_ADDRESS_OPT_LONG_NAME);
    if (espressoAddress != null) {
      builder.setEspressoAddress(espressoAddress);
    }

    String syncMethod = props.getProperty(SYNC_METHOD_OPT_LONG_NAME);
    if (syncMethod != null) {
      builder.setSyncMethod(syncMethod);
    }

    return builder.build();
  }

  /**
   * Parses the flags, sets up log4j and returns Properties holding the value of each listed option
   * that was given. A parse error prints help and exits the JVM with status 1, and -h exits with
   * status 0, so a caller sees a return only on a normal run.
   */
  public static Properties processCommandLineArgs(String[] cliArgs) throws IOException {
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

    // A -l file configures log4j from that properties file; otherwise BasicConfigurator sets up
    // console logging with default settings.
    if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR)) {
      String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
      PropertyConfigurator.configure(log4jPropFile);
      LOG.info("Using custom logging settings from file " + log4jPropFile);
    } else {
      BasicConfigurator.configure();
      LOG.info("Using default logging settings");
    }

    if (cmd.hasOption(DEBUG_OPT_CHAR)) {
      // Set after the configuration above so that a root level from the properties file does not
      // replace the debug level.
      Logger.getRootLogger().setLevel(Level.DEBUG);
    }

    // System properties serve as defaults, so getProperty finds a key set with -D when the flag is
    // absent, and a flag given on the command line takes precedence over it.
    Properties props = new Properties(System.getProperties());
    String[] options = { UPLOAD_DB_OPT_LONG_NAME,
                         UPLOAD_DB_ALIAS_OPT_LONG_NAME,
                         NUM_BUCKETS_OPT_LONG_NAME,
                         ZK_ADDRESS_OPT_LONG_NAME,
                         SCHEMA_SRC_OPT_LONG_NAME,
                         SCHEMA_DST_OPT_LONG_NAME,
                         ESPRESSO_ADDRESS_OPT_LONG_NAME,
                         CLUSTER_NAME_OPT_LONG_NAME,
                         SYNC_METHOD_OPT_LONG_NAME };

    for (String option : options) {
      if (cmd.hasOption(option)) {
        String value = cmd.getOptionValue(option);
        props.put(option, value);
      }
    }
    return props;
  }

  /**
   * Validates the settings, then runs SchemaTool once for UPDATE or DELETE and twice for RECREATE.
   * Only InvalidConfigException is caught and turned into an error message plus help; other
   * failures, such as a malformed URI, leave main as an exception.
   */
  public static void main(String[] args) throws Exception {
    try {
      Properties props = processCommandLineArgs(args);
      Config config = getConfigFromProperties(props);

      String uriPrefix = "";
      if (config.getEspressoAddress() != null) {
        uriPrefix = "http://" + config.getEspressoAddress() + "/";
      } else if (config.getZkAddress() != null) {
        uriPrefix = "zk://" + config.getZkAddress() + "/";
      } else {
        uriPrefix = "file://";
      }

      SchemaTool.Builder builder;
      switch (config.getSyncMethod()) {
      // RECREATE first deletes by naming the destination itself as the source, with delete on and
      // sync off. It then uploads from the local root with sync on and the bucket override.
      case RECREATE:
        builder = SchemaTool.configBuilder();
        builder.setDbAlias(config.getUploadDbAlias())
               .setDbName(config.getUploadDbRegex())
               .setSourceSchemaURI(URI.create(uriPrefix + config.getSchemaDstRootDirectory()))
               .setDelete(true)
               .setSync(false);
        SchemaTool.syncSchema(builder.build());

        builder = SchemaTool.configBuilder();
        // The local source root is used as a URI string exactly as given; URI.create throws
        // IllegalArgumentException when its syntax is invalid.
        builder.setDbAlias(config.getUploadDbAlias())
               .setDbName(config.getUploadDbRegex())
               .setSourceSchemaURI(URI.create(config.getSchemaSrcRootDirectory()))
               .setDstSchemaURI(URI.create(uriPrefix + config.getSchemaDstRootDirectory()))
               .setNumBuckets(config.getNumBuckets())
               .setDelete(false)
               .setSync(true);
        SchemaTool.syncSchema(builder.build());
        break;
      // DELETE runs only the deleting step, so no bucket count is passed.
      case DELETE:
        builder = SchemaTool.configBuilder();
        builder.setDbAlias(config.getUploadDbAlias())
               .setDbName(config.getUploadDbRegex())
               .setSourceSchemaURI(URI.create(uriPrefix + config.getSchemaDstRootDirectory()))
               .setDelete(true)
               .setSync(false);
        SchemaTool.syncSchema(builder.build());
        break;
      // UPDATE runs only the upload step, reading from the local root and writing to the
      // destination URI built above.
      case UPDATE:
        builder = SchemaTool.configBuilder();
        builder.setDbAlias(config.getUploadDbAlias())
               .setDbName(config.getUploadDbRegex())
               .setSourceSchemaURI(URI.create(config.getSchemaSrcRootDirectory()))
               .setDstSchemaURI(URI.create(uriPrefix + config.getSchemaDstRootDirectory()))
               .setNumBuckets(config.getNumBuckets())
               .setDelete(false)
               .setSync(true);
        SchemaTool.syncSchema(builder.build());
        break;

      }
    } catch (InvalidConfigException ex) {
      System.err.println("Error: " + ex.getMessage());
      Options cliOptions = constructCommandLineOptions();
      printCliHelp(cliOptions);
    }
  }

  /**
   * Runs the sync in process. The local root is read through a file-mode registry and synced into
   * a ZooKeeper registry when a ZooKeeper address is set, otherwise into an HTTP schema store
   * reached through an Espresso client. Here ZooKeeper takes precedence, the reverse of the URI
   * choice in main. Returns the map built by syncSchemaStores.
   */
  public static Map<String, DBSchemaImpl> syncSchema(Config config) throws InvalidConfigException, Exception {
    Map<String, DBSchemaImpl> dbSchemas = null;
    SchemaRegistry.Config fbsrConfig = new SchemaRegistry.Config();
    fbsrConfig.setRootSchemaNamespace(config.getSchemaSrcRootDirectory());
    fbsrConfig.setMode(SCHEMA_REGISTRY_FILE_MODE);
    EspressoSchemaRegistry fileBasedSchemaRegistry =
        SchemaRegistryFactory.getFileBasedSchemaRegistry(fbsrConfig.build());

    if (config.getZkAddress() != null) {
      SchemaRegistry.Config zkConfig = new SchemaRegistry.Config();
      zkConfig.setRootSchemaNamespace(config.getSchemaDstRootDirectory());
      zkConfig.setMode(SCHEMA_REGISTRY_ZK_MODE);
      zkConfig.setZkAddress(config.getZkAddress());
      EspressoSchemaRegistry zkBasedSchemaRegistry =
          SchemaRegistryFactory.getZKBasedSchemaRegistry(zkConfig.build());
      // The destination registry is started before the sync and shut down in the finally block,
      // even when the sync throws.
      zkBasedSchemaRegistry.start();
      try {
        dbSchemas =
            syncSchemaStores(fileBasedSchemaRegistry,
                             zkBasedSchemaRegistry,
                             config.getSyncMethod(),
                             config.getUploadDbRegex(),
                             config.getUploadDbAlias(),
                             config.getNumBuckets());
      } finally {
        zkBasedSchemaRegistry.shutdownSynchronously();
      }
    } else {
      // The client is limited to a single connection and is shut down in the finally block whether
      // or not the sync succeeds.
      EspressoClient.Config clientConfig = new EspressoClient.Config();
      clientConfig.setServerAddr(config.getEspressoAddress());
      clientConfig.setMaxConnections(1);
      clientConfig.setReadTimeoutMs(-1L);
      EspressoClientInterface espressoClient = new EspressoClient(clientConfig.build());
      HttpSchemaStore httpSchemaStore = new HttpSchemaStore(espressoClient);
      try {
        dbSchemas =
            syncSchemaStores(fileBasedSchemaRegistry,
                             httpSchemaStore,
                             config.getSyncMethod(),
                             config.getUploadDbRegex(),
                             config.getUploadDbAlias(),
                             config.getNumBuckets());
      } finally {
        espressoClient.shutdown();
      }

    }
    return dbSchemas;
  }
}
