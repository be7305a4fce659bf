/*
 * Turns Espresso rows into Lucene documents and back, and manages Lucene indexes kept either on
 * the file system or as files inside a MySqlKVStore. How keys are indexed depends on the table's
 * index granularity. Under PartitionKey each partition key has its own index, so key part 0 is
 * left out of the indexed fields and out of the stored document key. Under Partition every key
 * part is kept, and queries are narrowed by a term on the partition key field. createDocument,
 * createDocumentKeyFromKeyParts and createResourceKey must agree on that key layout, because the
 * "__key__" value is what searches match and what gets split back into a resource key.
 */
package com.linkedin.espresso.store.index;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.ResourceKeyBuilder;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.util.Pair;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.FieldIndexSpec;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SingleInstanceLockFactory;

public class LuceneUtils
{
  /**
   * Name of the single stored, untokenized field holding the document key; docIndexed matches on
   * it and createResourceKey parses its value.
   */
  public static final String KEY = "__key__";

  /**
   * Lucene segment file names begin with this prefix; isLuceneIndexDir treats any such file as an
   * index and isTmpFileForCFS excludes them.
   */
  private static final String SEGMENT_FILE_PREFIX = "segments";
  
  /**
   * Suffixes of files that isTmpFileForCFS keeps out of its temporary set.
   */
  private static final String COMPOUND_FILE_EXT = ".cfs";
  private static final String COMPOUND_STORE_FILE_EXT = ".cfx";
  private static final String DEL_FILE_EXT = ".del";
  private static final String LOCK_FILE_EXT = ".lock";

  /**
   * Under Partition granularity with a non-null partitionKey, the query is wrapped in a
   * BooleanQuery that requires both the partition key term and the original query. Under
   * PartitionKey, or with a null partitionKey, it comes back unchanged; any other granularity type
   * raises AssertionError.
   */
  public static Query rewriteQuery(IndexGranularity granularity,
                                   String partitionKeyName,
                                   String partitionKey,
                                   Query query)
  {
    switch (granularity.getType()) {
      case PartitionKey:
        break;

      case Partition:
        if (partitionKey != null) {
          BooleanQuery tmpQuery = new BooleanQuery();
          // Uses the partition key field name so it matches the field createDocument adds from key
          // part 0 when granularity is Partition.
          tmpQuery.add(new TermQuery(new Term(partitionKeyName, partitionKey)), BooleanClause.Occur.MUST);
          tmpQuery.add(query, BooleanClause.Occur.MUST);
          query = tmpQuery;
        }
        break;

      default:
        throw new AssertionError();
    }

    return query;
  }

  /**
   * Takes the Lucene sort type from the avro type of the named document field, or from the key
   * part type when the name is not in the document schema; names found in neither sort as strings.
   * Order is descending only when the spec says DESC.
   */
  public static SortField createSortField(SortSpec sortSpec,
                                          TableSchema tableSchema,
                                          DocumentSchema documentSchema)
  {
    String sortFieldname = sortSpec.getFieldName();
    Schema avroSchema = documentSchema.getAvroSchema();
    Schema.Field schemaField = avroSchema.getField(sortFieldname);
    int luceneSortType;

    if (schemaField != null) {
      // The corresponding field exists in the avro document schema
      switch (schemaField.schema().getType()) {
        case DOUBLE:
          luceneSortType = SortField.DOUBLE;
          break;

        case FLOAT:
          luceneSortType = SortField.FLOAT;
          break;

        case INT:
          luceneSortType = SortField.INT;
          break;

        case LONG:
          luceneSortType = SortField.LONG;
          break;

        // TODO: use locale from database schema
        default:
          // Strings, booleans, unions, records and all other avro types fall back to a string
          // sort.
          luceneSortType = SortField.STRING;
          break;
      }
    } else {
      // This is a key field
      KeyPartType keyPart = tableSchema.getKeyPartType(sortFieldname);

      if (keyPart != null) {
        // We are sorting on a key part
        luceneSortType = keyPart.getType().getLuceneSortType();
      } else {
        luceneSortType = SortField.STRING;
      }
    }

    // String sorts use the locale constructor, so values compare by the default locale's collation
    // rather than raw term order.
    if (luceneSortType == SortField.STRING) {
      return new SortField(sortFieldname, Locale.getDefault(), (sortSpec.getOrder() == SortSpec.Order.DESC));
    }

    return new SortField(sortFieldname, luceneSortType, (sortSpec.getOrder() == SortSpec.Order.DESC));
  }

  public static Document createDocument(PartitionUnawareResourceKey key,
                                        TableSchema tableSchema,
                                        DocumentSchema docSchema,
                                        byte[] value) throws EspressoException
  {
    return createDocument(key.getKeyParts(), tableSchema, docSchema, value);
  }
  
  /**
   * Deserializes the blob with the document schema's storage encoding, passing that schema as both
   * writer and reader, then builds from the record. A parse failure becomes an EspressoException
   * naming the key; for example, parts {"a","b"} show as "a/b".
   */
  public static Document createDocument(String[] keyParts,
                                        TableSchema tableSchema,
                                        DocumentSchema docSchema,
                                        byte[] value) throws EspressoException
  {
    GenericRecord rec;

    try {
      rec = BlobInspector.deserialize(value, docSchema.getStorageEncoding(), docSchema, docSchema);
    } catch (BlobParsingException e) {
      throw new EspressoException("Error de-serializing value with key: " + Joiner.on("/").join(keyParts), e);
    }

    return createDocument(keyParts, tableSchema, docSchema, rec);
  }

  public static Document createDocument(PartitionUnawareResourceKey key,
                                        TableSchema tableSchema,
                                        DocumentSchema docSchema,
                                        GenericRecord rec)
  {
    return createDocument(key.getKeyParts(), tableSchema, docSchema, rec);
  }
  
  /**
   * Adds one field per secondary key field, then the key parts as exact-match fields, then the
   * stored "__key__" field. keyParts must line up by position with tableSchema.getKeyPartTypes()
   * and have at least that many entries. Each secondary key field must exist in the avro schema.
   */
  public static Document createDocument(String[] keyParts,
                                        TableSchema tableSchema,
                                        DocumentSchema docSchema,
                                        GenericRecord rec)
  {
    Document doc = new Document();

    IndexGranularity ig = tableSchema.getIndexGranularity();
    Schema schema = docSchema.getAvroSchema();

    for (Map.Entry<String, FieldIndexSpec> f : docSchema.getSecondaryKeyFields().entrySet()) {
      String fieldName = f.getKey();
      Schema fieldSchema = schema.getField(fieldName).schema();
      Object fieldValue = rec.get(f.getKey());
      FieldIndexSpec indexSpec = f.getValue();

      addField(doc, fieldSchema, fieldName, fieldValue, indexSpec);
    }

    List<KeyPartType> kpList = tableSchema.getKeyPartTypes();
    int startKpIdx;

    // Compute the starting index to start indexing key parts
    // PartitionKey : start at 1 to skip the partition key
    // Partition : start at 0 to index all key parts
    switch (ig.getType()) {
      case PartitionKey:
        startKpIdx = 1;
        break;

      case Partition:
        startKpIdx = 0;
        break;

      default:
        throw new AssertionError();
    }

    // Example: with parts {"p","m","42"} and three key part types, PartitionKey adds "m" and "42"
    // under the names of types 1 and 2; Partition also adds "p" under type 0's name.
    for (int i = startKpIdx; i < kpList.size(); i++) {
      String[] key = keyParts;
      String fieldName = kpList.get(i).getName();

      // Not analyzed, not stored, and without norms or term frequencies, so these fields serve
      // only exact-match term queries.
      Field field = new Field(fieldName, key[i], Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
      field.setOmitTermFreqAndPositions(true);
      doc.add(field);
    }

    // The only stored field, so it is the value read back from hits; its layout follows
    // createDocumentKeyFromKeyParts for the table's granularity.
    Field pkField = new Field(KEY, createDocumentKeyFromKeyParts(ig.getType(), keyParts), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    pkField.setOmitTermFreqAndPositions(true);
    doc.add(pkField);

    return doc;
  }

  /**
   * Rejects keys with no parts before building the granularity-specific document key.
   */
  public static String createDocumentKey(IndexGranularity granularity, PartitionUnawareResourceKey key)
  {
    if (key.getKeyParts().length == 0) {
      throw new IllegalArgumentException("Key must have at least one key part: " + key);
    }

    return createDocumentKeyFromKeyParts(granularity.getType(), key.getKeyParts());
  }

  /**
   * Reverses createDocumentKeyFromKeyParts by splitting docKey on "/" and, under PartitionKey,
   * putting the partition key from partitionKey back in front. For example, "m/42" with partition
   * key "p" gives {"p","m","42"}; under Partition, "p/m/42" gives the same parts.
   */
  public static PartitionAwareResourceKey createResourceKey(PartitionUnawareResourceKey partitionKey,
                                                            DBSchema dbSchema,
                                                            TableSchema tblSchema,
                                                            String docKey) throws EspressoException
  {
    String[] docKeyParts = docKey.split("/");
    String[] keyParts;

    switch (tblSchema.getIndexGranularity().getType()) {
      case PartitionKey:
        keyParts = new String[docKeyParts.length + 1];

        keyParts[0] = partitionKey.getPartitionKey();

        System.arraycopy(docKeyParts, 0, keyParts, 1, docKeyParts.length);
        break;

      case Partition:
        keyParts = new String[docKeyParts.length];
        System.arraycopy(docKeyParts, 0, keyParts, 0, docKeyParts.length);
        break;

      default:
        throw new AssertionError();
    }

    return ResourceKeyBuilder.fromKeyParts(dbSchema, tblSchema, keyParts);
  }

  /**
   * True only when dir is an existing directory holding at least one file whose name starts with
   * "segments".
   */
  @SuppressWarnings("unused")
  public static boolean isLuceneIndexDir(File dir)
  {
    if (dir != null && dir.exists() && dir.isDirectory()) {
      File[] files = dir.listFiles();

      for( File file : files ) {
        if (file.getName().startsWith(SEGMENT_FILE_PREFIX)) {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  public static boolean isTmpFileForCFS(String filename)
  {
    // True for names that neither start with "segments" nor end in ".cfs", ".cfx", ".del" or
    // ".lock"; for example, "_0.fdt" gives true and "_0.cfs" gives false.
    if(!filename.startsWith(SEGMENT_FILE_PREFIX) &&
       !filename.endsWith(COMPOUND_FILE_EXT) &&
       !filename.endsWith(COMPOUND_STORE_FILE_EXT) &&
       !filename.endsWith(DEL_FILE_EXT) &&
       !filename.endsWith(LOCK_FILE_EXT)) {
      return true;
    }

    return false;
  }

  /**
   * A table counts as indexed when its document schema declares at least one secondary key field.
   */
  public static boolean tableHasIndex(DocumentSchema docSchema)
  {
    Map<String, FieldIndexSpec> secKeys = docSchema.getSecondaryKeyFields();

    return !secKeys.isEmpty();
  }

  /**
   * Reads the "__scn__" entry from the latest commit's user data and returns null when it is
   * absent. A non-numeric value makes Long.parseLong throw NumberFormatException, which is not
   * wrapped.
   */
  public static EspressoSCN readSCNFromIndex(File indexDir) throws EspressoException {
    try {
      Directory directory = FSDirectory.open(indexDir);
      
      Map<String,String> commitData = IndexReader.getCommitUserData(directory);

      // The commit data is already held in the map, so the directory can be closed before the
      // value is parsed.
      directory.close();

      String scnStr = commitData.get("__scn__");

      if (scnStr == null) {
        return null;
      }
      
      long scn = Long.parseLong(scnStr);

      return new EspressoSCN(scn);

    } catch (IOException e) {
      throw new EspressoException("Error in read scn from " + indexDir, e);
    }
  }
  
  public static int getFSIndexDocCount(File indexDir) throws EspressoException {
    try {
      // Opens a read-only reader; numDocs counts live documents only, leaving out deleted ones.
      IndexReader indexReader = IndexReader.open(FSDirectory.open(indexDir), true);
      
      int numDocs = indexReader.numDocs();
      indexReader.close();

      return numDocs;
    } catch (IOException e) {
      throw new EspressoException("Error in getting the number of documents " + indexDir, e);
    }
  }
  
  public static int getMysqlIndexDocCountPK(MySqlKVStore kvStore, String partitionKey) throws EspressoException {
    try {

      // The per-partition-key index files live in the KV store and are reached through this
      // directory keyed by partitionKey.
      Directory directory = new RAMKVDirectory(partitionKey, kvStore, new SingleInstanceLockFactory());

      // An empty listing means no index was written for this key, so 0 is returned instead of
      // opening a reader on an empty directory.
      if(directory.listAll().length == 0) {
        return 0;
      }

      IndexReader indexReader = IndexReader.open(directory, true);

      int numDocs = indexReader.numDocs();
      indexReader.close();

      return numDocs;
    } catch (IOException e) {
      throw new EspressoException("Error in getting the number of documents pk=" + partitionKey, e);
    }
  }
  
  /**
   * Sums the per-partition-key counts over every partition key the store reports.
   */
  public static int getMysqlIndexDocCount(MySqlKVStore kvStore) throws EspressoException {
    List<String> partitionKeyList = kvStore.getAllPartitionKeys();

    int totalCount = 0;
    for(String partitionKey : partitionKeyList) {
      totalCount += getMysqlIndexDocCountPK(kvStore, partitionKey);
    }

    return totalCount;
  }

  /**
   * Builds a Partition-style key, so key must be the full "/"-joined key including the partition
   * key.
   */
  public static boolean docIndexedInFSIndex(File indexPath, String key, String fieldName, String fieldValue) throws IOException {
    Directory indexDirectory = FSDirectory.open(indexPath);

    String[] keyParts = key.split("/");
    String indexedKey = createDocumentKeyFromKeyParts(IndexGranularity.Type.Partition, keyParts);

    return docIndexed(indexDirectory, indexedKey, fieldName, fieldValue);
  }

  /**
   * The first key part selects the index, and the remaining parts form the document key; for
   * example, "p/m/42" looks for "m/42" in p's index. Returns false when that index has no files.
   */
  public static boolean docIndexedInMysqlIndex(MySqlKVStore kvStore, String key, String fieldName, String fieldValue) throws IOException {
    String[] keyParts = key.split("/");
    String partitionKey = keyParts[0];
    String indexedKey = createDocumentKeyFromKeyParts(IndexGranularity.Type.PartitionKey, keyParts);

    Directory indexDirectory = new RAMKVDirectory(partitionKey, kvStore, new SingleInstanceLockFactory());
    if(indexDirectory.listAll().length == 0) {
      return false;
    }

    return docIndexed(indexDirectory, indexedKey, fieldName, fieldValue);
  }

  /**
   * Copies each file of the index directory into the KV store, under a key built from the
   * partition key and the file name. Each file is read into a buffer sized to its length.
   */
  public static void importIndexToMysql(File indexPath, MySqlKVStore kvStore, String partitionKey) throws IOException
  {
    Directory indexDirectory = FSDirectory.open(indexPath);
    String[] indexFiles = indexDirectory.listAll();
    String fileName;
    String key;

    for(int i = 0; i < indexFiles.length; ++i) {
      fileName = indexFiles[i];
      key = RAMKVDirectory.createKVStoreKey(partitionKey, fileName);

      File indexFile = new File(indexPath, fileName);
      byte[] fileContent = new byte[(int)indexFile.length()];

      FileInputStream inFile = new FileInputStream(new File(indexPath, fileName));
      inFile.read(fileContent);

      kvStore.put(key, fileContent);

      inFile.close();
    }
  }

  /**
   * Writes each file listed under partitionKey into indexPath under the same name. Creates the
   * directory if it is missing and overwrites existing files.
   */
  public static void exportMysqlIndex(File indexPath, MySqlKVStore kvStore, String partitionKey) throws IOException
  {
    if(!indexPath.exists()) {
      indexPath.mkdirs();
    }

    String[] indexFiles = kvStore.list(partitionKey);
    String fileName;
    String key;

    for(int i = 0; i < indexFiles.length; ++i) {
      fileName = indexFiles[i];
      key = RAMKVDirectory.createKVStoreKey(partitionKey, fileName);

      byte[] fileContent = kvStore.get(key);

      FileOutputStream outFile = new FileOutputStream(new File(indexPath, fileName));
      outFile.write(fileContent);
      outFile.close();
    }


  }

  /**
   * Builds an in-memory index for one partition key from (key parts, serialized value) pairs and
   * returns its files as (name, contents) pairs. All records are added before build(), and
   * contents are read after it.
   */
  public static List<Pair<String, byte[]>> getIndexFileContents(String partitionKey, List<Pair<String[], byte[]>> dataList,
                                                                TableSchema tableSchema, DocumentSchema docSchema)
          throws IOException, EspressoException {
    RAMIndexBuilder indexBuilder = new RAMIndexBuilder(tableSchema, docSchema, partitionKey);

    for(Pair<String[], byte[]> dataRecord : dataList) {
      indexBuilder.addDataRecord(dataRecord.getFirst(), dataRecord.getSecond());
    }

    indexBuilder.build();

    return indexBuilder.getIndexFileContents();
  }

  public static List<String> getIndexedTables(String dbName, SchemaRetriever schemaRetriever, IndexGranularity granularity) throws EspressoException {
    return getIndexedTables(dbName, schemaRetriever, granularity.getType());
  }

  /**
   * Lists tables whose latest document schema has secondary key fields and whose granularity type
   * equals the one given.
   */
  public static List<String> getIndexedTables(String dbName, SchemaRetriever schemaRetriever, IndexGranularity.Type granularity) throws EspressoException
  {
    List<String> indexedTables = new ArrayList<String>();

    // Get all tables with index defined for this db
    DBSchema dbSchema = schemaRetriever.getDBSchema(dbName);
    List<TableSchema> tableSchemas = schemaRetriever.getAllTableSchemas(dbSchema.getName());
    for (TableSchema tableSchema : tableSchemas) {
      DocumentSchema docSchema = schemaRetriever.getLatestDocumentSchema(tableSchema
          .getDocumentSchemaKey().getPartitionKey(), tableSchema.getDocumentSchemaName());

      if (tableHasIndex(docSchema) && tableSchema.getIndexGranularity().getType() == granularity) {
        indexedTables.add(tableSchema.getName());
      }
    }

    return indexedTables;
  }
  
  private static void addField(Document doc,
                               Schema fieldSchema,
                               String fieldName,
                               Object fieldValue,
                               FieldIndexSpec indexSpec)
  {
    // An array indexes each element as a separate value of the same field name; a union does the
    // same when its value is an array and otherwise indexes a single value. Every other type
    // indexes one value.
    switch (fieldSchema.getType()) {
      case ARRAY:
        fieldSchema.getElementType();
        addArrayField(doc, fieldName, (GenericArray) fieldValue, indexSpec);
        break;

        case UNION:
        if (fieldValue instanceof GenericArray) {
          addArrayField(doc, fieldName, (GenericArray) fieldValue, indexSpec);
        } else {
          addPrimitiveField(doc,fieldName,fieldValue,indexSpec);
        }
        break;

        // All primitive types end up here
      case DOUBLE:
      case FLOAT:
      case INT:
      case LONG:
      case BOOLEAN:
      case BYTES:
      case STRING:
      case NULL:
      default:
        addPrimitiveField(doc,fieldName,fieldValue,indexSpec);
        break;
    }
  }

  private static void addArrayField(Document doc, String fieldName, GenericArray fieldValue, FieldIndexSpec indexSpec)
  {
    for (Object v : (GenericData.Array)fieldValue) {
      addPrimitiveField(doc, fieldName, v, indexSpec);
    }
  }

  /**
   * Indexes the value's toString, unstored, using the spec's index mode and term-frequency
   * setting. Null values add nothing, so unset optional fields leave no term.
   */
  private static void addPrimitiveField(Document doc, String fieldName, Object fieldValue, FieldIndexSpec indexSpec) {
    // null fields are naturally handled here
    if (fieldValue != null) {
      Field field = new Field(fieldName, fieldValue.toString(), Field.Store.NO, indexSpec.getIndex());
      field.setOmitTermFreqAndPositions(indexSpec.getOmitTermFreqAndPositions());
      doc.add(field);
    }
  }

  /**
   * Joins key parts with "/", keeping all parts under Partition and dropping part 0 under
   * PartitionKey. For example, {"p","m","42"} gives "p/m/42" or "m/42", and a lone {"p"} under
   * PartitionKey gives "".
   */
  protected static String createDocumentKeyFromKeyParts(IndexGranularity.Type granularityType, String[] keyParts)
  {
    if (keyParts.length == 0) {
      throw new IllegalArgumentException("Key must have at least one key part: " + keyParts.toString());
    }

    String docKey;

    switch (granularityType) {
      case PartitionKey:
        StringBuilder sb = new StringBuilder();

        for (int i = 1; i < keyParts.length; i++) {
          if (i != 1) {
            sb.append("/");
          }
          sb.append(keyParts[i]);
        }

        docKey = sb.toString();
        break;

      case Partition:
        docKey = Joiner.on("/").join(keyParts);
        break;

      default:
        throw new AssertionError();
    }

    return docKey;
  }

  /**
   * Matches documents with the given KEY term and, when both name and value are given, that exact
   * field term too. The search returns at most 10 hits, but totalHits counts every match.
   */
  private static boolean docIndexed(Directory indexDirectory, String key, String fieldName, String fieldValue)throws IOException
  {
    IndexSearcher searcher = new IndexSearcher(indexDirectory, true);
    BooleanQuery query = new BooleanQuery();

    query.add(new TermQuery(new Term(KEY, key)), BooleanClause.Occur.MUST);

    if(fieldName != null && fieldValue != null) {
      query.add(new TermQuery(new Term(fieldName, fieldValue)), BooleanClause.Occur.MUST);
    }

    TopDocs docs = searcher.search(query, 10);
    searcher.close();

    return docs.totalHits > 0;
  }
}
