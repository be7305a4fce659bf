/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

import com.linkedin.databus.core.DbusEvent;
import org.apache.avro.Schema;

/** Decodes the payload of events. */
public interface DbusEventDecoder
{
  /** The schema of an event's payload. */
  VersionedSchema getPayloadSchema(DbusEvent e);

  /** A payload schema and its version (for Espresso, the document schema version). */
  public static class VersionedSchema
  {
    private final Schema _schema;
    private final int _version;

    public VersionedSchema(Schema schema, int version)
    {
      _schema = schema;
      _version = version;
    }

    public Schema getSchema()
    {
      return _schema;
    }

    public int getVersion()
    {
      return _version;
    }
  }
}
