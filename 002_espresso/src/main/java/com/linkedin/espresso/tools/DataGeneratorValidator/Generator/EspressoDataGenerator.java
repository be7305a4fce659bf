/*
 * Command-line tool that generates data for one or more tables. run parses options into static
 * Globals fields and the shared GlobalSettings instance, reads the schemata of each
 * comma-separated table, then starts one producer thread and numberOfThreads consumer threads that
 * share GlobalSettings and its bounded work queue. It joins the producer first, marks the producer
 * done, writes the produced resource key range to a file, then joins every consumer. Success needs
 * a zero error count. A shutdown hook, registered after the threads start, stops the producer and
 * waits for both sides unless run has already finished.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Generator;

import com.linkedin.espresso.tools.DataGeneratorValidator.Common.DataGeneratorTableDef;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.DequeWorkerThread;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.Globals;

import java.io.BufferedWriter;
import java.io.FileWriter;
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

public class EspressoDataGenerator {
    /**
     * Set by StartProducerThreads and joined by WaitForProducersToFinish.
     */
    private static Thread operationRequestThread;
    /**
     * One entry per configured thread; WaitForConsumersToFinish joins them in index order.
     */
    private static Thread[] dequeThread;
    /**
     * Time-of-day stamp for progress lines, e.g. 14:03:07.250.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Handed to the producer and to every consumer; some settings live on this instance, others
     * are static fields of Globals.
     */
    private static Globals GlobalSettings = new Globals();
    /**
     * Set on every path where run returns after the hook is registered, so the hook run by
     * System.exit returns at once instead of joining again.
     */
    private static boolean isMainThreadDone = false;

    /**
     * Exit code 0 on success and 1 on any failure, including bad arguments.
     */
    public static void main(String[] args) {
        boolean b = run(args);
        System.exit(b ? 0 : 1);
    }

    public static boolean run(String[] args) {
        Date startTime = new Date();
        // Parsing must come first: it sets the thread count and creates the work queue the threads
        // use.
        if (!ParseCommandLineParameters(args))
            return false;

        try {
            // Each name from a value such as "t1,t2" has its schemata read; any failure returns
            // false before a thread is started.
            DataGeneratorTableDef dataGeneratorTableDef = new DataGeneratorTableDef();
            String[] tables = Globals.tableNames.split(",");
            for (String table : tables) {
                dataGeneratorTableDef.readSchemata(table);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The producer starts before the consumers; both work through GlobalSettings.workQueue.
        StartProducerThreads();
        StartConsumerThreads();

        // On a JVM shutdown such as Ctrl-C before run ends, this asks the producer to stop and
        // waits for both sides to drain.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (isMainThreadDone)
                    return;
                System.out.println("Shutdown hook ran!");

                // The stop flag goes on the shared GlobalSettings instance.
                GlobalSettings.stopProducer = true;
                System.out.print("Waiting for producer and consumer to complete & gracefully exit");
                try {
                    WaitForProducersToFinish();
                    WaitForConsumersToFinish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Producer first: WaitForProducersToFinish marks Globals.isProducerDone only after
            // that join, and the consumers are joined afterwards.
            WaitForProducersToFinish();
            WaitForConsumersToFinish();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait is reported as failure.
            isMainThreadDone = true;
            return false;
        }

        Date endTime = new Date();
        // Whole seconds, truncated; 125,900 ms reports 125.
        long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000L;
        System.out.println(formatter.format(new Date()) + ": Finished: " + elapsedSeconds + " seconds with " + GlobalSettings.getErrorCount() + " Errors");
        // Any error recorded by the threads turns the run into a failure.
        if (GlobalSettings.getErrorCount() > 0) {
            isMainThreadDone = true;
            return false;
        }
        isMainThreadDone = true;
        return true;
    }

    /**
     * Defines the options with commons-cli's static OptionBuilder, where each chain of calls
     * configures the next create(), and then copies the parsed values into Globals and
     * GlobalSettings. dbName, tableName and schemataPath are required. The method returns false
     * after printing help on any parse or number error, and also on conflicting qps and sleep
     * values or on a forbidden put, delete and update mix.
     */
    private static boolean ParseCommandLineParameters(String[] args) {
        Options options = new Options();
        OptionBuilder.withArgName("dbName");
        OptionBuilder.withLongOpt("dbName");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of database to perform operations on.");
        OptionBuilder.isRequired();
        Option dbName = OptionBuilder.create('d');

        OptionBuilder.withArgName("tableName");
        OptionBuilder.withLongOpt("tableName");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of table to perform operations on. You can give a comma-separated list to perform MULTIPUT operations on more than 1 table");
        OptionBuilder.isRequired();
        Option tableName = OptionBuilder.create('t');

        OptionBuilder.withArgName("schemataPath");
        OptionBuilder.withLongOpt("schemataPath");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Directory where espresso schema files are stored.");
        OptionBuilder.isRequired();
        Option schemataPath = OptionBuilder.create('s');

        OptionBuilder.withArgName("routerAddress");
        OptionBuilder.withLongOpt("routerAddress");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Address where router is located. Default: localhost:12921");
        OptionBuilder.isRequired(false);
        Option routerAddress = OptionBuilder.create('r');

        OptionBuilder.withArgName("putCount");
        OptionBuilder.withLongOpt("putCount");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Number of PUT operations to perform. (optional - default: 0)");
        OptionBuilder.isRequired(false);
        Option putCount = OptionBuilder.create('p');

        OptionBuilder.withArgName("deleteCount");
        OptionBuilder.withLongOpt("deleteCount");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Number of delete operations to perform. Capped by the update if put/update/deletes are given (optional - default: 0)");
        OptionBuilder.isRequired(false);
        Option deleteCount = OptionBuilder.create('x');

        OptionBuilder.withArgName("updateCount");
        OptionBuilder.withLongOpt("updateCount");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Number of update operations to perform. (optional - default: 0)");
        OptionBuilder.isRequired(false);
        Option updateCount = OptionBuilder.create('u');

        OptionBuilder.withArgName("threads");
        OptionBuilder.withLongOpt("threads");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Number of worker threads to create. (optional - default: 5)");
        OptionBuilder.isRequired(false);
        // No short name, so this one and the others built with create() are read by long name
        // only.
        Option threadCount = OptionBuilder.create();

        OptionBuilder.withArgName("customSchemaPath");
        OptionBuilder.withLongOpt("customSchemaPath");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Directory where custom schema files are stored. (optional)");
        OptionBuilder.isRequired(false);
        Option customSchemaPath = OptionBuilder.create('c');

        OptionBuilder.withArgName("sleepPerThread");
        OptionBuilder.withLongOpt("sleepPerThread");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Time to sleep (in milliseconds) between each request per thread. (optional - default: 0)");
        OptionBuilder.isRequired(false);
        Option sleepPerThread = OptionBuilder.create('m');

        OptionBuilder.withArgName("startResourceKey");
        OptionBuilder.withLongOpt("startResourceKey");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Resource Key to start generating/validating. (optional - default: 1)");
        OptionBuilder.isRequired(false);
        Option startResourceKey = OptionBuilder.create();

        OptionBuilder.withArgName("generateDataFile");
        OptionBuilder.withLongOpt("generateDataFile");
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Whether data file is generated in the working directory");
        OptionBuilder.isRequired(false);
        Option generateDataFile = OptionBuilder.create('g');

        OptionBuilder.withArgName("workDir");
        OptionBuilder.withLongOpt("workDir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Working Directory where output files are written");
        OptionBuilder.isRequired(false);
        Option workDirectory = OptionBuilder.create('w');

        OptionBuilder.withArgName("qps");
        OptionBuilder.withLongOpt("qps");
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Global Query per second to generate data (By Default, this will generate data as fast as possible)");
        OptionBuilder.isRequired(false);
        Option qps = OptionBuilder.create('q');

        OptionBuilder.withArgName("verify");
        OptionBuilder.withLongOpt("verify");
        //Doesn't require any argument
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Verify read after writes? Default = False");
        OptionBuilder.isRequired(false);
        Option verifyAfterWrites = OptionBuilder.create();

        OptionBuilder.withArgName("verifyIndex");
        OptionBuilder.withLongOpt("verifyIndex");
        //Doesn't require any argument
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Verify Index fields? Default = False. If this switch is set, the --verify switch is also automatically set");
        OptionBuilder.isRequired(false);
        Option verifyIndex = OptionBuilder.create();

        OptionBuilder.withArgName("sort");
        OptionBuilder.withLongOpt("sort");
        //Doesn't require any argument
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("For verifyIndex cases, whether the request should ask Espresso to sort by field. Default = no sort");
        OptionBuilder.isRequired(false);
        Option sort = OptionBuilder.create();

        OptionBuilder.withArgName("retryTimeout");
        OptionBuilder.withLongOpt("retryTimeout");
        OptionBuilder.hasArg(true);
        // The help text shows the maxRetryTimeMS default held before parsing.
        OptionBuilder.withDescription("Maximum Timeout (in milliseconds) to retry before marking a request as ERROR. Default = "+ GlobalSettings.maxRetryTimeMS);
        OptionBuilder.isRequired(false);
        Option retryTimeout = OptionBuilder.create();

        OptionBuilder.withArgName("recordsPerResource");
        OptionBuilder.withLongOpt("recordsPerResource");
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Number of records to create for each resource key - ONLY specify for tables with 2 levels of resource key. Default = 1");
        OptionBuilder.isRequired(false);
        Option recordsPerResource = OptionBuilder.create();

        options.addOption(dbName);
        options.addOption(tableName);
        options.addOption(schemataPath);
        options.addOption(routerAddress);
        options.addOption(putCount);
        options.addOption(deleteCount);
        options.addOption(updateCount);
        options.addOption(threadCount);
        options.addOption(customSchemaPath);
        options.addOption(sleepPerThread);
        options.addOption(startResourceKey);
        options.addOption(generateDataFile);
        options.addOption(workDirectory);
        options.addOption(qps);
        options.addOption(verifyAfterWrites);
        options.addOption(verifyIndex);
        options.addOption(sort);
        options.addOption(retryTimeout);
        options.addOption(recordsPerResource);

        // A missing required option or an unknown one throws here and reaches the help branch
        // below.
        CommandLineParser parser = new PosixParser();
        try {
            CommandLine commandLine = parser.parse(options, args);
            Globals.databaseName = commandLine.getOptionValue('d');
            Globals.tableNames = commandLine.getOptionValue('t');
            Globals.schemataPath = commandLine.getOptionValue('s');
            Globals.routerAddress = commandLine.getOptionValue('r', "localhost:12921");
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, which is
            // caught below.
            Globals.numberOfPutRequests = Integer.valueOf(commandLine.getOptionValue('p', "0"));
            Globals.numberOfDeleteRequests = Integer.valueOf(commandLine.getOptionValue('x', "0"));
            Globals.numberOfUpdateRequests = Integer.valueOf(commandLine.getOptionValue('u', "0"));
            Globals.numberOfThreads = Integer.valueOf(commandLine.getOptionValue("threads", "5"));
            // Capacity is 500 per thread, e.g. 5 threads give 2500 slots; a thread count of zero
            // or less makes the queue constructor throw, which ends in the help branch.
            GlobalSettings.workQueue = new ArrayBlockingQueue<>(500 * Globals.numberOfThreads);
            Globals.customSchemaPath = commandLine.getOptionValue('c', "");
            GlobalSettings.sleepBetweenThreads = Integer.valueOf(commandLine.getOptionValue('m', "0"));
            GlobalSettings.startResourceKey = Integer.valueOf(commandLine.getOptionValue("startResourceKey", "1"));
            GlobalSettings.generateDataFile = commandLine.hasOption('g');
            GlobalSettings.workDirectory = commandLine.getOptionValue('w', System.getProperty("user.dir"));
            int globalQps = Integer.valueOf(commandLine.getOptionValue('q', "0"));
            // Global qps is split per thread: 100 over 5 threads gives 20, and 3 over 5 gives 0,
            // raised to 1, so the five threads together run at 5. A value of zero stays zero.
            GlobalSettings.qps = globalQps > 0 ? Math.max(1, globalQps / Globals.numberOfThreads) : globalQps / Globals.numberOfThreads;
            // Flags without a short name are checked through their long option.
            GlobalSettings.readAfterWrite = commandLine.hasOption(verifyAfterWrites.getLongOpt());
            GlobalSettings.validateIndex = commandLine.hasOption(verifyIndex.getLongOpt());
            GlobalSettings.sort = commandLine.hasOption(sort.getLongOpt());
            // The default is the current value, so leaving out the option keeps it.
            GlobalSettings.maxRetryTimeMS = Integer.valueOf(commandLine.getOptionValue("retryTimeout", String.valueOf(GlobalSettings.maxRetryTimeMS)));
            GlobalSettings.numRecordsPerResource = Integer.valueOf(commandLine.getOptionValue("recordsPerResource", "1"));

            // Index verification implies read-after-write verification.
            if (GlobalSettings.validateIndex) {
                GlobalSettings.readAfterWrite = true;
            }

            // Printed after the implication above, so the echoed verifyAfterWrite is the effective
            // value.
            System.out.println(String.format("%s: %s", "dbName", Globals.databaseName));
            System.out.println(String.format("%s: %s", "tableName", Globals.tableNames));
            System.out.println(String.format("%s: %s", "schemataPath", Globals.schemataPath));
            System.out.println(String.format("%s: %s", "routerAddress", Globals.routerAddress));
            System.out.println(String.format("%s: %s", "numberOfPutRequests", Globals.numberOfPutRequests));
            System.out.println(String.format("%s: %s", "numberOfDeleteRequests", Globals.numberOfDeleteRequests));
            System.out.println(String.format("%s: %s", "numberOfUpdateRequests", Globals.numberOfUpdateRequests));
            System.out.println(String.format("%s: %s", "recordsPerResource", GlobalSettings.numRecordsPerResource));
            System.out.println(String.format("%s: %s", "numberOfThreads", Globals.numberOfThreads));
            System.out.println(String.format("%s: %s", "customSchemaPath", Globals.customSchemaPath));
            System.out.println(String.format("%s: %s", "sleepBetweenThreads", GlobalSettings.sleepBetweenThreads));
            System.out.println(String.format("%s: %s", "startResourceKey", GlobalSettings.startResourceKey));
            System.out.println(String.format("%s: %s", "generateDataFile", GlobalSettings.generateDataFile));
            System.out.println(String.format("%s: %s", "workDirectory", GlobalSettings.workDirectory));
            System.out.println(String.format("%s: %s", "qps", GlobalSettings.qps));
            System.out.println(String.format("%s: %s", "verifyAfterWrite", GlobalSettings.readAfterWrite));
            System.out.println(String.format("%s: %s", "verifyIndex", GlobalSettings.validateIndex));
            System.out.println(String.format("%s: %s", "sort", GlobalSettings.sort));
            System.out.println(String.format("%s: %s", "retryTimeout", GlobalSettings.maxRetryTimeMS));
        } catch (Exception e) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("EspressoDataGenerator", options);
            return false;
        }

        // Because positive global qps always gives a per-thread qps of at least 1, any positive
        // qps together with a sleep is rejected.
        if (GlobalSettings.qps > 0 && GlobalSettings.sleepBetweenThreads > 0) {
            System.out.println("You may either specify qps or sleep-between-threads, but not both");
            return false;
        }

        // With zero puts, deletes and updates cannot both be positive: p=0, x=5, u=5 is rejected,
        // while p=10, x=5, u=5 passes.
        if (Globals.numberOfPutRequests == 0 && Globals.numberOfDeleteRequests > 0 && Globals.numberOfUpdateRequests > 0) {
            System.out.println("You may specify only one of Update/Delete if Put is given");
            return false;
        }

        return true;
    }

    /**
     * Called from run and from the shutdown hook; the producer-done flag is set only after the
     * join returns.
     */
    private static void WaitForProducersToFinish() throws InterruptedException {
        operationRequestThread.join();
        Globals.isProducerDone = true;
        System.out.println(formatter.format(new Date()) + " - Put/Delete/Update Request Producer Thread completed producing requests. Waiting for consumers to finish.");
        writeGeneratedIndexToFile();
    }

    private static void writeGeneratedIndexToFile() {
        // Writes workDirectory/dataGeneratorIndexRange.txt with content such as "1 - 1000", from
        // startResourceKey and endResourceKey read after the producer has joined.
        String fileName = String.format("%s/%s.txt", GlobalSettings.workDirectory, "dataGeneratorIndexRange");
        String indexString = String.format("%s - %s", String.valueOf(GlobalSettings.startResourceKey), GlobalSettings.endResourceKey);
        try {
            // FileWriter replaces an existing file.
            BufferedWriter indexWriter = new BufferedWriter(new FileWriter(fileName));
            indexWriter.write(indexString);
            indexWriter.flush();
            indexWriter.close();
        } catch (IOException e) {
            // A failed write is only logged with the range; it does not fail the run.
            System.out.println(String.format("Unable to write generated index range to file. Range: %s", indexString));
            e.printStackTrace();
        }
    }

    /**
     * Blocks until every consumer thread has ended.
     */
    private static void WaitForConsumersToFinish() throws InterruptedException {
        for (int i = 0; i < dequeThread.length; i++) {
            dequeThread[i].join();
        }
    }

    /**
     * Starts one producer thread that generates the put, delete and update requests.
     */
    private static void StartProducerThreads() {
        //Create the thread that generates requests
        operationRequestThread = new Thread(new OperationRequestGeneratorThread(GlobalSettings), "Operation" +
                " Request Producer Thread");
        operationRequestThread.start();
    }

    /**
     * Starts one DequeWorkerThread per configured thread, named DequeueThread1 to DequeueThreadN,
     * all sharing GlobalSettings.
     */
    private static void StartConsumerThreads() {
        // Fire up consumer threads
        dequeThread = new Thread[Globals.numberOfThreads];
        for (int i = 0; i < Globals.numberOfThreads; i++) {
            dequeThread[i] = new Thread(new DequeWorkerThread(GlobalSettings), "DequeueThread" + (i + 1));
            dequeThread[i].start();
        }
    }
}
