// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.List;

import org.I0Itec.zkclient.ZkConnection;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * zkclient's client whose serializer may depend on the path ({@link PathBasedZkSerializer}); the default
 * serializer is {@link ZNRecordSerializer}. The parent client only moves bytes.
 */
public class ZkClient extends org.I0Itec.zkclient.ZkClient
{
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
    super(new ZkConnection(zkServers, sessionTimeout), connectionTimeout, new BytesPushThroughSerializer());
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
}
