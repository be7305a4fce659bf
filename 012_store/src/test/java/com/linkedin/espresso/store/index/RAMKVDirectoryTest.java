/*
 * The first test writes a small Lucene index through a RAMKVDirectory backed by an in-memory
 * RAMKVStore, then searches it through a new directory over the same store. This shows the index
 * files live in the store and outlive the directory that wrote them. The second test wires a
 * MySqlKVStore to a pool whose connections throw on every call. It expects building a
 * RAMKVDirectory over that store to fail with the store's listing error, instead of yielding an
 * empty index.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.ConnectionPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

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
    // The directory and the store share the prefix "MyDB_0", which is the prefix store.list is
    // asked for below.
    KVStore<String, byte[]> store = new RAMKVStore("MyDB_0");
    RAMKVDirectory dir = new RAMKVDirectory("MyDB_0", store, new SingleInstanceLockFactory());
    // create = true starts a new, empty index.
    IndexWriter writer = new IndexWriter(dir, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
    String[] docs = { "espresso doppio", "espresso lungo", "latte" };
    for (int i = 0; i < docs.length; i++)
    {
      Document doc = new Document();
      // key is stored and not analyzed, so the exact value "0" can be read back. text is split on
      // whitespace, so "espresso doppio" yields the terms espresso and doppio.
      doc.add(new Field("key", String.valueOf(i), Field.Store.YES, Field.Index.NOT_ANALYZED));
      doc.add(new Field("text", docs[i], Field.Store.NO, Field.Index.ANALYZED));
      writer.addDocument(doc);
    }
    // The commit writes the first segment, and the next document starts a second.
    writer.commit();
    writer.addDocument(new Document());
    writer.optimize(); // merges the two segments, deleting the files of the first
    writer.close();
    // After the merge deletes the old files, the store lists exactly as many files as the
    // directory, which shows deletes reach the store.
    Assert.assertEquals(store.list("MyDB_0").length, dir.listAll().length);
    // The directory is closed so that the read below depends only on what the store holds.
    dir.close();

    RAMKVDirectory reloaded = new RAMKVDirectory("MyDB_0", store, new SingleInstanceLockFactory());
    // true opens the searcher read-only.
    IndexSearcher searcher = new IndexSearcher(reloaded, true);
    TopDocs hits = searcher.search(new TermQuery(new Term("text", "espresso")), 10);
    // Documents 0 and 1 both contain espresso once in two terms, so they score equally. Lucene
    // breaks the tie by document id, which puts key "0" first.
    Assert.assertEquals(hits.totalHits, 2);
    Assert.assertEquals(searcher.doc(hits.scoreDocs[0].doc).get("key"), "0");
    Assert.assertEquals(searcher.search(new TermQuery(new Term("text", "latte")), 10).totalHits, 1);
    // maxDoc is 4: the three text documents plus the empty one.
    Assert.assertEquals(searcher.maxDoc(), 4);
    searcher.close();
  }

  /** a directory over a store whose database cannot be read fails to load, rather than load an empty index */
  @Test
  public void testUnreadableStoreFailsTheLoad() throws Exception
  {
    // Every method called on this connection throws SQLException.
    final Connection conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] { Connection.class }, new InvocationHandler()
        {
          @Override
          public Object invoke(Object proxy, Method m, Object[] args) throws SQLException
          {
            throw new SQLException("connection dropped");
          }
        });
    // The pool returns the failing connection from getConnection and null from every other method.
    ConnectionPool pool = (ConnectionPool) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(),
        new Class<?>[] { ConnectionPool.class }, new InvocationHandler()
        {
          @Override
          public Object invoke(Object proxy, Method m, Object[] args)
          {
            return m.getName().equals("getConnection") ? conn : null;
          }
        });
    KVStore<String, byte[]> store = new MySqlKVStore("MyDB", 0, "T", pool, new MySqlIndexAdmin(false, pool));
    try
    {
      new RAMKVDirectory("MyDB_0", store, new SingleInstanceLockFactory());
      Assert.fail("an unreadable store must not load as an empty index");
    }
    catch (RuntimeException e)
    {
      // The message prefix shows that listing the store's files is the step that fails.
      Assert.assertTrue(e.getMessage().startsWith("SQL Error in list"), e.getMessage());
    }
  }
}
