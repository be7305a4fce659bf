/*
 * Checks how SchemaDescriptor parses schema URIs of the form /schemata/<type path>/<key parts>. It
 * checks the type, the key parts and the collection URI. It then builds an EspressoSchema from a
 * descriptor plus JSON text and confirms that the descriptor prints back as the same URI.
 * Malformed URIs must be rejected with IllegalArgumentException.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.schema.impl.EspressoSchemaType;
import com.linkedin.espresso.schema.impl.SchemaUtil;

import org.testng.Assert;
import org.testng.annotations.Test;

public class SchemaDescriptorTest
{
  @Test
  public void testDescriptorOfSchemaURI() throws Exception
  {
    SchemaDescriptor d = SchemaDescriptor.fromURI("/schemata/document/MyDB/Profile/3");
    Assert.assertEquals(d.getType(), EspressoSchemaType.DocumentSchema);
    Assert.assertEquals(d.getType().getPath(), "document");
    Assert.assertEquals(d.getKeyParts(), new String[] {"MyDB", "Profile", "3"});
    // The collection URI is the schema URI with its last key part, here the version 3, removed.
    Assert.assertEquals(d.getCollectionURI(), "/schemata/document/MyDB/Profile");

    String json = "{\"type\":\"record\",\"name\":\"Profile\",\"version\":3,\"fields\":[]}";
    EspressoSchema schema = SchemaUtil.createEspressoSchema(d, json.getBytes("UTF-8"), 5L);
    Assert.assertEquals(((DocumentSchema) schema).getDbName(), "MyDB");
    Assert.assertEquals(schema.getDescriptor().toString(), "/schemata/document/MyDB/Profile/3");

    Assert.assertEquals(SchemaDescriptor.fromURI("/schemata/metadata/acl/1").getType(), EspressoSchemaType.MetadataSchema);
    // The URIs are missing the /schemata prefix, use the unaccepted type path "index", or lack the
    // leading slash. Each must throw.
    for (String bad : new String[] {"/MyDB/Profile/1", "/schemata/index/MyDB/1", "schemata/db/MyDB/1"})
    {
      try
      {
        SchemaDescriptor.fromURI(bad);
        // The failure message is the URI itself, so a URI that slips through names itself in the
        // report.
        Assert.fail(bad);
      }
      catch (IllegalArgumentException e)
      {
        // expected
      }
    }
  }
}
