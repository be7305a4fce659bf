/*
 * Command-line tool that dumps a MySQL binary log, either from local files or from a remote
 * server, using the inherited dumper. main calls init, which parses and checks the options,
 * collects readable local files into the caller's list, and exits the process with a distinct
 * negative code on bad input. run then picks the local or remote dump. The overridden
 * getSchemaRetriever and createBinlogEventListener build the schema source and the chain of event
 * listeners from the same parsed options.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.linkedin.espresso.cli.CLIArgument;
import com.linkedin.espresso.cli.CLIArgumentParser;
import com.linkedin.espresso.cli.CLIFlag;
import com.linkedin.espresso.cli.CLIHeader;
import com.linkedin.espresso.cli.CLIUnknown;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.FileBasedSchemaRetriever;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Instances come only from init, because the constructor is private, so every instance holds
 * options that have already passed validation.
 */
public class DumpBinlog
        extends EspressoBinlogDumper {
    private static final Logger LOG = Logger.getLogger(DumpBinlog.class);

    @CLIHeader("Dumps a MySQL binary log in a format usable for viewing, diagnostics or for further processing by other Espresso tools.\n")
    public static class Args {
        /**
         * When null, the value is passed on as null to both the local and the remote dump calls.
         */
        @CLIArgument(shortOpt = 'j', longOpt = "start-position", argumentName = "#", description = "Start reading the binlog at position N. Applies to the first binlog passed on the command line.", optional = true)
        public Long startPosition;

        @CLIArgument(longOpt = "stop-position", argumentName = "#", description = "Stop reading the binlog at position N. Applies to the last binlog passed on the command line.", optional = true)
        public Long stopPosition;

        @CLIArgument(shortOpt = 'd', longOpt = "database", argumentName = "name", description = "List entries for just this database.", optional = true)
        public String database;

        /**
         * A null or non-positive value adds no skipping listener in createBinlogEventListener.
         */
        @CLIArgument(shortOpt = 'o', longOpt = "offset", argumentName = "#", description = "Skip the first N entries.", optional = true)
        public Integer offset;

        /**
         * A null or non-positive value means no limit listener is installed, so the whole binlog
         * range is processed.
         */
        @CLIArgument(longOpt = "limit", argumentName = "#", description = "Only process N entries.", optional = true)
        public Integer limit;

        @CLIFlag(longOpt = "raw", description = "Do not decode the AVRO blobs")
        public boolean raw;

        /**
         * Null or zero both disable the server-id filter.
         */
        @CLIArgument(longOpt = "server-id", argumentName = "#", description = "Extract only binlog entries created by the server having the given id.", optional = true)
        public Integer serverId;

        @CLIFlag(shortOpt = 'R', longOpt = "read-from-remote-server", description = "Read binary logs from a MySQL server")
        public boolean remote;

        /**
         * Only runRemote reads this flag, and init accepts it in place of a start position when no
         * binlog names are given.
         */
        @CLIFlag(shortOpt = 't', longOpt = "to-last-log", description = "Requires -R. Will not stop at the end of the requested binlog but rather continue printing until the end of the last binlog of the MySQL server. If you send the output to the same server, that may lead to an endless loop.")
        public boolean tail;

        @CLIArgument(shortOpt = 'h', longOpt = "host", argumentName = "host", description = "Get the binlog from server.", optional = true)
        public String host;

        /**
         * Only runRemote uses this port; the storage-node port used for schemata is separate.
         */
        @CLIArgument(shortOpt = 'P', longOpt = "port", argumentName = "#", description = "Port number to use for connection.", defaultValue = "3306")
        public int port;

        @CLIArgument(shortOpt = 'u', longOpt = "user", argumentName = "name", description = "Connect to the remote server as username.", optional = true)
        public String user;

        @CLIArgument(shortOpt = 'p', longOpt = "password", argumentName = "X", description = "Connect to the remote server using password.", optional = true)
        public String pass;

        /**
         * HTTP takes effect only when a host is known, and in remote mode init sets a default
         * host; otherwise the FILE branch is used.
         */
        @CLIArgument(longOpt = "schemata-type", argumentName = "TYPE", description = "Specify the source for the AVRO document schemata", defaultValue = "HTTP")
        public RowDecoder.Type schemaRegistryType;

        @CLIArgument(longOpt = "schemata-path", argumentName = "PATH", description = "The location to find file-based schemata.", defaultValue = "schemata")
        public String schemataPath;

        @CLIArgument(longOpt = "storage-node-port", argumentName = "#", description = "Port number to use for querying storage node.", defaultValue = "12918")
        public int espressoPort;

        /**
         * These are the leftover positional arguments. Local mode needs at least one readable
         * file, and remote mode sends the names to the server dump.
         */
        @CLIUnknown
        public String[] binlogFileNames;
    }

    private final Args args;

    private DumpBinlog(Args args) {
        this.args = args;
    }

    // ///////////////////////////////////////////////////////
    // /////////////////// LOGIC ////////////////////////
    // ///////////////////////////////////////////////////////

    @Override
    public SchemaRetriever getSchemaRetriever() throws EspressoSchemaParseException, InvalidConfigException {
        // The retriever is created on the first call and stored in the superclass, and later calls
        // return that stored instance.
        if (super.getSchemaRetriever() == null) {
            switch (args.schemaRegistryType) {
                case HTTP:
                    if (args.host != null) {
                        LOG.info("Using HTTP based SchemaRetriever, host="+args.host+" port="+args.espressoPort);
                        setSchemaRetriever(new HTTPSchemaRetriever(args.host, args.espressoPort));
                        return super.getSchemaRetriever();
                    } // otherwise deliberate fall-through
                // Reached for FILE, or for HTTP when no host was given. A path that is not a
                // directory ends the process with -5.
                case FILE:
                    FileBasedSchemaRetriever.Config config = new FileBasedSchemaRetriever.Config();
                    final File root = new File(args.schemataPath);
                    if (!root.isDirectory()) {
                        System.err.println("schemata root directory not found: " + args.schemataPath);
                        System.exit(-5);
                    }
                    LOG.info("Using File based SchemaRetriever, root="+root.getAbsolutePath());
                    config.setRootSchemaDirectory(root.getAbsolutePath());
                    setSchemaRetriever(new FileBasedSchemaRetriever(config.build()));
                    // The break leads to the final return, which hands back the retriever just
                    // stored.
                    break;
                // ZK ends the process with -1.
                case ZK:
                    System.err.println("not implemented.");
                    System.exit(-1);
                    return super.getSchemaRetriever();
                default:
                    return super.getSchemaRetriever();
            }
        }
        return super.getSchemaRetriever();
    }

    @Override
    protected BinlogEventListener createBinlogEventListener() throws EspressoSchemaParseException,
                    InvalidConfigException {
        // The raw flag swaps the superclass's decoding listener for one that does not decode the
        // AVRO blobs.
        BinlogEventListener listener = (args.raw) ? new DumbBinlogEventListener(LOG) : //
                        super.createBinlogEventListener();
        // Each filter wraps the listener built so far, so the finished chain from outside in is
        // offset, then limit, then server id, then the base listener.
        if ((args.serverId != null) && (args.serverId != 0)) {
            listener = new ServerIdEventListener(args.serverId, listener);
        }
        if ((args.limit != null) && (args.limit > 0)) {
            // A failure to stop is logged rather than thrown, so it never reaches the caller of
            // the callback.
            final Runnable stop = new Runnable() {
                @Override
                public void run() {
                    try {
                        stop(0, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        LOG.error("Failed to stop", e);
                    }
                }
            };
            // The callback calls stop on a new daemon thread instead of the thread that invokes
            // it, and the daemon flag keeps that thread from holding the JVM open.
            listener = new LimitEventListener(args.limit, listener, new Runnable() {
                @Override
                public void run() {
                    Thread thd = new Thread(stop);
                    thd.setDaemon(true);
                    thd.start();
                }
            });
        }
        // the offset wraps the limit, so that the entries it skips do not count toward the limit
        if ((args.offset != null) && (args.offset > 0)) {
            listener = new OffsetEventListener(args.offset, listener);
        }
        return listener;
    }

    /**
     * The start and stop positions apply to the first and last file in list order, which is the
     * order of the command-line names.
     */
    private int runLocal(final List<File> binlogFiles) throws Exception {
        doLocalBinlogDump(binlogFiles.toArray(new File[binlogFiles.size()]), args.startPosition, args.stopPosition);
        return 0;
    }

    private int runRemote() throws Exception {
        // The connection settings are stored before either dump call so that the remote dump uses
        // them.
        setMySQLHostName(args.host);
        setMySQLPort(args.port);
        setMySQLUserName(args.user);
        setMySQLPassword(args.pass);
        // With no names, the dump starts from the server position or follows to the last log. init
        // has already ensured that a start position or tail was given.
        if (args.binlogFileNames.length == 0) {
            doRemoteBinlogDump(args.startPosition, args.stopPosition, args.tail);
        } else {
            doRemoteBinlogDump(args.binlogFileNames, args.startPosition, args.stopPosition, args.tail);
        }
        return 0;
    }

    /**
     * Both paths return 0, and any failure arrives as an exception that propagates out through
     * main.
     */
    private int run(final List<File> binlogFiles) throws Exception {
        return (args.remote) ? runRemote() : runLocal(binlogFiles);
    }

    /**
     * binlogFiles is an output list that is filled only in local mode. The method returns only
     * when the options are valid, and otherwise exits with -1 for a parse failure, missing
     * credentials or a missing position, -2 for no file names, or -3 for an unreadable file.
     */
    public static DumpBinlog init(String[] args, List<File> binlogFiles) {
        CLIArgumentParser<Args> parser = new CLIArgumentParser<Args>("DumpBinlog", Args.class);
        Args cliArgs = parser.startup(args);
        if (cliArgs == null) {
            System.exit(-1);
        }
        if (!cliArgs.remote) {
            if (cliArgs.binlogFileNames.length == 0) {
                parser.showUsage("Missing filename argument.");
                System.exit(-2);
            }
            for (String fileName : cliArgs.binlogFileNames) {
                final File file = new File(fileName);
                // Each file must both exist and be readable. The first one that fails stops the
                // tool, so any later names are never checked.
                if (file.exists() && file.canRead()) {
                    binlogFiles.add(file);
                } else {
                    parser.showUsage("File not found for reading: " + fileName);
                    System.exit(-3);
                }
            }
        } else {
            // Both user and password are required for remote mode; either one missing exits with
            // -1.
            if ((cliArgs.user == null) || (cliArgs.pass == null)) {
                parser.showUsage("Username or password are not specified.");
                System.exit(-1);
            }
            if ((cliArgs.binlogFileNames.length == 0) && (cliArgs.startPosition == null) && !cliArgs.tail) {
                parser.showUsage("Missing 'start-position' or 'to-last-log'.");
                System.exit(-1);
            }
            if (cliArgs.host == null) {
                // When no host is given, the remote dump connects to the local loopback address.
                cliArgs.host = "127.0.0.1"; // default
            }
        }
        return new DumpBinlog(cliArgs);
    }

    public static void main(final String[] args) throws Exception {
        final List<File> binlogFiles = new ArrayList<File>();
        DumpBinlog utility = init(args, binlogFiles);
        // The process exit status is the value returned by run, which is 0 when the dump
        // completes.
        System.exit(utility.run(binlogFiles));
    }
}
