/*
 * Wraps an AsynchronousReplicationEngine in a JDK dynamic proxy that forwards every interface call
 * to the wrapped engine, and registers the result with the cluster state coordinator when one is
 * given. With no engine, newInstance returns a plain instance of this class, whose own no-op
 * methods answer calls.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.helix.model.InstanceConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AsyncReplicationEngineProxy implements InvocationHandler,
                                              AsynchronousReplicationEngine
{
  /**
   * May be null; invoke then returns null without calling anything.
   */
  private final AsynchronousReplicationEngine _asynchronousReplicationEngine;

  public AsyncReplicationEngineProxy(AsynchronousReplicationEngine asynchronousReplicationEngine,
                                     ClusterStateCoordinator clusterStateCoordinator)
  {
    _asynchronousReplicationEngine = asynchronousReplicationEngine;
    // Reached with a non-null coordinator only on the no-engine path, since newInstance passes
    // null when it builds a proxy handler.
    if (null != clusterStateCoordinator)
    {
      clusterStateCoordinator.registerAsyncReplicationEngine(this);
    }
  }

  public static AsynchronousReplicationEngine newInstance(AsynchronousReplicationEngine obj,
                                                          ClusterStateCoordinator clusterStateCoordinator)
  {
    if (null == obj)
    {
      // Without an engine no proxy is built; this object itself is registered and returned.
      return new AsyncReplicationEngineProxy(null, clusterStateCoordinator);
    }
    // The handler gets a null coordinator so only the proxy, not its handler, is registered, and
    // only once.
    AsynchronousReplicationEngine proxy =
        (AsynchronousReplicationEngine) Proxy.newProxyInstance(AsynchronousReplicationEngine.class.getClassLoader(),
                                                               new Class<?>[] { AsynchronousReplicationEngine.class },
                                                               new AsyncReplicationEngineProxy(obj, null));
    if (null != clusterStateCoordinator)
    {
      clusterStateCoordinator.registerAsyncReplicationEngine(proxy);
    }
    return proxy;
  }

  @Override
  public Object invoke(Object proxy,
                       Method method,
                       Object[] args) throws Throwable
  {
    if (null == _asynchronousReplicationEngine)
    {
      return null;
    }

    Object result = null;
    try
    {
      result = method.invoke(_asynchronousReplicationEngine, args);
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the reflective wrapper so callers see the engine's own exception.
      throw e.getTargetException();
    }
    catch (Exception e)
    {
      // Other reflective failures, such as access errors, become a RuntimeException carrying only
      // the message.
      throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
    }
    finally
    {
      // Runs whether the forwarded call returns or throws.
      System.out.println("after method " + method.getName());
    }
    return result;
  }

  /**
   * These methods are reached only on the no-engine instance; a proxy routes every call through
   * invoke instead.
   */
  @Override
  public boolean startClient(String dbName,
                             int partitionId,
                             EspressoSCN startingSCN,
                             InstanceConfig newMaster) throws Exception
  {
    return false;
  }

  @Override
  public void shutdownClient(String dbName,
                             int partitionId) throws Exception
  {
  }

  @Override
  public void resetReplicationClient(String dbName,
                                     int partitionId,
                                     InstanceConfig newMaster)
  {
  }

  @Override
  public void shutdownClient() throws Exception
  {
  }

  @Override
  public void shallowFlush(String dbName,
                           int partitionId) throws Exception
  {
  }

  @Override
  public void deepFlush(String dbName,
                        int partitionId) throws Exception
  {
  }

  @Override
  public void pauseClient(String dbName,
                          int partitionId) throws Exception
  {
  }

  @Override
  public void pauseAllClients(String dbName) throws Exception
  {
  }

  @Override
  public void resumeClient(String dbName,
                           int partitionId) throws Exception
  {
  }

  @Override
  public void resumeAllClients(String dbName) throws Exception
  {
  }

  @Override
  public void setRequestProcessor(EspressoLocalRequestProcessor espressoLocalRequestProcessor)
  {
  }

  @Override
  public ReplicationStatMonitor getReplicationStatsMonitor()
  {
    return null;
  }

  @Override
  public EspressoDatabusStreamConsumer getEspressoDatabusStreamConsumer(String dbName,
                                                                        int partitionId)
  {
    return null;
  }

  /**
   * Identifies the no-engine instance; a proxy returns the wrapped engine's channel.
   */
  @Override
  public String getChannel()
  {
    return "PROXY";
  }

  /**
   * Reports the no-engine instance as disabled.
   */
  @Override
  public boolean isEnabled()
  {
    return false;
  }
}
