// Stand-in for LinkedIn's com.linkedin.data.schema.RecordDataSchema (pegasus data library): the schema of a record.
package com.linkedin.data.schema;

import org.apache.avro.Schema;

public class RecordDataSchema extends DataSchema
{
  public RecordDataSchema(Schema avroSchema)
  {
    super(avroSchema);
  }

  public String getFullName()
  {
    return getAvroSchema().getFullName();
  }
}
