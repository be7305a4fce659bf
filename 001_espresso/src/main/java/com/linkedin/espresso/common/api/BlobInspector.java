package com.linkedin.espresso.common.api;

import com.linkedin.data.DataMap;
import com.linkedin.data.avro.DataTranslator;
import com.linkedin.data.avro.SchemaTranslator;
import com.linkedin.data.codec.JacksonDataCodec;
import com.linkedin.data.schema.DataSchema;
import com.linkedin.data.schema.RecordDataSchema;
import com.linkedin.data.schema.validation.RequiredMode;
import com.linkedin.data.schema.validation.ValidateDataAgainstSchema;
import com.linkedin.data.schema.validation.ValidationOptions;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.JsonDecoder;
import org.apache.avro.io.JsonEncoder;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Set of utilities that help inspect the data that was passed with an espresso request:
 * projection of fields, and conversion between content types and schema versions.
 */

public class BlobInspector {

  public static final String MODULE = BlobInspector.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Shared by every static method. It is never reconfigured after construction.
   */
  private static final ObjectMapper _objectMapper = new ObjectMapper(); 
  /**
   * Keyed by schema name followed by version. For example, name "Profile" at version 3 gives
   * "Profile3".
   */
  private static final ConcurrentHashMap<String, DataSchema> _pegasusSchemaCache = new ConcurrentHashMap<String, DataSchema>();
  private static final JacksonDataCodec _jacksonDataCodec = new JacksonDataCodec();
  private static final ValidationOptions _pegasusValidationOptions = new ValidationOptions(RequiredMode.FIXUP_ABSENT_WITH_DEFAULT,
		                                                                                   true);
  
  /**
   * Checks that the dataBlob is a valid Json
   * @param dataBlob
   * @return true if the dataBlob is Json, else false
   */  

  public static boolean isValidJson(byte[] dataBlob) {
      // Only a Json object counts as valid. Arrays and scalars fail the Map binding with an
      // IOException and return false.
      try {
          getMapFromJson(dataBlob);
      }
      catch (IOException e) {
          return false;
      }
      
      return true;
  }

  /**
   * Turns the json-ized data blob into a map.
   * @param dataBlob the json-ized data blob
   * @return A map of the data blob
   * @throws IOException
   */
  public static Map<String,Object> getMapFromJson(byte[] dataBlob) throws IOException {
      
      Map<String,Object> mapify = (Map<String,Object>) _objectMapper.readValue( dataBlob, new TypeReference<Map<String,Object>>(){});
      
      return mapify;
  }
   
  /**
   * Turns a map into a json byte array
   * @param data map containing data
   * @return json-ized byte array
   * @throws IOException
   */
  public static byte[] getJsonFromMap(Map<String,Object> data) throws IOException {
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      _objectMapper.writeValue(out, data);
      
      return out.toByteArray();
  }
  
  /**
   * Projects the given fields out of the json.
   * @param jsonData json to be projected
   * @param projectionFields extract fields to be projected out from the json
   * @param schema the schema of the json
   * @return json that represents the projected object
   * @throws BlobParsingException on parsing errors
   */
  public static byte[] project(
          byte[] jsonData,
          String[] projectionFields,
          DocumentSchema schema)
          throws BlobParsingException {

      // Returns the input without parsing it, so even non-Json data passes through unchanged.
      if ((projectionFields == null) || (projectionFields.length == 0)) { // nothing to project - exit early
          return jsonData;
      }
      
      Map<String,Object> projectedData = new HashMap<String,Object>();

      try {
          Map<String,Object> fullData = getMapFromJson( jsonData );
          
          for ( String field : projectionFields ) {

              // Uses containsKey, so a field present with an explicit null value is projected. A
              // missing field throws BlobParsingException, which is not caught below.
              if ( !fullData.containsKey( field ) ) {
                  throw new BlobParsingException("Field: " + field + " does not exist in the data");
              }
             
              // Names are matched literally against top-level keys only.
              projectedData.put(field, fullData.get(field) );
          }
          
          return getJsonFromMap( projectedData );
      } 
      catch ( IOException e ) {
          // The schema is used only to build this message.
          throw new BlobParsingException("Failed to parse blob: " + new String(jsonData) + 
                                         " with DB Schema: " + schema.getDbName() +
                                         " and document schema: " + schema.getName(),
                                         e);
      }  
  }

  
  /**
   * Converts content between formats such as Avro and JSON and between schema versions.
   * @param inputFormat Input Format of the content
   * @param outputFormat Output format of the content
   * @param input Content itself which needs to be converted from inputContentType to outputContentType
   * @param inputSchema Schema of the input content
   * @param outputSchema Schema of the output content
   * @return byte array of the content object that has been converted to the required output format.
   * @throws BlobParsingException
   */

  public static byte[] convert(ContentType inputFormat,
        ContentType outputFormat,
        byte[] input,
        DocumentSchema inputSchema,
        DocumentSchema outputSchema)
        throws BlobParsingException {
	  
    // Return unchanged if byte storage is involved, or if formats and schema versions are the same
    boolean byteStorageInvolved = byteStorageInvolved(inputSchema, outputSchema);
    // If either side is stored as bytes, the input is returned unchanged even when the formats
    // differ.
    if (byteStorageInvolved ||
        ( (inputFormat == outputFormat) && (inputSchema.getVersion() == outputSchema.getVersion()) )) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("ByteStorageInvolved: " + byteStorageInvolved + " Input format (" +
                  inputFormat + ") does not require conversion to output format " + outputFormat + ". No conversion is done.");
      }
      return input;
    }

    // handles format and/or schema version mismatches
    GenericRecord upconvertedRecord = getGenericRecord(input,inputFormat, inputSchema, outputSchema);
                                                   
    return serialize(upconvertedRecord, outputFormat, outputSchema);
  }

    public static boolean byteStorageInvolved(DocumentSchema inputSchema, DocumentSchema outputSchema) {
        return (inputSchema.getStorageEncoding() == ContentType.BYTES) || (outputSchema.getStorageEncoding() == ContentType.BYTES);
    }
    
  public static byte[] serialize(GenericRecord record,
                                 ContentType serializationFormat,
                 DocumentSchema espressoSchema)
                 throws BlobParsingException {
	  
	Schema avroSchema = espressoSchema.getAvroSchema();  
	GenericDatumWriter<GenericRecord> _datumWriter;
	_datumWriter = new GenericDatumWriter<GenericRecord>(avroSchema);  
      
    // Not used by APPLICATION_JSON, which builds its own buffer in recordToJson and returns early.
    ByteArrayOutputStream serializedOutput = new ByteArrayOutputStream(); // needed to convert output stream to byte array

    try {
        switch (serializationFormat) {
            case APPLICATION_JSON:
                // Writes fields by the record's own schema rather than avroSchema. Union values
                // are written unwrapped.
                return recordToJson(record);

            case AVRO_JSON:
                JsonEncoder jsonEnc = new JsonEncoder(avroSchema,serializedOutput);
                _datumWriter.write(record, jsonEnc);
                jsonEnc.flush(); // the encoder buffers data until it is flushed
                break;

            case APPLICATION_PEGASUS_JSON:
                DataSchema pegasusSchema = pegasusSchemaFor(espressoSchema);
                DataMap pegasusRecord = DataTranslator.genericRecordToDataMap(record, (RecordDataSchema) pegasusSchema, avroSchema);
                _jacksonDataCodec.writeMap(pegasusRecord, serializedOutput);
                break;

            case AVRO_BINARY:
                BinaryEncoder binEnc = new BinaryEncoder(serializedOutput);
                _datumWriter.write(record, binEnc);
                binEnc.flush(); // the encoder buffers data until it is flushed
                break;

            default:
                throw new BlobParsingException("Unsupported ContentType requested in Accept: " + serializationFormat.toString());
        }
    }
    catch (IOException e) {
        // Only IOException is wrapped. Runtime exceptions from the writers or the translator
        // propagate unchanged.
        throw new BlobParsingException("Error during Avro Serialization", e);
    }
    
    return serializedOutput.toByteArray();
  }
    
   /**
    * Return the generic record for input data, or null if the input schema is stored as bytes.
    * @param data Data that needs to be converted to generic avro
    * @param inputFormat Input format of the data
    * @param inputSchema Input schema of the data
    * @param outputSchema Output schema that data needs to be converted to
    * @return generic record of data converted to outputSchema
    * @throws BlobParsingException
    */
   public static GenericRecord getGenericRecord(byte[] data,
                                                ContentType inputFormat,
                                                DocumentSchema inputSchema,
                                                DocumentSchema outputSchema)
                                                throws BlobParsingException
   {
   return getGenericRecord(data, inputFormat, inputSchema, outputSchema, null);
   }
    
   /**
    * Return the generic record for input data, or null if the input schema is stored as bytes.
    * @param blob Data that needs to be converted to generic avro
    * @param inputFormat Input format of the data
    * @param inputSchema Input schema of the data
    * @param outputSchema Output schema that data needs to be converted to
    * @param reuseRecord an optional record which can be used to deserialize data into
    * @return generic record of data converted to outputSchema
    * @throws BlobParsingException
    */
   public static GenericRecord getGenericRecord(byte[] blob,
                                                ContentType inputFormat,
                                                DocumentSchema inputSchema,
                                                DocumentSchema outputSchema,
                               GenericRecord reuseRecord)
                                                throws BlobParsingException
   {
       GenericRecord record = null;

       // bytes-encoded documents are not converted
       if (inputSchema.getStorageEncoding() == ContentType.BYTES) {
           return null;
       }

       // Non-Json formats are read with the input schema as writer and the output schema as
       // reader. Plain Json is built directly against the output schema, so reuseRecord is not
       // used on that path.
       if (inputFormat != ContentType.APPLICATION_JSON)  {
           record = deserialize(blob, inputFormat, inputSchema, outputSchema, reuseRecord);
       }
       else {
           // convert generic java map to avro record
           try {
               record = AvroObjectFactory.newAvroObjectFromJson( getMapFromJson( blob ), outputSchema.getAvroSchema() );
           }
           catch (Exception e) {
               LOG.error("Exception while converting the Blob", e);
               if (inputFormat != ContentType.AVRO_BINARY) {
                   LOG.error("Input Data " + new String(blob));
               }
               throw new BlobParsingException("Failed to convert blob", e);
           }
       }
       
       return record;
   }

   public static GenericRecord deserialize(byte[] data,
                                           ContentType deserializationFormat,
   DocumentSchema deserializationSchema,
   DocumentSchema serializationSchema)
   throws BlobParsingException {
   return deserialize(data, deserializationFormat, deserializationSchema, serializationSchema,null);
   }

   public static GenericRecord deserialize(byte[] data,
                                           ContentType deserializationFormat,
                                           DocumentSchema deserializationSchema,
                                           DocumentSchema serializationSchema,
                       GenericRecord reuseRecord)
                                           throws BlobParsingException {
       InputStream in = new ByteArrayInputStream(data);
       Schema writerAvroSchema = deserializationSchema.getAvroSchema(); // schema of written data
       Schema readerAvroSchema = serializationSchema.getAvroSchema(); // schema of reader
       GenericRecord decodedRecord;
       
       try{
           switch (deserializationFormat) {
                   
               case APPLICATION_JSON:
                   LOG.info("Trying to deserialize an avro record using PURE_JSON is not natively supported");
                   // Unlike getGenericRecord, this path builds the record against the writer
                   // (deserialization) schema, not the reader schema.
                   return AvroObjectFactory.newAvroObjectFromJson(getMapFromJson(data), writerAvroSchema);
                   
               case AVRO_JSON:
            	   
            	   // The decoder follows the writer schema, and the datum reader resolves it to
            	   // the reader schema. reuseRecord may be filled and returned.
            	   JsonDecoder decoder = new JsonDecoder(writerAvroSchema, in);
            	   GenericDatumReader<GenericRecord> _datumReader = new GenericDatumReader<GenericRecord>(writerAvroSchema,readerAvroSchema);
            	   
            	   // use the reader schema just like the binary format
            	   GenericRecord record = 
                       _datumReader.read(reuseRecord, decoder);
            	   
                   return record;
                   
                   // Use pegasus to convert back to avro
               case APPLICATION_PEGASUS_JSON:
            	   DataSchema pegasusSchema = pegasusSchemaFor(serializationSchema);
                   DataMap pegasusRecord = _jacksonDataCodec.bytesToMap(data);
                   ValidateDataAgainstSchema.validate(pegasusRecord, pegasusSchema, _pegasusValidationOptions); // Resolve differences of fields (also fixes up absent values).
                   GenericRecord avroRecord = DataTranslator.dataMapToGenericRecord(pegasusRecord, (RecordDataSchema) pegasusSchema, readerAvroSchema);
                   
                   return avroRecord;
                   
               case AVRO_BINARY:
            	   
            	   Decoder decoder1 = DecoderFactory.defaultFactory().createBinaryDecoder(in, null);
                   GenericDatumReader<GenericRecord> _datumReader1 = new GenericDatumReader<GenericRecord>(writerAvroSchema,readerAvroSchema);
                   
                   decodedRecord = 
                       _datumReader1.read(reuseRecord, decoder1);
                   break;
            	   
               // This exception is thrown inside the try, so callers receive it as the cause of
               // "Error deserializing the Avro Record".
               default:
                   throw new BlobParsingException("BlobType did not match AVRO_JSON or AVRO_BINARY");
           }
       }
       catch(Exception e) {
           throw new BlobParsingException("Error deserializing the Avro Record", e);
       }
       
       return decodedRecord;
   }   
    
    /**
     * Converts a generic record (read from binary avro data) into json.
     * <p>
     *
     * <code>
     * GenericRecord record = recordReader.read();<br/>
     * byte[] jsonified = recordToJson(record);
     * </code>
     */
    static byte[] recordToJson(GenericRecord record)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonGenerator jg =
            _objectMapper
            .getJsonFactory()
            .createJsonGenerator(baos, JsonEncoding.UTF8);

        try {
            fieldToJson(record, jg);
            // The generator buffers its output, so it must be flushed before the bytes are taken.
            jg.flush();
            return baos.toByteArray();
        }
        finally {
            jg.close();
            baos.close();
        }
    }

    /**
     * converts recursively a generic record (read from binary avro data) into json
     */
    static void fieldToJson(Object o, JsonGenerator jg) throws IOException {
        if (o == null) {
            jg.writeNull();
        }
        else if (o instanceof IndexedRecord) {
            jg.writeStartObject();
            IndexedRecord r = (IndexedRecord) o;
            // Fields are emitted in schema order and read by position, not by name.
            for (Schema.Field f : r.getSchema().getFields()) {
                jg.writeFieldName(f.name());
                fieldToJson(r.get(f.pos()), jg);
            }
            jg.writeEndObject();
        }
        else if (o instanceof Collection) {
            jg.writeStartArray();
            for (Object obj : (Collection<?>)o) {
                fieldToJson(obj, jg);
            }
            jg.writeEndArray();
        }
        else if (o instanceof Map) {
            jg.writeStartObject();
            Map<?,?> map = (Map<?,?>) o;
            for (Map.Entry<?,?> entry : map.entrySet()) {
                // Keys are written via toString, so Utf8 keys become plain Json strings.
                jg.writeFieldName(entry.getKey().toString());
                fieldToJson(entry.getValue(), jg);
            }
            jg.writeEndObject();
        }
        else if (o instanceof CharSequence || o instanceof GenericEnumSymbol) { // Enum symbols are serialized as strings in Json
            jg.writeString(o.toString());
        }
        else if (o instanceof ByteBuffer) {
            byte[] buffer = byteBufferToArray((ByteBuffer) o);
            jg.writeBinary(buffer);
        }
        else if (o instanceof Number) {
            // Writes the number's textual form as-is. For example, Long 5 gives 5 and Float 1.5
            // gives 1.5.
            jg.writeNumber(o.toString());
        }
        else if (o instanceof Boolean) {
            jg.writeBoolean((Boolean) o);
        }
        else if (o instanceof GenericData.Fixed) {
            jg.writeBinary((((GenericData.Fixed) o).bytes()));
        }
        else {
            // Any other value is written as its toString form.
            jg.writeString(o.toString());
        }
    }

    /**
     * Returns the buffer's data up to its limit, taken from the backing array if it has one, otherwise copied out
     */
    static byte[] byteBufferToArray(ByteBuffer buffer)
        throws IOException
    {
        // Both paths take data from index 0 up to limit and ignore the current position. For
        // example, position 4 and limit 10 yields 10 bytes.
        if (buffer.hasArray()) {
            return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit());
        }

        //
        // Otherwise, read out the byte[] (copy of the data)
        //
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Side effect: the buffer's position ends at its limit after this loop.
            buffer.rewind();
            while (buffer.hasRemaining()) {
                baos.write(buffer.get());
            }
            return baos.toByteArray();
        }
        finally {
            baos.close();
        }
    }

    
    /*
     * Utility methods to help with the Pegasus Data attributes
     */
    static DataSchema pegasusSchemaFor(DocumentSchema espressoSchema) {
        // Concurrent misses may each translate the schema and put it; the later put replaces the
        // earlier one.
        String pegasusSchemaName = espressoSchema.getName() + espressoSchema.getVersion();
        DataSchema pegasusSchema = _pegasusSchemaCache.get(pegasusSchemaName);
        if (pegasusSchema == null) {
            pegasusSchema = SchemaTranslator.avroToDataSchema(espressoSchema.getAvroSchema());
            _pegasusSchemaCache.put(pegasusSchemaName, pegasusSchema);
        }

        return pegasusSchema;
    }
}
