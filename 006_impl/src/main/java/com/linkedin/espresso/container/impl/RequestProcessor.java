package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * @param <Task> task to process
 *
 * Process request from user using an ExecutorService
 *
 */

public interface RequestProcessor<Task> {

    // Processes the task; may throw on failure
    public Task process(Task request) throws RequestProcessingException, IOException;

    // Return the executor service for this processor
    public ExecutorService getExecutorService();

}
