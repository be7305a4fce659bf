/*
 * Turns a stored document-schema blob into a validated, parsed schema. Every constructor and
 * factory ends in the first constructor. It splits the key into database, name and version, and
 * reads the JSON to check that its "name" and "version" agree with the key. It then picks a
 * storage encoding, parses the same bytes as an Avro schema and gathers per-field index specs into
 * a sorted map. All fields are final and set once there; equality and hashing look only at the raw
 * value bytes, not at the key.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.FieldIndexSpec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.apache.avro.Schema;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Expects the 'value' of the passed-in Resource object to contain an Avro schema in JSON
 */
public class DocumentSchemaImpl extends EspressoSchema implements DocumentSchema
{
  private final String _dbName;
  private final String _name;
  private final int _version;
  private final Schema _avroSchema;
  private final Map<String, FieldIndexSpec> _secondaryKeyFields;
  private final ContentType _storageEncoding;

  /**
   * Checks run in a fixed order, and the first failure throws EspressoSchemaParseException: key
   * shape, version text, JSON syntax, name, version, encoding, Avro syntax, then the index
   * properties of each field.
   */
  public DocumentSchemaImpl(PartitionAwareResourceKey key, byte[] value,
      long timestamp, String etag, int schemaVersion) throws EspressoSchemaParseException
  {
    // The base resource state is set from the same arguments before any check; a failure below
    // throws out of the constructor, so no instance is returned.
    super(key, value, timestamp, etag, schemaVersion);

    // Exactly three parts are needed, read below as database, schema name and version; for
    // example, parts Db, Member, 2.
    if (key.getKeyParts().length != 3)
    {
      throw new EspressoSchemaParseException("Expected key to be three parts, got " + key.getKeyParts().length +
                                                 " full key = " + key.toString());
    }
    _dbName = key.getKeyParts()[0];
    _name = key.getKeyParts()[1];
    _secondaryKeyFields = new TreeMap<String, FieldIndexSpec>();
    try
    {
      // Non-numeric version text such as "v2" fails here, and the parse exception does not carry
      // the original cause.
      _version = Integer.parseInt(key.getKeyParts()[2]);
    } catch (Exception e)
    {
      throw new EspressoSchemaParseException("Error while parsing version " + key.getKeyParts()[2]);
    }
    // this is cheat, we parse it multiple times
    Map<String, Object> docSchema;
    String name = null;
    try
    {
      // Generic Map parsing: JSON numbers that fit an int come back as Integer, which the version
      // cast below relies on.
      docSchema = new ObjectMapper().readValue(value, 0, value.length, Map.class);
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Error while parsing schema " + _dbName + "/" + _name +
                                                 ", does not appear to be valid json", e);
    }
    try
    {
      // A non-string name, such as a number, fails the cast and is reported as a parse error.
      name = (String)docSchema.get("name");
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Failure to get document schema name field for " + _dbName + "/" + _name, e);
    }
    if (name == null)
    {
      throw new EspressoSchemaParseException("Name field missing in document schema " + _dbName + "/" + _name);
    }
    // The comparison is exact and case-sensitive, so key part "Member" with content name "member"
    // is rejected.
    if (!_name.equals(name))
    {
      throw new EspressoSchemaParseException("Name mismatch in request URI versus content, " +
                                                 _name + " versus " + name);
    }

    Integer version = null;
    try
    {
      // A version written as a JSON string ("2"), or a number beyond int range, is not an Integer,
      // so the cast fails and is reported here.
      version = (Integer)docSchema.get("version");
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Failure to get field \"version\" of type int for " +
                                                 _dbName + "/" + _name, e);
    }
    if (version == null)
    {
      throw new EspressoSchemaParseException("No version found");
    }
    // The Integer is unboxed, so values are compared: key part "2" and content version 2 match.
    if (version != _version)
    {
      throw new EspressoSchemaParseException("Version mismatch in request URI versus content, " +
                                                 _version + " versus " + version);
    }

    String storageEncoding = null;
    try
    {
      storageEncoding = (String)docSchema.get("storageEncoding");
      // Without a storageEncoding property the encoding defaults to AVRO_BINARY; an unknown name
      // makes the lookup throw IllegalArgumentException, which becomes a parse error.
      if (storageEncoding != null)
      {
        _storageEncoding = ContentType.forType(storageEncoding);
      }
      else
      {
        _storageEncoding = ContentType.AVRO_BINARY;
      }
    } catch (IllegalArgumentException e) {
      throw new EspressoSchemaParseException("Failure to parse storageEncoding", e);
    }

    Schema avroSchema = null;
    try
    {
      // The same bytes are parsed a second time, now as an Avro schema.
      avroSchema = Schema.parse(new String(value, "UTF-8"));
    } catch (Exception e) {
      // Only the BYTES encoding tolerates a value that is not an Avro schema; the schema then
      // stays null and no secondary key fields are collected.
      if (_storageEncoding != ContentType.BYTES)
      {
        throw new EspressoSchemaParseException("Error while parsing avro schema: " + e.getMessage(), e);
      }
    }
    _avroSchema = avroSchema;
    // each field may carry either an "indexType" or an "indexSpec" property, not both
    if (_avroSchema != null)
    {
      // Only top-level fields are scanned, and a field with neither property is not indexed.
      for (Schema.Field f: _avroSchema.getFields())
      {
        String indexTypeStr = f.getProp("indexType");
        String indexSpecStr = f.getProp("indexSpec");
        if (indexTypeStr != null && indexSpecStr != null)
        {
          throw new EspressoSchemaParseException("Specify only one of \"indexType\" or \"indexSpec\" for " +
                                                     f.name());
        }
        else if (indexTypeStr != null)
        {
          // Keyed by field name in a TreeMap, so getSecondaryKeyFields iterates in field-name
          // order.
          _secondaryKeyFields.put(f.name(), FieldIndexSpec.fromIndexType(indexTypeStr));
        }
        else if (indexSpecStr != null)
        {
          _secondaryKeyFields.put(f.name(), FieldIndexSpec.fromString(indexSpecStr));
        }
      }
    }
  }

  /**
   * Wraps the resource key with a limit of three key parts and partition 0, the same shape the
   * other adapters use.
   */
  public DocumentSchemaImpl(Resource docSchemaResource) throws EspressoSchemaParseException
  {
    this(new PartitionAwareResourceKey(docSchemaResource.getKey(),
                                       3,
                                       0),
         docSchemaResource.getValue(),
         docSchemaResource.getTimestamp(),
         docSchemaResource.getEtag(),
         docSchemaResource.getSchemaVersion());
  }

  /**
   * The int timestamp is widened to long, the crc argument becomes the etag and minVersion becomes
   * the resource schema version.
   */
  public DocumentSchemaImpl(PartitionUnawareResourceKey key, byte[] bytes,
      int timestamp, String crc, int minVersion) throws EspressoSchemaParseException
  {
    this(new PartitionAwareResourceKey(key,
                                       3,
                                       0),
        bytes, timestamp, crc, minVersion);
  }


  /**
   * Document schema of database dbName given by its JSON text; the name and version are read from the text
   */
  public DocumentSchemaImpl(String dbName, String jsonSchema) throws EspressoSchemaParseException
  {
    // Builds the key from the JSON itself, stamps the current time, and uses the CRC of the UTF-8
    // bytes as etag and SchemaConstants.MIN_VERSION as schema version; the main constructor then
    // checks the JSON again.
    this(keyFromJson(dbName, jsonSchema), jsonSchema.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(),
         BlobUtils.getCRC(jsonSchema.getBytes(StandardCharsets.UTF_8)), SchemaConstants.MIN_VERSION);
  }

  /**
   * Example: dbName "Db" with {"name":"Member","version":2} gives key parts Db, Member, 2 in the
   * schemata database's document schema table. Values become key text through toString, so a
   * string version "2" passes here but still fails the Integer check in the main constructor.
   */
  private static PartitionAwareResourceKey keyFromJson(String dbName, String jsonSchema) throws EspressoSchemaParseException
  {
    Map<String, Object> docSchema;
    try
    {
      docSchema = new ObjectMapper().readValue(jsonSchema, Map.class);
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Document schema for " + dbName + " does not appear to be valid json", e);
    }
    if (docSchema.get("name") == null || docSchema.get("version") == null)
    {
      throw new EspressoSchemaParseException("Name or version field missing in document schema for " + dbName);
    }
    String[] keyParts = {dbName, docSchema.get("name").toString(), docSchema.get("version").toString()};
    return new PartitionAwareResourceKey(SchemaConstants.SCHEMA_DB_NAME, SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME,
                                         keyParts, SchemaConstants.MAX_KEY_PARTS_IN_DOCUMENT_SCHEMA,
                                         SchemaConstants.DEFAULT_SCHEMA_PARTITION);
  }

  public String getDbName()
  {
    return _dbName;
  }

  public String getName()
  {
    return _name;
  }

  public int getVersion()
  {
    return _version;
  }

  public Schema getAvroSchema()
  {
    return _avroSchema;
  }

  public Map<String, FieldIndexSpec> getSecondaryKeyFields()
  {
    // The live map is returned, so changes a caller makes are seen by this schema.
    return _secondaryKeyFields;
  }

  public ContentType getStorageEncoding()
  {
    return _storageEncoding;
  }

  public String getURI()
  {
    return super.getKey().toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    else if (this == obj)
    {
      return true;
    }
    else if (obj instanceof DocumentSchemaImpl)
    {
      DocumentSchemaImpl docSchema = (DocumentSchemaImpl) obj;
      // Only the value bytes are compared, so the same JSON stored under different keys or etags
      // counts as equal, while a change of whitespace alone makes two schemas unequal.
      return Arrays.equals(getValue(), docSchema.getValue());
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    CRC32 crc = new CRC32();
    // Hashes the same bytes that equals compares, so equal schemas get equal hash codes; the cast
    // keeps the low 32 bits of the CRC.
    crc.update(getValue());
    return (int)crc.getValue();
  }

  public DocumentSchemaImpl switchDbName(String databaseName)
  {
    PartitionUnawareResourceKey oldKey = getKey();
    // Copies the first three key parts and sets part 0 to the new database name, then re-parses
    // the unchanged bytes under the new key. Name and version still have to match, so the parse is
    // not expected to fail, and any failure is rethrown unchecked.
    PartitionUnawareResourceKey newKey
            = PartitionUnawareResourceKey.builder()
                                         .setDbName(oldKey.getDbName())
                                         .setTableName(oldKey.getTableName())
                                         .setKeyParts(Arrays.copyOf(oldKey.getKeyParts(), 3))
                                         .setKey_0(databaseName)
                                         .build();
    Resource newResource = new Resource(newKey, getValue(), getTimestamp(), getEtag(), getSchemaVersion());
    try
    {
      return fromResource(newResource);
    }
    catch (EspressoSchemaParseException e)
    {
      throw new RuntimeException("Unexpected parsing exception while switching database name", e);
    }
  }

  public static DocumentSchemaImpl fromResource(Resource docSchemaResource) throws EspressoSchemaParseException
  {
    // An existing DocumentSchemaImpl is returned as is, without re-parsing, and a resource with a
    // null value yields null rather than an exception.
    if (docSchemaResource instanceof DocumentSchemaImpl)
    {
      DocumentSchemaImpl docSchema = (DocumentSchemaImpl)docSchemaResource;
      return docSchema;
    }
    else if (docSchemaResource.getValue() != null)
    {
      DocumentSchemaImpl docSchema = new DocumentSchemaImpl(docSchemaResource);
      return docSchema;
    }
    return null;
  }

  public static DocumentSchemaImpl fromFile(PartitionUnawareResourceKey key, File fileName) throws EspressoSchemaParseException
  {

    byte[] schemaBytes = null;
    try
    {
      schemaBytes = FileUtils.readFileToByteArray(fileName);
    }
    catch (IOException e1)
    {
      throw new EspressoSchemaParseException("Failed to Read file " + fileName.getAbsolutePath()+" to byte array ", e1 );
    }
    // The etag is the CRC of the file bytes, the timestamp is the file's last-modified time and
    // the schema version is fixed at 1.
    String etag = BlobUtils.getCRC(schemaBytes);
    return new DocumentSchemaImpl(new PartitionAwareResourceKey(key, 3,
        0), schemaBytes, fileName.lastModified(), etag, 1);

  }
}
