/*
 * Builds the per-database table schema for the checksum table by splicing the database name into a
 * JSON template, so that its record type points at that database's checksum document schema. The
 * constructor hands TableSchemaImpl a key under schemata/table, the JSON bytes, the current time,
 * a CRC-32 etag and the version, and TableSchemaImpl may throw EspressoSchemaParseException.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

public class ChecksumTableSchemaImpl extends TableSchemaImpl {
  /**
   * Key part names in order: id as INT, tableName as STRING, and autoInc as an INT with LOCAL
   * auto-increment.
   */
  public static final String ID_KEY = "id";
  public static final String TABLE_NAME_KEY = "tableName";
  public static final String AUTO_INC_KEY = "autoInc";
  /**
   * Also passed as the bucket number in generateKey.
   */
  public static final int MAX_KEY_PARTS = 3;

  private static final int _version = 1;
  /**
   * Part1 ends mid-string inside recordType, and the database name goes between the two parts. The
   * version here is the literal 1, not _version, so changing _version alone leaves the JSON at 1.
   */
  private static final String _checksumTableSchemaPart1 =
	  "{\"name\" : \"checksum_esp\",\"doc\" : \"Table to maintain checksums of data table rows\"," +
	   "\"version\" : 1,\"schemaType\" : \"TableSchema\",\"recordType\" : \"/schemata/document/";
  private static final String _checksumTableSchemaPart2 =
	  "/checksum_esp\",\"resourceKeyParts\" : [{\"name\": \"" + ID_KEY + "\", \"type\":\"INT\"}," +
			  "{\"name\": \"" + TABLE_NAME_KEY + "\", \"type\":\"STRING\"}," +
			  "{\"name\": \"" + AUTO_INC_KEY + "\", \"type\":\"INT\", \"autoincrement\" : \"LOCAL\"}]}";

  public ChecksumTableSchemaImpl(final String dbName)
          throws EspressoSchemaParseException {

    // generateJsonByteArray is called twice with the same dbName and builds the same string each
    // time, so the etag matches the content bytes.
    super (generateKey(dbName),
           generateJsonByteArray(dbName),
           System.currentTimeMillis(),
           BlobUtils.getCRC(generateJsonByteArray(dbName)),
           _version);
  }

  private static
  PartitionAwareResourceKey generateKey(final String dbName) {
    // Key parts are dbName, checksum_esp and "1", matching the document schema's key parts but
    // placed under table rather than document.
    String keyStrArray[] = new String[] {dbName,
                                         "checksum_esp",
                                         Integer.toString(_version)};
    PartitionUnawareResourceKey key =
            new PartitionUnawareResourceKey("schemata",
                                            "table",
                                             keyStrArray);

    return new PartitionAwareResourceKey(
                    key,
                    MAX_KEY_PARTS /** bucketNum **/,
                    0 /** partitionNum **/);
  }

  private static
  byte[] generateJsonByteArray(final String dbName) {
    // For example, dbName mydb gives recordType /schemata/document/mydb/checksum_esp.
    String str = _checksumTableSchemaPart1 + dbName + _checksumTableSchemaPart2;
    return str.getBytes();
  }
}
