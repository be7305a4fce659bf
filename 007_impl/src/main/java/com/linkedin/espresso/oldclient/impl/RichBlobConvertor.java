/*
 * Prepares outgoing payloads for the configured request encoding and reports both encodings to the
 * command processors that build requests. Payloads are taken to arrive as JSON. When the request
 * encoding is anything else, they are converted using the latest document schema of the target
 * table.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

public class RichBlobConvertor implements BlobConvertor
{

  private SchemaRetriever _schemaRetriever;
  private ContentType _requestEncodingType;
  private ContentType _responseEncodingType;

  public RichBlobConvertor(SchemaRetriever schemaRetriever, ContentType requestEncodingType, ContentType responseEncodingType)
  {
    _schemaRetriever = schemaRetriever;
    _requestEncodingType = requestEncodingType;
    _responseEncodingType = responseEncodingType;
  }

  @Override
  public SchemaRetriever getSchemaRetriever()
  {
    return _schemaRetriever;
  }

  public void setSchemaRetriever(SchemaRetriever schemaRetriever)
  {
    _schemaRetriever = schemaRetriever;
  }

  public void setRequestEncodingType(ContentType requestEncodingType)
  {
    _requestEncodingType = requestEncodingType;
  }

  @Override
  public ContentType getRequestEncodingType()
  {
    return _requestEncodingType;
  }

  public void setResponseEncodingType(ContentType responseEncodingType)
  {
    _responseEncodingType = responseEncodingType;
  }

  @Override
  public ContentType getResponseEncodingType()
  {
    return _responseEncodingType;
  }

  @Override
  public byte[] convertDataIfRequired(String dbName, String tableName, byte[] data) throws BlobParsingException
  {
    // With JSON as the request encoding, the input is returned unchanged and no schema is looked
    // up.
    if (_requestEncodingType != ContentType.APPLICATION_JSON)
    {
      // do back-and-forth conversion to ensure the Avro-binary is correctly-formed
      DocumentSchema docSchema;
      try
      {
        // The table schema only names its document schema; the latest version of that schema is
        // used for both conversions. Any lookup failure is rethrown as an unchecked exception.
        TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName, tableName);
        docSchema = _schemaRetriever.getLatestDocumentSchema(dbName, tableSchema.getDocumentSchemaName());
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      byte[] convertedBytes = BlobInspector.convert(ContentType.APPLICATION_JSON,
          _requestEncodingType,
          data,
          docSchema, docSchema);

      // Converting back to JSON checks the encoded bytes. A BlobParsingException from either
      // conversion reaches the caller. The back-converted bytes are checked only by an assert and
      // then dropped.
      byte[] backconvertedBytes = BlobInspector.convert(_requestEncodingType,
          ContentType.APPLICATION_JSON,
          convertedBytes,
          docSchema, docSchema);
      assert backconvertedBytes != null;
      return convertedBytes;
    }
    else
    {
      return data;
    }
  }
}
