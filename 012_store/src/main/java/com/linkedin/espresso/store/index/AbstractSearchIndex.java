/*
 * Keeps a Lucene search index in step with document writes and answers queries against it, while
 * subclasses decide how index writers and searchers are obtained and released. Each write looks up
 * the table and document schemas and does nothing if the document schema defines no index.
 * Otherwise it borrows a Writer, adds, replaces or deletes the document identified by its __key__
 * term, and releases the writer. A search parses the query string, rewrites it for the table's
 * index granularity and partition key, borrows a Searcher for a sequence number and timeout, and
 * maps hit documents back to resource keys. Writes, queries and failures are reported as named
 * stats to an optional monitor.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.QuerySpec;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.common.api.UnsupportedIndexOperationException;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.common.util.Pair;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.RequestContext;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.mbeans.IndexStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public abstract class AbstractSearchIndex implements SearchIndex, IndexFactory {

  /**
   * Source of the table, database and document schemas that every operation resolves from the
   * key's database and table names.
   */
  protected final SchemaRetriever _schemaRetriever;
  /**
   * May be null, in which case notifyIndexStats reports nothing.
   */
  private final StatsNotifier<IndexStats> _indexStatsMonitor;
  private static final Logger LOG = Logger.getLogger(AbstractSearchIndex.class.getName());

  public AbstractSearchIndex(SchemaRetriever schemaRetriever, StatsNotifier<IndexStats> indexStatsMonitor) {
    _schemaRetriever = schemaRetriever;
    _indexStatsMonitor = indexStatsMonitor;
  }

  @Override
  public void insert(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion,
                     RequestProcessingStats stats, RequestContext ctx)
    throws EspressoException {
    // A successful write counts as NumWrites. Any EspressoException is counted as a sync index
    // error and then rethrown, so the caller still sees the failure.
    try {
      upsert(key, value, schemaVersion, false, stats, ctx);
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, "NumWrites", null);
    } catch (EspressoException e) {
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, "NumSyncIndexErrors", null);
      throw e;
    }
  }

  @Override
  public void update(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion, boolean isReplication,
                     RequestProcessingStats stats, RequestContext ctx) throws EspressoException {
    try {
      upsert(key, value, schemaVersion, true, stats, ctx);
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, "NumWrites", null);
    } catch (EspressoException e) {
      String statsKey = isReplication ? "NumAsyncIndexErrors" : "NumSyncIndexErrors";
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, statsKey, null);
      throw e;
    }
  }

  @Override
  public void delete(PartitionAwareResourceKey key, boolean isReplication, RequestProcessingStats stats,
                     RequestContext ctx) throws EspressoException {
    try {
      delete(key, stats, ctx);
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, "NumWrites", null);
    } catch (EspressoException e) {
      String statsKey = isReplication ? "NumAsyncIndexErrors" : "NumSyncIndexErrors";
      notifyIndexStats(key.getDbName(), key.getPartitionId(), null, statsKey, null);
      throw e;
    }
  }

  @Override
  public SearchResults<PartitionAwareResourceKey> search(PartitionAwareResourceKey partialKey,
                                                         QuerySpec querySpec, long seq, long timeout,
                                                         RequestProcessingStats stats)
    throws EspressoException, TimeoutException {
    // The search uses the latest document schema, not a specific version, to decide whether the
    // table is indexed and how to parse the query.
    TableSchema tableSchema = _schemaRetriever.getTableSchema(partialKey.getDbName(), partialKey.getTableName());
    DBSchema dbSchema = _schemaRetriever.getDBSchema(partialKey.getDbName());
    DocumentSchema docSchema = _schemaRetriever.
      getLatestDocumentSchema(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema
        .getDocumentSchemaName());

    // Searching a table without an index is rejected outright. Writes to such a table are silently
    // skipped instead.
    if(! LuceneUtils.tableHasIndex(docSchema)) {
      throw new UnsupportedIndexOperationException("Query on table with no index defined. key=" + partialKey.toUri());
    }
    int partitionId = partialKey.getPartitionId();

    // The query is built before searchDirectory runs, so a malformed query string fails with
    // InvalidEspressoRequestException before any searcher is borrowed.
    return searchDirectory(partialKey.getPartitionUnawareKey(), partitionId, dbSchema, tableSchema, docSchema,
      querySpec, seq, timeout, stats,
      createQuery(partialKey.getPartitionUnawareKey(), tableSchema, docSchema, querySpec));
  }

  @Override
  public boolean isBackupable(Partition partition) {
    // Not Supported if Transactional
    if (isTransactionalIndex()) {
      return false;
    }
    boolean hasIndex = false;
    try {
      hasIndex = dbHasIndex(partition.getDbName());
    } catch (EspressoException e) {
      LOG.error("Error in determine if a Db has Index for:" + partition, e);
    }
    return hasIndex;
  }

  @Override
  public boolean isRestorable(Partition partition) {
    // Not Supported if Transactional
    if (isTransactionalIndex()) {
      return false;
    }
    boolean hasIndex = false;
    try {
      hasIndex = dbHasIndex(partition.getDbName());
    } catch (EspressoException e) {
      LOG.error("Error in determine if a Db has Index for:" + partition, e);
    }
    return hasIndex;
  }

  @Override
  public void shutdown() {
  }

  /**
   * Shared by insert and update. The document schema is fetched at the record's own schemaVersion,
   * so the fields written match the version the record was encoded with.
   */
  private void upsert(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion,
                      boolean isUpdate,
                      RequestProcessingStats stats, RequestContext ctx) throws EspressoException {

    TableSchema tableSchema = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    DocumentSchema docSchema = _schemaRetriever.
      getDocumentSchemaByVersion(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema
        .getDocumentSchemaName(),
        schemaVersion);

    if(! LuceneUtils.tableHasIndex(docSchema)) {
      return;
    }

    // Identifies which physical index receives the write: database, partition, table, partition
    // key and the table's index granularity.
    IndexIdentifier indexInfo = new IndexIdentifier(key.getDbName(), key.getPartitionId(), key.getTableName(),
                                                    key.getPartitionKey(), tableSchema.getIndexGranularity());

    // The writer is acquired before the try block, so releaseIndexWriter runs only for a writer
    // that was actually obtained, and it runs on every path after that.
    Writer writer = getIndexWriter(indexInfo, stats, ctx);
    Document doc = LuceneUtils.createDocument(key.getPartitionUnawareKey(), tableSchema, docSchema, value);
    try {
      if (isUpdate) {
        // updateDocument deletes any document whose __key__ term matches and then adds the new
        // one. The key string depends on the granularity, so the same resource always maps to the
        // same term.
        writer.updateDocument(new Term("__key__", LuceneUtils.createDocumentKey(tableSchema.getIndexGranularity(),
                                                                                key.getPartitionUnawareKey())), doc);
      } else {
        writer.addDocument(doc);
      }
      // NumIndexedDocs is the only stat sent with a value and a table name. Any failure while
      // reading or reporting the count is ignored, so the write itself is not affected.
      try {
        long numDocs = writer.numDocs();
        notifyIndexStats(key.getDbName(), key.getPartitionId(), key.getTableName(), "NumIndexedDocs", numDocs);
      } catch(Exception e) {

      }
    } catch (IOException e){
      throw new EspressoException("Error applying an update for resource with key: " + key, e);
    } finally {
      releaseIndexWriter(writer);
    }
  }

  /**
   * Uses the latest document schema, because a delete carries no record version. If that schema
   * has no index the call returns without touching Lucene.
   */
  private void delete(PartitionAwareResourceKey key, RequestProcessingStats stats, RequestContext ctx)
    throws EspressoException {
    TableSchema tableSchema = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    DocumentSchema docSchema = _schemaRetriever.
      getLatestDocumentSchema(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema
        .getDocumentSchemaName());

    if(! LuceneUtils.tableHasIndex(docSchema)) {
      return;
    }

    IndexIdentifier indexInfo = new IndexIdentifier(key.getDbName(), key.getPartitionId(), key.getTableName(),
                                                    key.getPartitionKey(), tableSchema.getIndexGranularity());

    Writer writer = getIndexWriter(indexInfo, stats, ctx);
    try {
      // Removes every document whose __key__ term matches. A key that was never indexed simply
      // deletes nothing.
      writer.deleteDocument
        (new Term("__key__", LuceneUtils.createDocumentKey(tableSchema.getIndexGranularity(), key.getPartitionUnawareKey())));
    } catch (IOException e) {
      throw new EspressoException("Error during Deleting documents from Lucene.", e);
    } finally {
      releaseIndexWriter(writer);
    }
  }

  /**
   * Runs the prepared query against the index for one partition. NumQueries is counted first, even
   * if no searcher turns out to be available.
   */
  protected SearchResults<PartitionAwareResourceKey>
  searchDirectory(PartitionUnawareResourceKey partialKey, int partitionId,
                  DBSchema dbSchema, TableSchema tableSchema, DocumentSchema docSchema,
                  QuerySpec querySpec, long seq, long timeout, RequestProcessingStats stats,
                  Query q)
    throws EspressoException, TimeoutException {

    String dbName = dbSchema.getName();

    notifyIndexStats(dbName, partitionId, null, "NumQueries", null);
    IndexIdentifier indexInfo = new IndexIdentifier(partialKey.getDbName(),
        partitionId, partialKey.getTableName(), partialKey.getPartitionKey(),
        tableSchema.getIndexGranularity());

    // A null searcher means there is nothing to search, and the result is an empty list with a
    // total of 0. Any non-null searcher is released in the finally block.
    Searcher searcher = getIndexSearcher(indexInfo, seq, timeout, stats);
    if (null == searcher) {
      List<PartitionAwareResourceKey> keys = new ArrayList<>(0);
      return new SearchResults<PartitionAwareResourceKey>(keys, 0);
    }

    try {
      // A count-all request ignores start, count and sort specs and gathers every matching key.
      if (querySpec.isCountAll()) {
        return searchDirectoryAll(searcher, q, partialKey, dbSchema, tableSchema);
      } else {
        SortSpec[] sortSpecs = querySpec.getSortSpecs();
        int start = querySpec.getStart();
        int count = querySpec.getCount();

        TopDocs topDocs;
        if (sortSpecs != null && sortSpecs.length > 0) {
          SortField[] sortFields = new SortField[sortSpecs.length];
          for (int i = 0; i < sortSpecs.length; ++i) {
            sortFields[i] = LuceneUtils.createSortField(sortSpecs[i], tableSchema, docSchema);
          }
          // Lucene returns the best start + count hits, and the page is then cut from that array.
          // Each SortSpec becomes a SortField, in order, so the first spec is the primary sort.
          topDocs = searcher.search(q, start + count, new Sort(sortFields));
        } else {
          topDocs = searcher.search(q, start + count);
        }
        ScoreDoc[] scoreDocs = topDocs.scoreDocs;

        // For example, with start 10 and count 5 Lucene is asked for 15 hits. If only 12 match,
        // resultCount is 2 and scoreDocs[10] and scoreDocs[11] are returned. If 8 match,
        // resultCount is 0.
        int resultCount = Math.max(0, scoreDocs.length - start);
        // fill the result
        List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>(resultCount);
        for (int i = 0; i < resultCount; ++i) {
          int docId = scoreDocs[start + i].doc;
          Document d = searcher.doc(docId);
          // Each hit's stored __key__ value is turned back into a full resource key using the
          // partial key and the schemas.
          keys.add(LuceneUtils.createResourceKey(partialKey, dbSchema, tableSchema, d.get("__key__")));
        }
        if (stats != null) {
          stats.setIndexQueryResultSize(resultCount);
          stats.setNumIndexSegments(searcher.numSegments());
        }

        // The total is topDocs.totalHits, the number of all matches, which can exceed the size of
        // the returned page.
        return new SearchResults<PartitionAwareResourceKey>(keys, topDocs.totalHits);
      }
    } catch (IOException e) {
      // I/O failures during the search are counted as sync errors and wrapped together with the
      // key and query for context.
      notifyIndexStats(dbName, partitionId, null, "NumSyncIndexErrors", null);
      throw new EspressoException("Error during the search operation with key:  " +
                                      partialKey + ", query: " + querySpec, e);
    } finally {
      releaseIndexSearcher(searcher);
    }
  }

  @Override
  public boolean dbHasIndex(String dbName) throws EspressoException {
    // True if the database has at least one table indexed with this implementation's granularity
    // type.
    return (!LuceneUtils.getIndexedTables(dbName, _schemaRetriever, getIndexGranularityType()).isEmpty());
  }

  @Override
  public boolean supportRequest(String dbName, String tableName, EspressoRequest.Type requestType)
    throws EspressoException {
    TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName, tableName);
    DocumentSchema docSchema = _schemaRetriever.
      getLatestDocumentSchema(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema
        .getDocumentSchemaName());
    if(! LuceneUtils.tableHasIndex(docSchema)) {
      if (requestType == EspressoRequest.Type.SEARCH) {
        return false;
      } else {
        return true;
      }
    }
    return (tableSchema.getIndexGranularity().getType() == getIndexGranularityType());
  }

  /**
   * Builds the query in three steps: parse the text, rewrite it with the granularity, the first
   * key part's name and the partition key, then wrap it in a FilteredQuery if the spec carries a
   * filter.
   */
  protected Query createQuery(PartitionUnawareResourceKey partialKey, TableSchema tableSchema,
                              DocumentSchema docSchema, QuerySpec querySpec) throws InvalidEspressoRequestException {
    Query q = parseQuery(querySpec, tableSchema, docSchema);
    q = LuceneUtils.rewriteQuery(tableSchema.getIndexGranularity(),
            tableSchema.getKeyPartTypes().get(0).getName(), partialKey.getPartitionKey(), q);
    if (null != querySpec.getQueryFilter()) {
      q = new FilteredQuery(q, querySpec.getQueryFilter());
    }
    return q;
  }

  /**
   * Collects every matching key, in the order the collector sees them, without scoring or paging.
   * The total reported equals the number of keys returned.
   */
  private SearchResults<PartitionAwareResourceKey> searchDirectoryAll(Searcher searcher, Query query,
                                               PartitionUnawareResourceKey partialKey,
                                               DBSchema dbSchema, TableSchema tableSchema)
    throws IOException, EspressoException {

    AllKeyCollector collector = new AllKeyCollector();
    searcher.search(query, collector);
    List<String> keyStrs = collector.getKeyHits();
    int resultCount = keyStrs.size();
    List<PartitionAwareResourceKey> keys = new ArrayList<PartitionAwareResourceKey>(resultCount);
    for (String keyStr : keyStrs) {
      keys.add(LuceneUtils.createResourceKey(partialKey, dbSchema, tableSchema, keyStr));
    }
    return new SearchResults<PartitionAwareResourceKey>(keys, resultCount);
  }

  /**
   * Unqualified terms search the table's default search field. Each secondary key field is
   * analyzed with its own analyzer, so query text is tokenized the same way as indexed values.
   */
  protected static Query parseQuery(QuerySpec querySpec, TableSchema tableSchema,
                             DocumentSchema docSchema) throws InvalidEspressoRequestException
  {
    try {
      // Per Field Analyzer Initialization
      Analyzer analyzer = LuceneAnalyzerFactory.getPerFieldAnalyzer(docSchema.getSecondaryKeyFields());
      QueryParser queryParser = new QueryParser(Version.LUCENE_CURRENT, tableSchema.getDefaultSearchField(), 
                                                analyzer);
      // Lucene's QueryParser lowercases wildcard, prefix and fuzzy terms by default. Turning that
      // off keeps such terms exactly as typed.
      queryParser.setLowercaseExpandedTerms(false); 
      return queryParser.parse(querySpec.getQuery());
    } catch (ParseException e) {
      throw new InvalidEspressoRequestException("Error occurred while parsing query string: " +
                                                    querySpec.getQuery(), e);
    }
  }

  @Override
  public void createTable(TableSchema tableInfo, boolean deleteIfExists) throws EspressoException {

    DBSchema dbSchema = _schemaRetriever.getDBSchema(tableInfo.getDBName());

    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++) {
      createTablet(tableInfo, partitionId, deleteIfExists);
    }
  }

  @Override
  public void dropDatabase(DBSchema dbSchema) throws EspressoException {
    // Drops each partition of the database in turn, from 0 up to its partition count.
    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++) {
      dropDatabasePartition(dbSchema.getName(), partitionId);
    }
  }

  @Override
  public void dropTable(TableSchema tableSchema) throws EspressoException {

    // The partition count comes from the database schema, because the table schema only names its
    // database.
    DBSchema dbSchema = _schemaRetriever.getDBSchema(tableSchema.getDBName());

    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++) {
      dropTablet(tableSchema, partitionId);
    }
  }

  @Override
  public List<String> getIndexedTables(String dbName, IndexGranularity granularity) throws EspressoException {
    return LuceneUtils.getIndexedTables(dbName, _schemaRetriever, granularity);
  }

  /**
   * The stat is keyed by name, with a null value except for NumIndexedDocs. Table name is null for
   * every stat except NumIndexedDocs.
   */
  private void notifyIndexStats(String dbName, int partitionId, String tableName, String statKey, Long statValue) {
    if (null != _indexStatsMonitor) {
      _indexStatsMonitor.notify(new Pair<String, Long>(statKey, statValue),
                                new MonitoringUnit(dbName, partitionId, tableName, null));
    }
  }

  /**
   * Subclass hooks. Each writer or searcher obtained here is passed back to the matching release
   * method in a finally block. getIndexSearcher may return null when there is nothing to search.
   */
  protected abstract Writer getIndexWriter(IndexIdentifier indexInfo, RequestProcessingStats stats,
                                           RequestContext ctx) throws EspressoException;
  protected abstract Searcher getIndexSearcher(IndexIdentifier indexInfo, long seq, long timeout,
                                               RequestProcessingStats stats) throws EspressoException, TimeoutException;
  protected abstract void releaseIndexWriter(Writer writer) throws EspressoException;
  protected abstract void releaseIndexSearcher(Searcher searcher) throws EspressoException;
  protected abstract IndexGranularity.Type getIndexGranularityType();
  protected abstract boolean isTransactionalIndex();

  @Override
  public void onCreate(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion, boolean isReplication,
      RequestProcessingStats stats, RequestContext ctx) throws EspressoException {
    update(key, value, schemaVersion, isReplication, stats, ctx);
  }

  @Override
  public void onDelete(PartitionAwareResourceKey key, boolean isReplication, RequestProcessingStats stats,
      RequestContext ctx) throws EspressoException {
    delete(key, isReplication, stats, ctx);
  }

  @Override
  public void onUpdate(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion, boolean isReplication,
      RequestProcessingStats stats, RequestContext ctx) throws EspressoException {
    update(key, value, schemaVersion, isReplication, stats, ctx);
  }
}
