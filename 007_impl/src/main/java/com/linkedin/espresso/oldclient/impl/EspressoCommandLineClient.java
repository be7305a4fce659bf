/*
 * Turns command-line options into a Properties object, builds a CommandProcessingClient from them,
 * and then runs either an interactive console or a paced batch run over a file of commands. main
 * calls processCommandLineArgs first, which also sets up log4j, and then hands the inputMode,
 * batchFileName and rate properties it produced to startConsole or startBatchProcessing. The batch
 * path counts the commands it schedules and throttles them to the requested rate. It waits until a
 * BatchedResponseHandler has seen as many responses plus errors as commands scheduled, then logs
 * throughput and server stats and shuts down the client before the handler.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.config.ConfigLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class EspressoCommandLineClient
{

  /**
   * The logger name comes from EspressoClient, not from this class, so log4j settings for that
   * name control these messages.
   */
  public static final String MODULE = EspressoClient.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  public static final String HELP_OPT_LONG_NAME = "help";
  public static final char HELP_OPT_CHAR = 'h';

  public static final String INTERACTIVE_OPT_LONG_NAME = "interactive";
  public static final char INTERACTIVE_OPT_CHAR = 'i';

  public static final String COMMAND_LINE_PROPERTIES_LONG_NAME = "cmdlineprops";
  public static final char COMMAND_LINE_PROPERTIES_OPT_CHAR = 'c';

  public static final String BATCH_OPT_LONG_NAME = "batch";
  public static final char BATCH_OPT_CHAR        = 'b';

  public static final String BATCH_FILE_OPT_LONG_NAME = "batch_file";
  public static final char   BATCH_FILE_OPT_CHAR      = 'f';

  public static final char   RATE_OPT_CHAR = 'r';
  public static final String RATE_OPT_LONG_NAME = "rate";

  public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public static final char   LOG4J_PROPS_OPT_CHAR = 'l';


  /**
   * Not instantiable; every member is static.
   */
  private EspressoCommandLineClient()
  {
  }

  /**
   * OptionBuilder keeps its settings in static state until create(char) builds the option and
   * resets it, so each withLongOpt/withDescription/hasArg chain must stay directly before its own
   * create call or settings would leak into the next option.
   */
  @SuppressWarnings("static-access")
  private static Options constructCommandLineOptions()
  {

    // help
    OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME);
    OptionBuilder.withDescription("Prints command-line options info");
    Option helpOption = OptionBuilder.create(HELP_OPT_CHAR);

    // logging properties file
    OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME);
    OptionBuilder.withDescription("Log4j properties to use");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("property_file");
    Option log4jPropsOption = OptionBuilder.create(LOG4J_PROPS_OPT_CHAR);

    //interactive
    OptionBuilder.withLongOpt(INTERACTIVE_OPT_LONG_NAME);
    OptionBuilder.withDescription("Runs the client in interactive console mode");
    Option interactiveOption = OptionBuilder.create(INTERACTIVE_OPT_CHAR);

    // Command line properties to override the config file properties
    OptionBuilder.withLongOpt(COMMAND_LINE_PROPERTIES_LONG_NAME);
    OptionBuilder.withDescription("Adds command line properties");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("Semicolon_separated_properties");
    Option commandLinePropsOption = OptionBuilder.create(COMMAND_LINE_PROPERTIES_OPT_CHAR);

    //batch option
    OptionBuilder.withLongOpt(BATCH_OPT_LONG_NAME);
    OptionBuilder.withDescription("batch option");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(" batch file name");
    Option batchOption = OptionBuilder.create(BATCH_OPT_CHAR);

    // rate option
    OptionBuilder.withLongOpt(RATE_OPT_LONG_NAME);
    OptionBuilder.withDescription("rate option");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(" request rate");
    Option rateOption = OptionBuilder.create(RATE_OPT_CHAR);

    // The same Options instance is used for parsing and for printing help, so an option missing
    // here is both rejected and left out of the usage text.
    Options options = new Options();

    // group all options together so we can print them out later in the help
    options.addOption(helpOption);
    options.addOption(log4jPropsOption);
    options.addOption(interactiveOption);
    options.addOption(commandLinePropsOption);
    options.addOption(batchOption);
    options.addOption(rateOption);

    return options;
  }

  private static void printCliHelp(Options cliOptions)
  {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + EspressoCommandLineClient.class.getName(), cliOptions);
  }

  public static Properties processCommandLineArgs(String[] cliArgs)
  throws Exception
  {
    // GnuParser accepts both the short form (-b file) and the long form (--batch file) of each
    // option.
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = constructCommandLineOptions();
    Properties props = new Properties();
    CommandLine cmd = null;
    boolean modeSpecified = false ;

    // A parse error exits the JVM with status 1, so cmd is always non-null after this block.
    try {
      cmd = cliParser.parse(cliOptions, cliArgs);
    }
    catch (ParseException pe) {
      System.err.println("CommandLineClient: failed to parse command-line options: " + pe.toString());
      printCliHelp(cliOptions);
      System.exit(1);
    }

    // Help is handled before logging setup or any property is read, and ends the process with
    // status 0.
    if (cmd.hasOption(HELP_OPT_CHAR))
    {
      printCliHelp(cliOptions);
      System.exit(0);
    }

    // Logging is configured here, so only the LOG calls from this point on use the chosen
    // settings; the argument echo in main runs before this.
    if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR))
    {
      String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
      PropertyConfigurator.configure(log4jPropFile);
      LOG.info("Using custom logging settings from file " + log4jPropFile);
    }
    else
    {
      BasicConfigurator.configure();
    }

    // The -c value, e.g. "a=1;b=2", is split into individual properties in the same props object
    // that main later passes to ConfigLoader.
    if (cmd.hasOption(COMMAND_LINE_PROPERTIES_OPT_CHAR))
    {
      updatePropsFromCmdLine(props, cmd.getOptionValue(COMMAND_LINE_PROPERTIES_OPT_CHAR));
    }

    // modes - batch or interactive

    if (cmd.hasOption(INTERACTIVE_OPT_CHAR))
    {
      // A mode flag takes no argument; only its presence matters.
      props.setProperty("inputMode", "interactive");
      modeSpecified = true ;
    }

    // Batch is checked after interactive, so when both -i and -b are given inputMode ends up as
    // "batch".
    if (cmd.hasOption(BATCH_OPT_CHAR) )
    {
      props.setProperty("inputMode", "batch");
      props.setProperty("batchFileName",cmd.getOptionValue(BATCH_OPT_CHAR));
      LOG.info("set batchFile property to " + cmd.getOptionValue(BATCH_OPT_CHAR));
      modeSpecified = true ;
    }

    if (cmd.hasOption(RATE_OPT_CHAR))
    {
      // The rate stays a raw string here; it is parsed only in startBatchProcessing, so a bad
      // value fails there, not during parsing.
      props.setProperty("rate",cmd.getOptionValue(RATE_OPT_CHAR));
    }

    // With no mode flag, help is printed but the props are still returned; main then finds no
    // inputMode and returns after building the client.
    if (!modeSpecified)
    {
      printCliHelp(cliOptions);
    }
    return props;
  }

  /**
   * Splits on ';' and then on '='. For "a=1;b=x=y;c=" only a=1 is stored. "b=x=y" splits into
   * three pieces, and "c=" yields one piece because split drops trailing empty strings, so both
   * are logged as errors and skipped.
   */
  private static void updatePropsFromCmdLine(Properties props, String cmdLinePropString)
  {
    String cmdLinePropSplit[] = cmdLinePropString.split(";");
    for (String s:cmdLinePropSplit)
    {
      String onePropSplit[] = s.split("=");
      if (onePropSplit.length != 2)
      {
        LOG.error("CMD line property setting " + s + "is not valid!");
      }
      else
      {
        LOG.info("CMD line Property overwride: " + s);
        // A later duplicate key overwrites an earlier one in the same string.
        props.put(onePropSplit[0],onePropSplit[1]);
      }
    }
  }

  /**
   * Wraps the shared props and client in a ConsoleReaderWriter and calls its run method on the
   * calling thread.
   */
  public static void startConsole(Properties props,
                                  CommandProcessingClient client)
  throws Exception
  {
    ConsoleReaderWriter _console = new ConsoleReaderWriter(props, client);
    _console.run();
  }

  /**
   * Reads the batch file line by line, submits each line as a command, and paces submissions so
   * that the n-th scheduled command is not sent before startTime + n * timePerTick. It then polls
   * until every scheduled command has a response or an error, and logs totals.
   */
  public static void startBatchProcessing(String batchFileName,
                                          Properties props,
                                          CommandProcessingClient client)
  throws Exception
  {
    File batchFile = new File(batchFileName);
    AtomicInteger numRequests = new AtomicInteger();
    // Both log files are relative paths, so they land in the process's working directory.
    File successFile = new File("success.log");
    File errorsFile = new File("errors.log");

    // Default rate is 100 commands per second. The integer division gives whole milliseconds: 100
    // gives 10 ms, 300 gives 3 ms, and any rate above 1000 gives 0, which turns off pacing. A rate
    // of 0 or a non-numeric rate throws before any command is sent.
    String commandRate = props.getProperty("rate","100");
    int commandsPerSec = Integer.parseInt(commandRate);
    long timePerTick = 1000/commandsPerSec;

    BatchedResponseHandler batchResponseHandler = new BatchedResponseHandler(successFile, errorsFile, client.getSchemaManager());

    long startTime = System.currentTimeMillis();
    // If the file cannot be read, no command is sent and numRequests stays 0, so the wait loop
    // below ends at once and the stats and shutdown still run.
    if (batchFile.canRead())
    {
      try
      {
        BufferedReader in = new BufferedReader(new FileReader(batchFileName));
        String str;
        while ((str = in.readLine()) != null)
        {
          // The counter is raised before scheduling so the pacing target below includes this
          // command. It is lowered again if the command is not scheduled.
          numRequests.incrementAndGet();
          LOG.debug("scheduling " + str + " " + numRequests.get());
          try
          {
            boolean jobScheduled = client.executeCommand(str, batchResponseHandler);
            if (!jobScheduled)
            {
              numRequests.decrementAndGet();
            }
            else
            {
              // Example at 10 ms per tick: the 50th scheduled command has a target of
              // startTime+500. If only 420 ms have passed, the loop sleeps 80 ms. If the run is
              // already behind schedule, diffTime is not positive and there is no sleep.
              long diffTime = startTime + numRequests.get()*timePerTick - System.currentTimeMillis();
              if (diffTime > 0)
              {
                Thread.sleep(diffTime);
              }
            }
          }
          catch (Exception e)
          {
            // A command that throws is handled like one that was not scheduled, so no response is
            // awaited for it.
            numRequests.decrementAndGet();
          }
          LOG.debug("scheduled " + str +" " +  numRequests.get());
        }
        in.close();
      }
      catch (IOException e) { }
    }

    // Busy-waits in 10 ms steps. This relies on the handler counting exactly one response or error
    // per scheduled command; otherwise the loop never ends.
    while (batchResponseHandler.getNumErrors() + batchResponseHandler.getNumResponses() < numRequests.get())
    {
      LOG.info("Num requests = " + numRequests.get() + " num responses = " +
          batchResponseHandler.getNumResponses() + " num errors = " + 
          batchResponseHandler.getNumErrors());
      Thread.sleep(10);
    }
    long endTime = System.currentTimeMillis();
    // Elapsed time covers the whole run, including the wait for responses, not only the
    // submissions.
    double diffTimeSecs = (endTime - startTime) / 1000.0;
    LOG.info("Number Of Messages sent" + numRequests.get());
    LOG.info("Time taken = " + diffTimeSecs + " secs");
    LOG.info("Throughput: " + ((double)numRequests.get())/diffTimeSecs + " requests/sec");

    // The counts are captured before the stats command and shutdown, so they reflect only the
    // batch commands.
    int numErrors = batchResponseHandler.getNumErrors();
    int numResponses = batchResponseHandler.getNumResponses();
    // Only string responses are used, and they are logged as stats; errors and typed responses to
    // this command are ignored.
    client.executeShowCommand(new Command("show stats"), new CommandResponseHandler()
    {
      @Override
      public void handleStringError(String request, String errorContent)
      {

      }

      @Override
      public void handleStringResponse(String request, String responseContent)
      {
        LOG.info("Stats: " + responseContent);
      }

      @Override
      public void handleException(EspressoRequest request, Throwable e)
      {

      }

      @Override
      public void handleResponse(EspressoRequest request, EspressoResponse response)
      {

      }
    });
    // The client is shut down before the response handler, so the handler stays open while the
    // client finishes.
    LOG.info("About to shutdown client");
    client.shutDown();
    LOG.info("client shutdown complete");
    batchResponseHandler.shutDown();

    LOG.error("numErrors = " + numErrors + " numResponses=" + numResponses);
  }


  public static void main(String args[]) throws Exception
  {
    for(String arg : args){
      LOG.info("arg:" + arg);
    }
    // This call may end the JVM on a help request or a parse error.
    Properties startupProps = processCommandLineArgs(args);

    ConfigLoader<CommandProcessingClient.StaticConfig> staticConfigLoader;
    CommandProcessingClient.Config config = new CommandProcessingClient.Config();
    // The loader is given the "espresso.commandLine." prefix and the Config builder; loadConfig
    // fills the StaticConfig from the startup properties.
    staticConfigLoader = new ConfigLoader<CommandProcessingClient.StaticConfig>("espresso.commandLine.", config);
    CommandProcessingClient.StaticConfig staticConfig = staticConfigLoader.loadConfig(startupProps);
    CommandProcessingClient commandProcessingClient = new CommandProcessingClient(staticConfig);

    String inputMode = startupProps.getProperty("inputMode");

    // No inputMode means no mode flag was given; the client is built but never used.
    if (null != inputMode)
    {
      if (startupProps.getProperty("inputMode").equals("interactive"))
      {
        startConsole(startupProps,commandProcessingClient);
      }

      // The two checks are independent, but inputMode holds a single value, so at most one branch
      // runs.
      if (startupProps.getProperty("inputMode").equals("batch"))
      {
        String batchFileName = startupProps.getProperty("batchFileName");
        startBatchProcessing(batchFileName, startupProps, commandProcessingClient);
      }
    }
  }
}
