/*
 * Builds shell commands that run tar, gzip or pigz. Archiving and extraction go through
 * BashCommandExecutor, which logs their output. Compression is started as a separate process that
 * reads one named pipe and writes another. Archive and extract commands first change into the
 * parent directory of the given file, so tar works with relative names. compress returns as soon
 * as the process is launched, and the caller reads the compressed pipe and waits on the returned
 * Process.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.util.BashCommandExecutor;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PackageManagerViaBash {
  public static final Logger LOG = Logger.getLogger(PackageManagerViaBash.class);

  /**
   * Because the command first changes to inputPath's parent, the archive holds entries under
   * inputPath's last name only. The 2>&1 merges tar's errors into the output that the executor
   * logs.
   */
  public static void createAndCompressArchive(File inputPath, File outputFile, Logger LOG) throws IOException {
    BashCommandExecutor.executeShortBashCommand(
            // Run tar from the parent directory so the archive only holds the relative name
            prependChangeToParentDirectoryIfExists(inputPath)
                    + "tar -czf " + outputFile.getAbsolutePath()
                    + " " + inputPath.getName() + " 2>&1"
            , "tar and compress"
            , BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG, BashCommandExecutor.ProcessStream.OUTPUT);
  }

  /**
   * ignoreZeroes adds tar's -i flag, which skips zeroed blocks instead of stopping at them. The -C
   * target is only outputPath's name, resolved after the cd, so it must sit in inputFile's parent
   * directory: input /a/b.tgz with output /a/out runs "cd /a 2>&1 && tar -xzf /a/b.tgz -C out
   * 2>&1".
   */
  public static void decompressAndExtractArchive(File inputFile, File outputPath, boolean ignoreZeroes, Logger LOG) throws IOException {
    String tarArgs;
    if (ignoreZeroes) {
      tarArgs = "xizf";
    } else {
      tarArgs = "xzf";
    }

    BashCommandExecutor.executeShortBashCommand(
            // Run tar from the input file's parent directory; the output path is taken relative to it
            prependChangeToParentDirectoryIfExists(inputFile)
                + "tar -" + tarArgs + " " + inputFile.getAbsolutePath() + " -C " + outputPath.getName() + " 2>&1"
            , "decompress and extract"
            , BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG, BashCommandExecutor.ProcessStream.OUTPUT);
  }

  /**
   * A file with no parent, such as a bare relative name, gets an empty prefix, and the command
   * then runs in the shell's current directory. The && keeps tar from running when cd fails.
   */
  private static String prependChangeToParentDirectoryIfExists(File fileOrDirectory) {
      return fileOrDirectory.getParent() != null ? ("cd " + fileOrDirectory.getParent() + " 2>&1 && ") : "";
  }
  
  public static Process compress(NamedPipe compressedData, NamedPipe originalData, int numThreads)
      throws IOException {
    if (numThreads < 1 && numThreads > 16) {
      throw new IllegalArgumentException("Cannot compress with " + numThreads + " threads");
    }
    String bashCmd;

    // A count of 1 uses plain gzip and any other count uses pigz with -p set to that count. Both
    // stream through shell redirection from the original pipe into the compressed pipe.
    if (numThreads == 1) {
      bashCmd = "gzip < " + originalData.getFullPath() + " > " + compressedData.getFullPath();
    } else {
      bashCmd = "pigz -c -p" + numThreads + " < " + originalData.getFullPath() + " > " + compressedData.getFullPath();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Compression Command: " + bashCmd);
    }
    // The command runs through /bin/sh -c so the < and > redirections are honoured. The compressed
    // pipe is marked producer-ready right after launch, without waiting on the process.
    Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", bashCmd});
    compressedData.setProducerReady();
    return p;
  }
}
