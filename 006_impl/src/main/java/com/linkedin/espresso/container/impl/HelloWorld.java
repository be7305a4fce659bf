/*
 * Shows a minimal application: the constructor builds the container through the base class, then
 * registers one data processor under "hello" that answers every task with a 200 response whose
 * body is "hello world\n". The main method turns command-line arguments into properties, loads the
 * container config from keys under the "espresso.helloWorld." prefix, starts the app and then
 * waits on the container's shutdown.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.config.ConfigLoader;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpResponse;

// Our Hello World processor - extends from BasicEspressoApp
// simply responds to "hello" with "hello world" everytime.
public class HelloWorld extends BasicEspressoApplication
{
    public HelloWorld(EspressoServerContainer.StaticConfig containerConfig) throws Exception
    {
        super(containerConfig);

        // We provide our own request processor
        RequestProcessor<HttpTask> helloWorldProcessor = new RequestProcessor<HttpTask>()
        {
            @Override
            public ExecutorService getExecutorService()
            {
                return null;
            }

            public HttpTask process(HttpTask task) throws RequestProcessingException, IOException
            {
                // The body is the 12 bytes of "hello world\n", so the factory sets Content-Length
                // to 12.
                HttpResponse httpResponse = HttpResponseFactory.createSuccessResponseWithContent("hello world\n".getBytes());
                task.setResponse(httpResponse);
                return task;
            }
        };

        // pass in our command, processor pairs
        super.registerDataTaskProcessor("hello", helloWorldProcessor);
    }

    /**
     * Example/ test program
     */
    public static void main(String[] args) throws Exception  {
        Properties startupProps = EspressoServerContainer.processCommandLineArgs(args);

        EspressoServerContainer.Config config = new EspressoServerContainer.Config();
        ConfigLoader<EspressoServerContainer.StaticConfig> staticConfigLoader =
                new ConfigLoader<EspressoServerContainer.StaticConfig>("espresso.helloWorld.", config);

        EspressoServerContainer.StaticConfig staticConfig =
                (EspressoServerContainer.StaticConfig) staticConfigLoader.loadConfig(startupProps);

        HelloWorld helloWorld = new HelloWorld(staticConfig);

        helloWorld.start();
        // Start is asynchronous, so without this wait main would return right after startup.
        helloWorld.waitForShutdown();

    }
}
