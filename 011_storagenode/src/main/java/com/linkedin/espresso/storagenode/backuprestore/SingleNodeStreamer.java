/*
 * Writes partition backups to local disk and copies stored backups into a given directory on
 * request. streamData starts a compressor that reads the caller's pipe and writes a second named
 * pipe, then copies that pipe into a "_tmp" file beside the final path. It checks the compressor's
 * exit value and moves the temp file to its final name, then returns a URI naming this host.
 * fetchStreamedData copies every file matching a name prefix into an output directory and reports
 * the bytes copied. Instances hold only the resolver and thread count, both fixed at construction.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.pub.ResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.http.annotation.ThreadSafe;
import org.apache.log4j.Logger;

@ThreadSafe
public class SingleNodeStreamer implements StreamingHelper {

  /**
   * Copy buffer size for streamData: 1 MiB per read.
   */
  private static final int PAGE_SIZE = 1024 * 1024;
  private final BackupPathResolver _resolver;
  /**
   * Passed to compress: 1 selects gzip, a higher count selects pigz.
   */
  private final int _numThreads;

  private static final Logger LOG = Logger.getLogger(SingleNodeStreamer.class);

  public SingleNodeStreamer(BackupPathResolver resolver, int numThreads) {
    _resolver = resolver;
    _numThreads = numThreads;
  }

  /**
   * The compressor must be started before blocking on the compressed pipe. The inner finally
   * closes the streams and checks the exit value before the temp file is moved. The outer catch
   * wraps any failure in StreamingException, and the outer finally removes a leftover temp file.
   */
  @Override
  public BackupFileURI streamData(Partition p,
                                  NamedPipe pipe,
                                  EspressoSCN scn,
                                  long blockingTimeOnPipe,
                                  long startedUtcTimeMillis)
      throws StreamingException {

    NamedPipe compressedPipe = null;
    InputStream is = null;
    FileOutputStream fos = null;
    Process proc = null;
    String path = _resolver.getPartitionRootPath(p);
    createDirIfNotExists(path);

    // Both names come from the same resolver call, so the temp file is always the final path with
    // "_tmp" appended.
    File finalFile = new File(path + "/" + _resolver.backupSCNToFileName(p, scn, startedUtcTimeMillis));
    File tmpFile = new File(path + "/" + _resolver.backupSCNToFileName(p, scn, startedUtcTimeMillis) + "_tmp");
    try {
      try {
        // The compressed pipe sits in the input pipe's directory and is named "Compressed_" plus
        // the input pipe's type.
        compressedPipe = new NamedPipe(pipe.getDirectory(), "Compressed_" + pipe.getType());
        proc = PackageManagerViaBash.compress(compressedPipe, pipe, _numThreads);
        // If the compressor does not signal ready within blockingTimeOnPipe, the TimeoutException
        // is turned into a StreamingException by the outer catch.
        if (!compressedPipe.blockUntilProducerReady(blockingTimeOnPipe)) {
          LOG.error("No producer attached to pipe " + pipe.getFullPath());
          throw new TimeoutException("Timed out waiting for producer to attach");
        }
        is = compressedPipe.getInputStream();

        // Check if the previous file exists.
        if (tmpFile.exists()) {
          LOG.info("This tmp file " + tmpFile.getAbsolutePath() + " already exists, deleting it.");
          FileUtils.forceDelete(tmpFile);
        }

        // if the new backup file exists already, rename the older one
        if (finalFile.exists()) {
          // An earlier backup with the same name is moved aside so this run does not overwrite it.
          LOG.info("This file " + finalFile.getAbsolutePath() + " already exists, renaming it.");
          renameFile(finalFile);
        }

        boolean result = tmpFile.createNewFile();
        if (!result) {
          // The null return still passes through the inner finally, whose exit-value check can
          // throw instead.
          LOG.info("Trying to create this file " + tmpFile.getAbsolutePath() + " . Cannot create the file. Not streaming this backup out");
          return null;
        }
        fos = new FileOutputStream(tmpFile);
        int len;
        byte[] buf = new byte[PAGE_SIZE];
        // The loop reads until end of stream, which comes once the compressor closes its end of
        // the pipe.
        while ((len = is.read(buf)) > 0) {
          fos.write(buf, 0, len);
        }
        fos.flush();
        // Waiting here means exitValue in the finally reports the finished process on the normal
        // path.
        proc.waitFor();
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException ignore) {
          }
        }

        if (fos != null) {
          try { fos.close(); } catch (IOException ignore) { }
        }

        if (compressedPipe != null) {
          try { compressedPipe.close(); } catch (IOException ignore) {}
        }

        // The value stays -1 when exitValue throws because the process is still running, so a
        // destroyed process also fails the check below.
        int procExitValue = -1;
        try {
          procExitValue = proc.exitValue();
          LOG.info("Exit value of the compression subprocess is " + procExitValue);
        } catch(IllegalThreadStateException e) {
          LOG.warn ("External Compression process has not completed yet. Destroying the process");
          proc.destroy();
        }

        // A nonzero value throws, which replaces any exception already leaving the try block and
        // skips the move to finalFile.
        if (procExitValue != 0) {
          throw new StreamingException("The Stream Consumer exit value was " + procExitValue);
        }
      }

      // Streaming finished - go ahead and rename the tmpFile to the finalFile
      FileUtils.moveFile(tmpFile, finalFile);
      BackupFileURI uri = new BackupFileURI(finalFile.getAbsolutePath());
      uri.setBackupHostName(InetAddress.getLocalHost().getCanonicalHostName());
      uri.setBackupSCN(scn);
      LOG.info("Streamed the backup for partition " + p.toString() + " to " + uri.toString());
      return uri;
    } catch (Exception e) {
      String msg = "Exception while Streaming out the backup for partition " + p.toString() + " to local disk location " + path;
      LOG.error(msg, e);
      throw new StreamingException(msg, e);
    } finally {
      // After a successful move tmpFile no longer exists, so this only removes partial output from
      // a failed run.
      if(tmpFile.exists()) {
        try { FileUtils.forceDelete(tmpFile); } catch (IOException e) {
          LOG.error("Error deleting the tmp file of Backup", e);
        }
      }
    }
}

  /**
   * Inserts "_" plus the current milliseconds before the last "." of the absolute path, so /b/x.gz
   * becomes /b/x_<millis>.gz. If the rename succeeded, the delete finds nothing and returns false.
   * If it failed, the delete removes the original file.
   */
  private void renameFile(File f) {
    String filePath = f.getAbsolutePath();
    int extensionIndex = filePath.lastIndexOf(".");
    String fileExtension = filePath.substring(extensionIndex);
    String newFileName = f.getAbsolutePath().substring(0, extensionIndex) + "_" + System.currentTimeMillis() + fileExtension;
    File renamedFile = new File(newFileName);
    LOG.warn("The file to Stream backup to " + f.getAbsolutePath() + " already exists. Renaming the file to " + renamedFile.getAbsolutePath());
    boolean wasRenamed = f.renameTo(renamedFile);
    LOG.info("Result of renamed operation was " + wasRenamed);
    boolean wasDeleted = f.delete();
    LOG.info("Result of delete operation on file " + f.getAbsolutePath() + " operation was " + wasDeleted);
  }

  /**
   * The result of mkdirs is ignored, and an existing directory is left unchanged.
   */
  private void createDirIfNotExists(String path) {
    File f = new File(path);
    f.mkdirs();
  }

  /**
   * The path is split at its last '/'. The part before it is the directory to list, and the part
   * after it is the name prefix.
   */
  @Override
  public BackupResponse fetchStreamedData(BackupFileURI uri, int port, String path, File outputDir) throws StreamingException {
    InputStream is = null;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    long totalBytesRead = 0L;
    try {
      // The last segment of the path is a file name prefix, optionally ending in '*'.
      // Every file in the directory whose name starts with that prefix is copied to the output directory.

      String dirPath = path.substring(0, path.lastIndexOf('/'));
      // For example, "/backups/p1/foo*" lists /backups/p1 and copies every entry whose name starts
      // with "foo".
      String fileExpression = path.substring(path.lastIndexOf('/')+1);
      List<File> filesToStream = new ArrayList<>();
      String[] files = new File(dirPath).list();
      if(files != null) {
        for (String f : files) {
          File file = new File(dirPath + "/" + f);
          String fileName = file.getName();

          // A trailing '*' is stripped on the first entry. Matching is a plain prefix test, with
          // no other wildcard support.
          if (fileExpression.endsWith("*")) {
            fileExpression = fileExpression.substring(0, fileExpression.length() - 1);
          }
          if(fileName.startsWith(fileExpression)) {
            filesToStream.add(file);
          }
        }
      }

      // An empty listing, or a directory that cannot be listed (list returns null), yields a
      // NOT_FOUND response rather than an exception.
      if (filesToStream.size() <= 0)  return backupNotFound(); // No backups to stream
      for(File nfsfile: filesToStream) {
        // An existing file of the same name in outputDir is truncated and overwritten.
        File outputFile = new File(outputDir + "/" + nfsfile.getName());
        try {
          fos = new FileOutputStream(outputFile);
          fis = new FileInputStream(nfsfile.getAbsolutePath());

          int numBytesRead = 0;
          byte[] buf;
          while (true) {
            // totalBytesRead keeps adding across every copied file, so the response carries the
            // sum for all matches.
            buf = new byte[4096]; //fetch 4k at a time
            numBytesRead = fis.read(buf);
            if (numBytesRead <= 0) {
              break;
            }
            totalBytesRead += numBytesRead;
            fos.write(buf, 0, numBytesRead);
          }
        } finally {
          if(fos != null) {
            fos.close();
          }
          if(fis != null) {
            fis.close();
          }
        }
      }

      BackupResponse response = new BackupResponse();
      response.bytesRead = totalBytesRead;
      // fileName reports the output directory, not any single copied file.
      response.fileName = outputDir.getAbsolutePath();
      response.responseCode = ResponseStatus.OK.getCode();
      return response;
    } catch (IOException e) {
      String msg = "Error while Streaming the backup to remote node ";
      LOG.error(msg, e);
      throw new StreamingException(msg, e);
    } finally{
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignore) {}
      }
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignore){}
      }
    }
  }

  /**
   * The NOT_FOUND response carries zero bytes and an empty file name.
   */
  private BackupResponse backupNotFound() {
    BackupResponse response = new BackupResponse();
    response.bytesRead = 0L;
    response.fileName = "";
    response.responseCode = ResponseStatus.NOT_FOUND.getCode();
    return response;
  }
}
