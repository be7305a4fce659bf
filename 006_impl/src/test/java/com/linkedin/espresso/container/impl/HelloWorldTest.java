/*
 * Runs HelloWorld's main on a background thread with a free data port. It checks /hello on the
 * data port, and /pid and an unknown command on the admin port, then shuts the server down through
 * /shutdown and waits for main to return. A second test checks that RequestProcessorRegistry
 * rejects a second processor for one command and runs a task on the processor's own executor.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.ProcessorRegistrationConflictException;
import com.linkedin.espresso.container.request.UnknownCommandException;
import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.testng.Assert;
import org.testng.annotations.Test;

public class HelloWorldTest
{
  /** HelloWorld started as on the command line: data port given, admin port = data port + 1. */
  @Test
  public void testHelloWorldServesAndShutsDown() throws Exception
  {
    final int port = LocalStorageNode.freePorts();
    Thread main = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          HelloWorld.main(new String[] {"-c", "espresso.helloWorld.httpPort=" + port});
        }
        catch (Exception e)
        {
          // run cannot throw checked exceptions. A failed start shows up only on this thread, and
          // the retrying gets below would then give up after their attempts.
          throw new RuntimeException(e);
        }
      }
    };
    main.start();

    // get retries until the server started by the background thread accepts connections.
    HttpURLConnection hello = get(port, "/hello");
    Assert.assertEquals(hello.getResponseCode(), 200);
    Assert.assertEquals(IOUtils.toString(hello.getInputStream()), "hello world\n");

    HttpURLConnection pid = get(port + 1, "/pid");
    // The runtime name has the form pid@host, so its first part is the process id that /pid should
    // return.
    Assert.assertEquals(IOUtils.toString(pid.getInputStream()),
                        ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

    HttpURLConnection unknown = get(port + 1, "/hello");
    // The admin port has no processor for hello, so the registry hands the task to the unknown
    // command processor, which answers 500 and puts the exception's class name in
    // X-ESPRESSO-Error.
    Assert.assertEquals(unknown.getResponseCode(), 500);
    Assert.assertEquals(unknown.getHeaderField("X-ESPRESSO-Error"), UnknownCommandException.class.getName());

    // the container closes its channels as it shuts down, which may come before the answer
    HttpURLConnection shutdown = (HttpURLConnection) new URL("http://localhost:" + (port + 1) + "/shutdown").openConnection();
    try
    {
      Assert.assertEquals(shutdown.getResponseCode(), 200);
    }
    catch (IOException e)
    {
      // closed before the answer was written
    }
    // Waits at most 10 seconds for main to return.
    main.join(10000);
    Assert.assertFalse(main.isAlive(), "HelloWorld.main did not return after /shutdown");
  }

  /** A command takes one processor; a processor with an executor service runs its tasks there. */
  @Test
  public void testRegistryConflictAndExecutor() throws Exception
  {
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // An array so that the anonymous processor can record the thread it ran on.
    final Thread[] ranIn = new Thread[1];
    RequestProcessor<HttpTask> processor = new RequestProcessor<HttpTask>()
    {
      public HttpTask process(HttpTask task)
      {
        ranIn[0] = Thread.currentThread();
        task.setResponse(HttpResponseFactory.createEmptySuccessResponse());
        return task;
      }

      public ExecutorService getExecutorService()
      {
        return executor;
      }
    };
    RequestProcessorRegistry<HttpTask> registry = new RequestProcessorRegistry<HttpTask>();
    registry.register("cmd", processor);
    try
    {
      // putIfAbsent finds the processor from the first registration, so register throws.
      registry.register("cmd", processor);
      Assert.fail("second processor for one command accepted");
    }
    catch (ProcessorRegistrationConflictException e)
    {
      // expected
    }

    // The test relies on the path /cmd?x=1 giving the task the name cmd, which the registry looks
    // up.
    HttpTask task = new HttpTask(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/cmd?x=1"), null);
    // Waiting on the future ensures the executor has run the task before ranIn and the response
    // are checked.
    registry.run(task).get();
    executor.shutdown();
    Assert.assertNotNull(ranIn[0]);
    // A different thread shows the task ran on the executor, not inline through the FutureTask
    // path the registry takes when the processor has no executor.
    Assert.assertNotSame(ranIn[0], Thread.currentThread());
    Assert.assertEquals(task.getResponse().getStatus().getCode(), 200);
  }

  /** GETs the path, retrying while the server is not up yet. */
  private static HttpURLConnection get(int port, String path) throws Exception
  {
    // Up to 101 attempts 100 ms apart, about 10 seconds, after which the last IOException is
    // thrown.
    for (int i = 0; ; ++i)
    {
      HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
      try
      {
        conn.getResponseCode();
        return conn;
      }
      catch (IOException e)
      {
        if (i == 100)
        {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }
}
