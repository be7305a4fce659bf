// Stand-in for LinkedIn's com.linkedin.data.schema.validation.ValidateDataAgainstSchema (pegasus data library):
// fills absent record fields with their Avro defaults, in place, and coerces numbers if asked to.
package com.linkedin.data.schema.validation;

import com.linkedin.data.avro.DataTranslator;
import com.linkedin.data.schema.DataSchema;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ValidateDataAgainstSchema
{
  /**
   * @return false if a required field without a default is absent
   */
  public static boolean validate(Object data, DataSchema schema, ValidationOptions options)
  {
    // This stub returns a plain boolean where pegasus returns a ValidationResult, and it never
    // reads the required mode from the options: an absent required field is filled as
    // FIXUP_ABSENT_WITH_DEFAULT would fill it.
    boolean[] valid = { true };
    fixup(data, schema.getAvroSchema(), options, valid);
    return valid[0];
  }

  @SuppressWarnings("unchecked")
  private static Object fixup(Object data, Schema schema, ValidationOptions options, boolean[] valid)
  {
    if (data == null)
    {
      return null;
    }
    switch (schema.getType())
    {
      case RECORD:
        if (data instanceof Map)
        {
          Map<String, Object> map = (Map<String, Object>) data;
          for (Schema.Field field : schema.getFields())
          {
            if (!map.containsKey(field.name()) && DataTranslator.optionalType(field.schema()) == null)
            {
              if (field.defaultValue() == null)
              {
                valid[0] = false;
                continue;
              }
              map.put(field.name(), DataTranslator.defaultToData(field.defaultValue(), field.schema()));
            }
            if (map.get(field.name()) != null)
            {
              map.put(field.name(), fixup(map.get(field.name()), field.schema(), options, valid));
            }
          }
        }
        return data;
      case ARRAY:
        if (data instanceof List)
        {
          List<Object> list = (List<Object>) data;
          for (int i = 0; i < list.size(); i++)
          {
            list.set(i, fixup(list.get(i), schema.getElementType(), options, valid));
          }
        }
        return data;
      case MAP:
        if (data instanceof Map)
        {
          for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet())
          {
            e.setValue(fixup(e.getValue(), schema.getValueType(), options, valid));
          }
        }
        return data;
      case UNION:
        Schema optional = DataTranslator.optionalType(schema);
        if (optional != null)
        {
          return fixup(data, optional, options, valid);
        }
        if (data instanceof Map)
        {
          for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet())
          {
            for (Schema member : schema.getTypes())
            {
              if (DataTranslator.memberKey(member).equals(e.getKey()))
              {
                e.setValue(fixup(e.getValue(), member, options, valid));
              }
            }
          }
        }
        return data;
      case INT:
        return options.isCoerce() && data instanceof Number ? (Object) ((Number) data).intValue() : data;
      case LONG:
        return options.isCoerce() && data instanceof Number ? (Object) ((Number) data).longValue() : data;
      case FLOAT:
        return options.isCoerce() && data instanceof Number ? (Object) ((Number) data).floatValue() : data;
      case DOUBLE:
        return options.isCoerce() && data instanceof Number ? (Object) ((Number) data).doubleValue() : data;
      // This stub does not check value types, so a string in an int field passes, unlike pegasus,
      // which reports data that does not match its schema.
      default:
        return data;
    }
  }
}
