// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import org.I0Itec.zkclient.exception.ZkMarshallingError;

/** A serializer that may choose its form by the znode path. */
public interface PathBasedZkSerializer
{
  byte[] serialize(Object data, String path) throws ZkMarshallingError;

  Object deserialize(byte[] bytes, String path) throws ZkMarshallingError;
}
