/*
 * Builds a Lucene index for one partition key entirely in memory, then returns every index file as
 * a name and its bytes. The constructor accepts only tables indexed by PartitionKey and points an
 * IndexWriter at a RAMKVDirectory. Callers add records with addDataRecord, call build() to close
 * the writer, and then call getIndexFileContents to read each file back from the directory's
 * in-memory map. The _indexCompleted flag enforces that order: adding after build() throws, and
 * reading files before build() throws.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.util.Pair;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.TableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.apache.lucene.util.Version;

/*
 * RAMIndexBuilder builds a single Lucene index in RAM and then assembles the index files from the index directory
 * into a List. This class is similar in spirit to the RAMDirectory of Lucene, but it is intended to create an
 * index in memory and store it in a KVStore.
 */
public class RAMIndexBuilder
{
  /**
   * The only index granularity the constructor accepts; any other type fails before the directory
   * or writer is created.
   */
  private static final IndexGranularity.Type SUPPORTED_INDEX_TYPE = IndexGranularity.Type.PartitionKey;
  private final TableSchema _tableSchema;
  private final DocumentSchema _docSchema;
  private final RAMKVDirectory _indexDirectory;
  private final IndexWriter _indexWriter;
  /**
   * Set only by build(), and never cleared, so a builder makes one index and cannot be reused.
   */
  private boolean _indexCompleted;

  public RAMIndexBuilder(TableSchema tableSchema, DocumentSchema docSchema, String partitionKey) throws IOException
  {
    _tableSchema = tableSchema;
    _docSchema = docSchema;
    if (tableSchema.getIndexGranularity().getType() != SUPPORTED_INDEX_TYPE)
    {
      throw new IllegalArgumentException("Only " + SUPPORTED_INDEX_TYPE + " index is supported. Type =" +
                                             tableSchema.getIndexGranularity().getType());
    }
    // Each builder gets its own new store, and the directory's constructor loads into its RAM map
    // whatever files that store lists for the partition.
    MockKVStore kvStore = new MockKVStore();
    _indexDirectory = new RAMKVDirectory(partitionKey, kvStore, new SingleInstanceLockFactory());
    _indexWriter =
        new IndexWriter(_indexDirectory, new StandardAnalyzer(Version.LUCENE_CURRENT), IndexWriter.MaxFieldLength.UNLIMITED);
    _indexWriter.setMergeScheduler(new SerialMergeScheduler()); // merges run in the calling thread
    _indexCompleted = false;
  }

  /**
   * Never commits; the added documents reach the directory files no later than build().
   */
  public void addDataRecord(String[] keyParts, byte[] value) throws EspressoException, IOException
  {
    addDataRecord(keyParts, value, false);
  }

  public void addDataRecord(String[] keyParts, byte[] value, boolean commit) throws EspressoException, IOException
  {
    if (_indexCompleted)
    {
      throw new IllegalStateException("Index already built, no more document can be added to index");
    }
    // Turns the key parts and raw value bytes into a Lucene Document, using both the table and
    // document schemas.
    Document doc = LuceneUtils.createDocument(keyParts, _tableSchema, _docSchema, value);
    _indexWriter.addDocument(doc);
    if (commit)
    {
      _indexWriter.commit();
    }
  }

  public void build() throws IOException
  {
    _indexWriter.close(true);
    // Set only after close returns, so if close throws, the flag stays false and
    // getIndexFileContents keeps refusing.
    _indexCompleted = true;
  }

  public List<Pair<String, byte[]>> getIndexFileContents() throws IOException
  {
    if (!_indexCompleted)
    {
      throw new IllegalStateException("Cannot generate index files while indexing is in progress, " +
                                          "call build() first to complete indexing");
    }
    // These are bare file names without the partition prefix; getValue adds the prefix back before
    // the lookup.
    String[] fileNames = _indexDirectory.listAll();
    List<Pair<String, byte[]>> fileRecords = new ArrayList<Pair<String, byte[]>>(fileNames.length);
    byte[] fileContent;
    Pair<String, byte[]> fileRecord;
    for (String fileName : fileNames)
    {
      // The byte array the directory holds is returned as is, not copied.
      fileContent = _indexDirectory.getValue(fileName);
      fileRecord = new Pair<String, byte[]>(fileName, fileContent);
      fileRecords.add(fileRecord);
    }
    return fileRecords;
  }
}
