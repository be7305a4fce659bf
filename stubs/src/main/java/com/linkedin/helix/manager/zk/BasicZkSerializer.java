// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

/** One serializer for every path. */
public class BasicZkSerializer implements PathBasedZkSerializer
{
  private final ZkSerializer _delegate;

  public BasicZkSerializer(ZkSerializer delegate)
  {
    _delegate = delegate;
  }

  @Override
  public byte[] serialize(Object data, String path) throws ZkMarshallingError
  {
    return _delegate.serialize(data);
  }

  @Override
  public Object deserialize(byte[] bytes, String path) throws ZkMarshallingError
  {
    return _delegate.deserialize(bytes);
  }
}
