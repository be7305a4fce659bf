/*
 * Holds one ExecutorService, fixed at construction, and returns it unchanged; the pid and shutdown
 * processors extend it to back their getExecutorService.
 */
package com.linkedin.espresso.container.impl;

import java.util.concurrent.ExecutorService;

/**
 * Thin wrapper around a "real" executor service.
 */
public class ExecutorServiceHolder
{
    private final ExecutorService _executorService;

    public ExecutorServiceHolder(ExecutorService executorService)
    {
        _executorService = executorService;
    }
    
    public ExecutorService getExecutorService()
    {
        return _executorService;
    }
}
