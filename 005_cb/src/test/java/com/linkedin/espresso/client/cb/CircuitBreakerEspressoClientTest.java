/*
 * Puts CircuitBreakerEspressoClient in front of a proxy backend that takes one scripted answer per
 * call. An IOException answer is thrown, and any other answer is returned as a GetResponse with
 * that status. The tests drive DefaultCircuitBreakerImpl through tripping by count, by a time
 * window and by rate. Each call goes through get, which queues one answer, and the queue and call
 * counter are cleared before each test method.
 */
package com.linkedin.espresso.client.cb;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xeril.util.clock.Timespan;

/**
 * The circuit breaker client over a backend whose answers (statuses or IOExceptions) the test scripts.
 */
public class CircuitBreakerEspressoClientTest
{
  /**
   * Scripted answers; each backend call removes the first one.
   */
  private final Deque<Object> _answers = new ArrayDeque<Object>();
  /**
   * Counts the calls that reached the backend, so a rejected call can be told from a forwarded
   * one.
   */
  private int _backendCalls;

  private final EspressoClient _backend = (EspressoClient) Proxy.newProxyInstance(
      EspressoClient.class.getClassLoader(), new Class<?>[] {EspressoClient.class}, new InvocationHandler()
      {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
          _backendCalls++;
          Object answer = _answers.removeFirst();
          if (answer instanceof IOException)
          {
            throw (IOException) answer;
          }
          // Every proxied method answers with a GetResponse built from the scripted status; only
          // execute is called here.
          return GetResponse.builder().setResponseStatus((ResponseStatus) answer).build();
        }
      });

  private static DefaultCircuitBreakerImpl breaker(String interval, int buckets, int maxFailures, double maxRate,
                                                   int minRequests) throws Exception
  {
    DefaultCircuitBreakerImpl.Config config = new DefaultCircuitBreakerImpl.Config();
    config.setInterval(Timespan.parse(interval));
    config.setNumberOfBuckets(buckets);
    config.setMaxFailuresPerInterval(maxFailures);
    config.setMaxFailureRate(maxRate);
    config.setMinRequestsBeforeFailure(minRequests);
    config.setMinimumTimeBeforeFailure(new Timespan(0));
    // The list mixes case and spacing; the first test relies on internal_server_error still
    // matching INTERNAL_SERVER_ERROR.
    config.setFailureStatusCodes("SERVICE_UNAVAILABLE, internal_server_error");
    config.setInitialState(false);
    return new DefaultCircuitBreakerImpl(config);
  }

  @BeforeMethod
  public void clearBackend()
  {
    _answers.clear();
    _backendCalls = 0;
  }

  /** @return the response status, or the exception's simple class name */
  private String get(EspressoClient client, Object answer)
  {
    _answers.add(answer);
    try
    {
      return client.execute(GetRequest.builder("db", "table", "key").build()).getResponseStatus().name();
    }
    catch (IOException e)
    {
      // When the breaker rejects a call without reaching the backend, its answer is still queued,
      // and removing it keeps the next call from getting a stale answer. When the backend threw,
      // the answer was already removed, and this remove finds nothing.
      _answers.remove(answer);
      return e.getClass().getSimpleName();
    }
  }

  @Test
  public void testTripsAfterMaxFailuresAndPassesAfterReset() throws Exception
  {
    DefaultCircuitBreakerImpl breaker = breaker("10s", 10, 2, -1, 0);
    EspressoClient client = new CircuitBreakerEspressoClient(_backend, breaker);

    Assert.assertEquals(get(client, ResponseStatus.SERVICE_UNAVAILABLE), "SERVICE_UNAVAILABLE");
    Assert.assertEquals(get(client, ResponseStatus.NOT_FOUND), "NOT_FOUND"); // not a failure status
    Assert.assertEquals(get(client, new IOException("connection refused")), "IOException");
    // With a maximum of 2, the two failures so far (SERVICE_UNAVAILABLE and the IOException) do
    // not trip the breaker.
    Assert.assertFalse(breaker.isTripped());
    Assert.assertEquals(get(client, ResponseStatus.INTERNAL_SERVER_ERROR), "INTERNAL_SERVER_ERROR");
    // The third failure, above the maximum of 2, trips it; NOT_FOUND counts toward the total but
    // not toward failures, giving 3 of 4.
    Assert.assertTrue(breaker.isTripped());
    Assert.assertEquals(breaker.getFailedCalls(), 3);
    Assert.assertEquals(breaker.getTotalCalls(), 4);

    // tripped: rejected without reaching the backend
    Assert.assertEquals(get(client, ResponseStatus.OK), "EspressoUnavailableException");
    // The rejected call never reached the backend, so the count is still 4.
    Assert.assertEquals(_backendCalls, 4);

    breaker.reset();
    Assert.assertEquals(get(client, ResponseStatus.OK), "OK");
    Assert.assertEquals(_backendCalls, 5);
    // reset clears the counts, so the total is only the one OK since the reset.
    Assert.assertEquals(breaker.getTotalCalls(), 1);
  }

  @Test
  public void testFailuresLeaveTheWindow() throws Exception
  {
    // A 300 ms window in 3 buckets. After the 450 ms sleep, both earlier failures have left the
    // window, so the count reads 0; two new failures then stay at the limit of 2, and a third
    // trips the breaker.
    DefaultCircuitBreakerImpl breaker = breaker("300ms", 3, 2, -1, 0);
    EspressoClient client = new CircuitBreakerEspressoClient(_backend, breaker);

    get(client, ResponseStatus.SERVICE_UNAVAILABLE);
    get(client, ResponseStatus.SERVICE_UNAVAILABLE);
    Thread.sleep(450);
    Assert.assertEquals(breaker.getFailedCalls(), 0);
    get(client, ResponseStatus.SERVICE_UNAVAILABLE);
    get(client, ResponseStatus.SERVICE_UNAVAILABLE);
    Assert.assertFalse(breaker.isTripped());
    get(client, ResponseStatus.SERVICE_UNAVAILABLE);
    Assert.assertTrue(breaker.isTripped());
  }

  @Test
  public void testTripsOnFailureRateOnlyAfterMinRequests() throws Exception
  {
    // The count limit is -1, with a rate limit of 0.5 that only applies from the fourth request
    // onward.
    DefaultCircuitBreakerImpl breaker = breaker("10s", 10, -1, 0.5, 4);
    EspressoClient client = new CircuitBreakerEspressoClient(_backend, breaker);

    get(client, ResponseStatus.SERVICE_UNAVAILABLE); // 1/1 failed, but too few requests
    get(client, ResponseStatus.OK);
    get(client, ResponseStatus.OK);
    get(client, ResponseStatus.SERVICE_UNAVAILABLE); // 2/4 is not above 0.5
    Assert.assertFalse(breaker.isTripped());
    get(client, ResponseStatus.SERVICE_UNAVAILABLE); // 3/5
    Assert.assertTrue(breaker.isTripped());
  }
}
