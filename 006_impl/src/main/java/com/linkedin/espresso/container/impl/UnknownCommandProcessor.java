package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.UnknownCommandException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Request processor that marks the task as failed with an UnknownCommandException.
 * @param <Task> A subclass of ContainerTaskWithResponse
 */
class UnknownCommandProcessor<Task extends ContainerTaskWithResponse> implements RequestProcessor<Task>
{
  /**
   * This processor runs no work of its own, so it has no executor.
   */
  @Override
  public ExecutorService getExecutorService()
  {
    return null;
  }

  @Override
  public Task process(Task containerTaskWithResponse)
      throws IOException
  {
    // Only marks the task as failed, named by the task's own name, and hands the same task back.
    containerTaskWithResponse.setError(new UnknownCommandException(containerTaskWithResponse.getName()));
    return containerTaskWithResponse;
  }
}
