/*
 * Records the outcome of each client command in two files: successful responses, pretty-printed
 * with the schema retriever or passed in as raw strings, are appended to the success file, and
 * exceptions or error strings go to the errors file. The constructor opens both output streams,
 * which truncates existing files, and they stay open until shutDown closes them, so every handler
 * call has to come before shutDown. Handlers may be called from several threads: the counters are
 * atomic and each write holds the instance lock. The counters and file getters let a caller report
 * totals and output locations after a batch.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class BatchedResponseHandler implements CommandResponseHandler
{
  private static String MODULE = EspressoResponseHandler.class.getName();
  private static Logger LOG = Logger.getLogger(MODULE);

  /**
   * Incremented before the write is attempted, so the count includes entries whose write then
   * failed.
   */
  private final AtomicInteger _numResponses = new AtomicInteger(0);
  private final AtomicInteger _numErrors = new AtomicInteger(0);
  private final File _successFile;
  private final File _errorsFile;
  private final FileOutputStream _successFd;
  private final FileOutputStream _errorsFd;

  private final SchemaRetriever _schemaRetriever;

  public BatchedResponseHandler(File successFile,
                                File errorsFile,
                                SchemaRetriever schemaRetriever)
          throws FileNotFoundException
  {
    _successFile = successFile;
    _errorsFile = errorsFile;
    _successFd = new FileOutputStream(_successFile);
    _errorsFd = new FileOutputStream(_errorsFile);
    _schemaRetriever = schemaRetriever;
  }

  @Override
  public void handleException(EspressoRequest request,
                              Throwable e)
  {
    _numErrors.incrementAndGet();
    StringBuilder sb = new StringBuilder();
    // Only the stack frames are written, in Arrays.toString form, on one line after the request's
    // toString; the exception message itself is not included.
    sb.append("Request:").append(request.toString()).append("\n").
            append("Exception:").append(Arrays.toString(e.getStackTrace())).append("\n");
    // Success and error writes all lock this same object, so a record from one thread is never
    // split by another thread's write.
    synchronized (this)
    {
      try
      {
        _errorsFd.write(sb.toString().getBytes());
      } catch (IOException e1)
      {
        // A failed write is only logged; the error count has already been raised and the call
        // returns normally.
        LOG.error("Could not write to errors file");
      }
    }
  }

  @Override
  public void handleResponse(EspressoRequest request,
                             EspressoResponse response)
  {
    _numResponses.incrementAndGet();
    String prettyString =
            ResponseHandlingUtil.getPrettyStringFromResponse(response, _schemaRetriever);
    StringBuilder sb = new StringBuilder();
    sb.append("Request:").append(request.toString()).append("\n").
            append("Response:").append(prettyString);

    // enforce serial writes
    synchronized (this)
    {
      try
      {
        _successFd.write(sb.toString().getBytes());
      } catch (IOException e)
      {
        LOG.error("Error in writing to success File");
      }
    }
  }

  public int getNumResponses()
  {
    return _numResponses.get();
  }

  public int getNumErrors()
  {
    return _numErrors.get();
  }

  public File getSuccessFile()
  {
    return _successFile;
  }

  public File getErrorsFile()
  {
    return _errorsFile;
  }

  /**
   * Closes both streams, trying the second even if the first close fails; any handler call after
   * this reaches the IOException path and only logs.
   */
  public void shutDown()
  {
    try
    {
      _successFd.close();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    try {
      _errorsFd.close();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }


  @Override
  public void handleStringResponse(String request, String responseContent)
  {
    _numResponses.incrementAndGet();
    StringBuilder sb = new StringBuilder();
    sb.append("Request:").append(request).append("\n").
            append("Response:").append(responseContent);

    // enforce serial writes
    synchronized (this)
    {
      try
      {
        _successFd.write(sb.toString().getBytes());
      } catch (IOException e)
      {
        LOG.error("Error in writing to success File");
      }
    }
  }

  @Override
  public void handleStringError(String request, String errorContent)
  {
    _numErrors.incrementAndGet();
    synchronized (this)
    {
      try
      {
        // TODO: what to do with errorContent?
        _errorsFd.write((request + "\n").getBytes("UTF-8"));
      } catch (IOException e1)
      {
        LOG.error("Could not write to errors file");
      }
    }
  }
}
