/*
 * Serves as an EspressoResponseHandler that logs a response's content as UTF-8 text and the
 * server, mysql and search latencies from its stats, and ignores exceptions. As a Future it never
 * reports a result: both get calls return null, cancellation is refused, and it is never done.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class EspressoSimpleResponseHandler implements EspressoResponseHandler, Future<EspressoResponse>
{
  public static final String MODULE = EspressoSimpleResponseHandler.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  @Override
  public void handleResponse(EspressoRequest request, EspressoResponse response)
  {
    // The content is decoded with the UTF-8 charset before logging. The next three lines read
    // getStats(), so a response must carry stats to be handled here.
    LOG.info("response found = " + response.getResponseContent().toString(Charset.forName("UTF-8")));
    LOG.info("server side latency = " + response.getStats().getServerLatency());
    LOG.info("mysql latency = " + response.getStats().getMysqlLatency());
    LOG.info("search latency = " +  response.getStats().getLuceneLatency());
  }

  @Override
  public void handleException(EspressoRequest request, Throwable exception){
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning)
  {
    // Refuses cancellation whatever mayInterruptIfRunning is, which keeps it consistent with
    // isCancelled returning false.
    return false;
  }

  @Override
  public EspressoResponse get() throws InterruptedException, ExecutionException
  {
    return null;
  }

  @Override
  public EspressoResponse get(long timeout, TimeUnit unit)
    throws InterruptedException,
           ExecutionException,
           TimeoutException
  {
    // The timeout arguments are not used: this returns null at once instead of waiting or throwing
    // TimeoutException.
    return null;
  }

  @Override
  public boolean isCancelled()
  {
    return false;
  }

  @Override
  public boolean isDone()
  {
    return false;
  }
}
