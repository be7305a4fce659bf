/*
 * Builds the per-database document schema for checksum records from a JSON record definition that
 * is assembled at class load out of the public field-name constants. The constructor passes the
 * superclass a key under schemata/document for the given database, the JSON bytes, the current
 * time, a CRC-32 etag of those bytes and the version. The superclass may reject the text with
 * EspressoSchemaParseException.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

public class ChecksumDocumentSchemaImpl extends DocumentSchemaImpl {
  /**
   * These field names are spliced into the JSON below, so renaming one changes both the schema
   * text and its etag.
   */
  public static final String START_KEY_FIELD = "startKey";
  public static final String END_KEY_FIELD = "endKey";
  public static final String NUM_ROWS_FIELD = "numRows";
  public static final int FIRST_BATCH_NUMBER = 0;
  public static final String BATCH_NUMBER_FIELD = "batchNumber";
  public static final String MASTER_CHECKSUM_FIELD = "masterChecksum";
  public static final String ERROR_STRING_FIELD = "errorString";
  public static final String CHECKSUM_SOURCE_FIELD = "checksumSource";

  /**
   * Used both as the JSON version field and as the last key part, so the two stay equal.
   */
  private static final int _version = 1;

  /**
   * Defines seven fields; errorString and endKey are unions with null, and the others are plain
   * types. Field order follows this concatenation, not the order the constants are declared in.
   */
  private static final String _checksumDocumentSchema =
	  	"{\"name\" : \"checksum_esp\"," +
            "\"doc\" : \"Fields in the checksum table\"," +
            "\"version\" : " + _version + "," +
            "\"schemaType\" : \"DocumentSchema\"," +
            "\"type\" : \"record\"," +
            "\"fields\" : [{\"name\" : \"" + START_KEY_FIELD + "\", \"type\" : \"string\"}," +
			  "{\"name\" : \"" + NUM_ROWS_FIELD + "\", \"type\" : \"int\"}," +
			  "{\"name\" : \"" + BATCH_NUMBER_FIELD + "\", \"type\" : \"int\"}," +
			  "{\"name\" : \"" + MASTER_CHECKSUM_FIELD + "\", \"type\" : \"long\"}," +
			  "{\"name\" : \"" + CHECKSUM_SOURCE_FIELD + "\", \"type\" : \"string\"}," +
			  "{\"name\" : \"" + ERROR_STRING_FIELD + "\", \"type\" : [\"null\", \"string\"]}," +
			  "{\"name\" : \"" + END_KEY_FIELD + "\", \"type\" : [\"null\", \"string\"]}]}";

  public ChecksumDocumentSchemaImpl(final String dbName)
          throws EspressoSchemaParseException {

    // The bytes and the etag input come from two getBytes calls on the same string with the same
    // charset, so the checksum matches the stored content; only the timestamp differs between
    // instances.
    super (generateKey(dbName),
           _checksumDocumentSchema.getBytes(),
           System.currentTimeMillis(),
           BlobUtils.getCRC(_checksumDocumentSchema.getBytes()),
           _version);
  }

  private static
  PartitionAwareResourceKey generateKey(final String dbName) {
    // Produces the key parts dbName, checksum_esp and "1"; for example, dbName mydb gives [mydb,
    // checksum_esp, 1] under schemata and document.
    String keyStrArray[] = new String[] {dbName,
                                         "checksum_esp",
                                         Integer.toString(_version)};
    PartitionUnawareResourceKey resourceKeyPart =
            new PartitionUnawareResourceKey("schemata",
                                            "document",
                                            keyStrArray);

    return new PartitionAwareResourceKey(
                    resourceKeyPart,
                    3 /** bucketNum **/,
                    0 /** partitionNum **/);
  }

  /**
   * Prints the assembled schema JSON to standard output.
   */
  public static void main(String[] args) {
    System.out.println(_checksumDocumentSchema);
  }
}
