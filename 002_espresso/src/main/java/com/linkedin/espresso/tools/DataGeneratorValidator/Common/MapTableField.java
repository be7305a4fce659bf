/*
 * Writes an Avro map field as a JSON object with a generated number of entries. Each value is
 * produced by a TableField built from the map's value schema.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class MapTableField extends TableField {

    Map<String, Object> map;

    MapTableField(Field field){
        super(field);
        min = 1;
        max = 10;
        map = new HashMap<String, Object> ();
    }

    @Override
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException{
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeStartObject();
        // The upper bound is exclusive, so the default bounds of 1 and 10 give 1 to 9 entries.
        int numOfRecords = dataGenerator.getNextInt(this, resourceKeys);
        for (int i=0; i<numOfRecords; i++){
            // Keys follow the pattern name + "key" + index, so a field "tags" gets "tagskey0",
            // "tagskey1" and so on. Each key becomes the name of its value field.
            String key = this.getName() + "key" + i;
            Field valueField = new Field(key, TableField.findFirstNonNullSchema(field).getValueType(), null, null);
            TableField tableField = TableField.create(valueField);
            tableField.writeJson(jsonGenerator, dataGenerator, resourceKeys);
        }
        jsonGenerator.writeEndObject();
    }
}
