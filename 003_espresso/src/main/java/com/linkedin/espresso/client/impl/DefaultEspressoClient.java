/*
 * Adapts the EspressoClient interface onto an R2D2EspressoClient that is created from a
 * host-and-port string and held as the only delegate. The generic execute and executeAsync entry
 * points test the request's runtime type and cast it to the matching typed overload. Each typed
 * overload hands the request, and any callback, straight to the delegate. shutdown() forwards to
 * the delegate and sets a flag that waitForShutdown checks, so shutdown() must be called first.
 * Config and the Builder both end in the string constructor, which builds the delegate's
 * configuration.
 */
package com.linkedin.espresso.client.impl;

import com.linkedin.espresso.client.Callback;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xeril.util.Shutdownable;

@Deprecated
public class DefaultEspressoClient implements EspressoClient, Shutdownable
{
  /**
   * Delegate that receives every request and the shutdown call; it is assigned once in the string
   * constructor, which every other constructor reaches through this(...).
   */
  private final EspressoClient _client;
  /**
   * Atomic so that a shutdown() on one thread is seen by waitForShutdown on another; it only ever
   * moves from false to true.
   */
  private final AtomicBoolean _shutdownWasCalled = new AtomicBoolean(false);

  @Override
  public EspressoClientResponse execute(EspressoClientRequest request) throws IOException
  {
    // Types are tested in this order and the first match wins, so a request that is an instance of
    // several listed types takes the earliest branch. An unlisted type throws
    // IllegalArgumentException naming its class, and a null request matches nothing and fails with
    // NullPointerException at getClass().
    if (request instanceof HeadRequest)
    {
      // The cast picks the typed overload at compile time; without it the call would resolve back
      // to this method and recurse.
      return execute((HeadRequest) request);
    }
    else if (request instanceof GetRequest)
    {
      return execute((GetRequest) request);
    }
    else if (request instanceof PutRequest)
    {
      return execute((PutRequest) request);
    }
    else if (request instanceof PostRequest)
    {
      return execute((PostRequest) request);
    }
    else if (request instanceof DeleteRequest)
    {
      return execute((DeleteRequest) request);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      return execute((TxMultiPutRequest) request);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      return execute((TxMultiPostRequest) request);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  @Override
  public void executeAsync(EspressoClientRequest request, Callback<? extends EspressoClientResponse> callback)
  {
    if (request instanceof HeadRequest)
    {
      // These callback casts are unchecked because of type erasure, so nothing verifies the
      // callback's type here; callers must pass one whose type parameter matches the response of
      // the request type, e.g. Callback<PutResponse> for a TxMultiPutRequest and
      // Callback<PostResponse> for a TxMultiPostRequest.
      executeAsync((HeadRequest) request, (Callback<HeadResponse>) callback);
    }
    else if (request instanceof GetRequest)
    {
      executeAsync((GetRequest) request, (Callback<GetResponse>) callback);
    }
    else if (request instanceof PutRequest)
    {
      executeAsync((PutRequest) request, (Callback<PutResponse>) callback);
    }
    else if (request instanceof PostRequest)
    {
      executeAsync((PostRequest) request, (Callback<PostResponse>) callback);
    }
    else if (request instanceof DeleteRequest)
    {
      executeAsync((DeleteRequest) request, (Callback<DeleteResponse>) callback);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      executeAsync((TxMultiPutRequest) request, (Callback<PutResponse>) callback);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      executeAsync((TxMultiPostRequest) request, (Callback<PostResponse>) callback);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  @Override
  public Future<? extends EspressoClientResponse> executeAsync(EspressoClientRequest request)
  {
    // Same dispatch as execute, returning the delegate's Future typed by the matched overload; for
    // example a GetRequest yields a Future<GetResponse>.
    if (request instanceof HeadRequest)
    {
      return executeAsync((HeadRequest) request);
    }
    else if (request instanceof GetRequest)
    {
      return executeAsync((GetRequest) request);
    }
    else if (request instanceof PutRequest)
    {
      return executeAsync((PutRequest) request);
    }
    else if (request instanceof PostRequest)
    {
      return executeAsync((PostRequest) request);
    }
    else if (request instanceof DeleteRequest)
    {
      return executeAsync((DeleteRequest) request);
    }
    else if (request instanceof TxMultiPutRequest)
    {
      return executeAsync((TxMultiPutRequest) request);
    }
    else if (request instanceof TxMultiPostRequest)
    {
      return executeAsync((TxMultiPostRequest) request);
    }
    else
    {
      throw new IllegalArgumentException(request.getClass().toString());
    }
  }

  /**
   * This and every typed overload below pass their arguments unchanged to the delegate, so
   * results, exceptions and the thread that runs a callback all come from R2D2EspressoClient.
   */
  @Override
  public GetResponse execute(GetRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(GetRequest request, Callback<GetResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<GetResponse> executeAsync(GetRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public HeadResponse execute(HeadRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(HeadRequest request, Callback<HeadResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<HeadResponse> executeAsync(HeadRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public DeleteResponse execute(DeleteRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public Future<DeleteResponse> executeAsync(DeleteRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public void executeAsync(DeleteRequest request, Callback<DeleteResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public PutResponse execute(PutRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(PutRequest request, Callback<PutResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<PutResponse> executeAsync(PutRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public PostResponse execute(PostRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(PostRequest request, Callback<PostResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<PostResponse> executeAsync(PostRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public PutResponse execute(TxMultiPutRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(TxMultiPutRequest request, Callback<PutResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<PutResponse> executeAsync(TxMultiPutRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public PostResponse execute(TxMultiPostRequest request) throws IOException
  {
    return _client.execute(request);
  }

  @Override
  public void executeAsync(TxMultiPostRequest request, Callback<PostResponse> callback)
  {
    _client.executeAsync(request, callback);
  }

  @Override
  public Future<PostResponse> executeAsync(TxMultiPostRequest request)
  {
    return _client.executeAsync(request);
  }

  @Override
  public void shutdown()
  {
    // The flag is set before delegating, so it is already true if the delegate's shutdown throws
    // or is still running when waitForShutdown checks it.
    _shutdownWasCalled.set(true);
    _client.shutdown();
  }

  public DefaultEspressoClient(final Config config)
  {
    // A Config whose host and port was never set gives null here, which fails with
    // NullPointerException in the string constructor.
    this(config.getServerHostAndPort());
  }

  public DefaultEspressoClient(final String serverHostAndPort)
  {
    R2D2EspressoClient.Config config = new R2D2EspressoClient.Config();
    config.setUriPrefix(serverHostAndPort.startsWith("http://") ? serverHostAndPort : "http://" + serverHostAndPort);

    _client = new R2D2EspressoClient(config);
  }

  /**
   * @throws IllegalStateException if shutdown() has not been called
   */
  public void waitForShutdown()
  {
    // Only checks the flag written by shutdown(): it returns at once when that has happened and
    // throws IllegalStateException otherwise.
    if (!_shutdownWasCalled.get())
    {
      throw new IllegalStateException("Call shutdown first.");
    }
  }

  public void waitForShutdown(long timeout)
  {
    if (!_shutdownWasCalled.get())
    {
      throw new IllegalStateException("Call shutdown first.");
    }
  }

  @Deprecated
  public DefaultEspressoClient(final String serverHostAndPort, HttpConnectionFactory connectionFactory, ExecutorService executor)
  {

    this(serverHostAndPort);

  }

  /**
   * Settings holder read by the Config constructor; only the host and port reaches the delegate.
   */
  public static class Config
  {
    private String _serverHostAndPort;

    public void setServerHostAndPort(String serverHostAndPort)
    {
      _serverHostAndPort = serverHostAndPort;
    }

    public String getServerHostAndPort()
    {
      return _serverHostAndPort;
    }

    /** @deprecated Deprecated in favor of the use of the r2d2 underneath. This option is ignored. */
    @Deprecated
    public void setConnectionFactory(HttpConnectionFactory connectionFactory)
    {
    }

    /** @deprecated Deprecated in favor of the use of the r2d2 underneath. This option is ignored. */
    @Deprecated
    public HttpConnectionFactory getConnectionFactory()
    {
      // Always null, since setConnectionFactory stores nothing; code reading it back must handle
      // null.
      return null;
    }

    /** @deprecated Deprecated in favor of the use of the r2d2 underneath. This option is ignored. */
    @Deprecated
    public void setExecutor(ExecutorService executor)
    {
    }

    /** @deprecated Deprecated in favor of the use of the r2d2 underneath. This option is ignored. */
    @Deprecated
    public ExecutorService getExecutor()
    {
      return null;
    }
  }

  /** @deprecated Use new {@link Config} based constructor */
  @Deprecated
  public static final Builder builder(String serverHostAndPort)
  {
    // Returns a new Builder carrying the given host and port; a null value only fails when build()
    // runs the constructor.
    return new Builder(serverHostAndPort);
  }

  @Deprecated
  public static final class Builder
  {
    private final String _serverHostAndPort;

    /**
     * Private, so builder() is the only way to obtain one.
     */
    private Builder(String serverHostAndPort)
    {
      _serverHostAndPort = serverHostAndPort;
    }

    public DefaultEspressoClient build()
    {
      // A fresh Config per call, so each build() yields a separate client with its own delegate.
      Config config = new Config();
      config.setServerHostAndPort(_serverHostAndPort);
      return new DefaultEspressoClient(config);
    }
  }
}
