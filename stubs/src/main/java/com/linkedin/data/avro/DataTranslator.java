// Stand-in for LinkedIn's com.linkedin.data.avro.DataTranslator (pegasus data library): Avro generic data to pegasus
// data and back, walking the Avro schema. Records and maps become DataMaps, arrays Lists, enums Strings, bytes and
// fixed ISO-8859-1 Strings. A union of null and one type is an optional value (absent when null); any other union
// is {"<member name>": value}, or null for its null member.
package com.linkedin.data.avro;

import com.linkedin.data.DataMap;
import com.linkedin.data.schema.RecordDataSchema;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.codehaus.jackson.JsonNode;

public class DataTranslator
{
  private static final Charset BYTES_CHARSET = Charset.forName("ISO-8859-1");

  public static DataMap genericRecordToDataMap(GenericRecord record, RecordDataSchema dataSchema, Schema avroSchema)
  {
    // This stub ignores dataSchema and lets the Avro schema alone drive the walk; the pegasus
    // translator reads the record data schema.
    return (DataMap) toData(record, avroSchema);
  }

  /**
   * @throws IllegalArgumentException if the data does not fit the schema
   */
  public static GenericRecord dataMapToGenericRecord(DataMap map, RecordDataSchema dataSchema, Schema avroSchema)
  {
    // Bad data raises an unchecked IllegalArgumentException in this stub, whereas pegasus declares
    // a checked DataTranslationException for this call.
    return (GenericRecord) toAvro(map, avroSchema, avroSchema.getFullName());
  }

  /** @return the type of a union of null and that type, or null if the schema is not such a union */
  public static Schema optionalType(Schema schema)
  {
    if (schema.getType() != Schema.Type.UNION || schema.getTypes().size() != 2)
    {
      return null;
    }
    Schema first = schema.getTypes().get(0);
    Schema second = schema.getTypes().get(1);
    if (first.getType() == Schema.Type.NULL)
    {
      return second;
    }
    return second.getType() == Schema.Type.NULL ? first : null;
  }

  /** @return the key of a union member in pegasus data: the full name of a named type, else the type's name */
  public static String memberKey(Schema member)
  {
    switch (member.getType())
    {
      case RECORD:
      case ENUM:
      case FIXED:
        return member.getFullName();
      default:
        return member.getType().name().toLowerCase();
    }
  }

  /** @return the pegasus data of an Avro default value */
  public static Object defaultToData(JsonNode node, Schema schema)
  {
    if (node == null || node.isNull())
    {
      return null;
    }
    switch (schema.getType())
    {
      case RECORD:
        DataMap record = new DataMap();
        for (Schema.Field field : schema.getFields())
        {
          if (node.has(field.name()))
          {
            record.put(field.name(), defaultToData(node.get(field.name()), field.schema()));
          }
        }
        return record;
      case ARRAY:
        List<Object> list = new ArrayList<Object>();
        for (JsonNode item : node)
        {
          list.add(defaultToData(item, schema.getElementType()));
        }
        return list;
      case MAP:
        DataMap map = new DataMap();
        for (Iterator<String> it = node.getFieldNames(); it.hasNext(); )
        {
          String name = it.next();
          map.put(name, defaultToData(node.get(name), schema.getValueType()));
        }
        return map;
      case UNION:
        Schema optional = optionalType(schema);
        if (optional != null)
        {
          return defaultToData(node, optional);
        }
        Schema first = schema.getTypes().get(0);
        DataMap member = new DataMap();
        member.put(memberKey(first), defaultToData(node, first));
        return member;
      case INT:
        return node.getIntValue();
      case LONG:
        return node.getLongValue();
      case FLOAT:
      case DOUBLE:
        return node.getDoubleValue();
      case BOOLEAN:
        return node.getBooleanValue();
      default:
        return node.getTextValue();
    }
  }

  private static Object toData(Object value, Schema schema)
  {
    if (value == null)
    {
      return null;
    }
    switch (schema.getType())
    {
      case RECORD:
        GenericRecord record = (GenericRecord) value;
        DataMap map = new DataMap();
        for (Schema.Field field : schema.getFields())
        {
          Object fieldValue = record.get(field.name());
          if (fieldValue != null || optionalType(field.schema()) == null)
          {
            map.put(field.name(), toData(fieldValue, field.schema()));
          }
        }
        return map;
      case ARRAY:
        List<Object> list = new ArrayList<Object>();
        for (Object item : (Iterable<?>) value)
        {
          list.add(toData(item, schema.getElementType()));
        }
        return list;
      case MAP:
        DataMap dataMap = new DataMap();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
        {
          dataMap.put(e.getKey().toString(), toData(e.getValue(), schema.getValueType()));
        }
        return dataMap;
      case UNION:
        Schema optional = optionalType(schema);
        if (optional != null)
        {
          return toData(value, optional);
        }
        Schema member = schema.getTypes().get(GenericData.get().resolveUnion(schema, value));
        DataMap union = new DataMap();
        union.put(memberKey(member), toData(value, member));
        return union;
      case BYTES:
        // Bytes come back as a String here, while pegasus data holds bytes as ByteString.
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, BYTES_CHARSET);
      case FIXED:
        return new String(((GenericFixed) value).bytes(), BYTES_CHARSET);
      case STRING:
      case ENUM:
        return value.toString();
      default:
        return value;
    }
  }

  private static Object toAvro(Object data, Schema schema, String path)
  {
    if (data == null)
    {
      if (schema.getType() == Schema.Type.NULL || optionalType(schema) != null
          || (schema.getType() == Schema.Type.UNION && hasNullMember(schema)))
      {
        return null;
      }
      throw new IllegalArgumentException(path + " is absent or null, but is of type " + schema);
    }
    try
    {
      switch (schema.getType())
      {
        case RECORD:
          Map<?, ?> map = (Map<?, ?>) data;
          GenericData.Record record = new GenericData.Record(schema);
          for (Schema.Field field : schema.getFields())
          {
            record.put(field.name(), toAvro(map.get(field.name()), field.schema(), path + "." + field.name()));
          }
          return record;
        case ARRAY:
          List<?> list = (List<?>) data;
          GenericData.Array<Object> array = new GenericData.Array<Object>(list.size(), schema);
          for (Object item : list)
          {
            array.add(toAvro(item, schema.getElementType(), path + "[]"));
          }
          return array;
        case MAP:
          Map<Utf8, Object> avroMap = new HashMap<Utf8, Object>();
          for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet())
          {
            avroMap.put(new Utf8((String) e.getKey()), toAvro(e.getValue(), schema.getValueType(), path + "{}"));
          }
          return avroMap;
        case UNION:
          Schema optional = optionalType(schema);
          if (optional != null)
          {
            return toAvro(data, optional, path);
          }
          Map.Entry<?, ?> entry = ((Map<?, ?>) data).entrySet().iterator().next();
          for (Schema member : schema.getTypes())
          {
            if (memberKey(member).equals(entry.getKey()))
            {
              return toAvro(entry.getValue(), member, path + "." + entry.getKey());
            }
          }
          throw new IllegalArgumentException(path + " has no union member " + entry.getKey());
        case ENUM:
          if (!schema.getEnumSymbols().contains(data))
          {
            throw new IllegalArgumentException(path + " is not a symbol of " + schema.getFullName() + ": " + data);
          }
          return new GenericData.EnumSymbol((String) data);
        case STRING:
          return new Utf8((String) data);
        case BYTES:
          return ByteBuffer.wrap(((String) data).getBytes(BYTES_CHARSET));
        case FIXED:
          return new GenericData.Fixed(((String) data).getBytes(BYTES_CHARSET));
        case INT:
          return ((Number) data).intValue();
        case LONG:
          return ((Number) data).longValue();
        case FLOAT:
          return ((Number) data).floatValue();
        case DOUBLE:
          return ((Number) data).doubleValue();
        case BOOLEAN:
          return (Boolean) data;
        default:
          throw new IllegalArgumentException(path + " must be null, but is " + data);
      }
    }
    catch (ClassCastException e)
    {
      throw new IllegalArgumentException(path + " does not fit " + schema + ": " + data, e);
    }
  }

  private static boolean hasNullMember(Schema union)
  {
    for (Schema member : union.getTypes())
    {
      if (member.getType() == Schema.Type.NULL)
      {
        return true;
      }
    }
    return false;
  }
}
