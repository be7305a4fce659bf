/*
 * Holds the generator's settings. Static fields are shared across the process, such as the table
 * model, database name, schema paths, request counters and producer state. Instance fields hold
 * one run's work queues and control parameters.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

public class Globals {
	
	/**
	 * DataGeneratorTableDef fills this map, keyed by table name.
	 */
	public static HashMap<String, DataGeneratorTableDef> tableObjectModel;
	public static String databaseName;
	public static String tableNames;
	public static int numberOfThreads;
	public static String routerAddress;
	public BlockingQueue<WorkRequest[]> workQueue;
	public BlockingQueue<WorkRequest[]> _insertedQueue = null;
	public BlockingQueue<WorkRequest[]> _updatedQueue = null;
	public static long numberOfPutRequests;
	public static long numberOfDeleteRequests;
	public static long numberOfUpdateRequests;
	public static long numberOfGetRequests;
	public static boolean isProducerDone = false;
	public static String schemataPath;
    /**
     * When this is empty, DataGeneratorTableDef skips per-table schema overrides.
     */
    public static String customSchemaPath = "";
	
	/* Control Parameters */
	public int sleepBetweenThreads = 0; // Time to sleep in between two inserts
	public int startResourceKey = 1;    // Start id for generating seed for Resource Key
	public boolean generateDataFile = false; // Indicates if a data file should be generated
	/**
	 * Only the synchronized incrementErrorCount changes this count, so concurrent increments are
	 * not lost.
	 */
	private int numberOfErrors = 0;
	public String workDirectory = System.getProperty("user.dir");
	public boolean stopProducer = false;
	public String endResourceKey = "";
	public int qps = 0;
	public boolean readAfterWrite = false;
	public boolean validateIndex = false;
	public boolean sort = false;
        public int maxRetryTimeMS = 300000;
	public int numRecordsPerResource = 1;

	
	public synchronized void incrementErrorCount(){
		numberOfErrors++;
	}
	public int getErrorCount(){
		return numberOfErrors;
	}
}
