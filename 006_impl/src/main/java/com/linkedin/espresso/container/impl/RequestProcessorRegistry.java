package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.ProcessorRegistrationConflictException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * Maps command names to the processors of their tasks and runs each task with its processor:
 * on the processor's executor service, or in the calling thread if the processor has none.
 * Tasks whose command has no processor go to the {@link UnknownCommandProcessor}.
 *
 * @param <T> the type of task the processors handle
 */
public class RequestProcessorRegistry<T extends ContainerTaskWithResponse>
{
  private static final Logger LOG = Logger.getLogger(RequestProcessorRegistry.class);

  private final ConcurrentHashMap<String, RequestProcessor<T>> _processors =
      new ConcurrentHashMap<String, RequestProcessor<T>>();
  private final RequestProcessor<T> _unknownCommandProcessor = new UnknownCommandProcessor<T>();

  /**
   * Registers the processor of a command.
   * @throws ProcessorRegistrationConflictException if the command already has a processor
   */
  public void register(String command, RequestProcessor<T> processor)
      throws ProcessorRegistrationConflictException
  {
    if (null != _processors.putIfAbsent(command, processor))
    {
      throw new ProcessorRegistrationConflictException("processor already registered for command: " + command);
    }
    LOG.info("registered processor for command: " + command);
  }

  /**
   * Runs the task with the processor of its command.
   * @return the future of the task's completion
   */
  public Future<ContainerTaskWithResponse> run(ContainerTaskWithResponse task)
  {
    RequestProcessor<T> processor = _processors.get(task.getName());
    if (null == processor)
    {
      processor = _unknownCommandProcessor;
    }
    task.setProcessor(processor);

    ExecutorService executorService = processor.getExecutorService();
    if (null != executorService)
    {
      return executorService.submit(task);
    }
    FutureTask<ContainerTaskWithResponse> future = new FutureTask<ContainerTaskWithResponse>(task);
    future.run();
    return future;
  }
}
