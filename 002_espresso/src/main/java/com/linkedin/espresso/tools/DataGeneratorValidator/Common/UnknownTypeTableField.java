/*
 * Fallback writer for fields whose type has no case in TableField.create: it writes the field key
 * for a non-null name and then the constant string "1" as the value.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

class UnknownTypeTableField extends TableField {

    UnknownTypeTableField(Schema.Field f) {
        super(f);
    }

    @Override
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeyParts) throws JsonGenerationException, IOException {
        if(getName() != null && getName() != "")
            WriteFieldName(jsonGenerator);
        jsonGenerator.writeString((String)getFieldValue(dataGenerator, resourceKeyParts));
    }

    /**
     * Ignores both arguments, so every unknown-type field holds "1" whatever the resource key.
     */
    public Object getFieldValue(RandomValueGenerator dataGenerator, String[] resourceKeyParts){
        return "1";
    }
}
