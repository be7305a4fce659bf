package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.pub.ContentType;

import java.util.Map;

import org.apache.avro.Schema;

/* Represents schema for JSON documents that are stored in espresso
 * Consists of:
 * (a) AVROSchema
 * (b) Map of top level secondary keys and their index specs
 * (c) Storage encoding
 */
public interface DocumentSchema
{  
  String getDbName();                    // Returns name of database
  String getName();                      // Returns name of document schema
  int  getVersion();                     // Returns version associated with this schema
  Schema getAvroSchema();                // Returns AVRO schema for documents 
  /**
   * Keys are top-level field names, and each value says how that field is indexed.
   */
  Map<String, FieldIndexSpec> getSecondaryKeyFields(); // Returns top level index fields and their index specs
  ContentType getStorageEncoding();      // Returns the encoding used for storing the documents in binary form
  String getURI();                       // Returns full resource identifier for this schema 
}
