/*
 * Builds an in-memory map from schema URIs to the hard-coded resources that describe the schema
 * store itself: one database schema, three table schemas and one blob document schema. The private
 * constructor fills the map when the class loads, registering each resource under both its
 * versioned key and its collection key so either lookup finds it. Any failure is rethrown as a
 * RuntimeException. Callers reach the singleton through getInstance, then read the versioned keys,
 * all map keys, the entries, or a single resource by URI.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.schema.api.AccessType;
import com.linkedin.espresso.schema.api.KeyPartType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the list of prepackaged schemas that come bundled with the Espresso 
 * jar file.  These schemas must be processed ahead of any other schemas.  This class should
 * represent the hard-coded schemas for processing all other schemas.
 */
public final class BootstrapSchemas 
{	
  /**
   * Each schema has a collection key and the same path with version 1 appended; both keys map to
   * one resource object.
   */
  private static final String SCHEMATA_DB_SCHEMA_COLLECTION_KEY = "/schemata/db/schemata";
  private static final String SCHEMATA_DB_SCHEMA_KEY  = "/schemata/db/schemata/1";
  private static final String SCHEMATA_DB_SCHEMA_TABLE_COLLECTION_KEY = "/schemata/table/schemata/db";
  private static final String SCHEMATA_DB_SCHEMA_TABLE_KEY = "/schemata/table/schemata/db/1";
  private static final String SCHEMATA_TABLE_SCHEMA_TABLE_COLLECTION_KEY = "/schemata/table/schemata/table";
  private static final String SCHEMATA_TABLE_SCHEMA_TABLE_KEY = "/schemata/table/schemata/table/1";
  private static final String SCHEMATA_TABLE_SCHEMA_DOCUMENT_COLLECTION_KEY = "/schemata/table/schemata/document";
  private static final String SCHEMATA_TABLE_SCHEMA_DOCUMENT_KEY = "/schemata/table/schemata/document/1";
  private static final String BLOB_DOCUMENT_SCHEMA_COLLECTION_KEY = "/schemata/document/schemata/blob";
  private static final String BLOB_DOCUMENT_SCHEMA_KEY = "/schemata/document/schemata/blob/1";


  /**
   * Created eagerly during class initialization, so an exception in the constructor makes the
   * class unusable rather than failing in getInstance.
   */
  private static final BootstrapSchemas _instance = new BootstrapSchemas();

  public static final BootstrapSchemas getInstance()
  {
    return _instance;
  }

  /**
   * Filled only in the constructor and not modified by any method here, but getAllKeys and
   * getBootstrapEntries return live views of it.
   */
  private final Map<String, Resource> _bootstrapResourceMap = new HashMap<String, Resource>();
  /**
   * Holds the five versioned keys only; the collection keys are in the map but not in this list.
   */
  private final List<String> _resourceKeys;

  private BootstrapSchemas()
  {
    try
    {
      // Db Schema for db schemas
      PartitionUnawareResourceKey rkey = PartitionUnawareResourceKey.fromURI(SCHEMATA_DB_SCHEMA_KEY);
      // The database schema is raw JSON encoded as UTF-8, and its etag is the CRC-32 of exactly
      // these bytes, so any edit to the text changes the etag.
      final byte[] bytes = "{\"schemaType\" : \"DBSchema\",\"name\" : \"schemata\",\"version\" : 1,\"doc\" : \"Espresso Schema for Schemas\",\"partitionType\" : \"HASH\",\"numBuckets\" : 1}".getBytes("UTF-8");
      String etag = BlobUtils.getCRC(bytes);
      Resource dbSchemaDBSchemaResource = new Resource(rkey, bytes, 0, etag, 1);
      _bootstrapResourceMap.put(SCHEMATA_DB_SCHEMA_KEY, dbSchemaDBSchemaResource);
      _bootstrapResourceMap.put(SCHEMATA_DB_SCHEMA_COLLECTION_KEY, dbSchemaDBSchemaResource);
      
      // Table Schema for db schemas
      TableSchemaBean tableSchemaBean = new TableSchemaBean();
      // This one bean is reused for all three table schemas; later sections change only name, doc
      // and key parts, so access type, record type, schema type and version carry over.
      tableSchemaBean.setName("db");
      tableSchemaBean.setAccessType(AccessType.KeyValue);
      // Record type points at the blob document schema collection key, which is registered at the
      // end of this constructor.
      tableSchemaBean.setRecordType(BLOB_DOCUMENT_SCHEMA_COLLECTION_KEY);
      tableSchemaBean.setDoc("Table Schema for db schemas");
      tableSchemaBean.setSchemaType(EspressoSchemaType.TableSchema);
      tableSchemaBean.setVersion(1);
      
      // create resource key part for db schemas
      KeyPartType keyPart1 = new KeyPartType();
      keyPart1.setType(KeyPartType.Type.STRING);
      // Only this dbName part sets a max size and an auto-increment mode; keyPart2 and the later
      // parts leave them unset.
      keyPart1.setMaxsize(50);
      keyPart1.setAutoincrement(KeyPartType.AutoIncrement.NONE);
      keyPart1.setName("dbName");

      // create resource key part for versions
      KeyPartType keyPart2 = new KeyPartType();
      keyPart2.setType(KeyPartType.Type.INT);
      keyPart2.setName("version");
      
      // Key parts for database table schemas, in order: dbName, then version.
      List<KeyPartType> keyParts = new ArrayList<KeyPartType>(3);
      keyParts.add(keyPart1);
      keyParts.add(keyPart2);
      tableSchemaBean.setResourceKeyParts(keyParts);
      rkey = PartitionUnawareResourceKey.fromURI(SCHEMATA_DB_SCHEMA_TABLE_KEY);

      MutableTableSchema mutableSchema = new MutableTableSchema(rkey, tableSchemaBean);
     
      // The converted TableSchemaImpl is itself a Resource and is stored under both keys below.
      TableSchemaImpl tsi = TableSchemaImpl.fromMutableTableSchema(mutableSchema);
      
      _bootstrapResourceMap.put(SCHEMATA_DB_SCHEMA_TABLE_KEY,tsi);
      _bootstrapResourceMap.put(SCHEMATA_DB_SCHEMA_TABLE_COLLECTION_KEY,tsi);
      
      // Table Schema for table schemas
      tableSchemaBean.setName("table");
      tableSchemaBean.setDoc("Table Schema for table schemas");
      
      // create resource key part for table schemas
      KeyPartType keyPart3 = new KeyPartType();
      keyPart3.setName("tableName");
      keyPart3.setType(KeyPartType.Type.STRING);
      // A new list leaves the db table schema's list object unchanged; the order is dbName,
      // tableName, version, and keyPart1 and keyPart2 are shared objects.
      keyParts = new ArrayList<KeyPartType>(3);
      keyParts.add(keyPart1);
      keyParts.add(keyPart3);
      keyParts.add(keyPart2);
      tableSchemaBean.setResourceKeyParts(keyParts);
      rkey = PartitionUnawareResourceKey.fromURI(SCHEMATA_TABLE_SCHEMA_TABLE_KEY);

      mutableSchema = new MutableTableSchema(rkey, tableSchemaBean);
     
      tsi = TableSchemaImpl.fromMutableTableSchema(mutableSchema);
      
      _bootstrapResourceMap.put(SCHEMATA_TABLE_SCHEMA_TABLE_KEY,tsi);
      _bootstrapResourceMap.put(SCHEMATA_TABLE_SCHEMA_TABLE_COLLECTION_KEY,tsi);
      
      // Table Schema for document schemas
      tableSchemaBean.setName("document");
      tableSchemaBean.setDoc("Table Schema for document schemas");
      
      // create resource key part for document schema  names
      KeyPartType keyPart4 = new KeyPartType();
      keyPart4.setType(KeyPartType.Type.STRING);
      keyPart4.setName("documentSchemaName");
      // Key order for document table schemas is dbName, documentSchemaName, version.
      keyParts = new ArrayList<KeyPartType>(3);
      keyParts.add(keyPart1);
      keyParts.add(keyPart4);
      keyParts.add(keyPart2);
      tableSchemaBean.setResourceKeyParts(keyParts);
      rkey = PartitionUnawareResourceKey.fromURI(SCHEMATA_TABLE_SCHEMA_DOCUMENT_KEY);
      mutableSchema = new MutableTableSchema(rkey, tableSchemaBean);
      tsi = TableSchemaImpl.fromMutableTableSchema(mutableSchema);
      
      _bootstrapResourceMap.put(SCHEMATA_TABLE_SCHEMA_DOCUMENT_KEY,tsi);
      _bootstrapResourceMap.put(SCHEMATA_TABLE_SCHEMA_DOCUMENT_COLLECTION_KEY,tsi);
      
      //Document schema for document schemas
      byte[] documentSchemaBytes = "{\"name\" : \"blob\",\"version\": 1,\"storageEncoding\": \"bytes\",\"doc\" : \"Espresso Schema for a blob document schema record\"}".getBytes("UTF-8");
      rkey = PartitionUnawareResourceKey.fromURI(BLOB_DOCUMENT_SCHEMA_KEY);
      String blobDocumentSchemaEtag = BlobUtils.getCRC(documentSchemaBytes);
      Resource blobDocumentSchemaResource = new Resource(rkey, documentSchemaBytes, 0, blobDocumentSchemaEtag, 1);
      _bootstrapResourceMap.put(BLOB_DOCUMENT_SCHEMA_KEY,blobDocumentSchemaResource);
      _bootstrapResourceMap.put(BLOB_DOCUMENT_SCHEMA_COLLECTION_KEY,blobDocumentSchemaResource);
      
      // Order is db schema, db table, document table, table table, blob document; collection keys
      // are left out, so each resource is listed once.
      String[] keyarray = new String[] {SCHEMATA_DB_SCHEMA_KEY,SCHEMATA_DB_SCHEMA_TABLE_KEY,
    		  							SCHEMATA_TABLE_SCHEMA_DOCUMENT_KEY,SCHEMATA_TABLE_SCHEMA_TABLE_KEY,
    		  							BLOB_DOCUMENT_SCHEMA_KEY};
      _resourceKeys = Arrays.asList(keyarray);

    }
    catch (Exception e)
    {
      // Any exception from key parsing, encoding or schema conversion ends up here; because the
      // constructor runs from the static singleton, it surfaces when the class is first used.
      throw new RuntimeException("Unexpected exception while constructing bootstrap schemas", e);
    }
 
  }
  
  /**
   * Returns the five versioned keys in the order shown above, as a fixed-size list backed by the
   * array.
   */
  public List<String> getResourceKeys()
  {
    return _resourceKeys;
  }

  /**
   * Returns a live key-set view of ten distinct URIs, versioned and collection; removing an
   * element also removes it from the map.
   */
  public Set<String> getAllKeys()
  {
    return _bootstrapResourceMap.keySet();
  }

  /**
   * Returns a live entry view in which each resource appears twice, once per key.
   */
  public Set<Map.Entry<String, Resource>> getBootstrapEntries()
  {
    return _bootstrapResourceMap.entrySet();
  }
  
  /**
   * Exact string lookup that returns null for any URI not among the ten, such as one with a
   * version other than 1 or a trailing slash.
   */
  public Resource getBootstrapResource(String uri)
  {
    return _bootstrapResourceMap.get(uri);
  }
}
