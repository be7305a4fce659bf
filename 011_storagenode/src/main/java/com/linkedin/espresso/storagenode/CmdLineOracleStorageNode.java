/*
 * Boots a storage node backed by Oracle from command-line arguments. The arguments become
 * properties, and the Oracle connection-pool settings are read from the
 * "espresso.storageNode.oracle." properties so the pool can be set up. Those properties are then
 * handed to ConfigHelper.removeUsedProps, and only after that are the node's own
 * "espresso.storageNode." settings loaded. The node starts with a context wrapping a new Oracle
 * storage engine, and the main thread then blocks until the node shuts down.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.config.ConfigLoader;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.storagenode.config.ConfigHelper;
import com.linkedin.espresso.store.OracleConnectionPoolBuilder;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.StorageEngineOracleImpl;

import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Command line launcher for the Oracle Storage Node
 *
 */
public class CmdLineOracleStorageNode {
	private static final Logger LOG = Logger.getLogger( CmdLineOracleStorageNode.class.getName());

	public static void main(String arg[]) throws Exception {
		LOG.info("Starting up with args : " + Arrays.toString(arg));

		Properties props = EspressoServerContainer.processCommandLineArgs(arg);

		// get default configs and load config loaders
		StorageNode.Config config = ConfigHelper.getDevStorageNodeConfig();

		// The loader is only built here; it reads the properties later, after the Oracle ones have
		// gone through removeUsedProps.
		ConfigLoader<StorageNode.StaticConfig> staticConfigLoader = new ConfigLoader<StorageNode.StaticConfig>(
				"espresso.storageNode.", config);

		OracleConnectionPoolBuilder.Config oraclePoolConfig = new OracleConnectionPoolBuilder.Config();
		ConfigLoader<OracleConnectionPoolBuilder.StaticConfig> oraclePoolConfigLoader =
			new ConfigLoader<OracleConnectionPoolBuilder.StaticConfig>(
					"espresso.storageNode.oracle.", oraclePoolConfig);
		OracleConnectionPoolBuilder.StaticConfig oraclePoolStaticConfig =
			oraclePoolConfigLoader.loadConfig(props);
		OracleConnectionPoolBuilder oracleConnPoolBuilder =
			new OracleConnectionPoolBuilder(oraclePoolStaticConfig);
		oracleConnPoolBuilder.setup();

		StorageEngine oracleStorageEngine = new StorageEngineOracleImpl();
		StorageNodeContext ctx = new StorageNodeContext(oracleStorageEngine);

		ConfigHelper.removeUsedProps("espresso.storageNode.oracle.", props);
		StorageNode.StaticConfig staticConfig = staticConfigLoader.loadConfig(props);

		StorageNode storageNode = new StorageNode(ctx, staticConfig);

		// A start failure is only logged, so the thread still reaches waitForShutdown below.
		try {
			storageNode.start();
		} catch (Exception ex) {
			LOG.error("Error starting the oracle storage node", ex);
		}

		storageNode.waitForShutdown();
		LOG.info("Exiting oracle storage node");
	}
}
