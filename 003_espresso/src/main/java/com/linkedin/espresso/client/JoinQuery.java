/*
 * Builds the request parameters for an equi-join across one or more per-table queries. The Builder
 * collects (table, query) pairs in the order they are added and rejects null values and an empty
 * list. It then hands the list to the private constructor, which renders each pair as
 * <table:<escapedQuery>> and joins them into one string. That string is stored under "query", next
 * to a fixed "queryProcessor" value.
 */
package com.linkedin.espresso.client;

import com.linkedin.espresso.pub.operations.Query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class JoinQuery implements Query
{
  private static final String LEFT_DELIM = "<";
  private static final String RIGHT_DELIM = ">";
  private static final String SEPARATOR = ":";
  private static final String JOIN_NAME = "EQUI_JOIN";

  private final Map<String, String> _requestParameters = new HashMap<String, String>();

  private JoinQuery(List<TableQuery> tableQueries)
  {
    StringBuilder sb = new StringBuilder();
    Iterator<TableQuery> iter = tableQueries.iterator();

    while (iter.hasNext())
    {
      TableQuery tq = iter.next();

      // Each query is escaped so that any delimiters inside it cannot close the brackets early.
      // For example, table "t" with query "a>b" renders as <t:<a\>b>>.
      sb.append(LEFT_DELIM).
         append(tq.getTable()).append(SEPARATOR).
         append(LEFT_DELIM).append(escapeQuery(tq.getQuery())).append(RIGHT_DELIM).
         append(RIGHT_DELIM);

      // The separator goes only between entries. Two queries give <t1:<q1>>EQUI_JOIN<t2:<q2>>, and
      // one query gives no separator.
      if (iter.hasNext())
      {
        sb.append(JOIN_NAME);
      }
    }

    _requestParameters.put("query", sb.toString());
    _requestParameters.put("queryProcessor", "joinIndex");
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Returns a Map containing the get parameters for the join query.
   * The following key names are included in the map:
   *
   *  query - String - the joined table queries
   *  queryProcessor - String - "joinIndex"
   *
   * @return The Map of request parameters.
   */
  @Override
  public Map<String, String> getRequestParameters()
  {
    return _requestParameters;
  }

  // Escapes backslashes first, then the delimiters.
  private static String escapeQuery(String query)
  {
    // If the order were reversed, the backslashes just added before delimiters would be doubled
    // again. With this order, "a\<" becomes "a\\\<".
    return query.replace("\\", "\\\\").
                 replace(LEFT_DELIM, "\\" + LEFT_DELIM).
                 replace(RIGHT_DELIM, "\\" + RIGHT_DELIM);

  }

  public static final class Builder
  {
    private final List<TableQuery> _tableQueries  = new LinkedList<TableQuery>();

    private Builder()
    {
    }

    public Builder addQuery(String table, String query)
    {
      if (table == null || query == null)
      {
        throw new IllegalArgumentException("Cannot use \"null\" values for table or query.");
      }

      _tableQueries.add(new TableQuery(table, query));
      return this;
    }

    public JoinQuery build()
    {
      if (_tableQueries.size() == 0)
      {
        throw new IllegalArgumentException("A join query must contain at least one table query.");
      }

      // The constructor reads the list once and keeps only the rendered string, so later addQuery
      // calls do not change a query already built.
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
