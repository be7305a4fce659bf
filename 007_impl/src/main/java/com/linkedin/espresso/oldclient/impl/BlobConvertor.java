/*
 * Contract for possibly transforming a table's raw data bytes, failing with BlobParsingException,
 * while exposing its schema retriever and request and response content types.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.SchemaRetriever;

public interface BlobConvertor
{
  SchemaRetriever getSchemaRetriever();

  ContentType getRequestEncodingType();
  ContentType getResponseEncodingType();

  byte[] convertDataIfRequired(String dbName,
                               String tableName,
                               byte[] data) throws BlobParsingException;
}
