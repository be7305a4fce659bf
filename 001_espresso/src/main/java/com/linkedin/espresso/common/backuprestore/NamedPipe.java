package com.linkedin.espresso.common.backuprestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.testng.log4testng.Logger;

/**
 * NamedPipe is a wrapper class that creates a named pipe object to hold the
 * details.
 *
 * It creates a named pipe at the specified directory and supports
 * closing the object.
 */
public class NamedPipe {

  private final static String PIPE_EXT = ".pipe";
  private final File _namedPipe;
  private final String _type;
  /**
   * Volatile so the flag set by the writer thread is seen by the polling reader.
   */
  private volatile boolean _producerReady = false;

  private static final Logger LOG = Logger.getLogger(NamedPipe.class);

  /**
   * Bounds each mkfifo or rm wait in waitForPipeOperation.
   */
  private static final long MAX_WAIT = 10000; // 10 secs

  public NamedPipe(String path, String type) throws IOException {
    File dir = new File(path);
    // A failed mkdirs is only logged. mkfifo then fails and the constructor throws IOException.
    if (!dir.exists()) {
      boolean wasCreated = dir.mkdirs();
      LOG.debug("The directory " + dir + " was " + ((wasCreated) ? "created" : "not created"));
    }
    _type = type;
    final String pipePath = getPipePath(path, type);
    // create a Pipe at given path; the path is passed as a single argument, not through a shell
    Process mkfifoProc = Runtime.getRuntime().exec(new String[] { "mkfifo", pipePath });
    _namedPipe = new File(pipePath);
    waitForPipeOperation(pipePath, mkfifoProc);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Pipe " + pipePath + " created successfully.");
    }
    // Checked only when assertions are enabled.
    assert (_namedPipe.exists()) : "Named pipe " + pipePath + " does not exist. It should exist";
  }

  /**
   * Creates a full path of the pipe
   * @param path
   * @param type
   * @return
   */
  private String getPipePath(String path, String type) {
    // Names are unique only per type and millisecond. A second pipe made in the same millisecond
    // makes mkfifo exit nonzero and the constructor throw.
    return path + "/" + type + "_" + System.currentTimeMillis() + PIPE_EXT;
  }

  /**
   * Complete path of the Pipe, used by the piping process.
   *
   * @return
   */
  public String getFullPath() {
    return _namedPipe.getAbsolutePath();
  }

  /**
   * A getter method for the Pipe directory path.
   *
   * @return
   */
  public String getDirectory() {
    return _namedPipe.getParent();
  }

  /**
   * A flag to check if the Producer is ready for pipe operation. Processes
   * needs to block on the producer to be available, as it could be
   * blocking on read or write call depending on the reader or writer side.
   */
  public void setProducerReady() {
    _producerReady = true;
  }

  /**
   * A getter method for the Piped output stream for the pipe.
   *
   * @return
   * @throws FileNotFoundException
   */
  public OutputStream getOutputStream() throws FileNotFoundException {
    // mark the producer ready before opening the pipe for writing
    setProducerReady();
    // Opening a FIFO for writing blocks until a reader opens it, so the ready flag must be set
    // first to release the reader waiting in blockUntilProducerReady.
    return new FileOutputStream(_namedPipe);
  }

  /**
   * Blocks until the producer is marked ready or the wait time elapses.
   * @param waitMillis upto which the piped stream consumer will wait for producer to be ready
   */
  public boolean blockUntilProducerReady(long waitMillis) {
    // As soon as producer is ready, you can read bytes. Block until then.
    long remainingTime = waitMillis;
    // Polls every 10 ms and returns false if the producer is still not ready. With 25 ms it sleeps
    // 10, 10 and 5 ms before giving up. Zero or less returns the flag without waiting. Interrupts
    // are ignored.
    while (!_producerReady && remainingTime > 0) {
      try {
        Thread.sleep(Math.min(10, remainingTime));
        remainingTime -= 10;
      } catch (InterruptedException e) {
        // fine.
      }
    }
    return _producerReady;
  }

  /**
   * A getter method for the Piped input stream for the pipe.
   *
   * @return
   * @throws FileNotFoundException
   */
  public InputStream getInputStream() throws FileNotFoundException {
    // Opening blocks until a writer opens the other end of the FIFO.
    return new FileInputStream(_namedPipe);
  }

  /**
   * Closes the named pipe by removing it
   *
   * @throws IOException if the pipe could not be removed
   */
  public void close() throws IOException {
    // this closes the pipe
    final String pipePath = _namedPipe.getAbsolutePath();

    Process closeP = Runtime.getRuntime().exec(new String[] { "rm", "-rf", pipePath });
    waitForPipeOperation(pipePath, closeP);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Pipe " + pipePath + " closed successfully.");
    }
  }

  @Override
  public String toString() {
    return getFullPath();
  }

  /**
   * exitValue throws IllegalThreadStateException while the process still runs, so that exception
   * means poll again after 10 ms. A nonzero exit becomes IOException.
   */
  private void waitForPipeOperation(String pipePath, Process proc) throws IOException {
    // wait at most 10 secs for pipe operation to finish
    long startT = System.currentTimeMillis();
    int exitVal = -1;
    while (System.currentTimeMillis() - startT < MAX_WAIT) {
      // The exit value will be 0 on success, non-zero otherwise
      try {
        exitVal = proc.exitValue();
        if (exitVal != 0) {
          final String errorMsg = "Could not operate on Named pipe " + pipePath + " . Exit code " + exitVal;
          LOG.error(errorMsg);
          throw new IOException(errorMsg);
        }
        // current process exited normally
        break;
      } catch (IllegalThreadStateException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("IllegalThreadStateException thrown while checking status to see if named pipe "
              + pipePath + " operation completed", e);
        }
        try {
          Thread.sleep(10); // sleep for 10 msecs
        } catch (InterruptedException e1) {
          // ignore
        }
      }
    }
  }

  public String getType() {
    return _type;
  }
}
