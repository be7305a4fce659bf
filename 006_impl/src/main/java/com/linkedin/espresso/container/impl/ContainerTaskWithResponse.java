package com.linkedin.espresso.container.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Task that can hold and supply with a response
 *
 */
public interface ContainerTaskWithResponse extends Callable<ContainerTaskWithResponse>, Future<ContainerTaskWithResponse>  {

    public String getName();

    public void setError(Throwable error);

    public void setProcessor(RequestProcessor<? extends ContainerTaskWithResponse> processor);
}
