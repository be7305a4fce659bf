/*
 * Holds a search query with paging, sort specs, a query processor name and an optional Lucene
 * filter, which is the only field that can change later. Every constructor chains to the
 * six-argument one, which fills in the defaults: processor "lucene" and a count threshold of
 * 16184. A count above the threshold turns into COUNT_ALL, and a COUNT_ALL spec always starts at
 * 0.
 */
package com.linkedin.espresso.common.api;

import org.apache.lucene.search.Filter;

public class QuerySpec {
  public static final String DEFAULT_QUERY_PROCESSOR = "lucene";
  public static final int    COUNT_ALL = -1;
  private final static int DEFAULT_THRESHHOLD = 16184;


  private final String    _query;
  private final int       _start;
  private final int       _count;
  private final int       _countThreshhold;
  private final SortSpec[] _sortSpecs;
  private final String _queryProcessor;
  private Filter _queryFilter;

  public QuerySpec(String query,
          int start,
          int count,
          SortSpec[] sortSpecs) {
    this(query, start, count, sortSpecs, DEFAULT_QUERY_PROCESSOR);
  }

  public QuerySpec(String query,
                   int start,
                   int count,
                   SortSpec[] sortSpecs,
                   int countThreshhold) {
    this(query, start, count, sortSpecs, DEFAULT_QUERY_PROCESSOR, countThreshhold);
  }

  public QuerySpec(String query,
                   int start,
                   int count,
                   SortSpec[] sortSpecs,
                   String queryProcessor) {
    this(query, start, count, sortSpecs, queryProcessor, DEFAULT_THRESHHOLD);
  }

  public QuerySpec(String query,
                   int start,
                   int count,
                   SortSpec[] sortSpecs,
                   String queryProcessor,
                   int countThreshhold) {
    _query = query;
    _sortSpecs = sortSpecs;
    // A null processor falls back to the default, so getQueryProcessor never returns null.
    _queryProcessor = queryProcessor == null? DEFAULT_QUERY_PROCESSOR: queryProcessor;
    _queryFilter = null;
    // A negative threshold is clamped to 0.
    _countThreshhold = Math.max(countThreshhold, 0);
    
    // Example: with threshold 100, count 50 is kept and count 200 becomes COUNT_ALL. Any count at
    // or below the threshold is kept as passed, negative values included.
    if (count <= _countThreshhold) {
      _count = count;
    } else {
      _count = COUNT_ALL;
    }    
    // Start is dropped for COUNT_ALL, whether the caller passed -1 or the count went over the
    // threshold.
    if (isCountAll()) {
      _start = 0;
    } else {
      _start = start;
    }
  }

  public String getQuery() {
    return _query;
  }

  public int getStart() {
    return _start;
  }

  public int getCount() {
    return _count;
  }

  public SortSpec[] getSortSpecs() {
    return _sortSpecs;
  }

  /**
   * Gets the query processor (query language) of this spec
   */
  public String getQueryProcessor() {
    return _queryProcessor;
  }

  /**
   * Sets the query filter for this spec
   * @param filter the Filter
   */
  public void setQueryFilter(Filter filter) {
    _queryFilter = filter;
  }

  /**
   * Gets the query filter (if applicable)
   * @return the filter  - null if none.
   */
  public Filter getQueryFilter() {
    return _queryFilter;
  }

  /**
   * Gets the request count threshhold for this QuerySpec
   */
  public int getCountThreshhold() {
    return _countThreshhold;
  }
  
  /**
   * True if this query spec is requesting all documents to be counted
   */
  public boolean isCountAll() {
    return getCount() == COUNT_ALL;
  }

  @Override
  public String toString(){
    // Each sort spec is followed by "; ", so a non-empty list ends with that separator.
    StringBuffer sb = new StringBuffer("[");
    if (_sortSpecs != null) {
      for (SortSpec ss : _sortSpecs) {
        sb.append(ss).append("; ");
      }
    } else {
      // Appending a null String writes the text "null", giving "[null]" when there are no sort
      // specs.
      sb.append((String)null);
    }
    sb.append("]");
    
    return _query + ", " + "start=" + _start +
            ", " + "count=" + _count + ", " +
            "sort=" + sb.toString() + ", " + "processor=" + _queryProcessor;
  }
}
