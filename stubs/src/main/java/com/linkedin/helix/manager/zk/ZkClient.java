// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.I0Itec.zkclient.ZkConnection;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * zkclient's client whose serializer may depend on the path ({@link PathBasedZkSerializer}); the default
 * serializer is {@link ZNRecordSerializer}. The parent client only moves bytes.
 */
public class ZkClient extends org.I0Itec.zkclient.ZkClient
{
  private static final Logger LOG = Logger.getLogger(ZkClient.class);

  public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;
  public static final int DEFAULT_SESSION_TIMEOUT = 30 * 1000;

  private PathBasedZkSerializer _zkSerializer;

  public ZkClient(String zkServers)
  {
    this(zkServers, DEFAULT_SESSION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT, new ZNRecordSerializer());
  }

  public ZkClient(String zkServers, int connectionTimeout)
  {
    this(zkServers, DEFAULT_SESSION_TIMEOUT, connectionTimeout, new ZNRecordSerializer());
  }

  public ZkClient(String zkServers, int sessionTimeout, int connectionTimeout, ZkSerializer zkSerializer)
  {
    this(zkServers, sessionTimeout, connectionTimeout, new BasicZkSerializer(zkSerializer));
  }

  public ZkClient(String zkServers, int sessionTimeout, int connectionTimeout, PathBasedZkSerializer zkSerializer)
  {
    super(new ResolvingZkConnection(zkServers, sessionTimeout), connectionTimeout, new BytesPushThroughSerializer());
    _zkSerializer = zkSerializer;
  }

  @Override
  public void setZkSerializer(ZkSerializer zkSerializer)
  {
    _zkSerializer = new BasicZkSerializer(zkSerializer);
  }

  public void setZkSerializer(PathBasedZkSerializer zkSerializer)
  {
    _zkSerializer = zkSerializer;
  }

  /** the id of the current ZooKeeper session, in hex */
  public String getSessionId()
  {
    return Long.toHexString(((ZkConnection) _connection).getZookeeper().getSessionId());
  }

  @Override
  public String create(String path, Object data, List<ACL> acl, CreateMode mode)
  {
    return super.create(path, data == null ? null : _zkSerializer.serialize(data, path), acl, mode);
  }

  @Override
  public Stat writeDataReturnStat(String path, Object data, int expectedVersion)
  {
    return super.writeDataReturnStat(path, _zkSerializer.serialize(data, path), expectedVersion);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected <T> T readData(String path, Stat stat, boolean watch)
  {
    byte[] bytes = super.<byte[]> readData(path, stat, watch);
    return (T) _zkSerializer.deserialize(bytes, path);
  }

  /**
   * ZooKeeper 3.4.14's client keeps its servers as unresolved addresses and, on Java 14+, cannot resolve
   * them again (it parses InetSocketAddress.toString(), ZOOKEEPER-3779), so it never connects. This
   * connection resolves the addresses once the client is made; the client's first attempt fails and
   * its retry a second later connects.
   */
  private static class ResolvingZkConnection extends ZkConnection
  {
    ResolvingZkConnection(String zkServers, int sessionTimeout)
    {
      super(zkServers, sessionTimeout);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void connect(Watcher watcher)
    {
      super.connect(watcher);
      try
      {
        Object cnxn = field(ZooKeeper.class, "cnxn").get(getZookeeper());
        Object hostProvider = field(cnxn.getClass(), "hostProvider").get(cnxn);
        List<InetSocketAddress> addresses =
            (List<InetSocketAddress>) field(hostProvider.getClass(), "serverAddresses").get(hostProvider);
        for (int i = 0; i < addresses.size(); i++)
        {
          InetSocketAddress address = addresses.get(i);
          if (address.isUnresolved())
          {
            addresses.set(i, new InetSocketAddress(InetAddress.getByName(address.getHostString()), address.getPort()));
          }
        }
      }
      catch (Exception e)
      {
        LOG.warn("cannot resolve the ZooKeeper addresses " + getServers() + ": " + e);
      }
    }

    private static Field field(Class<?> clazz, String name) throws NoSuchFieldException
    {
      Field field = clazz.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    }
  }
}
