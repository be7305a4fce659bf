/*
 * Command-line tool that prints the SCN persisted in a file-system Lucene index for one table of
 * one database partition. main builds the index directory from four positional arguments, reads
 * the SCN through LuceneUtils, and prints its generation, its sequence, or both.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.store.index.LuceneUtils;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class FileSystemIndexSCNGetter
{
  private static final Logger LOG = Logger.getLogger(FileSystemIndexSCNGetter.class.getName());

  public static void main(String[] args)
    throws Exception
  {
    CommandLine cl = processCommandLine(args);

    String[] posArgs = cl.getArgs();

    // processCommandLine guarantees at least four positional arguments, so these reads stay in
    // bounds.
    String fsIndexPath = posArgs[0];
    String db = posArgs[1];
    // The partition id is kept as text because it only forms a path segment, and it is never
    // checked to be numeric.
    String partitionId = posArgs[2];
    String table = posArgs[3];

    // Index directory layout: <root>/<db>/<partition>/<table>
    File indexDir = new File(fsIndexPath +File.separator + db + File.separator + partitionId + File.separator + table);
    EspressoSCN scn = LuceneUtils.readSCNFromIndex(indexDir);
    // A fifth argument "seq" or "gen", in any case, prints just that field, and any other fifth
    // word prints nothing. Without one, the output is the generation, a tab, then the sequence:
    // generation 3 and sequence 120 print "3<tab>120", with no trailing newline.
    if (args.length > 4 && posArgs[4]!=null)
    {
      if (posArgs[4].equalsIgnoreCase("seq"))
        System.out.print(Integer.toString(scn.getSequence()));
      else if (posArgs[4].equalsIgnoreCase("gen"))
        System.out.print(Integer.toString(scn.getGeneration()));
    } else {
      System.out.print(Integer.toString(scn.getGeneration()) + '\t' + Integer.toString(scn.getSequence()));
    }
  }

  @SuppressWarnings("static-access")
  private static CommandLine processCommandLine(String[] args)
  {
    OptionBuilder.withDescription("show this help message");
    OptionBuilder.withLongOpt("help");
    Option help = OptionBuilder.create("h");

    Options options = new Options();
    options.addOption(help);


    CommandLine commandLine = null;
    try
    {
      CommandLineParser parser = new PosixParser();
      commandLine = parser.parse(options, args);
      if (commandLine.hasOption('h'))
      {
        printUsage(options);
        System.exit(0);
      }

      // Only the lower bound is checked; positional arguments past the fifth are ignored.
      if (commandLine.getArgs().length < 4)
      {
        printUsage(options);
        System.exit(1);
      }
    }
    catch (ParseException e)
    {
      System.err.println("Bad command line: " + e.getMessage());
      LOG.error("Bad command line", e);
      printUsage(options);
      System.exit(1);
    }

    return commandLine;
  }

  private static void printUsage(Options options)
  {
    HelpFormatter formatter = new HelpFormatter();
    String syntax = "FileSystemIndexSCNGetter <fs-index-path> <database> <partition-id> <table-name> <seq-or-gen>";
    String header = "This utility returns the file system index persisted scn for a specific database and partition.";

    formatter.printHelp(syntax, header, options, null);
  }
}
