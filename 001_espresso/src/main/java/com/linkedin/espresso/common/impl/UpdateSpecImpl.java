package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.AvroObjectFactory;
import com.linkedin.espresso.common.api.AvroObjectFactoryException;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.UpdateSpec;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;

import java.io.IOException;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericData.Record;
import org.apache.avro.generic.GenericRecord;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class UpdateSpecImpl implements UpdateSpec {
  private static final ObjectMapper _mapper = new ObjectMapper();
  private byte[] _entityBody = null;
  private byte[] _updatedRecord = null;
  private GenericRecord _updatedGenericRecord = null;
  private ContentType _contentType = null;

  private UpdateSpecImpl(byte[] entityBody, ContentType contentType) throws BlobParsingException {
    if (!BlobInspector.isValidJson(entityBody)) {
      throw new BlobParsingException("The JSON data received is invalid");
    }
    _entityBody = entityBody;
    _contentType = contentType;
  }

  public static UpdateSpec parse(byte[] entityBody, ContentType contentType) throws BlobParsingException {
    return new UpdateSpecImpl(entityBody, contentType);
  }

  @Override
  public byte[] applyUpdate(Resource currentRecord, DocumentSchema latestDocumentSchema, DocumentSchema currentRecordSchema) throws EspressoException, BlobParsingException {

    if (currentRecord != null) {
      // full or PARTIAL update
      _updatedGenericRecord = applyPartialUpdate(_entityBody, currentRecord.getValue(),
                            latestDocumentSchema, currentRecordSchema);
    } else if (_contentType == ContentType.APPLICATION_PEGASUS_JSON) {

      // no current record: _entityBody is taken as the full record
      _updatedGenericRecord = BlobInspector.deserialize(_entityBody, _contentType, latestDocumentSchema,
                      latestDocumentSchema);
    } else {

      // no current record: build a new record from defaults plus the fields in _entityBody
      _updatedGenericRecord = applyPartialUpdate(_entityBody, null, latestDocumentSchema, latestDocumentSchema);
    }

    _updatedRecord = BlobInspector.serialize(_updatedGenericRecord,
            latestDocumentSchema.getStorageEncoding(),
            latestDocumentSchema);

    return _updatedRecord;
  }

  @Override
  public byte[] getUpdatedBlob() {
    return _updatedRecord;
  }

  @Override
  public GenericRecord getUpdatedRecord() {
    return _updatedGenericRecord;
  }

  @Override
  public byte[] getOriginalBlob() {
    return _entityBody;
  }

  // Applies the update defined by requestData to currentRecord (stored with currentRecordSchema),
  // returning an avro record in latestDocumentSchema.
  private static GenericRecord applyPartialUpdate(byte[] requestData, byte[] currentRecord, DocumentSchema latestDocumentSchema, DocumentSchema currentRecordSchema) throws BlobParsingException {
    GenericRecord rec = null;

    try {
      Map<String, Object> jsonMap = null;

      if (currentRecord != null) {
        rec = BlobInspector.deserialize(currentRecord, currentRecordSchema.getStorageEncoding(),
                currentRecordSchema, latestDocumentSchema);
      }

      try {
        jsonMap = BlobInspector.getMapFromJson(requestData);
      } catch (IOException e) {
        throw new BlobParsingException("Cannot get Map from Json.", e);
      }

      if (rec == null) {
        // constructing a new record, please make sure we have all the fields to populate the avro record,
        // Since this is not a full update, it is safe to assume that latestDocumentSchema and the currentRecordSchema are the same.

        // check if the partial update posses all of the fields needed to create a new Record
        if (!areAllRequiredFieldsPresent(latestDocumentSchema, jsonMap)) {
          throw new BlobParsingException("The fields received are not sufficient to create a new resource");
        } else {
          // use defaults to create the new blank record
          GenericRecord genericRecord = applyDefaultFields(latestDocumentSchema);
          rec = genericRecord;
        }
      }

      for (String jsonKey : jsonMap.keySet()) {
        Object avroValue = null;

        avroValue = rec.get(jsonKey);

        // make sure that we allow only numeric types (added support for nulls)
        if ((jsonMap.get(jsonKey) instanceof String) && (avroValue instanceof Integer || avroValue instanceof Long) &&
                !(latestDocumentSchema.getAvroSchema().getField(jsonKey).schema().getType()
                        .equals(org.apache.avro.Schema.Type.UNION))) {
          // this String is one of the special update commands ++, --, +, -
          String jsonValue = (String) jsonMap.get(jsonKey);
          Object valueToChange = changeNumericValueAvro(avroValue, jsonValue);

          if (avroValue instanceof Integer) {
            rec.put(jsonKey, (Integer) avroValue + (Integer) valueToChange);
          } else if (avroValue instanceof Long) {
            rec.put(jsonKey, (Long) avroValue + (Long) valueToChange);
          }

        } else {
          // if the json data is of any other type different from the avro Object
          // convert it to the required type and stick it in avro object
          Object valueToInsert = jsonMap.get(jsonKey);

          // CONVERT INPUT TO THE RIGHT JSON FORMAT, Converter will throw the invalid arguement exception if it fails.
          valueToInsert = AvroObjectFactory.convertAnyType(latestDocumentSchema.getAvroSchema().getField(jsonKey).schema(),
                  jsonMap.get(jsonKey), jsonKey);
          rec.put(jsonKey, valueToInsert);
        }
      }

      return rec;

    } catch (AvroObjectFactoryException e) {
      // re-throw if unable to verify datatypes for partial Update
      throw new BlobParsingException("Exception while verifying data types for partial update", e);
    } catch (NumberFormatException e) {
      throw new BlobParsingException("Error during parsing default Numeric values from Avro Schema. ", e);
    }
  }

  private static boolean areAllRequiredFieldsPresent(DocumentSchema docSchema, Map<String, Object> jsonMap) {
    // every field without a default value that is not a union must be present in the update
    for (Field f : docSchema.getAvroSchema().getFields()) {
      if (f.defaultValue() == null && !f.schema().getType().equals(Schema.Type.UNION)) {
        if (!jsonMap.containsKey(f.name())) {
          return false;
        }
      }
    }
    return true;
  }

  private static GenericRecord applyDefaultFields(DocumentSchema docSchema) throws AvroObjectFactoryException {
    // getting the default values from here
    Record record = new Record(docSchema.getAvroSchema());
    for (Field f : docSchema.getAvroSchema().getFields()) {
      JsonNode defaultVal = f.defaultValue();
      Type type = f.schema().getType();
      String name = f.name();

      if (defaultVal == null)
      //If we don't have a default value, we're not going to end up trying to access the field anyway
      {
        continue;
      }

      putRecord(record, f, defaultVal, type, name);

    }
    return (GenericRecord) record;
  }

  private static void putRecord(GenericRecord genericRecord, Field f, JsonNode defaultVal, Type type, String name)
      throws AvroObjectFactoryException {
    if (type == Type.INT) {
      genericRecord.put(name, defaultVal.getIntValue());
    } else if (type == Type.LONG) {
      Long longVal = defaultVal.getLongValue();
      genericRecord.put(name, longVal);
    } else if (type == Type.DOUBLE) {
      Double doubleVal = defaultVal.getDoubleValue();
      genericRecord.put(name, doubleVal);
    } else if (type == Type.FLOAT) {
      genericRecord.put(name, defaultVal.getDecimalValue().floatValue());
    } else if (type == Type.STRING) {
      genericRecord.put(name, defaultVal.getTextValue());
    } else if (type == Type.BOOLEAN) {
      genericRecord.put(name, defaultVal.getBooleanValue());
    } else if (type == Type.NULL) {
      genericRecord.put(name, null);
    } else if (type != Type.BYTES && type != Type.FIXED) {
      // union, enum, array, map and record defaults are JSON values of the field's schema
      try {
        genericRecord.put(name, AvroObjectFactory.convertAnyType(f.schema(), _mapper.readValue(defaultVal, Object.class), name));
      } catch (IOException e) {
        throw new AvroObjectFactoryException("Cannot read the default of " + name, e);
      }
    }
  }

  private static Object changeNumericValueAvro(Object avroValue, String jsonValue) throws BlobParsingException {
    Long value = (long) 0;

    if (jsonValue.equals("++")) {
      value++; // auto increment
    } else if (jsonValue.equals("--")) {
      value--; // auto decrement
    } else if (jsonValue.charAt(0) == "+".charAt(0)) {
      value += Long.valueOf(jsonValue.substring(1));
    } else if (jsonValue.charAt(0) == "-".charAt(0)) {
      value -= Long.valueOf(jsonValue.substring(1));
    } else {
      throw new BlobParsingException("Does not meet any special operations format.");
    }

    if (avroValue instanceof Long) {
      return value;
    } else if (avroValue instanceof Integer) {
      return value.intValue();
    } else {
      throw new BlobParsingException("Only Integer or Long values allow special update operations.");
    }
  }
}
