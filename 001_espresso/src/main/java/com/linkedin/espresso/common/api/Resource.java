/*
 * Holds one stored record: its key, raw value bytes, timestamp, etag and schema version. Every
 * field except the timestamp is final, so only setTimestamp can change a resource after it is
 * built.
 */
package com.linkedin.espresso.common.api;

public class Resource {
  private final PartitionUnawareResourceKey _key;
  private final byte[] _value;
  private long _timestamp;
  private final String _etag;
  private final int _schemaVersion;

  public Resource(PartitionUnawareResourceKey key, byte[] value, long timestamp, String etag, int schemaVersion) {
    _key = key;
    _value = value;
    _timestamp = timestamp;
    _etag = etag;
    _schemaVersion = schemaVersion;
  }

  public PartitionUnawareResourceKey getKey() {
    return _key;
  }

  /**
   * Returns the held array itself, so any change a caller makes to it shows up in this resource.
   */
  public byte[] getValue() {
    return _value;
  }

  public long getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(long timestamp) {
    _timestamp = timestamp;
  }

  public String getEtag() {
    return _etag;
  }

  public int getSchemaVersion() {
    return _schemaVersion;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append("{").append(getClass().getName());
    sb.append(":key=").append(_key);
    sb.append(",timestamp=").append(_timestamp);
    sb.append(",etag=").append(_etag);
    sb.append(",schemaVersion=").append(_schemaVersion);
    sb.append("}");
    return sb.toString();
  }
}
