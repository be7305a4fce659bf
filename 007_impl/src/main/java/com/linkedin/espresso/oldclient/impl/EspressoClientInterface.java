package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.handler.timeout.TimeoutException;

/**
 * Interface for an espresso client.
 * Implementation could be naiveClient (non-pooling)
 * or client pool manager.
 */
public interface EspressoClientInterface
{
  /**
   * Shuts down the client
   */
  void shutdown();

   /**
   * Sends a batched request
   * @param request
   */
  void sendBatchedRequest(EspressoRequest request) throws EspressoException;

  /**
   * Sends a blocking request, waits forever for a response synchronously
   * @param request
   * @return EspressoResponse
   */
  EspressoResponse sendBlockingRequest(EspressoRequest request) throws EspressoException;

  /**
   * Sends a blocking request, waits up to the given timeout for a response synchronously
   * @param request
   * @param timeout
   * @param unit
   * @return EspressoResponse
   * @throws EspressoException
   * @throws TimeoutException
   */
   EspressoResponse sendRequestWithTimeout(EspressoRequest request, long timeout, TimeUnit unit) throws EspressoException, TimeoutException;


   /**
   * Sends a non-blocking request, returns immediately, response is passed to the response handler
   *
   * @param request
   * @param responseHandler
   */
  void sendRequestAsync(EspressoRequest request, EspressoResponseHandler responseHandler);

  /** Retrieves the max number of connections that can be created from this client
   * Note: this does *not* guarantee that we can actually create as
   * many connections.
   */
  public int getAvailableConnections();
}
