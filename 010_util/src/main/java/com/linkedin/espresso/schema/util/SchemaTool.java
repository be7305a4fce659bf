/*
 * Copies or deletes database, table and document schemas held in schema stores addressed by URIs,
 * driven from the command line. main hands the arguments to processCommandLineArgs, which sets up
 * log4j logging and the static _timeout and returns a Properties map keyed by option long names.
 * getConfigFromProperties turns that map into a Config through the Builder's checks, and
 * syncSchema runs it. syncSchema opens the source store, then either deletes from it
 * (deleteSchemas) or uploads from it into a destination store (uploadSchemas), and prints each
 * resource string those methods return. Config and Builder carry the same ten settings with the
 * same defaults.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaStore;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.MutableTableSchema;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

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

public class SchemaTool {
    private static final Logger LOG = Logger.getLogger(SchemaTool.class);

    /**
     * Each long option name is also the Properties key: processCommandLineArgs stores values under
     * getLongOpt() and getConfigFromProperties reads them back by the same constants, so renaming
     * one side alone silently drops that setting.
     */
    public static final String HELP_OPT_LONG_NAME = "help";
    public static final char   HELP_OPT_CHAR = 'h';

    public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
    public static final char   LOG4J_PROPS_OPT_CHAR = 'l';

    public static final String DEBUG_OPT_LONG_NAME = "debug";
    public static final char   DEBUG_OPT_CHAR      = 'd';

    public static final String INFO_OPT_LONG_NAME  = "info";
    public static final String DB_NAME_OPT_LONG_NAME = "db-name";
    private static final String DB_ALIAS_OPT_LONG_NAME = "db-alias";

    public static final String SRC_OPT_LONG_NAME = "src";
    public static final String DST_OPT_LONG_NAME = "dst";

    private static final String SYNC_METHOD_OPT_LONG_NAME = "sync";
    private static final String DELETE_METHOD_OPT_LONG_NAME = "delete";

    private static final String SKIP_DB_OPT_LONG_NAME = "skip-db";

    private static final String NUM_BUCKETS_OPT_LONG_NAME = "num-partitions";
    private static final String DOCUMENT_SCHEMA_LIST = "documents";
    private static final String TABLE_SCHEMA_LIST = "tables";

    private static final String TIMEOUT_OPT = "timeout";
    /**
     * Request timeout passed to every getSchemaRegistry call in syncSchema. It is static
     * process-wide state: it defaults to 120000, is overwritten by --timeout in
     * processCommandLineArgs, and syncSchema reads whatever value it holds when called.
     */
    private static int _timeout = 120000;

    public static Builder configBuilder() {
        return new Builder();
    }

    /**
     * Settings for one run, filled by Builder.build() or directly through the public constructors.
     * The fields are final, but the two sets are stored by reference, so a later
     * setDocumentSchemas or setTableSchemas on the same Builder clears and refills a set that an
     * already built Config also holds.
     */
    public static class Config {
        private final URI _sourceSchemaURI;
        private final URI _dstSchemaURI;
        private final String _dbName;
        private final String _dbAlias;
        private final boolean _delete;
        private final boolean _sync;
        private final boolean  _skipDB;
        /**
         * -1 means keep the source database's bucket count; uploadSchemas calls setNumBuckets only
         * for other values, and deleteSchemas never reads it.
         */
        private final int _numBuckets;
        /**
         * Names of schemas to act on. When both sets are empty every schema of the database is
         * processed; otherwise only the named ones, plus the document schema each named table
         * references.
         */
        private final Set<String> _documentSchemas;
        private final Set<String> _tableSchemas;


        /**
         * Stores its arguments without any of the checks that Builder.build() makes, so callers of
         * this constructor must keep the sync/delete and URI rules themselves.
         */
        public Config(URI sourceSchemaURI, URI dstSchemaURI, String dbName, String dbAlias, boolean delete, boolean sync,
                      boolean skipDB, int numBuckets, Set<String> documentSchemas, Set<String> tableSchemas) {
            _sourceSchemaURI = sourceSchemaURI;
            _dstSchemaURI = dstSchemaURI;
            _dbName = dbName;
            _dbAlias = dbAlias;
            _delete = delete;
            _sync = sync;
            _skipDB = skipDB;
            _numBuckets = numBuckets;
            _documentSchemas = documentSchemas;
            _tableSchemas = tableSchemas;
        }

        /**
         * Mirrors the Builder's defaults (sync on, no URIs, bucket count -1, empty selections) and
         * runs no validation.
         */
        public Config() {
            _sourceSchemaURI = null;
            _dstSchemaURI = null;
            _dbName = null;
            _dbAlias = null;
            _delete = false;
            _sync = true;
            _skipDB = false;
            _numBuckets = -1;
            _documentSchemas = new HashSet<String>();
            _tableSchemas = new HashSet<String>();
        }

        public URI getSourceSchemaURI() {
            return _sourceSchemaURI;
        }

        public URI getDstSchemaURI() {
            return _dstSchemaURI;
        }

        public String getDbName() {
            return _dbName;
        }

        public String getDbAlias() {
            return _dbAlias;
        }

        public boolean isSync() {
            return _sync;
        }

        public boolean isDelete() {
            return _delete;
        }

        public boolean isSkipDB() {
            return _skipDB;
        }

        public int getNumBuckets() {
            return _numBuckets;
        }

        public Set<String> getDocumentSchemas() {
            return _documentSchemas;
        }

        public Set<String> getTableSchemas() {
            return _tableSchemas;
        }
    }

    /**
     * Mutable collector for Config. Its defaults match Config(), and every setter returns this so
     * calls can be chained before build().
     */
    public static class Builder {
        private URI _sourceSchemaURI = null;
        private URI _dstSchemaURI = null;
        private String _dbName = null;
        private String _dbAlias = null;
        private boolean _delete = false;
        private boolean _sync = true;
        private boolean _skipDB = false;
        private int _numBuckets = -1;
        private Set<String> _documentSchemas = new HashSet<String>();
        private Set<String> _tableSchemas = new HashSet<String>();

        /**
         * Runs its checks in a fixed order and throws InvalidConfigException at the first rule
         * broken, so the message names only that rule. A valid result has exactly one of sync or
         * delete and a non-null, valid source URI. It has a valid destination URI when syncing and
         * none when deleting.
         */
        public Config build() throws InvalidConfigException {
            if (_delete && _sync) {
                throw new InvalidConfigException("Can only specify one of sync or delete");
            }

            if ( !_delete && !_sync) {
                throw new InvalidConfigException("One of sync or delete needs to be set");
            }

            if (_sourceSchemaURI == null) {
                throw new InvalidConfigException("schema src uri cannot be null");
            }

            if (_sourceSchemaURI != null) {
                try {
                    // Any exception from validateURI, checked or not, is wrapped so that callers
                    // see only InvalidConfigException.
                    URIBasedSchemaRegistryFactory.validateURI(_sourceSchemaURI);
                } catch (Exception e) {
                    throw new InvalidConfigException("Invalid schema uri " + _sourceSchemaURI, e);
                }
            }

            if (_dstSchemaURI != null) {
                try {
                    URIBasedSchemaRegistryFactory.validateURI(_dstSchemaURI);
                } catch (Exception e) {
                    throw new InvalidConfigException("Invalid schema uri " + _dstSchemaURI, e);
                }
            }

            // Delete acts only on the source store (see syncSchema), so a destination URI is
            // rejected. For example, --delete --src a --dst b fails here, while --sync --src a
            // without --dst fails at the next check.
            if (_delete && _dstSchemaURI != null) {
                throw new InvalidConfigException("You're trying to delete some schemas but "
                                                         + "giving me a non-null dst schema uri.");
            }

            if (_sync && _dstSchemaURI == null) {
                throw new InvalidConfigException("You're trying to sync some schemas but "
                                                         + "giving me a null dst schema uri.");
            }

            return new Config(_sourceSchemaURI, _dstSchemaURI, _dbName, _dbAlias, _delete, _sync, _skipDB, _numBuckets,
                    _documentSchemas, _tableSchemas);
        }

        public Builder setSourceSchemaURI(URI sourceSchemaURI) {
            _sourceSchemaURI = sourceSchemaURI;
            return this;
        }

        public Builder setDstSchemaURI(URI dstSchemaURI) {
            _dstSchemaURI = dstSchemaURI;
            return this;
        }

        public Builder setDbName(String uploadDbRegex) {
            _dbName = uploadDbRegex;
            return this;
        }
        public Builder setDbAlias(String uploadDbAlias) {
            _dbAlias = uploadDbAlias;
            return this;
        }
        public Builder setSync(boolean sync) {
            _sync = sync;
            return this;
        }

        public Builder setDelete(boolean delete) {
            _delete = delete;
            return this;
        }

        public boolean isSkipDB() {
            return _skipDB;
        }

        public Builder setSkipDB(boolean skipDB) {
            _skipDB = skipDB;
            return this;
        }

        public Builder setNumBuckets(int numBuckets) {
            _numBuckets = numBuckets;
            return  this;
        }

        /**
         * Splits on commas with no trimming and replaces any earlier selection. For example
         * "users,orders" gives {users, orders}, but "users, orders" keeps the leading space in "
         * orders", which then matches no schema name.
         */
        public Builder setDocumentSchemas(String documentSchemaList) {
            _documentSchemas.clear();
            _documentSchemas.addAll(Arrays.asList(documentSchemaList.split(",")));
            return this;
        }

        public Builder setTableSchemas(String tableSchemaList) {
            _tableSchemas.clear();
            _tableSchemas.addAll(Arrays.asList(tableSchemaList.split(",")));
            return this;
        }
    }

    /**
     * Create the command line option object
     * @return Options object
     */
    private static Options constructCommandLineOptions() {
        // OptionBuilder keeps its settings in static fields, which is why each chain carries this
        // suppression. Each create() call builds the Option from those fields and resets them, so
        // every chain must run to create() before the next one starts.
        @SuppressWarnings("static-access")
        Option helpOption = OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME)
                .withDescription("Prints command-line options info")
                .create(HELP_OPT_CHAR);

        @SuppressWarnings("static-access")
        Option log4jPropsOption = OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME)
                .withDescription("Log4j properties to use")
                .hasArg()
                .withArgName("property_file")
                .create(LOG4J_PROPS_OPT_CHAR);

        @SuppressWarnings("static-access")
        Option debugPropsOption = OptionBuilder.withLongOpt(DEBUG_OPT_LONG_NAME)
                .withDescription("Turns on debug level logging")
                .create(DEBUG_OPT_CHAR);

        @SuppressWarnings("static-access")
        Option infoLogOption = OptionBuilder.withLongOpt(INFO_OPT_LONG_NAME)
                .withDescription("Turns on info level logging")
                .create();

        @SuppressWarnings("static-access")
        Option uploadDbOption = OptionBuilder.withLongOpt(DB_NAME_OPT_LONG_NAME)
                .withDescription("Database name")
                .hasArg()
                .withArgName("dbName")
                .create();

        @SuppressWarnings("static-access")
        Option uploadDbAliasOption = OptionBuilder.withLongOpt(DB_ALIAS_OPT_LONG_NAME)
                .withDescription("Database name alias")
                .hasArg()
                .withArgName("dbAlias")
                .create();

        @SuppressWarnings("static-access")
        Option schemaSrcOption = OptionBuilder.withLongOpt(SRC_OPT_LONG_NAME)
                .withDescription("Source schema URI (e.g. " +
                                         "file:///tmp/espresso_schemas or http://localhost:12921)")
                .hasArg()
                .withArgName("schemaSrcURI")
                .create();

        @SuppressWarnings("static-access")
        Option schemaDstOption = OptionBuilder.withLongOpt(DST_OPT_LONG_NAME)
                .withDescription("Destination schema URI (e.g. " +
                                         "file:///tmp/espresso_schemas or http://localhost:12921)")
                .hasArg()
                .withArgName("schemaDstURI")
                .create();

        @SuppressWarnings("static-access")
        Option syncMethodOption = OptionBuilder.withLongOpt(SYNC_METHOD_OPT_LONG_NAME)
                .withDescription("sync schemas")
                .create();

        @SuppressWarnings("static-access")
        Option deleteMethodOption = OptionBuilder.withLongOpt(DELETE_METHOD_OPT_LONG_NAME)
                .withDescription("delete schemas")
                .create();

        @SuppressWarnings("static-access")
        Option skipDBOption = OptionBuilder.withLongOpt(SKIP_DB_OPT_LONG_NAME)
                .withDescription("When used will skip delete / upload of database schemas")
                .create();

        @SuppressWarnings("static-access")
        Option numBucketsOptions = OptionBuilder
                .withLongOpt(NUM_BUCKETS_OPT_LONG_NAME)
                .withDescription("Number of partitions to use")
                .hasArg()
                .withArgName("numPartitions")
                .create();

        // Its value is parsed as an int into _timeout by processCommandLineArgs; it never reaches
        // Config.
        @SuppressWarnings("static-access")
        Option timeoutOption = OptionBuilder
                .withLongOpt(TIMEOUT_OPT)
                .withDescription("X-ESPRESSO-Request-Timeout for client")
                .hasArg()
                .withArgName("timeout")
                .create();

        @SuppressWarnings("static-access")
        Option documentsOption = OptionBuilder
                .withLongOpt(DOCUMENT_SCHEMA_LIST)
                .withDescription("CSV list of document schemas")
                .hasArg()
                .withArgName("documents")
                .create();

        @SuppressWarnings("static-access")
        Option tablesOption = OptionBuilder
                .withLongOpt(TABLE_SCHEMA_LIST)
                .withDescription("CSV list of table schemas")
                .hasArg()
                .withArgName("tables")
                .create();



        // Parsing rejects any option not added here with a ParseException, which
        // processCommandLineArgs turns into a help print and exit code 1.
        Options options = new Options();
        options.addOption(helpOption);
        options.addOption(log4jPropsOption);
        options.addOption(debugPropsOption);
        options.addOption(infoLogOption);
        options.addOption(uploadDbOption);
        options.addOption(uploadDbAliasOption);
        options.addOption(schemaSrcOption);
        options.addOption(schemaDstOption);
        options.addOption(syncMethodOption);
        options.addOption(deleteMethodOption);
        options.addOption(skipDBOption);
        options.addOption(numBucketsOptions);
        options.addOption(timeoutOption);
        options.addOption(documentsOption);
        options.addOption(tablesOption);

        return options;
    }

    /**
     * Print help message pertaining to command-line options
     * @param cliOptions  CLI options
     */
    private static void printCliHelp(Options cliOptions) {
        HelpFormatter helpFormatter = new HelpFormatter();
        // The third argument asks HelpFormatter to generate the usage line from the options as
        // well as the option table.
        helpFormatter.printHelp("java " + SchemaTool.class.getName(), cliOptions, true);
    }

    private static Config getConfigFromProperties(Properties props) throws InvalidConfigException {
        Builder builder = SchemaTool.configBuilder();
        String schemaSrcRootDirectory = props.getProperty(SRC_OPT_LONG_NAME);
        if (schemaSrcRootDirectory != null) {
            // URI.create throws IllegalArgumentException on a malformed string. That is not an
            // InvalidConfigException, so main's catch does not turn it into a help print.
            URI schemaSourceURI = URI.create(schemaSrcRootDirectory);
            builder.setSourceSchemaURI(schemaSourceURI);
        }

        String schemaDstRootDirectory = props.getProperty(DST_OPT_LONG_NAME);
        if (schemaDstRootDirectory != null) {
            URI dstSchemaURI = URI.create(schemaDstRootDirectory);
            builder.setDstSchemaURI(dstSchemaURI);
        }

        String uploadDb = props.getProperty(DB_NAME_OPT_LONG_NAME);
        if (uploadDb != null) {
            builder.setDbName(uploadDb);
        }

        String uploadDbAlias = props.getProperty(DB_ALIAS_OPT_LONG_NAME);
        if (uploadDbAlias != null) {
            builder.setDbAlias(uploadDbAlias);
        }

        String sync = props.getProperty(SYNC_METHOD_OPT_LONG_NAME);
        if (sync != null && sync.equalsIgnoreCase("true")) {
            builder.setSync(true);
        } else {
            builder.setSync(false);
        }

        String delete = props.getProperty(DELETE_METHOD_OPT_LONG_NAME);
        if (delete != null && delete.equalsIgnoreCase("true")) {
            builder.setDelete(true);
        } else {
            builder.setDelete(false);
        }

        String skipDB = props.getProperty(SKIP_DB_OPT_LONG_NAME);
        if (skipDB != null && skipDB.equalsIgnoreCase("true")) {
            builder.setSkipDB(true);
        }

        // A value that does not parse as an int falls back to -1, keeping the source bucket count.
        // For example "16" gives 16, while "sixteen" gives -1.
        String numBuckets = props.getProperty(NUM_BUCKETS_OPT_LONG_NAME);
        if (numBuckets != null) {
            try {
                builder.setNumBuckets(Integer.parseInt(numBuckets));
            } catch (NumberFormatException e) {
                // use default
                builder.setNumBuckets(-1);
            }
        }

        String documentSchemaList = props.getProperty(DOCUMENT_SCHEMA_LIST);
        if (documentSchemaList != null) {
            builder.setDocumentSchemas(documentSchemaList);
        }

        String tableSchemaList = props.getProperty(TABLE_SCHEMA_LIST);
        if (tableSchemaList != null) {
            builder.setTableSchemas(tableSchemaList);
        }

        return builder.build();
    }

    /**
     * Parses the command-line arguments
     * @return Properties object populated with CLI parameters, if any
     */
    public static Properties processCommandLineArgs(String[] cliArgs) throws IOException {
        // GnuParser accepts the long options with the -- prefix shown in the help, plus the three
        // single-letter forms h, l and d.
        CommandLineParser cliParser = new GnuParser();
        Options cliOptions = constructCommandLineOptions();
        CommandLine cmd = null;

        try {
            cmd = cliParser.parse(cliOptions, cliArgs);
        } catch (ParseException pe) {
            System.err.println("SchemaTool: failed to parse" +
                                       " command-line options: " + pe.toString());
            printCliHelp(cliOptions);
            // Exits the JVM on a parse failure, which is why cmd can be dereferenced below without
            // a null check.
            System.exit(1);
        }

        // Help exits with status 0 before logging is set up or any other option is looked at.
        if (cmd.hasOption(HELP_OPT_CHAR)) {
            printCliHelp(cliOptions);
            System.exit(0);
        }

        if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR)) {
            String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
            // A custom log4j file replaces the default WARN setup; --debug and --info below still
            // override its root level.
            PropertyConfigurator.configure(log4jPropFile);
            LOG.info("Using custom logging settings from file " + log4jPropFile);
        } else {
            // Configure logging with default settings
            BasicConfigurator.configure();
            // With no properties file the root level is WARN, so the INFO message on the next line
            // is filtered out.
            Logger.getRootLogger().setLevel(Level.WARN);
            LOG.info("Using default logging settings");
        }

        // Debug is applied first and info second, so passing both --debug and --info leaves the
        // root logger at INFO.
        if (cmd.hasOption(DEBUG_OPT_CHAR)) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }

        if (cmd.hasOption(INFO_OPT_LONG_NAME)) {
            Logger.getRootLogger().setLevel(Level.INFO);
        }

        if (cmd.hasOption(TIMEOUT_OPT)) {
            // A non-numeric --timeout throws NumberFormatException, which nothing here catches, so
            // it propagates out of main.
            _timeout = Integer.parseInt(cmd.getOptionValue(TIMEOUT_OPT));
        }

        // For options that have arguments/values, use them as-is
        Properties props = new Properties(System.getProperties());
        Option[] options = cmd.getOptions();
        for(Option option : options) {
            if (option.hasArg()) {
                props.put(option.getLongOpt(), option.getValue());
            }
            else {
                //Otherwise, just pass "true" as value
                props.put(option.getLongOpt(), "true");
            }
        }
        return props;
    }

    /**
     * Only InvalidConfigException is handled: its message and the help text are printed, and main
     * returns normally. That includes the unreachable-store errors thrown by syncSchema. Any other
     * exception propagates and ends the JVM with a stack trace.
     */
    public static void main(String args[]) throws Exception {
        Properties props = processCommandLineArgs(args);

        try {
            Config config = SchemaTool.getConfigFromProperties(props);
            SchemaTool.syncSchema(config);
        } catch (InvalidConfigException e) {
            System.out.println(e.getMessage());
            SchemaTool.printCliHelp(constructCommandLineOptions());
        }
    }

    /**
     * Relies on exactly one of isDelete and isSync being true, as build() guarantees; otherwise
     * resources is still null when the print loop runs. Store lookups use the static _timeout.
     */
    public static void syncSchema(final Config config) throws InvalidConfigException, Exception {
        try {
            List<String> resources = null;
            SchemaStore sourceSchemaRegistry = URIBasedSchemaRegistryFactory.getSchemaRegistry(
                    config.getSourceSchemaURI(), _timeout);

            // The source is checked in both modes because delete also runs against the source
            // store.
            if (!sourceSchemaRegistry.isValid()) {
                throw new InvalidConfigException("Source Schema URI " +
                                                         config.getSourceSchemaURI()
                                                         + " does not appear to be up");
            }

            // Delete targets the source store and passes dbAlias through; deleteSchemas then works
            // under the alias name when one is given.
            if (config.isDelete()) {
                resources = deleteSchemas(sourceSchemaRegistry, config.getDbName(), config.getDbAlias(),
                        config.isSkipDB(), config.getDocumentSchemas(), config.getTableSchemas());
                System.out.println("Deleted " + resources.size() + " schemas");
            }

            if (config.isSync()) {
                SchemaStore dstSchemaStore = URIBasedSchemaRegistryFactory.getSchemaRegistry(config.getDstSchemaURI(), _timeout);
                // The destination is opened only in sync mode, and a null store is rejected the
                // same way as an unreachable one.
                if (dstSchemaStore == null || !dstSchemaStore.isValid()) {
                    throw new InvalidConfigException("Dst Schema URI " +
                                                             config.getDstSchemaURI()
                                                             + " does not appear to be up");
                }
                resources = uploadSchemas(sourceSchemaRegistry, dstSchemaStore, config.getDbName(), config.getDbAlias(),
                        config.isSkipDB(), config.getNumBuckets(), config.getDocumentSchemas(), config.getTableSchemas());
                System.out.println("Uploaded " + resources.size() + " schemas");
            }

            for (String resource : resources)   {
                System.out.println(resource);
            }
        } finally {
            // The finally block runs shutdownExternals after success, a validation failure or an
            // error from the store calls.
            URIBasedSchemaRegistryFactory.shutdownExternals();
        }


    }


    /**
     * Convenience overload that passes two empty selections, so every document and table schema of
     * dbName is uploaded.
     */
    public static List<String> uploadSchemas(SchemaStore sourceSchemaRegistry, SchemaStore dstSchemaStore, String dbName, String dbAlias, boolean skipDB, int numBuckets) throws EspressoException {
        return uploadSchemas(sourceSchemaRegistry, dstSchemaStore, dbName, dbAlias, skipDB, numBuckets, new HashSet<String>(), new HashSet<String>());
    }

    public static List<String> uploadSchemas(SchemaStore sourceSchemaRegistry, SchemaStore dstSchemaStore, String dbName, String dbAlias, boolean skipDB, int numBuckets,
                                             Set<String> selectedDocumentSchemas, Set<String> selectedTableSchemas) throws EspressoException {
        // Renaming happens only when an alias is given and differs from dbName. For example dbName
        // "A" with alias "B" gives true, while alias "A" or no alias gives false. dbName must not
        // be null when an alias is given, because equals is called on it.
        boolean needToSwitchDbName = dbAlias != null && !dbName.equals(dbAlias);

        List<String> uploadedResources = new ArrayList<String>();

        DBSchemaImpl dbSchema = null;

        try {
            // A missing database schema is only logged: dbSchema stays null, the table and
            // document schemas are still uploaded, and the DB step at the end is skipped. The cast
            // assumes the source store returns DBSchemaImpl.
            dbSchema = (DBSchemaImpl) sourceSchemaRegistry.getDBSchema(dbName);
        } catch (EspressoException e) {
            LOG.warn("Schema not found for database: " + dbName + ". Continuing with Tables and Documents. Failed with " + e.getMessage());
        }

        // setNumBuckets returns a schema that is reassigned here, and -1 leaves the source value
        // untouched.
        if (numBuckets != -1 && dbSchema != null) {
            dbSchema = dbSchema.setNumBuckets(numBuckets);
        }

        List<DocumentSchema> documentSchemas = sourceSchemaRegistry.getAllDocumentSchemas(dbName);
        List<TableSchema> tableSchemas = sourceSchemaRegistry.getAllTableSchemas(dbName);

        List<DocumentSchema> documentSchemasToUpload;
        List<TableSchema> tableSchemasToUpload;

        // Filtering happens only when a selection was given. If only tables are named, the
        // document set is empty, so the only document schemas uploaded are the ones those tables
        // reference.
        if (selectedDocumentSchemas.isEmpty() && selectedTableSchemas.isEmpty()) {
            documentSchemasToUpload = documentSchemas;
            tableSchemasToUpload = tableSchemas;
        } else {
            documentSchemasToUpload = new ArrayList<DocumentSchema>();

            for (DocumentSchema documentSchema : documentSchemas)   {
                if (selectedDocumentSchemas.contains(documentSchema.getName())) {
                    documentSchemasToUpload.add(documentSchema);
                }
            }

            tableSchemasToUpload = new ArrayList<TableSchema>();
            for (TableSchema tableSchema : tableSchemas)    {
                if (selectedTableSchemas.contains(tableSchema.getName())) {
                    tableSchemasToUpload.add(tableSchema);

                    // The table's document key parts supply the first two lookup arguments, and an
                    // optional third part is parsed as the version. A two-part key therefore asks
                    // for version 1, and a non-numeric third part throws NumberFormatException.
                    String[] docKeyParts = tableSchema.getDocumentSchemaKey().getKeyParts();
                    DocumentSchema referencedDoc = sourceSchemaRegistry.getDocumentSchemaByVersion(docKeyParts[0], docKeyParts[1], docKeyParts.length >= 3 ? Integer.parseInt(docKeyParts[2]) : 1);
                    // Duplicates are skipped through List.contains, which uses
                    // DocumentSchema.equals. Two tables that point at the same document therefore
                    // add it once, as long as equals treats the two lookups as equal.
                    if (!documentSchemasToUpload.contains(referencedDoc)) {
                        documentSchemasToUpload.add(referencedDoc);
                    }

                }
            }

        }

        // Uploads run in a fixed order: documents, then tables, then the database schema. None of
        // the create calls is caught, so an EspressoException stops the run with earlier schemas
        // already written to the destination.
        for (DocumentSchema docSchema : documentSchemasToUpload) {
            DocumentSchemaImpl versionedDocSchema = (DocumentSchemaImpl) docSchema;
            if (needToSwitchDbName) {
                // switchDbName returns the renamed schema that is uploaded, but the resource line
                // below records the source schema's URI.
                versionedDocSchema = versionedDocSchema.switchDbName(dbAlias);
            }
            dstSchemaStore.createDocumentSchema(versionedDocSchema);
            uploadedResources.add("Document: " + docSchema.getURI());
        }

        for (TableSchema tableSchema : tableSchemasToUpload) {
            TableSchemaImpl tableSchemaImpl = (TableSchemaImpl) tableSchema;
            if (needToSwitchDbName) {
                // Table schemas are renamed through a mutable copy and rebuilt into a
                // TableSchemaImpl. Unlike documents, the recorded name comes from the renamed
                // schema.
                MutableTableSchema mutableSchema = tableSchemaImpl.getMutableTableSchema();
                MutableTableSchema convertedSchema = mutableSchema.switchDatabase(dbAlias);
                tableSchemaImpl = TableSchemaImpl.fromMutableTableSchema(convertedSchema);
            }
            dstSchemaStore.createTableSchema(tableSchemaImpl);
            uploadedResources.add("Table: " + tableSchemaImpl.getName());
        }


        // With skipDB, or when the database schema was not found, only tables and documents are
        // uploaded.
        if (!skipDB) {
            if (needToSwitchDbName && dbSchema != null) {
                dbSchema = dbSchema.switchDbName(dbAlias);
            }

            if (dbSchema != null) {
                dstSchemaStore.createDBSchema(dbSchema);
                uploadedResources.add("DB: " + dbSchema.getName());
            }

        }

        return uploadedResources;
    }

    /**
     * Convenience overload with empty selections, so every table and document schema of the
     * database is deleted.
     */
    public static List<String> deleteSchemas(SchemaStore schemaStore , String dbName, String dbAlias, boolean skipDB) throws EspressoException {
        return deleteSchemas(schemaStore, dbName, dbAlias, skipDB, new HashSet<String>(), new HashSet<String>());
    }

    public static List<String> deleteSchemas(SchemaStore schemaStore , String dbName, String dbAlias, boolean skipDB, Set<String> selectedDocumentSchemas, Set<String> selectedTableSchemas) throws EspressoException {
        // With an alias, every lookup and delete below uses the alias instead of dbName. For
        // example dbName "A" with alias "B" removes the schemas stored under "B", the name
        // uploadSchemas writes to when renaming.
        dbName = dbAlias == null ? dbName : dbAlias;
        List<String> deletedResources = new ArrayList<String>();

        DBSchema dbSchema = null;

        try {
            // As in uploadSchemas, a missing database schema is logged and the table and document
            // deletes still run.
            dbSchema = schemaStore.getDBSchema(dbName);
        } catch (EspressoException e) {
            LOG.warn("Schema not found for database: " + dbName + ". Continuing with Tables and Documents. Failed with " + e.getMessage());
        }

        List<TableSchema> tableSchemas = schemaStore.getAllTableSchemas(dbName);
        List<DocumentSchema> documentSchemas = schemaStore.getAllDocumentSchemas(dbName);

        List<DocumentSchema> documentSchemasToDelete;
        List<TableSchema> tableSchemasToDelete;

        // The selection rules are the same as in uploadSchemas: empty selections mean everything,
        // and named tables also pull in their referenced document schema.
        if (selectedDocumentSchemas.isEmpty() && selectedTableSchemas.isEmpty()) {
            documentSchemasToDelete = documentSchemas;
            tableSchemasToDelete = tableSchemas;
        } else {
            documentSchemasToDelete = new ArrayList<DocumentSchema>();

            for (DocumentSchema documentSchema : documentSchemas) {
                if (selectedDocumentSchemas.contains(documentSchema.getName())) {
                    documentSchemasToDelete.add(documentSchema);
                }
            }

            tableSchemasToDelete = new ArrayList<TableSchema>();
            for (TableSchema tableSchema : tableSchemas) {
                if (selectedTableSchemas.contains(tableSchema.getName())) {
                    tableSchemasToDelete.add(tableSchema);

                    String[] docKeyParts = tableSchema.getDocumentSchemaKey().getKeyParts();
                    DocumentSchema referencedDoc = schemaStore.getDocumentSchemaByVersion(docKeyParts[0], docKeyParts[1], docKeyParts.length >= 3 ? Integer.parseInt(docKeyParts[2]) : 1);
                    if (!documentSchemasToDelete.contains(referencedDoc)) {
                        documentSchemasToDelete.add(referencedDoc);
                    }

                }
            }

        }

        // Deletes run in a fixed order: tables, then documents, then the database schema. A failed
        // table or document delete is logged and skipped, so the returned list holds only the
        // deletes that succeeded.
        for (TableSchema tableSchema : tableSchemasToDelete) {
            try {
                // The delete uses the database name chosen above, while the log and result strings
                // show the schema's own getDBName().
                schemaStore.deleteTableSchema(dbName, tableSchema.getName(), tableSchema.getVersion());
                deletedResources.add("Table Schema: " + tableSchema.getDBName() + "/" + tableSchema.getName());
            } catch (EspressoException e) {
                LOG.warn("Schema deletion failed for Table Schema :" + tableSchema.getDBName() +  "/" + tableSchema.getVersion() + ". Failed with " + e.getMessage());
            }
        }

        for (DocumentSchema docSchema : documentSchemasToDelete) {
            try {
                schemaStore.deleteDocumentSchema(dbName, docSchema.getName(), docSchema.getVersion());
                deletedResources.add("Document Schema: " + docSchema.getURI());
            } catch (EspressoException e) {
                LOG.warn("Schema deletion failed for document schema " + docSchema.getURI()
                                 + ". Message was :" + e.getMessage());
            }
        }

        // The database delete runs only when its schema was found and skipDB is off, and its
        // exception is not caught, unlike the table and document deletes above.
        if (!skipDB && dbSchema != null) {
            schemaStore.deleteDBSchema(dbName, dbSchema.getVersion());
            deletedResources.add("DB Schema: " + dbName);
        }

        return deletedResources;
    }

}
