/*
 * Represents one Avro record field as a generator of random JSON output. The factory create looks
 * through a nullable union to its first usable branch and returns the subclass for that type, or
 * an unknown-type writer. Subclasses implement writeJson and call WriteFieldName, which writes the
 * key only while writeFieldName is true.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import java.io.IOException;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public abstract class TableField {

    protected Schema.Field field;
    public int min;
    public int max;
    private String name;
    /**
     * Starts equal to the field name; name has no setter, so alias is the only name that can be
     * changed after construction.
     */
    public String alias;

    public String getName(){
        return name;
    }

    public boolean isIndexed(){
        return _isIndexedField;
    }

    /**
     * When false, WriteFieldName writes nothing, so the value goes out without a key.
     */
    public boolean writeFieldName = true;

    private boolean _isIndexedField = false;

    TableField(Schema.Field f)
    {
        field = f;
        name = alias = f.name();

        String indexType = f.getProp("indexType");
        // Only the presence of the indexType property counts; its value is never checked.
        _isIndexedField = indexType != null;
    }

    public static TableField create(Schema.Field fieldType)
    {
        // findFirstNonNullSchema checks the fieldType object.
        // If the fieldType is of type union and has null as one of the types, store the other type
        Schema fieldDataSchema = findFirstNonNullSchema(fieldType);
        Schema.Type dataType = fieldDataSchema.getType();

        // For example, a union of null and int resolves to INT and yields an IntegerTableField,
        // while a type with no case here, such as BYTES, gets an UnknownTypeTableField.
        switch (dataType){
            case FLOAT:
                return new FloatTableField(fieldType);
            case DOUBLE:
                return new DoubleTableField(fieldType);
            case MAP:
                return new MapTableField(fieldType);
            case ARRAY:
                return new ArrayTableField(fieldType);
            case INT:
                return new IntegerTableField(fieldType);
            case STRING:
                return new StringTableField(fieldType);
            case LONG:
                return new LongTableField(fieldType);
            case BOOLEAN:
                return new BooleanTableField(fieldType);
            case ENUM:
                return  new EnumTableField(fieldType);
            case RECORD:
                    return new RecordTableField(fieldType);
            default :
                return new UnknownTypeTableField(fieldType);
        }
    }

    /**
     * A non-union schema is returned unchanged. For a union, branches are scanned in order and the
     * first that is neither NULL nor a record whose full name matches
     * DataGeneratorTableDef._topSchemaFullName (ignoring case) is returned. If every branch is
     * skipped, the union itself comes back, which create maps to UnknownTypeTableField.
     */
    public static Schema findFirstNonNullSchema(Schema.Field fieldType)
    {
        Schema fieldDataSchema = fieldType.schema();

        if(fieldDataSchema.getType() == Schema.Type.UNION) {

            try {
                for (Schema f : fieldType.schema().getTypes()) {
                    // && binds tighter than ||, so a RECORD branch is skipped only when its name
                    // matches.
                    if (f.getType() == Schema.Type.NULL || f.getType() == Schema.Type.RECORD &&
                            f.getFullName().equalsIgnoreCase(DataGeneratorTableDef._topSchemaFullName))
                        continue;

                    fieldDataSchema = f;
                    break;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return fieldDataSchema;
    }

    public abstract void writeJson(JsonGenerator jsonGenerator, RandomValueGenerator dataGenerator, String[] resourceKeyParts)  throws JsonGenerationException, IOException;

    protected void WriteFieldName(JsonGenerator jsonGenerator) throws JsonGenerationException, IOException {
        if(writeFieldName) {
            jsonGenerator.writeFieldName(getName());
        }
    }
}
