package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.api.Shutdownable;
import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.container.request.ProcessorRegistrationConflictException;

import java.util.concurrent.TimeoutException;

/**
 * Basic Espresso app that can register processors and start up.
 * Is not responsible with the implementation of the buisness logic for the processor.
 * All it does is set up the container, register given command processors
 * and serve requests.
 *
 */
public class BasicEspressoApplication implements Startable, Shutdownable {

	/**
	 * The container is built first because the pipeline factory below reads its channel group,
	 * static config and execution handler.
	 */
	private final EspressoServerContainer _container;
    private final HttpTaskPipelineFactory _dataPipelineFactory;

    public BasicEspressoApplication(EspressoServerContainer.StaticConfig containerConfig) throws Exception {

        _container = new EspressoServerContainer(containerConfig);

        // Channel pipeline for app
        _dataPipelineFactory = new HttpTaskPipelineFactory(_container, null, _container.getNettyExecHandler());
        // The factory is kept here too, because data processors are registered in its registry.
        _container.setHttpDataPipelineFactory(_dataPipelineFactory);
    }

    /**
     * Register a processor for a specific data command
     * @param commandName data command name
     * @param taskProcessor processor for command
     */
    public void registerDataTaskProcessor(String commandName, RequestProcessor<HttpTask> taskProcessor) throws ProcessorRegistrationConflictException
    {
        _dataPipelineFactory.getHttpTaskProcessorRegistry().register(commandName, taskProcessor);
    }
    
    /**
     * Register a processor for a specific admin command
     * @param commandName admin command name
     * @param taskProcessor processor for command
     */
    public void registerAdminTaskProcessor(String commandName, RequestProcessor<HttpTask> taskProcessor) throws ProcessorRegistrationConflictException
    {
        _container.registerAdminTaskProcessor(commandName, taskProcessor);
    }
    
    /**
     * Returns once startup has been started; call waitForShutdown to block until the container
     * stops.
     */
    public void start() throws Exception {
        _container.startAsynchronously();
    }

    public void shutdown() { _container.shutdownAsynchronously(); }

    public void waitForShutdown() throws InterruptedException, IllegalStateException {
        _container.waitForShutdown();
     }
     
     public void waitForShutdown(long timeout) throws InterruptedException, IllegalStateException, TimeoutException {
         _container.waitForShutdown(timeout);
     }
}
