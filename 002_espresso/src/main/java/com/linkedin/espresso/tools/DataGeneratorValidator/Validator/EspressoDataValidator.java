/*
 * Command-line validator that checks stored data by issuing GET requests through worker threads.
 * run parses and prints the options, optionally overrides the start key and count from a range
 * file in the work directory, then reads the table schemata. A single producer thread fills the
 * shared bounded work queue with GET batches while numberOfThreads consumer threads drain it. run
 * joins the producer, raises isProducerDone, joins every consumer, and reports success only when
 * no errors were counted; main turns that into the process exit status.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Validator;

import com.linkedin.espresso.tools.DataGeneratorValidator.Common.DataGeneratorTableDef;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.DequeWorkerThread;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class EspressoDataValidator {
	private static Thread producerThread;
	private static Thread[] consumerThreads;
	private static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

	// Shared settings.
	private static Globals GlobalSettings = new Globals();

	public static boolean run(String[] args) {

		// Read the command-line parameters, and validate them.
		if (!readCommandLineParameters(args)) {
			return false;
		}

		try {
			// Schemata are read for every listed table before any thread starts, so the producer
			// and consumers see the table model from their first request; any failure aborts the
			// run.
			DataGeneratorTableDef dataGeneratorTableDef = new DataGeneratorTableDef();
			String[] tableNames = Globals.tableNames.split(",");
			for (String tableName: tableNames) {
				dataGeneratorTableDef.readSchemata(tableName);			
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		
		// Start the verification (consumer) worker threads, and the producer thread to perform the verification.
		startProducerThreads();
		// The producer starts first; the bounded queue blocks it once full, until consumers start
		// taking batches.
		startConsumerThreads();

		try {
			// Wait for all the producers and consumers to finish.
			WaitForProducersToFinish();
			// Consumers are joined only after the producer has finished and the done flag is
			// raised.
			WaitForConsumersToFinish();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		// Errors counted by any thread, including interrupted puts in the producer, turn the
		// result into failure.
		if (GlobalSettings.getErrorCount() > 0) {
			return false;
		}
		return true;
	}
	
	public static void main(String[] args) {

		boolean b = run(args);
		
		// Exit status 0 on success and 1 on any failure.
		System.exit(b ? 0:1);
	}

	private static void WaitForConsumersToFinish() throws InterruptedException {
		for (int i=0; i<Globals.numberOfThreads; i++) {
			consumerThreads[i].join();
		}
	}

	private static void WaitForProducersToFinish() throws InterruptedException {
		// Wait for the single get request producer to finish.
		producerThread.join();
		// Raised only after join returns, so the flag is set only once the producer's run has
		// ended and every batch it produced has been put on the queue.
		Globals.isProducerDone = true;
		System.out.println(formatter.format(new Date()) + " - Get Request Producer Thread completed producing requests. Waiting for consumers to finish.");
	}

	private static void startConsumerThreads() {

		// Start the data consumer threads.
		consumerThreads = new Thread[Globals.numberOfThreads];
		for (int i=0;i<Globals.numberOfThreads;i++) {
			// Every consumer shares the same GlobalSettings, and so the same work queue and error
			// count.
			consumerThreads[i] = new Thread(new DequeWorkerThread(GlobalSettings),  "DB Verification Thread "+ (i+1));
			consumerThreads[i].start();
		}
	}

	private static void startProducerThreads() {
		producerThread = new Thread(new GetRequestGeneratorThread(GlobalSettings), "Verification Data Producer");
		producerThread.start();
	}

	private static boolean readCommandLineParameters(String[] args) {
		// create the Options
		Options options = new Options();
		// OptionBuilder keeps its settings in static state until create() is called, so each group
		// of calls must stay together and in order to configure exactly one option.
		OptionBuilder.withArgName("dbName");
		OptionBuilder.withLongOpt("dbName");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of database to perform operations on.");
		OptionBuilder.isRequired();
		Option dbName = OptionBuilder.create('d');


		OptionBuilder.withArgName("tableName");
		OptionBuilder.withLongOpt("tableName");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Name of table to perform operations on.");
		OptionBuilder.isRequired();
		Option tableName = OptionBuilder.create('t');

		OptionBuilder.withArgName("schemataPath");
		OptionBuilder.withLongOpt("schemataPath");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Directory where espresso schema files are stored.");
		OptionBuilder.isRequired();
		Option schemataPath = OptionBuilder.create('s');
		
		OptionBuilder.withArgName("routerAddress");
		OptionBuilder.withLongOpt("routerAddress");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Address where router is located. Default: localhost:12921");
		OptionBuilder.isRequired(false);
		Option routerAddress = OptionBuilder.create('r');

		OptionBuilder.withArgName("validateCount");
		OptionBuilder.withLongOpt("validateCount");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Number of GET operations to perform & validate. (optional - default: 0, or from dataGeneratorIndexRange.txt under workDirectory if exists)");
		OptionBuilder.isRequired(false);
		Option getCount = OptionBuilder.create('v');

		OptionBuilder.withArgName("threads");
		OptionBuilder.withLongOpt("threads");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Number of worker threads to create. (optional - default: 5)");
		OptionBuilder.isRequired(false);
		// Built without a short name, so this option and the other create() ones are read back by
		// long name, as "threads" is below.
		Option threadCount = OptionBuilder.create();

		OptionBuilder.withArgName("customSchemaPath");
		OptionBuilder.withLongOpt("customSchemaPath");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Directory where custom schema files are stored. (optional)");
		OptionBuilder.isRequired(false);
		Option customSchemaPath = OptionBuilder.create('c');

		OptionBuilder.withArgName("sleepPerThread");
		OptionBuilder.withLongOpt("sleepPerThread");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Time to sleep (in milliseconds) between each request per thread. (optional - default: 0)");
		OptionBuilder.isRequired(false);
		Option sleepPerThread = OptionBuilder.create('m');

		OptionBuilder.withArgName("startResourceKey");
		OptionBuilder.withLongOpt("startResourceKey");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Resource Key to start generating/validating. (optional - default: 1, or from dataGeneratorIndexRange.txt under workDirectory if exists)");
		OptionBuilder.isRequired(false);
		Option startResourceKey = OptionBuilder.create();

		OptionBuilder.withArgName("workDir");
		OptionBuilder.withLongOpt("workDir");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Working Directory where output files are written");
		OptionBuilder.isRequired(false);
		Option workDirectory = OptionBuilder.create('w');
		
		OptionBuilder.withArgName("verifyIndex");
		OptionBuilder.withLongOpt("verifyIndex");
		// A flag with no value; its presence alone is tested through hasOption.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription( "Verify Index fields? Default = False.");
		OptionBuilder.isRequired(false);
		Option verifyIndex = OptionBuilder.create();

		OptionBuilder.withArgName("sort");
		OptionBuilder.withLongOpt("sort");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription( "For verifyIndex cases, whether the request should ask Espresso to sort by field. Default = no sort");
		OptionBuilder.isRequired(false);
		Option sort = OptionBuilder.create();

		OptionBuilder.withArgName("recordsPerResource");
		OptionBuilder.withLongOpt("recordsPerResource");
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription( "Number of records to verify for each resource key - ONLY specify for tables with 2 levels of resource key. Default = 1");
		OptionBuilder.isRequired(false);
		Option recordsPerResource = OptionBuilder.create();
		
		options.addOption(workDirectory);
		options.addOption(dbName);
		options.addOption(tableName);
		options.addOption(schemataPath);
		options.addOption(routerAddress);
		options.addOption(getCount);
		options.addOption(threadCount);
		options.addOption(customSchemaPath);
		options.addOption(sleepPerThread);
		options.addOption(startResourceKey);
		options.addOption(verifyIndex);
		options.addOption(sort);
		options.addOption(recordsPerResource);

		// Any parse error, missing required option or unparsable number below ends in the catch,
		// which prints usage and returns false.
		CommandLineParser parser = new PosixParser();
		try {
			// parse the command line arguments
			CommandLine commandLine = parser.parse(options, args);

			// Read the command line parameters.
			Globals.databaseName = commandLine.getOptionValue('d');
			Globals.tableNames = commandLine.getOptionValue ('t');
			Globals.schemataPath = commandLine.getOptionValue('s');
			// Optional values fall back to the defaults named in their help text, e.g. the router
			// address and a count of zero GETs.
			Globals.routerAddress = commandLine.getOptionValue('r', "localhost:12921");
			Globals.numberOfGetRequests = Integer.valueOf(commandLine.getOptionValue('v', "0"));
			Globals.numberOfThreads = Integer.valueOf (commandLine.getOptionValue("threads", "5"));
			// Work queue capacity is 500 batches per consumer thread, e.g. 2500 for the default
			// five threads; it must be created after the thread count is known.
			GlobalSettings.workQueue = new ArrayBlockingQueue<>(500*Globals.numberOfThreads);
			Globals.customSchemaPath = commandLine.getOptionValue('c', "");
			GlobalSettings.sleepBetweenThreads = Integer.valueOf(commandLine.getOptionValue('m', "0"));
			GlobalSettings.startResourceKey = Integer.valueOf(commandLine.getOptionValue("startResourceKey", "1"));
			GlobalSettings.workDirectory = commandLine.getOptionValue('w', System.getProperty("user.dir"));
			// Looked up by long name because these flags were created without a short name.
			GlobalSettings.validateIndex = commandLine.hasOption(verifyIndex .getLongOpt());
			GlobalSettings.sort = commandLine.hasOption(sort.getLongOpt());
			GlobalSettings.numRecordsPerResource = Integer.valueOf(commandLine.getOptionValue("recordsPerResource", "1"));
			
			// Runs after startResourceKey and workDirectory are set, so a readable range file
			// overrides the start key and GET count given on the command line.
			ParseIndexRangeFile();
			
			// Print the command line parameters.
			System.out.println(String.format("%s: %s", "dbName", Globals.databaseName));
			System.out.println(String.format("%s: %s", "tableName", Globals.tableNames));
			System.out.println(String.format("%s: %s", "schemataPath", Globals.schemataPath));
			System.out.println(String.format("%s: %s", "routerAddress", Globals.routerAddress));
			System.out.println(String.format("%s: %s", "numberOfGetRequests", Globals.numberOfGetRequests));
			System.out.println(String.format("%s: %s", "recordsPerResource", GlobalSettings.numRecordsPerResource));
			System.out.println(String.format("%s: %s", "numberOfThreads", Globals.numberOfThreads));
			System.out.println(String.format("%s: %s", "customSchemaPath", Globals.customSchemaPath));
			System.out.println(String.format("%s: %s", "sleepBetweenThreads", GlobalSettings.sleepBetweenThreads));
			System.out.println(String.format("%s: %s", "startResourceKey", GlobalSettings.startResourceKey));
			System.out.println(String.format("%s: %s", "workDirectory", GlobalSettings.workDirectory));
			System.out.println(String.format("%s: %s", "verifyIndex", GlobalSettings.validateIndex));
			System.out.println(String.format("%s: %s", "sort", GlobalSettings.sort));

		} catch( Exception e) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "EspressoDataValidator", options );
			return false;
		}

		return true;
	}

	private static void ParseIndexRangeFile() {

		// The range file is looked for only in the work directory, which defaults to the current
		// directory.
		String fileName = String.format("%s/dataGeneratorIndexRange.txt", GlobalSettings.workDirectory);
		File indexFile = new File(fileName);
		boolean fileRead = false;
		if ( indexFile.canRead())
		{
			try {
				BufferedReader inStream;

				inStream = new BufferedReader(new FileReader(indexFile));
				// Only the first line is read; a file with no lines makes the parsing below throw,
				// which the catch absorbs, leaving the command-line values in place.
				String indexString = inStream.readLine();
				inStream.close();
				int splitIndex = indexString.indexOf('-');
				// Expects one space on each side of the dash: "100 - 199" gives start 100 from the
				// text before the space and end 199 from the text after it.
				int startIndex = Integer.valueOf(indexString.substring(0,splitIndex -1));
				int endIndex = Integer.valueOf(indexString.substring(splitIndex+2));

				// set class values based on what we read.
				GlobalSettings.startResourceKey = startIndex;
				// The range is inclusive, so "100 - 199" yields 100 GET requests.
				Globals.numberOfGetRequests =  (endIndex-startIndex + 1);
				fileRead = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}	

			// Every read or parse failure is swallowed above, so the message appears only when
			// both values were applied.
			if (fileRead) {
				System.out.println("Overriding startIndex and count based on values from dataGeneratorIndexRange.txt");
			}
		}
	}
	
}
