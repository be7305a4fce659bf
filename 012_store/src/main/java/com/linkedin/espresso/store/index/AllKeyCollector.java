/*
 * Lucene Collector that gathers the stored __key__ value of every matching document, across all
 * segments, into one list, without scoring or ranking.
 */
package com.linkedin.espresso.store.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public class AllKeyCollector extends Collector {

  private List<String> _docKeys = new ArrayList<String>(30);
  private Scorer _scorer;
  private int _docBase;
  private String[] _keysInSegment;
  private IndexReader _indexReader;

  public boolean acceptsDocsOutOfOrder() {
    return true;
  }

  /**
   * Keeps the current segment's reader so that collect can resolve segment-relative document ids.
   */
  public void setNextReader(IndexReader reader, int docBase) throws IOException {
    _docBase = docBase;
    _indexReader = reader;
  }

  public void setScorer(Scorer scorer) {
    _scorer = scorer;
  }

  /**
   * docID is relative to the current segment, so it is read from that segment's reader without
   * adding docBase.
   */
  public void collect(int docID) throws IOException {
    _docKeys.add(_indexReader.document(docID).get("__key__"));
  }

  public void reset() {
    _docKeys.clear();
  }

  /**
   * Returns the live list, not a copy, so a later reset also empties it.
   */
  public List<String> getKeyHits() {
    return _docKeys;
  }
}
