/*
 * Checks that UpdateSpecImpl, given a JSON partial update and no existing record, builds a record
 * in which every field the update leaves out takes its schema default.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.UpdateSpec;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;

import org.apache.avro.generic.GenericRecord;
import org.testng.Assert;
import org.testng.annotations.Test;

public class UpdateSpecImplTest
{
  /** a partial update that makes a new record fills the fields it leaves out with their defaults, of any type */
  @Test
  public void testNewRecordTakesTheDefaults() throws Exception
  {
    // Defaults of three kinds are given: an array, an enum and a union. The name field, which the
    // update sets, has none.
    DocumentSchema schema = new DocumentSchemaImpl("MyDB", "{\"type\":\"record\",\"name\":\"Item\",\"version\":1,\"fields\":["
        + "{\"name\":\"name\",\"type\":\"string\"},"
        + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"},\"default\":[\"new\"]},"
        + "{\"name\":\"color\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[\"RED\",\"BLUE\"]},\"default\":\"BLUE\"},"
        + "{\"name\":\"note\",\"type\":[\"string\",\"null\"],\"default\":\"none\"}]}");
    // The update sets only name.
    UpdateSpec spec = UpdateSpecImpl.parse("{\"name\":\"a\"}".getBytes("UTF-8"), ContentType.APPLICATION_JSON);
    // A null current record makes the update build a new record rather than change one.
    spec.applyUpdate(null, schema, schema);
    GenericRecord record = spec.getUpdatedRecord();
    Assert.assertEquals(record.get("tags").toString(), "[new]");
    Assert.assertEquals(record.get("color").toString(), "BLUE");
    // Avro requires a union's default to match its first branch, here string, so "none" is a valid
    // default for this field.
    Assert.assertEquals(record.get("note").toString(), "none");
  }
}
