package com.linkedin.espresso.client.cb;

import com.linkedin.common.util.ConfigHelper;
import com.linkedin.espresso.client.Callback;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.HeadRequest;
import com.linkedin.espresso.pub.operations.HeadResponse;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PostResponse;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps another EspressoClient so that every request first consults the breaker and every outcome,
 * response or failure, is reported back to it. Rejected requests never reach the delegate client.
 * With soft trip enabled the breaker only observes, and requests are always sent.
 */
public class CircuitBreakerEspressoClient implements EspressoClient
{
  private final EspressoClient _client;
  private final CircuitBreaker _breaker;
  private final boolean _softTripEnabled;

  public CircuitBreakerEspressoClient(Config config)
  {
    // Client and breaker are required through ConfigHelper.getRequired, but the initial listener
    // may be null.
    this(config.getClient(), config.getBreaker(), config.getInitialListener(), config.getSoftTripEnabled());
  }

  public CircuitBreakerEspressoClient(EspressoClient client,
                                      CircuitBreaker breaker)
  {
    // There is no listener and soft trip is off, so a tripped breaker rejects requests.
    this(client, breaker, null, false);
  }

  public CircuitBreakerEspressoClient(EspressoClient client,
                                      CircuitBreaker breaker,
                                      CircuitBreakerListener initialListener,
                                      boolean softTripEnabled)
  {
    _client = client;
    _breaker = breaker;

    // The listener is added to the breaker itself and this client keeps no reference to it, so it
    // can only be removed through the breaker's removeListener.
    if (initialListener != null)
    {
      _breaker.addListener(initialListener);
    }

    _softTripEnabled = softTripEnabled;
  }

  /**
   * Executes the request and returns the response.
   * @param request The HTTP request,
   * @return The response from the request.
   * @throws IOException
   */
  @SuppressWarnings("deprecation")
  @Override
  public EspressoClientResponse execute(EspressoClientRequest request) throws IOException
  {
    // Each request type goes to its typed overload. Any other type throws IllegalArgumentException
    // naming the class. A null request fails every instanceof test and then throws
    // NullPointerException at getClass.
    if (request instanceof HeadRequest)
    {
      return execute((HeadRequest)request);
    }
    else if (request instanceof GetRequest)
    {
      return execute((GetRequest)request);
    }
    else if (request instanceof PutRequest)
    {
      return execute((PutRequest)request);
    }
    else if (request instanceof PostRequest)
    {
      return execute((PostRequest)request);
    }
    else if (request instanceof DeleteRequest)
    {
      return execute((DeleteRequest)request);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      return execute((TxMultiPutRequest)request);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      return execute((TxMultiPostRequest)request);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  /**
   * Executes the request and returns the response asynchronously via the callback.
   * @param request The HTTP request,
   * @param callback The callback receiving the response.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void executeAsync(EspressoClientRequest request, Callback<? extends EspressoClientResponse> callback)
  {
    // The callback casts are unchecked, so a callback of the wrong response type is not caught
    // here. TxMultiPut pairs with PutResponse and TxMultiPost with PostResponse, matching their
    // typed overloads.
    if (request instanceof HeadRequest)
    {
      executeAsync((HeadRequest)request, (Callback<HeadResponse>) callback);
    }
    else if (request instanceof GetRequest)
    {
      executeAsync((GetRequest)request, (Callback<GetResponse>) callback);
    }
    else if (request instanceof PutRequest)
    {
      executeAsync((PutRequest)request, (Callback<PutResponse>) callback);
    }
    else if (request instanceof PostRequest)
    {
      executeAsync((PostRequest)request, (Callback<PostResponse>) callback);
    }
    else if (request instanceof DeleteRequest)
    {
      executeAsync((DeleteRequest)request, (Callback<DeleteResponse>) callback);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      executeAsync((TxMultiPutRequest)request, (Callback<PutResponse>) callback);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      executeAsync((TxMultiPostRequest)request, (Callback<PostResponse>) callback);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  /**
   * Executes the request and returns a future for the response of the request.
   * @param request The HTTP request,
   * @return The response from the request.
   */
  @Override
  public Future<? extends EspressoClientResponse> executeAsync(EspressoClientRequest request)
  {
    // This uses the same dispatch as above, and every typed overload returns a FutureWrapper.
    if (request instanceof HeadRequest)
    {
      return executeAsync((HeadRequest)request);
    }
    else if (request instanceof GetRequest)
    {
      return executeAsync((GetRequest)request);
    }
    else if (request instanceof PutRequest)
    {
      return executeAsync((PutRequest)request);
    }
    else if (request instanceof PostRequest)
    {
      return executeAsync((PostRequest)request);
    }
    else if (request instanceof DeleteRequest)
    {
      return executeAsync((DeleteRequest)request);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      return executeAsync((TxMultiPutRequest)request);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      return executeAsync((TxMultiPostRequest)request);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  /**
   * Executes the request and returns the response.
   * @param request The HTTP request,
   * @return The response from the request.
   * @throws IOException
   */
  @Override
  public GetResponse execute(GetRequest request) throws IOException
  {
    // Only IOException is caught. Such failures from the delegate are recorded with the breaker
    // and rethrown unchanged, while unchecked exceptions pass through untracked. The other
    // synchronous overloads follow this pattern.
    try
    {
      testCircuitBreaker();

      GetResponse response = _client.execute(request);
      // Every returned response is handed to the breaker, whatever its content.
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(GetRequest request, Callback<GetResponse> callback)
  {
   try
   {
     // A rejection is never thrown to the caller here. It is tracked and delivered through the
     // callback's onError instead, so callers handle a single error path. Outcomes from the
     // delegate are tracked by CallbackWrapper. The other callback overloads follow this pattern.
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<GetResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     // The caller receives a new EspressoUnavailableException, not the instance thrown by the
     // breaker.
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<GetResponse> executeAsync(GetRequest request)
  {
    try
    {
      // On rejection the caller gets an already completed FutureWrapper whose get throws
      // ExecutionException wrapping the rejection. The rejection is tracked once, here, and that
      // wrapper's get does not track it again. The other future overloads follow this pattern.
      testCircuitBreaker();

      Future<GetResponse> future = _client.executeAsync(request);
      // The delegate's outcome is tracked only when the caller calls get, so a future that is
      // never read is never reported to the breaker.
      return new FutureWrapper<GetResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<GetResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public HeadResponse execute(HeadRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      HeadResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(HeadRequest request, Callback<HeadResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<HeadResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<HeadResponse> executeAsync(HeadRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<HeadResponse> future = _client.executeAsync(request);
      return new FutureWrapper<HeadResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<HeadResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public DeleteResponse execute(DeleteRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      DeleteResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(DeleteRequest request, Callback<DeleteResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<DeleteResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<DeleteResponse> executeAsync(DeleteRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<DeleteResponse> future = _client.executeAsync(request);
      return new FutureWrapper<DeleteResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<DeleteResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public PutResponse execute(PutRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      PutResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(PutRequest request, Callback<PutResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<PutResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<PutResponse> executeAsync(PutRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<PutResponse> future = _client.executeAsync(request);
      return new FutureWrapper<PutResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<PutResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public PostResponse execute(TxMultiPostRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      PostResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(TxMultiPostRequest request, Callback<PostResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<PostResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<PostResponse> executeAsync(TxMultiPostRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<PostResponse> future = _client.executeAsync(request);
      return new FutureWrapper<PostResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<PostResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public PutResponse execute(TxMultiPutRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      PutResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(TxMultiPutRequest request, Callback<PutResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<PutResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<PutResponse> executeAsync(TxMultiPutRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<PutResponse> future = _client.executeAsync(request);
      return new FutureWrapper<PutResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<PutResponse>(_breaker, request, ex);
    }
  }

  /**
  * Executes the request and returns the response.
  * @param request The HTTP request,
  * @return The response from the request.
  * @throws IOException
  */
  @Override
  public PostResponse execute(PostRequest request) throws IOException
  {
    try
    {
      testCircuitBreaker();

      PostResponse response = _client.execute(request);
      _breaker.trackResponse(request, response);

      return response;
    }
    catch (IOException ex)
    {
      _breaker.trackResponse(request, ex);

      throw ex;
    }
  }

  /**
  * Executes the request and returns the response asynchronously via the callback.
  * @param request The HTTP request,
  * @param callback The callback receiving the response.
  */
  @Override
  public void executeAsync(PostRequest request, Callback<PostResponse> callback)
  {
   try
   {
     testCircuitBreaker();

     _client.executeAsync(request, new CallbackWrapper<PostResponse>(_breaker, request, callback));
   }
   catch (EspressoUnavailableException ex)
   {
     _breaker.trackResponse(request, ex);
     callback.onError(new EspressoUnavailableException());
   }
  }

  /**
  * Executes the request and returns a future for the response of the request.
  * @param request The HTTP request,
  * @return The response from the request.
  */
  @Override
  public Future<PostResponse> executeAsync(PostRequest request)
  {
    try
    {
      testCircuitBreaker();

      Future<PostResponse> future = _client.executeAsync(request);
      return new FutureWrapper<PostResponse>(_breaker, request, future);
    }
    catch (EspressoUnavailableException ex)
    {
      _breaker.trackResponse(request, ex);
      return new FutureWrapper<PostResponse>(_breaker, request, ex);
    }
  }

  /**
  * Shuts down the underlying client.
  */
  @Override
  public void shutdown()
  {
    _client.shutdown();
  }

  /**
   * This is the single check every typed overload runs before a request reaches the delegate.
   */
  private void testCircuitBreaker() throws EspressoUnavailableException
  {
    if (!_softTripEnabled)  // with soft trip, responses are still tracked but requests are never rejected
    {
      _breaker.testBreaker();
    }
  }

  /**
   * Reports each outcome to the breaker before forwarding it to the caller's callback, so the
   * breaker is updated first. If trackResponse throws, the caller's callback is not invoked.
   */
  private static final class CallbackWrapper<T extends EspressoClientResponse> implements Callback<T>
  {
    private final CircuitBreaker _breaker;
    private final EspressoClientRequest _request;
    private final Callback<T> _callback;

    public CallbackWrapper(CircuitBreaker breaker,
                           EspressoClientRequest request,
                           Callback<T> callback)
    {
      _breaker = breaker;
      _request = request;
      _callback = callback;
    }

    @Override
    public void callback(T value)
    {
      _breaker.trackResponse(_request, value);
      _callback.callback(value);
    }
    @Override
    public void onError(Throwable t)
    {
      _breaker.trackResponse(_request, t);
      _callback.onError(t);
    }
  }

  /**
   * Holds either the delegate's future or a rejection, never both: each constructor sets one and
   * leaves the other null.
   */
  private static final class FutureWrapper<T extends EspressoClientResponse> implements Future<T>
  {
    private final CircuitBreaker _breaker;
    private final EspressoClientRequest _request;
    private final Future<T> _future;
    private final EspressoUnavailableException _exception;

    public FutureWrapper(CircuitBreaker breaker,
                         EspressoClientRequest request,
                         Future<T> future)
    {
      _request = request;
      _breaker = breaker;
      _future = future;
      _exception = null;
    }

    public FutureWrapper(CircuitBreaker breaker,
                         EspressoClientRequest request,
                         EspressoUnavailableException exception)
    {
      _request = request;
      _breaker = breaker;
      _future = null;
      _exception = exception;
    }

    /**
     * Without a delegate future there is nothing to cancel, and true is returned.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
      return _future != null ? _future.cancel(mayInterruptIfRunning): true;
    }

    @Override
    public boolean isCancelled()
    {
      return _future != null ? _future.isCancelled(): true;
    }

    /**
     * A rejected request has no pending work, so it reports done immediately.
     */
    @Override
    public boolean isDone()
    {
      return _future != null ? _future.isDone(): true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException
    {
      // The rejection was already tracked when this wrapper was built, so it is thrown without
      // tracking.
      if (_exception != null)
      {
        throw new ExecutionException(_exception);
      }

      try
      {
        // This is reached only when wrapping a delegate future, since the rejection constructor is
        // the only one that sets _exception.
        T response = _future.get();
        _breaker.trackResponse(_request, response);
        return response;
      }
      catch (ExecutionException ex)
      {
        // The cause, which is the delegate's actual failure, is tracked instead of the
        // ExecutionException wrapper, and the wrapper is rethrown as is.
        _breaker.trackResponse(_request, ex.getCause());
        throw ex;
      }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException
    {
      if (_exception != null)
      {
        throw new ExecutionException(_exception);
      }

      try
      {
        // TimeoutException and InterruptedException propagate untracked, so a timed-out request is
        // reported only if a later get completes.
        T response = _future.get(timeout, unit);
        _breaker.trackResponse(_request, response);
        return response;
      }
      catch (ExecutionException ex)
      {
        _breaker.trackResponse(_request, ex.getCause());
        throw ex;
      }
    }
  }

  /**
   * These settings are read once by the client's Config constructor. Later changes do not affect a
   * client that is already built.
   */
  public static class Config
  {
    private EspressoClient _client;
    private CircuitBreaker _breaker;
    private CircuitBreakerListener _initialListener;
    /**
     * Defaults to false, so soft trip stays off unless set. The setter takes a primitive, so it
     * can never make the value null.
     */
    private Boolean _softTripEnabled = false;

    public EspressoClient getClient()
    {
      return ConfigHelper.getRequired(_client);
    }

    public void setClient(EspressoClient client)
    {
      _client = client;
    }

    public CircuitBreaker getBreaker()
    {
      return ConfigHelper.getRequired(_breaker);
    }

    public void setBreaker(CircuitBreaker breaker)
    {
      _breaker = breaker;
    }

    public CircuitBreakerListener getInitialListener()
    {
      // This is optional, and a null listener is simply not registered.
      return _initialListener;
    }

    public void setInitialListener(CircuitBreakerListener listener)
    {
      _initialListener = listener;
    }

    public boolean getSoftTripEnabled()
    {
      return ConfigHelper.getRequired(_softTripEnabled);
    }

    public void setSoftTripEnabled(boolean softTripEnabled)
    {
      _softTripEnabled = softTripEnabled;
    }
  }
}
