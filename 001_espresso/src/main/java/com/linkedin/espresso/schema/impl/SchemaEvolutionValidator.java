package com.linkedin.espresso.schema.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.log4j.Level;

/**
 * Checks that data written with an older Avro schema (the writer) can still be read with a newer
 * one (the reader), following Avro's schema resolution rules. Each problem found is reported as a
 * {@link Message}: ERROR when old data cannot be read with the new schema, WARN when the new schema
 * reads old data but data written with it cannot be read with the old schema.
 */
public class SchemaEvolutionValidator
{
  public static class Message
  {
    private final Level _level;
    private final String _message;

    public Message(Level level, String message)
    {
      _level = level;
      _message = message;
    }

    public Level getLevel()
    {
      return _level;
    }

    public String getMessage()
    {
      return _message;
    }
  }

  private final List<Message> _messages = new ArrayList<Message>();
  private final Set<String> _seenRecords = new HashSet<String>();

  private SchemaEvolutionValidator()
  {
  }

  /**
   * @param writer the schema the existing data was written with
   * @param reader the proposed schema that must read that data
   * @param name name used in the messages (e.g. the document schema name)
   * @return the problems found; empty if the reader fully resolves the writer
   */
  public static List<Message> checkBackwardCompatability(Schema writer, Schema reader, String name)
  {
    SchemaEvolutionValidator validator = new SchemaEvolutionValidator();
    validator.check(Schema.applyAliases(writer, reader), reader, name);
    return validator._messages;
  }

  private void error(String path, String msg)
  {
    _messages.add(new Message(Level.ERROR, path + ": " + msg));
  }

  private void check(Schema writer, Schema reader, String path)
  {
    Schema.Type wt = writer.getType();
    Schema.Type rt = reader.getType();

    if (wt == Schema.Type.UNION)
    {
      // every branch the old data may hold must be readable
      for (Schema branch : writer.getTypes())
      {
        check(branch, reader, path);
      }
      return;
    }
    if (rt == Schema.Type.UNION)
    {
      for (Schema branch : reader.getTypes())
      {
        if (branch.getType() == wt && (!isNamed(wt) || branch.getFullName().equals(writer.getFullName())))
        {
          check(writer, branch, path);
          return;
        }
      }
      for (Schema branch : reader.getTypes())
      {
        if (isPromotable(wt, branch.getType()))
        {
          return;
        }
      }
      error(path, "type " + typeName(writer) + " is not in the new union " + reader);
      return;
    }
    if (wt != rt)
    {
      if (!isPromotable(wt, rt))
      {
        error(path, "type changed from " + typeName(writer) + " to " + typeName(reader));
      }
      return;
    }
    if (isNamed(wt) && !writer.getFullName().equals(reader.getFullName()))
    {
      error(path, "name changed from " + writer.getFullName() + " to " + reader.getFullName());
      return;
    }

    switch (wt)
    {
      case RECORD:
        checkRecord(writer, reader, path);
        break;
      case ENUM:
        for (String symbol : writer.getEnumSymbols())
        {
          if (!reader.hasEnumSymbol(symbol))
          {
            error(path, "enum symbol " + symbol + " was removed");
          }
        }
        break;
      case FIXED:
        if (writer.getFixedSize() != reader.getFixedSize())
        {
          error(path, "fixed size changed from " + writer.getFixedSize() + " to " + reader.getFixedSize());
        }
        break;
      case ARRAY:
        check(writer.getElementType(), reader.getElementType(), path + "[]");
        break;
      case MAP:
        check(writer.getValueType(), reader.getValueType(), path + "{}");
        break;
      default:
        break;
    }
  }

  private void checkRecord(Schema writer, Schema reader, String path)
  {
    // recursive types: each pair of records is checked once
    if (!_seenRecords.add(writer.getFullName() + "->" + reader.getFullName()))
    {
      return;
    }
    for (Field readerField : reader.getFields())
    {
      Field writerField = writer.getField(readerField.name());
      String fieldPath = path + "." + readerField.name();
      if (writerField != null)
      {
        check(writerField.schema(), readerField.schema(), fieldPath);
      }
      else if (readerField.defaultValue() == null)
      {
        error(fieldPath, "new field has no default value");
      }
    }
    for (Field writerField : writer.getFields())
    {
      if (reader.getField(writerField.name()) == null && writerField.defaultValue() == null)
      {
        _messages.add(new Message(Level.WARN, path + "." + writerField.name()
            + ": removed field has no default value; readers of the old schema cannot read new data"));
      }
    }
  }

  private static boolean isNamed(Schema.Type type)
  {
    return type == Schema.Type.RECORD || type == Schema.Type.ENUM || type == Schema.Type.FIXED;
  }

  /** Avro's numeric promotions: int to long, float or double; long to float or double; float to double */
  private static boolean isPromotable(Schema.Type writer, Schema.Type reader)
  {
    switch (writer)
    {
      case INT:
        return reader == Schema.Type.LONG || reader == Schema.Type.FLOAT || reader == Schema.Type.DOUBLE;
      case LONG:
        return reader == Schema.Type.FLOAT || reader == Schema.Type.DOUBLE;
      case FLOAT:
        return reader == Schema.Type.DOUBLE;
      default:
        return false;
    }
  }

  private static String typeName(Schema schema)
  {
    return isNamed(schema.getType()) ? schema.getFullName() : schema.getType().name().toLowerCase();
  }
}
