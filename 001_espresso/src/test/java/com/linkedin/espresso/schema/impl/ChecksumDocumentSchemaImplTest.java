/*
 * Runs ChecksumDocumentSchemaImpl.main with standard output captured and parses what it prints as
 * an Avro schema. It then checks that this schema matches the one a MyDB instance reports, and
 * that the instance's URI follows the document-schema layout.
 */
package com.linkedin.espresso.schema.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.avro.Schema;
import org.testng.Assert;
import org.testng.annotations.Test;

public class ChecksumDocumentSchemaImplTest
{
  /** main prints the document schema of every database's checksum table, an Avro record */
  @Test
  public void testPrintsChecksumDocumentSchema() throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      ChecksumDocumentSchemaImpl.main(new String[0]);
    }
    finally
    {
      // Standard output is restored in finally, so later tests print normally even if main throws.
      System.setOut(old);
    }
    // The whole capture is parsed as one schema, so main must print nothing besides it.
    Schema printed = Schema.parse(bytes.toString());
    Assert.assertEquals(printed.getName(), "checksum_esp");
    Assert.assertEquals(printed.getField(ChecksumDocumentSchemaImpl.MASTER_CHECKSUM_FIELD).schema().getType(), Schema.Type.LONG);

    ChecksumDocumentSchemaImpl schema = new ChecksumDocumentSchemaImpl("MyDB");
    Assert.assertEquals(schema.getURI(), "/schemata/document/MyDB/checksum_esp/1");
    Assert.assertEquals(schema.getAvroSchema(), printed);
  }
}
