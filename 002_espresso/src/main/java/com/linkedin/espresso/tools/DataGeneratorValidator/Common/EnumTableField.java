/*
 * Writes an enum field as one of its schema's symbols, chosen by a 1-based index drawn from
 * RandomValueGenerator.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;
import java.util.List;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class EnumTableField extends TableField{
    List<String> validValues;
    EnumTableField(Field field){
        super(field);
        // If the first non-null schema lookup throws, the symbols are read from the field's own
        // schema.
        try
        {
        validValues  = findFirstNonNullSchema(field).getEnumSymbols();
        }
        catch (Exception ex)
        {
        	validValues = field.schema().getEnumSymbols();
        }
        min = 1;
        // The upper bound is exclusive, so with three symbols, min 1 and max 4 give 1 to 3, which
        // getFieldValue maps to indexes 0 to 2.
        max = validValues.size() + 1;
    }
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException{
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeString(getFieldValue(dataGenerator, resourceKeys));
    }
    public String getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeys){
    	int number = dataGenerator.getNextInt(this, resourceKeys);
    	return validValues.get(number-1);
    }
}
