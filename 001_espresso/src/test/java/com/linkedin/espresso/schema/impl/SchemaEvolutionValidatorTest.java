/*
 * Checks SchemaEvolutionValidator.checkBackwardCompatability on pairs of one-record schemas. An
 * empty message list means the new schema reads old data. An ERROR-level first message means it
 * cannot. Removing a field yields a single WARN.
 */
package com.linkedin.espresso.schema.impl;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.log4j.Level;
import org.testng.Assert;
import org.testng.annotations.Test;

public class SchemaEvolutionValidatorTest
{
  /**
   * Wraps both field lists in a record named R, passing the old schema first and the new schema
   * second.
   */
  private static List<SchemaEvolutionValidator.Message> check(String oldFields, String newFields)
  {
    String rec = "{\"type\":\"record\",\"name\":\"R\",\"fields\":[%s]}";
    return SchemaEvolutionValidator.checkBackwardCompatability(Schema.parse(String.format(rec, oldFields)),
                                                               Schema.parse(String.format(rec, newFields)), "R");
  }

  /**
   * The %s placeholder takes the enum's symbol list, so the same field can be given different
   * symbols on each side.
   */
  private static final String COLOR = "{\"name\":\"c\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[%s]}}";

  @Test
  public void testResolutionRules()
  {
    // readable: union widened, enum symbol added, field renamed through an alias
    Assert.assertTrue(check("{\"name\":\"a\",\"type\":\"string\"}," + String.format(COLOR, "\"RED\""),
                            "{\"name\":\"a\",\"type\":[\"null\",\"string\"]}," + String.format(COLOR, "\"RED\",\"BLUE\"")).isEmpty());
    // The new field b declares the alias a, so it resolves the old field a.
    Assert.assertTrue(check("{\"name\":\"a\",\"type\":\"int\"}",
                            "{\"name\":\"b\",\"type\":\"int\",\"aliases\":[\"a\"]}").isEmpty());

    // unreadable: type changed, enum symbol removed, union branch dropped
    Assert.assertEquals(check("{\"name\":\"a\",\"type\":\"string\"}", "{\"name\":\"a\",\"type\":\"int\"}").get(0).getLevel(), Level.ERROR);
    Assert.assertEquals(check(String.format(COLOR, "\"RED\",\"BLUE\""), String.format(COLOR, "\"RED\"")).get(0).getLevel(), Level.ERROR);
    Assert.assertEquals(check("{\"name\":\"a\",\"type\":[\"null\",\"string\"]}", "{\"name\":\"a\",\"type\":\"string\"}").get(0).getLevel(), Level.ERROR);

    // readable, but old readers cannot read new data
    List<SchemaEvolutionValidator.Message> removed = check("{\"name\":\"a\",\"type\":\"int\"},{\"name\":\"b\",\"type\":\"int\"}",
                                                           "{\"name\":\"a\",\"type\":\"int\"}");
    // Exactly one message is expected. Old readers still expect field b, which the new writer no
    // longer writes and which has no default.
    Assert.assertEquals(removed.size(), 1);
    Assert.assertEquals(removed.get(0).getLevel(), Level.WARN);
  }
}
