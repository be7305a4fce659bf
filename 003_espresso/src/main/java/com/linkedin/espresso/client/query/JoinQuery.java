package com.linkedin.espresso.client.query;

import com.linkedin.espresso.pub.operations.Query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A JoinQuery represents an Espresso Index/Join Query. The following example shows how to construct a join query to
 * join BookTable on the AuthorTable for Authors whom have written more than 200 pages:
 * <pre>
 * {@code
 *
 *  JoinQuery query =
 *      JoinQuery.builder()
 *          .addQuery("AuthorTable", "Pages > 200")
 *          .addQuery("BookTable", "Name LIKE '*end*'")
 *          .build();
 *
 * }
 * </pre>
 */
@Deprecated
public class JoinQuery implements Query
{
  /**
   * Serialized form of one table query: <Table:<escaped query>>. Consecutive table queries are
   * joined by EQUI_JOIN with no spaces.
   */
  private static final String LEFT_DELIM = "<";
  private static final String RIGHT_DELIM = ">";
  private static final String SEPARATOR = ":";
  private static final String JOIN_NAME = "EQUI_JOIN";
  private final Map<String, String> _requestParameters;

  private JoinQuery(final List<TableQuery> tableQueries)
  {
    // Built once here and returned as-is by getRequestParameters, so every call shares this one
    // map instance.
    _requestParameters = new HashMap<String, String>();

    StringBuilder sb = new StringBuilder();
    Iterator<TableQuery> iter = tableQueries.iterator();
    while (iter.hasNext())
    {
      TableQuery tq = iter.next();
      // Example: the two queries in the class example produce <AuthorTable:<Pages \>
      // 200>>EQUI_JOIN<BookTable:<Name LIKE '*end*'>>. Only the query text is escaped. The table
      // name is written unchanged.
      sb.append(LEFT_DELIM).append(tq.getTable()).append(SEPARATOR).append(LEFT_DELIM)
          .append(escapeQuery(tq.getQuery()))
          .append(RIGHT_DELIM).append(RIGHT_DELIM);
      // EQUI_JOIN goes only between entries, never after the last one. A single table query yields
      // just <Table:<query>>.
      if (iter.hasNext())
      {
        sb.append(JOIN_NAME);
      }
    }
    _requestParameters.put("query", sb.toString());
    _requestParameters.put("queryProcessor", "joinIndex");
  }

  /**
   * Returns a new JoinQuery builder.
   *
   * @return A new JoinQuery builder.
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * @see com.linkedin.espresso.pub.operations.Query#getRequestParameters()
   */
  @Override
  public Map<String, String> getRequestParameters()
  {
    return _requestParameters;
  }

  /**
   * Performs string escaping on a query string.
   *
   * @param query The query to escape.
   * @return The escaped query.
   */
  private static String escapeQuery(final String query)
  {
    // Backslashes must be doubled first. Otherwise the backslashes added before < and > would
    // themselves be doubled. Example: a\b<c becomes a\\b\<c.
    return query.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
  }

  /**
   * Builder class for a JoinQuery.
   */
  public final static class Builder
  {
    private final List<TableQuery> _tableQueries;

    private Builder()
    {
      // build() hands this list to the JoinQuery constructor, which turns it into a string
      // immediately. Queries added afterwards only affect later build() calls.
      _tableQueries = new LinkedList<TableQuery>();
    }

    /**
     * Appends a TableQuery to this JoinQuery. The TableQueries are joined together in the order in which they are
     * added to this Builder.
     *
     * @param table The name of the table to query.
     * @param query The query for the table.
     * @return This JoinQuery Builder.
     */
    public Builder addQuery(final String table, final String query)
    {
      if (table == null || query == null)
      {
        throw new IllegalArgumentException("Cannot use \"null\" values for table or query.");
      }
      _tableQueries.add(new TableQuery(table, query));
      return this;
    }

    /**
     * Returns a new JoinQuery based on the current configuration of this Builder.
     *
     * @return A new JoinQuery based on the current configuration of this Builder.
     */
    public JoinQuery build()
    {
      // An empty list would produce an empty query string, so it is rejected here rather than
      // sent.
      if (_tableQueries.size() == 0)
      {
        throw new IllegalArgumentException("A join query must contain at least one table query.");
      }
      return new JoinQuery(_tableQueries);
    }
  }

  private static class TableQuery
  {
    private final String _table;
    private final String _query;

    TableQuery(String table, String query)
    {
      _table = table;
      _query = query;
    }

    String getTable()
    {
      return _table;
    }

    String getQuery()
    {
      return _query;
    }
  }
}
