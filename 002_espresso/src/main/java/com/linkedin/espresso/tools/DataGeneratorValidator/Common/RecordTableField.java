/*
 * Writes an Avro record field as a JSON object. A TableField is built for each field of the record
 * schema, and each one writes its own name and value into the object.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class RecordTableField extends TableField {
    List recordFields;

    @SuppressWarnings("unchecked")
	RecordTableField(Field field){
        super(field);
        Schema fieldDataSchema = TableField.findFirstNonNullSchema(field); 
        recordFields = fieldDataSchema.getFields();
        min = 1;
        // With both bounds at 1, the generator returns 1, so the nested fields are written in a
        // single pass.
        max = 1;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException{
        WriteFieldName(jsonGenerator);
        jsonGenerator.writeStartObject();
        // Get the number of Records
        int numberOfRecords= dataGenerator.getNextInt(this, resourceKeys);
        for (int i=0; i<numberOfRecords;i++) {
            Iterator<Field> iter = recordFields.iterator();
            while (iter.hasNext()) {
                Field recordField = iter.next();
                TableField tableField = TableField.create(recordField);
                // Each nested field gets its own alias for seeding. A record "addr" with a field
                // "city" on pass 0 gets "addrcity0", which keeps it apart from same-named fields
                // elsewhere.
                tableField.alias = this.getName() + recordField.name() + i;
                tableField.writeJson(jsonGenerator, dataGenerator, resourceKeys);
            }
        }
        jsonGenerator.writeEndObject();
    }
}
