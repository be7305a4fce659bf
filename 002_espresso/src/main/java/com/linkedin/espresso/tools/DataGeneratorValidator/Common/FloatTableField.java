/*
 * Writes a float field as a JSON number from getNextFloat. That method ignores min and max, and
 * its value lies in [0.0, 1.0) and can be reproduced from the alias and the resource key parts.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class FloatTableField extends TableField {
    FloatTableField(Field field){
        super(field);
    }
    
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException {
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeNumber(getFieldValue(dataGenerator, resourceKeys));
    }
    
    public Float getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeys){
    	return dataGenerator.getNextFloat(this, resourceKeys);
    }
}
