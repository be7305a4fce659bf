/*
 * Contract for updating a stored resource: applyUpdate takes the existing resource, its schema and
 * an output schema and returns new bytes, while the getters expose the original and updated forms.
 */
package com.linkedin.espresso.common.api;

import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.schema.api.DocumentSchema;

import org.apache.avro.generic.GenericRecord;

public interface UpdateSpec {
  byte[] applyUpdate(Resource existingValue, DocumentSchema existingValueSchema, DocumentSchema outputValueSchema)
      throws EspressoException, BlobParsingException;

  byte[] getUpdatedBlob();

  GenericRecord getUpdatedRecord();

  byte[] getOriginalBlob();
}
