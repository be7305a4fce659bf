/*
 * Writes a string field as a JSON string of letters and digits produced by getNextString.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class StringTableField extends TableField {
    StringTableField(Field field) {
        super(field);
        max = 10;
        // Equal bounds take the generator's min == max branch, so every string is exactly 10
        // characters unless an override sets other bounds.
        min = 10;
    }

    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException {
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeString(getFieldValue(dataGenerator, resourceKeys));
    }

    public String getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeys){
    	return dataGenerator.getNextString(this, resourceKeys);
    }
}
