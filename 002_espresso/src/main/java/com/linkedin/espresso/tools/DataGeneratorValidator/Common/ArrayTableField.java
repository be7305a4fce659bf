/*
 * Writes an Avro array field as a JSON array of generated values. The element count comes from the
 * shared RandomValueGenerator, and each element is written by a TableField built from the array's
 * element schema.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;

import org.apache.avro.Schema.Field;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class ArrayTableField extends TableField{
	
	public ArrayTableField(Field field) {
		super(field);
		this.min = 1;
		this.max = 10;
	}

	public void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException {
		WriteFieldName(jsonGenerator);
		jsonGenerator.writeStartArray();
		// The upper bound is exclusive, so the default bounds of 1 and 10 give 1 to 9 elements.
		int numberOfRecords = dataGenerator.getNextInt(this, resourceKeys);
		for (int i=0; i<numberOfRecords; i++){
			Field tempField = new Field(this.getName() + "array" + i, TableField.findFirstNonNullSchema(field).getElementType(), null, null);
			TableField tempTableField = TableField.create(tempField);
			// Array elements are bare values, so their generated names must not be written.
			tempTableField.writeFieldName=false;
			tempTableField.writeJson(jsonGenerator, dataGenerator, resourceKeys);
		}
		jsonGenerator.writeEndArray();
	}
}
