/*
 * Writes a long field as a JSON number from getNextLong, which widens an int draw.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class LongTableField extends TableField {
    LongTableField(Field field){
        super(field);
        min = 0;
        // Values therefore stay within 0 to Integer.MAX_VALUE - 1 by default, the same range as
        // int fields.
        max = Integer.MAX_VALUE;
    }
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException {
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeNumber(getFieldValue(dataGenerator, resourceKeys));
    }
    public Long getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeys){
    	return dataGenerator.getNextLong(this, resourceKeys);
    }
}
