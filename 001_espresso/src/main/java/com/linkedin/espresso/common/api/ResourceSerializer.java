/*
 * Holds two serializers, one for the Helix property store and one for ZkClient, and both turn a
 * Resource into znode bytes and back in the same way. Serializing writes only the value bytes, and
 * a null resource becomes an empty array. Deserializing wraps the bytes in a Resource with a null
 * key and etag and a zero timestamp and schema version, so those fields are lost on a round trip.
 */
package com.linkedin.espresso.common.api;

import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStoreException;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ResourceSerializer {

  /**
   * Serializer for zk properties
   */
  public static class PropertyResourceSerializer implements
      PropertySerializer<Resource> {

    @Override
    public byte[] serialize(Resource data) throws PropertyStoreException {
      if (data == null) {
        return new byte[0];
      }

      final Resource resource = data;
      return resource.getValue();
    }

    @Override
    public Resource deserialize(byte[] bytes) throws PropertyStoreException {
      return new Resource(null, bytes, 0, null, 0);

    }
  } // PropertyResourceSerializer

  /**
   * Serializer for serializing resources to znode data.
   */
  public static class ZkResourceSerializer implements ZkSerializer {

    @Override
    public byte[] serialize(Object data) throws ZkMarshallingError {
      if (data == null) {
        return new byte[0];
      }

      final Resource resource = (Resource) data;
      return resource.getValue();
    }

    @Override
    public Object deserialize(byte[] bytes) throws ZkMarshallingError {
      return new Resource(null, bytes, 0, null, 0);
    }
  } // ZkResourceSerializer

}
