/*
 * Loads records from a tab-delimited UTF-8 file into an Espresso server, sending one asynchronous
 * put per line. main reads lines on its own thread, while callbacks on client threads update
 * shared atomic counters for buffered requests, creates, updates and errors. The buffer counter
 * provides backpressure: reading pauses while outstanding requests reach the limit, and the
 * program waits for that count to reach zero before printing totals. Lines that fail to parse or
 * load are logged, and are also copied verbatim to the bad-file if one is given.
 */
package com.linkedin.espresso.client;

import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.common.util.Charsets;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class BulkUpload {

  private static final String ESPRESSO_SERVER = "http://localhost:12918";

  public static void main(String[] args) throws IOException {
    CommandLine commandLine = processCommandLine(args);
    // A null result means help was asked for or the arguments were rejected. Usage has already
    // been printed, so the program exits with status 0.
    if (commandLine == null)
      System.exit(0);

    // Create the reader from the input file
    File inFile = new File(commandLine.getOptionValue('f'));
    final BufferedReader inReader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), Charsets.UTF_8)); 
    
    final PrintWriter logWriter; // For status
    if (commandLine.getOptionValue('l') != null) {
      logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(commandLine.getOptionValue('l')), Charsets.UTF_8));
    } else {
      logWriter = new PrintWriter(new OutputStreamWriter(System.out, Charsets.UTF_8));
    }
    
    final PrintWriter badWriter;  // For lines we couldn't process
    if (commandLine.getOptionValue('b') != null) {
      badWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(commandLine.getOptionValue('b')), Charsets.UTF_8));
    } else {
      // Without -b, rejected lines are only reported in the log, so every later use checks for
      // null.
      badWriter = null;
    }
    
    
    // TODO hmm, this should just use default.
    final R2D2EspressoClient.Config config = new R2D2EspressoClient.Config();
    config.setUriPrefix(ESPRESSO_SERVER);
    EspressoClient client = new R2D2EspressoClient(config);

    // The limits default to 100 outstanding requests and 50 errors. A non-numeric value makes
    // Integer.valueOf throw NumberFormatException before any line is read.
    int maxBufferLines = commandLine.getOptionValue('u') != null ? Integer.valueOf(commandLine.getOptionValue('u')) : 100;
    // The main thread increments this before each send, and whichever callback finishes the
    // request decrements it, so it counts requests still in flight.
    final AtomicInteger currentBufferLines = new AtomicInteger(0);

    int maxErrorLines = commandLine.getOptionValue('e') != null ? Integer.valueOf(commandLine.getOptionValue('e')) : 50;
    final AtomicInteger currentErrorLines = new AtomicInteger(0);
    final AtomicInteger currentLinesCreated = new AtomicInteger(0);
    final AtomicInteger currentLinesUpdated = new AtomicInteger(0);
    
    // Process the file
    int statsIntervalSeconds =  5;
    
    long nextStatsTime = System.currentTimeMillis() + (statsIntervalSeconds * 1000);
    long startTime = System.currentTimeMillis();

    String inLine;
    int lineNo = 0;
    // Reading stops at end of file or once errors reach the limit. Callback errors arrive later,
    // so requests already sent can still push the count past the limit.
    while ((inLine = inReader.readLine()) != null && currentErrorLines.get() < maxErrorLines) {
      
      ++lineNo;
      
      // Parse the line
      String[] lineSplit = inLine.split("\t");
      // A line with fewer than four tab-separated fields cannot hold a database, a table, at least
      // one key and a value, so it counts as an error and no request is sent.
      if (lineSplit.length < 4) {
        logWriter.println("Could not parse line " + lineNo);
        currentErrorLines.incrementAndGet();
        if (badWriter != null) badWriter.println(inLine);
        continue;
      }
      // Every field between the table and the last field is a key. For example, a five-field line
      // of db, table, key, subkey and value gives 5 - 3 = 2 keys.
      int keyLength = lineSplit.length - 3;
      String[] keys = new String[keyLength];
      
      // Write the progress to the log periodically
      if (System.currentTimeMillis() > nextStatsTime) {
        // Progress is checked only when a line is read, so no report is printed while the loop
        // waits for buffer space.
        long elapsed = System.currentTimeMillis() - startTime;
        // Done lines are those whose outcome is known: completed requests plus parse and load
        // errors, but not lines still buffered.
        int nLinesDone = currentLinesCreated.get() + currentLinesUpdated.get() + currentErrorLines.get();
        logWriter.printf("%d lines in %1.2f seconds. %d updates, %d creates, %d errors. %d lines currently buffered. rate=%1.2f lines/sec%n", 
            nLinesDone,
            elapsed / 1000.0f,
            currentLinesUpdated.get(),
            currentLinesCreated.get(),
            currentErrorLines.get(),
            currentBufferLines.get(),
            (1000.0f * (float) nLinesDone) / elapsed);

        logWriter.flush();
        nextStatsTime = System.currentTimeMillis() + (statsIntervalSeconds * 1000);
      }
      
      // TODO our code assumes this is a document schema.
      final String database = lineSplit[0];
      final String table = lineSplit[1];
      for (int i = 0; i < keys.length; ++i)
        keys[i] = lineSplit[2+i];
      final String value = lineSplit[lineSplit.length - 1];
      
      // Wait if we have too many currently queued.
      while (currentBufferLines.get() >= maxBufferLines) {
        // Polls every millisecond until a callback frees a slot. With the default of 100, the loop
        // holds here while 100 requests are outstanding. Interrupts are ignored and the wait
        // continues.
        try {
          Thread.sleep(1);
        } catch (InterruptedException ex) {}
      }

      currentBufferLines.incrementAndGet();
      // Copies into final locals so the anonymous callback can still refer to this line's number
      // and text after the loop moves on.
      final int thisLineNo = lineNo;
      final String thisLine = inLine;
      PutRequest request = PutRequest
          .builder(database, table, ContentType.APPLICATION_JSON, value, keys)
          .build();
      
      client.executeAsync(request, new Callback<PutResponse>() {
        @Override
        public void callback(PutResponse value) {
          // Every outcome releases its buffer slot first, so the reading loop and the final drain
          // can proceed.
          currentBufferLines.decrementAndGet();

          // OK is tallied as an update of an existing record and CREATED as a new one. Any other
          // status is a load error.
          if (value.getStatus() == ResponseStatus.OK) {
            currentLinesUpdated.incrementAndGet();
          } else if (value.getStatus() == ResponseStatus.CREATED) {
            currentLinesCreated.incrementAndGet();
          } else {
            logWriter.println("Error loading line " + thisLineNo + ". " + value.getStatus().getCode() + ": " + value.getStatus().getText());
            currentErrorLines.incrementAndGet();
            if (badWriter != null) {
              badWriter.println(thisLine);
              badWriter.flush();
            }
          }
        }

        @Override
        public void onError(Throwable t) {
          // A transport failure releases the slot and counts an error just as an error status
          // does, so it also counts toward the abort limit.
          currentBufferLines.decrementAndGet();
          currentErrorLines.incrementAndGet();
          logWriter.println("Exception loading line " + thisLineNo + ". " + t.getMessage());
          if (badWriter != null) {
            badWriter.println(thisLine);
            badWriter.flush();
          }
        }
      });

    }
    
    // We're done with input.  Wait for all pending requests to finish.
    while (currentBufferLines.get() > 0) {
      // Waits for all in-flight requests before reporting, so the totals below include every
      // callback.
      try {
        Thread.sleep(1);
      } catch (InterruptedException ex) {}
    }

    long elapsed = System.currentTimeMillis() - startTime;
    logWriter.printf("%d lines in %1.2f seconds. %d updates, %d creates, %d errors. %d lines currently buffered. rate=%1.2f lines/sec%n", 
        lineNo,
        elapsed / 1000.0f,
        currentLinesUpdated.get(),
        currentLinesCreated.get(),
        currentErrorLines.get(),
        currentBufferLines.get(),
        (1000.0f * (float) lineNo) / elapsed);

    // Uses >= because late callback errors can take the count above the limit.
    if (currentErrorLines.get() >= maxErrorLines) {
      logWriter.println("!!! Aborted due to too many errors. !!!");
    }

    // Exit message.
    logWriter.println("Processed " + lineNo + " lines.");
    logWriter.println(currentLinesCreated.get() + " records created.");
    logWriter.println(currentLinesUpdated.get() + " records updated.");
    logWriter.println(currentErrorLines.get() + " lines had errors.");

    // Clean up
    inReader.close();
    logWriter.flush();
    logWriter.close();
    
    if (badWriter != null) {
      badWriter.flush();
      badWriter.close();
    }
    client.shutdown();
  }

  /**
   * Returns the parsed command line, or null after printing usage when -h is given, -f is missing,
   * or parsing fails.
   */
  private static CommandLine processCommandLine(String[] args) {
    // Build the command line options
    OptionBuilder.withArgName("file");
    // OptionBuilder keeps its settings in static state until create() builds the option and resets
    // it. Each group of calls must therefore end with its own create before the next option
    // starts.
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("read lines from the given file");
    OptionBuilder.withLongOpt("input-file");
    Option infile = OptionBuilder.create("f");

    OptionBuilder.withArgName("file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("use given file for log; default stdout");
    OptionBuilder.withLongOpt("log-file");
    Option logfile = OptionBuilder.create("l");

    OptionBuilder.withArgName("file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("write bad lines to this file");
    OptionBuilder.withLongOpt("bad-file");
    Option badfile = OptionBuilder.create("b");

    OptionBuilder.withArgName("count");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("abort after this many errors; default 50");
    OptionBuilder.withLongOpt("errors");
    Option errors = OptionBuilder.create("e");
    
    OptionBuilder.withArgName("lines");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("maximum number of lines to buffer; default 100");
    OptionBuilder.withLongOpt("buffer");
    Option buffer = OptionBuilder.create("u");

    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    Options options = new Options();
    options.addOption(infile);
    options.addOption(logfile);
    options.addOption(badfile);
    options.addOption(errors);
    options.addOption(buffer);
    options.addOption(help);

    CommandLine commandLine = null;

    try {
      CommandLineParser parser = new PosixParser();
      commandLine = parser.parse( options, args );
      // Help takes precedence over every other option, even a valid -f, and also leads to the
      // usage text.
      if (commandLine.hasOption('h')) {
        commandLine = null;
      } else if (!commandLine.hasOption('f')) {
        System.err.println("Bad command line.  Reason: -f is required");
        commandLine = null;
      }
    } catch (ParseException exp) {
      System.err.println("Bad command line.  Reason: " + exp.getMessage());
      commandLine = null;
    }

    // Help message
    if (commandLine == null) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("BulkUpload [options] -f <input_filename>\n" +
      "Input file is tab delimited with one record per line. Lines are tab delimited and have the following five fields: <database> <table> <key> [subkey] <record>\n" +
      "subkey is optional; all other fields are required.", options);
    }
    
    return commandLine;
  }

}
