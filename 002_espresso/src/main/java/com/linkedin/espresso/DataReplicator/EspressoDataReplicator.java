/*
 * Runs a replicator process that forwards the partition data of an Espresso database, either as a
 * Helix spectator that starts a forwarder for every partition of one database at startup, or as a
 * Helix participant whose state model factory is handed this object. Command-line options are
 * parsed into a StaticConfig, and the constructor connects to Helix right away. The main thread
 * then blocks while a shutdown hook tears everything down. Forwarders are grouped into one
 * EspressoDBReplicator per resource name, kept in a map guarded by the synchronized start, stop
 * and shutdown methods. An atomic flag refuses new forwarders once shutdown has begun.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class EspressoDataReplicator {
	private static Logger LOG = Logger.getLogger(EspressoDataReplicator.class);
	/**
	 * Long option names, used both when building the parser options and when reading values back
	 * from the parsed command line.
	 */
	public static final String ZKADDRESS = "zkSvr";
	public static final String RELAYCLUSTERNAME = "relayCluster";
	public static final String DRCLUSTERNAME = "drCluster";
	public static final String DBNAME = "dbName";
	public static final String ROUTERURL = "routerUrl";
	public static final String HELP = "help";
	public static final String MODE = "mode";
	public static final String SCHEMAPATH = "schemaPath";
	public static final String DESTCLUSTER = "destCluster";
	public static final String INSTANCENAME = "instanceName";
	public static final String COLOID = "coloId";
	
	public static final String SCHEMA_ROOT = "schemaRoot";
	
	// STANDARDALONE: one database as spectator; DISTRIBUTED: Helix participant
	public static enum Mode {
		STANDARDALONE,
		DISTRIBUTED
	}

	/**
	 * Holds the settings read from the command line; the coloId option value ends up in
	 * _fabricName.
	 */
	public static class StaticConfig {
		final String _destClusterName;
		final String _sourceZkAddress;
		final String _relayClusterName;
		final String _remoteRouterUrl;
		final String _dbName;
		final String _schemaRoot;
		
		String _instanceName;
		String _drClusterName;
		final Mode _mode;
		String _fabricName;
		
		public StaticConfig(String zkAddress, String drClusterName,
				String instanceName,
				String relayClusterName, String dbName,
                String destClusterName, String schemaRoot, Mode mode, String routerUrl, String fabricName) {
			this._sourceZkAddress = zkAddress;
			this._drClusterName = drClusterName;
			this._relayClusterName = relayClusterName;
			this._remoteRouterUrl = routerUrl;
			this._dbName = dbName;
			this._mode = mode;
			this._schemaRoot = schemaRoot;
			this._destClusterName = destClusterName;
			this._instanceName = instanceName;
			this._fabricName = fabricName;
		}
	}

	StaticConfig _config;
	HelixManager _helixManager;
	/**
	 * One replicator per resource name, shared by all partitions of that resource; the key is the
	 * resource name, not the partition name.
	 */
	final Map<String, EspressoDBReplicator> _replicatorMap = new ConcurrentHashMap<String, EspressoDBReplicator>();
	SchemaRetriever _schemaRetriever;
	/**
	 * Set once by shutdown and never reset, so a stopped instance cannot be restarted.
	 */
	AtomicBoolean _shutdownFlag = new AtomicBoolean(false);

	public EspressoDataReplicator(StaticConfig config) throws Exception {
		this._config = config;
		// Connects to Helix and, in standalone mode, starts forwarders during construction, so a
		// failure here surfaces as a constructor exception.
		this.init();
	}
	
	void init() throws Exception {
		// Only standalone mode builds a schema retriever, because it needs the partition count to
		// pick partitions itself; in distributed mode _schemaRetriever stays null.
		if (this._config._mode == Mode.STANDARDALONE) {
			SchemaRegistry.Config schemaConfig = new SchemaRegistry.Config();
			schemaConfig.setRootSchemaNamespace(this._config._schemaRoot);
			schemaConfig.setZkAddress(this._config._sourceZkAddress);
			_schemaRetriever = SchemaRegistryFactory.getZKBasedSchemaRegistry(schemaConfig.build());
			// in standalone mode, we use EspressoDataReplicator as a spectator
			this._helixManager = HelixManagerFactory
					.getZKHelixManager(this._config._relayClusterName, null,
							InstanceType.SPECTATOR,
							this._config._sourceZkAddress);
			this._helixManager.connect();
			
			// If the database has zero partitions, the loop below starts nothing and no replicator
			// is created.
			int numPartitions = this._schemaRetriever.getDBSchema(this._config._dbName).getPartitionManager().getNumPartitions();
			// start partition data forwarder
    		String resourceName = "forwarding-" + this._config._dbName;
    		for (int i = 0; i < numPartitions; i++) {
    			// Partition names are dbName plus an underscore and index, so for db "orders" with
    			// 3 partitions this starts orders_0, orders_1 and orders_2 under resource
    			// "forwarding-orders".
    			startPartitionDataForwarder(resourceName, this._config._dbName + "_" + i);
    		}
		} else { // in distributed mode
			this._helixManager = HelixManagerFactory.getZKHelixManager(
					this._config._drClusterName, this._config._instanceName,
					InstanceType.PARTICIPANT, this._config._sourceZkAddress);
			DataConsumerStateModelFactory factory = new DataConsumerStateModelFactory(
					this, this._helixManager);
			// The factory is registered before connect so that the participant can handle
			// LeaderStandby transitions as soon as it joins the cluster.
			this._helixManager.getStateMachineEngine().registerStateModelFactory(
					"LeaderStandby", factory);
			this._helixManager.connect();
		}
		
		LOG.info("EspressoDataReplicator started");
	}

	public synchronized void shutdown() {
		LOG.info("Shutting down...");
		// The flag is set before forwarders are stopped, so any later startPartitionDataForwarder
		// call returns early instead of adding a replicator to the cleared map.
		this._shutdownFlag.set(true);
		for (EspressoDBReplicator replicator : this._replicatorMap.values()) {
			// A failure in one replicator is logged and the loop goes on, so every remaining
			// replicator still gets shut down.
			try {
				replicator.shutdown();
			} catch (Exception e) {
				LOG.error("", e);
			}
		}
		this._replicatorMap.clear();
		// Disconnect comes last, after all replicators using this manager have stopped.
		this._helixManager.disconnect();
	}

	public synchronized void startPartitionDataForwarder(String resourceName, String partitionName) throws Exception {
		// The database name is everything before the last underscore, so "my_db_12" gives "my_db";
		// a name with no underscore makes lastIndexOf return -1 and substring throws.
		String dbName = partitionName.substring(0, partitionName.lastIndexOf('_'));

		if (this._shutdownFlag.get()) {
			LOG.info("Already shutdown, skip adding data forwarder.");
			return;
		}

		// The replicator is created lazily on the first partition of a resource and registered as
		// a health report provider once; later partitions of the same resource reuse it.
		if (!this._replicatorMap.containsKey(resourceName)) {
			EspressoDBReplicator replicator = new EspressoDBReplicator(
					this._config._sourceZkAddress, this._config._relayClusterName,
					this._config._schemaRoot, resourceName, dbName,
					this._config._remoteRouterUrl, this._config._fabricName, this._helixManager
			);
			this._replicatorMap.put(resourceName, replicator);
			this._helixManager.getHealthReportCollector()
					.addHealthReportProvider(replicator);
		}

		// start forward partition data
		this._replicatorMap.get(resourceName).startPartitionDataForwarder(dbName, partitionName);
	}

	/**
	 * An unknown resource name is ignored, and errors are logged rather than thrown, so callers
	 * never see a failure here.
	 */
	public synchronized void shutdownPartitionDataForwarder(String resourceName, String partitionName) {
		try {
			if (this._replicatorMap.containsKey(resourceName)) {
				this._replicatorMap.get(resourceName).shutdownPartitionDataForwarder(partitionName);
			}
		} catch (Exception e) {
			LOG.error("", e);
		}
	}

	/**
	 * Prints the usage info for this utility.
	 */
	public static void printUsage(Options cliOptions) {
		HelpFormatter helpFormatter = new HelpFormatter();
		// A very wide formatter keeps each option and its description on a single line.
		helpFormatter.setWidth(1000);
		helpFormatter.printHelp(
        		"java " + EspressoDataReplicator.class.getName(), cliOptions);
    }

	/**
	 * Every option except help is set to take exactly one argument, which checkOptionArgsNumber
	 * later enforces on the parsed values.
	 */
	private static Options constructCommandLineOptions() {
		OptionBuilder.withLongOpt(HELP);
		OptionBuilder.withDescription("Prints command-line options info");
        Option helpOption = OptionBuilder.create();
        
		OptionBuilder.withLongOpt(ZKADDRESS);
		OptionBuilder.withDescription("Provide zookeeper address");
		Option zkServerOption = OptionBuilder.create();
		zkServerOption.setArgs(1);
		zkServerOption.setRequired(true);
		zkServerOption.setArgName("ZookeeperServerAddress(Required)");
		
		OptionBuilder.withLongOpt(ROUTERURL);
		OptionBuilder.withDescription("Router url");
		Option routerUrlOption = OptionBuilder.create();
		routerUrlOption.setArgs(1);
		routerUrlOption.setRequired(true);
		
		OptionBuilder.withLongOpt(DBNAME);
		OptionBuilder.withDescription("DB name to consume");
		Option dbNameOption = OptionBuilder.create();
		dbNameOption.setArgs(1);
		dbNameOption.setRequired(true);
		dbNameOption.setArgName("dbName");
		
		OptionBuilder.withLongOpt(RELAYCLUSTERNAME);
		OptionBuilder.withDescription("relay cluster to consume");
		Option relayClusterOption = OptionBuilder.create();
		relayClusterOption.setArgs(1);
		relayClusterOption.setRequired(true);
		relayClusterOption.setArgName("Relay cluster name");
		
		OptionBuilder.withLongOpt(DRCLUSTERNAME);
		OptionBuilder.withDescription("DR cluster name");
		Option drClusterOption = OptionBuilder.create();
		drClusterOption.setArgs(1);
		drClusterOption.setRequired(false);
		drClusterOption.setArgName("DR cluster name");
		
		OptionBuilder.withLongOpt(DESTCLUSTER);
		OptionBuilder.withDescription("Dest cluster to push data");
		Option destClusterOption = OptionBuilder.create();
		destClusterOption.setArgs(1);
		destClusterOption.setRequired(true);
		destClusterOption.setArgName("destClusterName");
		
		OptionBuilder.withLongOpt(MODE);
		OptionBuilder.withDescription("Mode(STANDARDALONE, DISTRIBUTRED)");
		Option modeOption = OptionBuilder.create();
		modeOption.setArgs(1);
		modeOption.setRequired(true);
		modeOption.setArgName("mode");
		
		OptionBuilder.withLongOpt(SCHEMAPATH);
		OptionBuilder.withDescription("Schema root path");
		Option schemaRootOption = OptionBuilder.create();
		schemaRootOption.setArgs(1);
		schemaRootOption.setRequired(true);
		schemaRootOption.setArgName("schemaRoot");
		
		OptionBuilder.withLongOpt(INSTANCENAME);
		OptionBuilder.withDescription("Instance name");
		Option instanceNameOption = OptionBuilder.create();
		instanceNameOption.setArgs(1);
		instanceNameOption.setRequired(true);
		instanceNameOption.setArgName("instanceName");
		
		OptionBuilder.withLongOpt(COLOID);
		OptionBuilder.withDescription("COLO id");
		Option coloIdOption = OptionBuilder.create();
		coloIdOption.setArgs(1);
		coloIdOption.setRequired(false);
		coloIdOption.setArgName("instanceName");
        
        OptionGroup group = new OptionGroup();
        group.setRequired(true);
        group.addOption(helpOption);
        group.addOption(zkServerOption);
        group.addOption(routerUrlOption);
        group.addOption(dbNameOption);
        group.addOption(relayClusterOption);
        group.addOption(destClusterOption);
        group.addOption(drClusterOption);
        group.addOption(modeOption);
        group.addOption(schemaRootOption);
        group.addOption(instanceNameOption);
        group.addOption(coloIdOption);
        
		Options options = new Options();
		options.addOptionGroup(group);

		return options;
	}

	public static int processCommandLineArgs(String[] cliArgs) throws Exception {
		CommandLineParser cliParser = new GnuParser();
		Options cliOptions = constructCommandLineOptions();
		CommandLine cmd = null;
		try {
			// On a parse error the usage text is printed and the JVM exits with status 1, so cmd
			// is never null past this block.
			cmd = cliParser.parse(cliOptions, cliArgs);
		} catch (ParseException pe) {
			System.err.println("CommandLineClient: failed to parse command-line options: "
					+ pe.toString());
			printUsage(cliOptions);
			System.exit(1);
		}
		// Runs an extra check on the count of values for each parsed option and exits with status
		// 1 on a mismatch.
		boolean ret = checkOptionArgsNumber(cmd.getOptions());
		if (!ret) {
			printUsage(cliOptions);
			System.exit(1);
		}

		// A missing mode defaults to STANDARDALONE; an unrecognised or lower-case value such as
		// "distributed" makes valueOf throw IllegalArgumentException.
		Mode mode = Mode.valueOf(cmd.getOptionValue(MODE, "" + Mode.STANDARDALONE));
		// Absent optional values become empty strings, except the schema path, which falls back to
		// "schemas_registry".
		StaticConfig config = new StaticConfig(cmd.getOptionValue(ZKADDRESS),
				cmd.getOptionValue(DRCLUSTERNAME, ""), 
				cmd.getOptionValue(INSTANCENAME, ""),
				cmd.getOptionValue(RELAYCLUSTERNAME, ""),
				cmd.getOptionValue(DBNAME, ""),
				cmd.getOptionValue(DESTCLUSTER, ""),
				cmd.getOptionValue(SCHEMAPATH, "schemas_registry"),
				mode, 
				cmd.getOptionValue(ROUTERURL, ""),
				cmd.getOptionValue(COLOID, ""));

		final EspressoDataReplicator replicator = new EspressoDataReplicator(
				config);

		// add ctrl-c exit handler
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setName(
						"EspressoDataReplicator Exit handler");
				LOG.info("Shutting down espresso data replicator...");
				if (replicator != null) {
					replicator.shutdown();
				}
			}
		});

		// A thread joining itself waits forever, which keeps main alive while Helix and forwarder
		// threads work; the return below is reached only if the join is interrupted.
		Thread.currentThread().join();
		
		return 0;
	}

	/**
	 * Returns false at the first option whose value count does not match its declared count:
	 * zero-argument options must carry no values, others exactly that many, so a one-argument
	 * option parsed with values ["a","b"] fails.
	 */
	private static boolean checkOptionArgsNumber(Option[] options) {
		for (Option option : options) {
			int argNb = option.getArgs();
			String[] args = option.getValues();
			if (argNb == 0) {
				if (args != null && args.length > 0) {
					System.err.println(option.getArgName() + " shall have " + argNb
							+ " arguments (was " + Arrays.toString(args) + ")");
					return false;
				}
			} else {
				if (args == null || args.length != argNb) {
					System.err.println(option.getArgName() + " shall have " + argNb
							+ " arguments (was " + Arrays.toString(args) + ")");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry point; all work and blocking happen inside processCommandLineArgs.
	 */
	public static void main(String[] args) throws Exception {
		processCommandLineArgs(args);
	}
}
