// Stand-in for LinkedIn's com.linkedin.data.schema.DataSchema (pegasus data library). Here a pegasus schema is a
// view of the Avro schema it was translated from (see com.linkedin.data.avro.SchemaTranslator).
package com.linkedin.data.schema;

import org.apache.avro.Schema;

public abstract class DataSchema
{
  private final Schema _avroSchema;

  protected DataSchema(Schema avroSchema)
  {
    _avroSchema = avroSchema;
  }

  public Schema getAvroSchema()
  {
    return _avroSchema;
  }

  @Override
  public String toString()
  {
    return _avroSchema.toString();
  }
}
