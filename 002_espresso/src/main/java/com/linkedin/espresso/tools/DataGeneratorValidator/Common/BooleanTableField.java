/*
 * Writes a boolean field as a JSON boolean taken from RandomValueGenerator. The value is seeded by
 * the field alias and the record's resource key parts, so the same alias and keys give the same
 * value.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class BooleanTableField extends TableField {
    BooleanTableField(Field field){
        super(field);
    }
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException {
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeBoolean(getFieldValue(dataGenerator, resourceKeys));
    }
    public Boolean getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeys){
    	return dataGenerator.getNextBoolean(this, resourceKeys);
    }
}
