// Stand-in for LinkedIn's com.linkedin.data.avro.SchemaTranslator (pegasus data library): Avro schema to pegasus.
package com.linkedin.data.avro;

import com.linkedin.data.schema.DataSchema;
import com.linkedin.data.schema.RecordDataSchema;

import org.apache.avro.Schema;

public class SchemaTranslator
{
  /**
   * @throws IllegalArgumentException if the schema is not a record
   */
  public static DataSchema avroToDataSchema(Schema avroSchema)
  {
    if (avroSchema.getType() != Schema.Type.RECORD)
    {
      throw new IllegalArgumentException("Only record schemas are translated: " + avroSchema);
    }
    return new RecordDataSchema(avroSchema);
  }
}
