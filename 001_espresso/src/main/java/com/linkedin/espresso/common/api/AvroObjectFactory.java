/*
 * Converts JSON-parsed Java values (maps, lists, strings, numbers, booleans and null) into Avro
 * generic objects that fit a given schema. Both public entry points delegate to
 * convertAnyTypeInternal. It first strips an optional single-key type wrapper, then tries each
 * candidate schema branch in order and hands the value to a per-type helper. The record, map and
 * array helpers call back into it for every nested value, so the conversion recurses to any depth.
 * Conversion errors surface as AvroObjectFactoryException, which the public methods log at info
 * level and rethrow unchanged.
 */
package com.linkedin.espresso.common.api;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericData.EnumSymbol;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.apache.log4j.Logger;
import org.codehaus.jackson.node.TextNode;

/**
 * Creates Avro GenericRecord objects from Json supplied Maps/Lists/primitive classes. Performs Avro compliant error
 * checking and conversions. Resulting Avro objects can be serialized using the Avro GenericDatum* writer classes.
 *
 * <ul>
 *  <li>Primitives: Boolean, String, Number (Integer/Long/Float/Double)
 *  <li>List=>Array
 *  <li>Map=>Record (every key must be a field of the schema) or Map
 *  <li>base64String=>Bytes or Fixed - if the string is not valid base64 then throw exception.
 *  <li>String or Number=>Enum symbol
 *  <li>UNION: values may be wrapped with their type name.  E.g. &quot;title&quot;:{&quot;string&quot;:&quot;Some title&quot;}.
 *  </li>
 * </ul>
 */
public class AvroObjectFactory
{

  public static final String MODULE = AvroObjectFactory.class.getName();
  public static final Logger LOG    = Logger.getLogger(MODULE);

  public static GenericRecord newAvroObjectFromJson(Map<String, Object> jsonMap,
                                                    Schema avroSchema)
          throws AvroObjectFactoryException
  {
    try
    {
      // The cast requires the schema to yield a record; a union whose matching branch is a
      // primitive would produce a non-record object here.
      return (GenericRecord) convertAnyTypeInternal(avroSchema, jsonMap, null);
    }
    catch (AvroObjectFactoryException ex)
    {
      LOG.info("Exception converting type to Avro GenericRecord.", ex);
      throw ex;
    }
  }

  /**
   * nullableFieldNameForTracing only labels error messages; it may be null and never changes how a
   * value is converted.
   */
  public static Object convertAnyType(Schema schema,
                                      Object fieldValue,
                                      String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    try
    {
      return convertAnyTypeInternal(schema, fieldValue, nullableFieldNameForTracing);
    }
    catch (AvroObjectFactoryException ex)
    {
      LOG.info("Exception converting type to any Avro type.", ex);
      throw ex;
    }
  }

  private static Object convertAnyTypeInternal(Schema schema,
                                               Object value,
                                               String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    // A union is split into its branches, which are tried in declaration order with the first
    // match winning; any other schema becomes a one-branch list. For [null, long], the Integer 5
    // skips NULL and returns 5L.
    List<Type> types = new ArrayList<Type>(5); // Avro types
    List<Schema> schemas = new ArrayList<Schema>(5); // Avro schemas
    if (schema.getType() == Type.UNION)
    {
      for (Schema nestedType: schema.getTypes())
      {
        types.add(nestedType.getType());
        schemas.add(nestedType);
      }
    }
    else
    {
      types.add(schema.getType());
      schemas.add(schema);
    }

    // Unwrapping runs once against the outer schema, so {"string": "x"} reaches the branch loop as
    // plain "x".
    value = unwrapOptionalAvroJsonTypeDeclaration(schema, value, nullableFieldNameForTracing);

    for (int i = 0; i < schemas.size(); i++)
    {
      Type type = types.get(i);
      // schema is reassigned so the helpers and the nested-union recursion receive the branch
      // rather than the outer union.
      schema = schemas.get(i);
      if (type == Type.NULL && value == null)
      {
        return null; // return explicitly, otherwise falls through to exception
      }
      else if (type == Type.LONG && (value instanceof Integer || value instanceof Long))
      {
        return ((Number) value).longValue(); // guaranteed to never overflow!
      }
      else if (type == Type.INT && (value instanceof Integer || value instanceof Long))
      {
        // Narrowing keeps the low 32 bits, so a Long of 4294967297 becomes the int 1.
        return ((Number) value).intValue(); // may overflow if using Long, but we will take our chances
      }
      else if (type == Type.STRING && value instanceof String)
      {
        return new Utf8((String) value);
      }
      else if (type == Type.FLOAT && value instanceof Number)
      {
          return ((Number) value).floatValue();  // may lose precision or be truncated but no error thrown
      }
      else if (type == Type.DOUBLE && value instanceof Number)
      {
          return ((Number) value).doubleValue();
      }
      else if (type == Type.BOOLEAN && value instanceof Boolean)
      {
        return value;
      }
      // bytes are given as base64 strings
      else if (type == Type.BYTES && value instanceof String)
      {
        byte[] bytes = convertBase64StringToBytes((String) value, nullableFieldNameForTracing);
        return ByteBuffer.wrap(bytes);
      }
      else if (type == Type.ARRAY && value instanceof ArrayList)
      {
        // Only ArrayList instances reach this branch; other List types match nothing and end in
        // the final type validation error.
        return convertArrayType(schema, (List<?>) value, nullableFieldNameForTracing);
      }
      else if (type == Type.FIXED && value instanceof String)
      {
        // The base64 string must decode to exactly the fixed size, which convertFixedType checks.
        return convertFixedType(schema, (String) value, nullableFieldNameForTracing);
      }
      else if (type == Type.RECORD && value instanceof Map)
      {
        try
        {
            return convertRecordType(schema, (Map<?, ?>) value, nullableFieldNameForTracing);  // cast to Map
        }
        catch (AvroObjectFactoryException ex)
        {
          // Rethrow when this record is the only candidate (optionally alongside null);
          // otherwise try the remaining union branches.
          if (types.size() == 1 || (types.size() == 2 && (types.indexOf(Type.NULL) != -1)))
          {
            throw ex;
          }

          // Moves on to the next union branch; if no later branch matches, the final exception
          // replaces this one.
          continue;
        }
      }
      else if (type == Type.MAP && value instanceof Map)
      {
        try
        {
          // In a union such as [record, map], a Map is tried as the record first and reaches this
          // branch only if that conversion failed.
          return convertMapType(schema, (Map<?, ?>) value, nullableFieldNameForTracing); // Maps have keys & values; arrays just have values
        }
        catch (AvroObjectFactoryException ex)
        {
          if (types.size() == 1 || (types.size() == 2 && (types.indexOf(Type.NULL) != -1)))
          {
            throw ex;
          }
          continue;
        }
      }
      else if (type == Type.ENUM && (value instanceof String||value instanceof Number))
      {
        // A String is looked up as a symbol name and a Number is used as the symbol's ordinal
        // position.
        return convertEnumType(schema,value, nullableFieldNameForTracing);
      }
      else if (type == Type.UNION)
      {
        // A union nested directly in a union recurses with the inner union, which splits it again
        // and re-runs unwrapping against it.
        return convertAnyTypeInternal(schema, value, nullableFieldNameForTracing);
      }
    } // end for AvroTypes

    // Reached when no branch accepts the value, including a null with no NULL branch; types lists
    // every candidate, e.g. [NULL, STRING] for a Boolean.
    throw new AvroObjectFactoryException(String.format("Type validation error: field '%s' has actual type '%s'. " +
            "Cannot map to any of the allowed Avro types for this field '%s'.",
            nullableFieldNameForTracing,
            value == null ? "null" : value.getClass().getName(),
            types.toString()));
  }
  
  private static Object convertEnumType(Schema schema,Object enumVal,
                                      String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
	List<String> enumValues=schema.getEnumSymbols();
	try
	{
		// Any failure inside the try is reported as the enum validation error, such as ordinal 5
		// against three symbols, which throws from List.get.
		int ordinal=enumVal instanceof Number ? ((Number) enumVal).intValue() : schema.getEnumOrdinal(enumVal.toString());
		return new EnumSymbol(enumValues.get(ordinal));
	}
	catch(Exception ex)
	{
		throw new AvroObjectFactoryException(String.format("Enum type validation error: field '%s' value '%s' not part of enum type '%s'.",
                nullableFieldNameForTracing,
                enumVal, schema ));
	}
  }

  private static Object convertArrayType(Schema schema,
                                         List<?> value,
                                         String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    Schema arrayMemberType = schema.getElementType();

    // Each element is converted against the element schema and keeps the array's tracing name.
    GenericData.Array array = new GenericData.Array(value.size(), schema);
    for (Object entry: value)
    {
      Object valueToAdd = convertAnyTypeInternal(arrayMemberType, entry, nullableFieldNameForTracing);

      array.add(valueToAdd);
    }

    return array;
  }

  private static GenericRecord convertRecordType(Schema schema,
                                                 Map<?, ?> value,
                                                 String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    GenericRecord  record = new GenericData.Record(schema);
    // Only keys present in the input are set; schema fields missing from the map stay unset and
    // get no defaults. A non-String key throws ClassCastException instead of the factory
    // exception.
    for (Object key: value.keySet())
    {
      String fieldName = (String) key; // GenericRecord field names need to be strings
      Field field = schema.getField(fieldName);

      if (field == null)
      {
        throw new AvroObjectFactoryException(String.format("Record type validation error: field '%s.%s' does not exist.",
                nullableFieldNameForTracing,
                fieldName));
      }

      // Nested errors are traced with the bare field name, not a dotted path.
      record.put(fieldName, convertAnyTypeInternal(field.schema(), value.get(fieldName), fieldName));
    }

    return record;
  }

  @SuppressWarnings("unchecked")
  private static Map<Utf8, Object> convertMapType(Schema schema, Map<?,?> value, String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    // Keys are rewrapped as Utf8, and each value is converted against the map's value schema,
    // traced by its own key.
    Map<Utf8, Object> myMap = new HashMap<Utf8, Object>(value.size());
    Schema valueSchema = schema.getValueType();

    for (Object ovalue: value.keySet())
    {
      String k = (String) ovalue;
      myMap.put(new Utf8(k), convertAnyTypeInternal(valueSchema, value.get(k), k));
    }

    return myMap;
  }

  private static GenericFixed convertFixedType(Schema schema,
                                               String value,
                                               String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    byte[] bytes = convertBase64StringToBytes(value, nullableFieldNameForTracing);
    // The length must match exactly, so a 16-byte fixed rejects a string that decodes to 15 bytes.
    if (bytes == null || bytes.length != schema.getFixedSize())
    {
      throw new AvroObjectFactoryException(String.format("Fixed type validation error: field '%s' has incorrect size %s.",
                                                         nullableFieldNameForTracing,
                                                         bytes == null ? "<null>" : "" + bytes.length));
    }
    return new GenericData.Fixed(bytes);
  }

  private static byte[] convertBase64StringToBytes(String base64,
                                                   String nullableFieldNameForTracing)
          throws AvroObjectFactoryException
  {
    try
    {
      // TextNode decodes the string as base64 and throws on malformed input. The catch below also
      // catches the exception thrown inside this try and rethrows it with the same message.
      TextNode n = new TextNode(base64);
      byte[] b = n.getBinaryValue();
      if (b == null) // should not happen... conversion should throw
      {
        throw new AvroObjectFactoryException(String.format("Bytes type validation error: field '%s' is not valid base64.",
                                                           nullableFieldNameForTracing));
      }
      return b;
    }
    catch (Exception ex)
    {
      throw new AvroObjectFactoryException(String.format("Bytes type validation error: field '%s' is not valid base64.",
                                           nullableFieldNameForTracing));
    }
  }

  /**
   * Union values given by users may come in the form { "string": "string value" }.
   * If a single-entry map is keyed by the name of one of the allowed types, its value is returned;
   * otherwise the value is returned unchanged.
   */
  private static Object unwrapOptionalAvroJsonTypeDeclaration(Schema schema,
                                                              Object value,
                                                              String fieldName)
          throws AvroObjectFactoryException
  {
    // A null value passes straight through, so the NULL-branch check in the caller still sees it.
    if (value == null)
    {
      return null;
    }
    else if (value instanceof Map)
    {
      Map<?,?> potentialTypeWrapper = (Map<?,?>) value; // cast to Map
      // Only a map with exactly one entry can be a wrapper. Its key is compared case-insensitively
      // with each candidate schema's name, so {"Long": 5} against [null, long] yields 5. Maps with
      // other sizes or unmatched keys are returned unchanged.
      if (potentialTypeWrapper.size() == 1)
      {
        List<Schema> types = null;
        if (schema.getType() == Type.UNION)
        {
          types = schema.getTypes();
        }
        else
        {
          // A non-union schema is wrapped as a one-element list so the same matching loop applies.
          types = Arrays.asList(new Schema[] {schema});
        }

        for (Schema type: types)
        {
          for (Entry<?,?>nameAndValue: potentialTypeWrapper.entrySet())
          {
            if (nameAndValue.getKey().toString().equalsIgnoreCase(type.getName()))
            {
              return nameAndValue.getValue();
            }
          }
        }
      }
    }

    return value;
  }

}
