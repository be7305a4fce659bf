package com.linkedin.espresso.store.index;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RAMKVDirectoryTest
{
  /**
   * An index written through a RAMKVDirectory lands in its KVStore; a new directory over that store
   * loads it back and finds the documents, and deleted index files leave the store.
   */
  @Test
  public void testIndexStoredInKVStoreAndReadBack() throws Exception
  {
    KVStore<String, byte[]> store = new RAMKVStore("MyDB_0");
    RAMKVDirectory dir = new RAMKVDirectory("MyDB_0", store, new SingleInstanceLockFactory());
    IndexWriter writer = new IndexWriter(dir, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
    String[] docs = { "espresso doppio", "espresso lungo", "latte" };
    for (int i = 0; i < docs.length; i++)
    {
      Document doc = new Document();
      doc.add(new Field("key", String.valueOf(i), Field.Store.YES, Field.Index.NOT_ANALYZED));
      doc.add(new Field("text", docs[i], Field.Store.NO, Field.Index.ANALYZED));
      writer.addDocument(doc);
    }
    writer.commit();
    writer.addDocument(new Document());
    writer.optimize(); // merges the two segments, deleting the files of the first
    writer.close();
    Assert.assertEquals(store.list("MyDB_0").length, dir.listAll().length);
    dir.close();

    RAMKVDirectory reloaded = new RAMKVDirectory("MyDB_0", store, new SingleInstanceLockFactory());
    IndexSearcher searcher = new IndexSearcher(reloaded, true);
    TopDocs hits = searcher.search(new TermQuery(new Term("text", "espresso")), 10);
    Assert.assertEquals(hits.totalHits, 2);
    Assert.assertEquals(searcher.doc(hits.scoreDocs[0].doc).get("key"), "0");
    Assert.assertEquals(searcher.search(new TermQuery(new Term("text", "latte")), 10).totalHits, 1);
    Assert.assertEquals(searcher.maxDoc(), 4);
    searcher.close();
  }
}
