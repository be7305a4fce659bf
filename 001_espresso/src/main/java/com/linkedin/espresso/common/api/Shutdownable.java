package com.linkedin.espresso.common.api;

import java.util.concurrent.TimeoutException;

/**
 * shutdown() only asks for shutdown. Callers that need completion follow it with waitForShutdown,
 * whose timed form throws TimeoutException when the limit passes first.
 */
public interface Shutdownable {

  /**
   * requests shutdown with no guarantee about how soon shutdown may be
   * completed.
   */
  void shutdown();

  /**
   * blocks until shutdown has been completed or an {@link InterruptedException} is
   * thrown. An {@link IllegalStateException} is thrown if shutdown has not
   * started. This method must not be called if another thread has called
   * shutdown().
   * 
   * @throws InterruptedException
   * @throws IllegalStateException
   */
  void waitForShutdown() throws InterruptedException, IllegalStateException;

  /**
   * same as waitForShutdown, but also with timeout value.
   * 
   * @param timeout
   * @throws InterruptedException
   * @throws IllegalStateException
   * @throws TimeoutException
   */
  void waitForShutdown(long timeout) throws InterruptedException,
  IllegalStateException, TimeoutException;
}
