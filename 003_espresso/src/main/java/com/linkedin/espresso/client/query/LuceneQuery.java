/*
 * Builds a Lucene query string as a tree. Each instance holds one of three forms: a term, a range,
 * or a list of operator-tagged subqueries, and the setters reject mixing forms with
 * UnsupportedOperationException. toString renders the tree recursively, and getRequestParameters
 * sends that text to the lucene query processor.
 */
package com.linkedin.espresso.client.query;

import com.linkedin.espresso.pub.operations.Query;
import com.linkedin.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Class to build lucene queries
 */
public class LuceneQuery implements Query
{
  /**
   * Field name shared by the term and range forms; it stays unset when the instance holds
   * subqueries.
   */
  private String _fieldName;
  private String _fieldValue;
  private Pair<String, String> _fieldRange;

  public enum Operator
  {
    AND, OR
  }

  /**
   * Each entry pairs a subquery with the operator that joins it to the entry before; the first
   * entry's operator is never rendered.
   */
  private final List<Pair<Operator, LuceneQuery>> _queries = new ArrayList<Pair<Operator, LuceneQuery>>();
  
  /* (non-Javadoc)
   * @see com.linkedin.espresso.pub.operations.Query#getRequestParameters()
   */
  @Override
  public Map<String, String> getRequestParameters()
  {
    // Built fresh on each call, so the text always reflects the current tree; an instance with
    // nothing set throws IllegalStateException from toString here.
    Map<String, String> m = new HashMap<String, String>();
    m.put("query", toString());
    m.put("queryProcessor", "lucene");

    return m;
  }

  public LuceneQuery setTermQuery(String fieldName, String fieldValue)
  {
    if (fieldName == null || fieldValue == null)
    {
      throw new IllegalArgumentException();
    }
    
    // A term cannot replace a range or subquery list, but calling setTermQuery twice simply
    // overwrites the first term.
    if (_fieldRange != null || !_queries.isEmpty())
    {
      throw new UnsupportedOperationException();
    }
    
    _fieldName = fieldName;
    _fieldValue = fieldValue;
    
    return this;
  }
  
  public LuceneQuery setRangeQuery(String fieldName, String startValue, String endValue)
  {
    if (fieldName == null || startValue == null || endValue == null)
    {
      throw new IllegalArgumentException();
    }
    
    // Bounds with a space after their first character are rejected, because the bracketed range
    // form has no quoting.
    if (startValue.indexOf(" ") > 0 || endValue.indexOf(" ") > 0)
    {
      throw new IllegalArgumentException();
    }
    
    if (_fieldValue != null || !_queries.isEmpty())
    {
      throw new UnsupportedOperationException();
    }
    
    _fieldName = fieldName;
    _fieldRange = new Pair<String, String>(startValue, endValue);
    
    return this;
  }
  
  public LuceneQuery addSubQuery(LuceneQuery query)
  {
    return addSubQuery(Operator.AND, query);
  }
  
  public LuceneQuery addSubQuery(Operator operator, LuceneQuery query)
  {
    if (operator == null || query == null)
    {
      throw new IllegalArgumentException();
    }
    
    if (_fieldValue != null || _fieldRange != null)
    {
      throw new UnsupportedOperationException();
    } 

    _queries.add(new Pair<Operator, LuceneQuery>(operator, query));
    
    return this;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    if (_fieldValue != null)
    {
      sb.append(_fieldName).append(":");
      
      // A value with a space past its first character is quoted so it stays one phrase, e.g.
      // title:"war and peace".
      if (_fieldValue.indexOf(" ") > 0)
      {
        sb.append("\"").append(_fieldValue).append("\"");
      }
      else
      {
        sb.append(_fieldValue);
      }
    }
    else if (_fieldRange != null)
    {
      sb.append(_fieldName).append(":").append("[").append(_fieldRange.getFirst()).append(" TO ").append(_fieldRange.getSecond()).append("]");
    }
    else if (_queries.isEmpty())
    {
      throw new IllegalStateException();
    }
    else
    {
      // Subqueries render through their own toString, so nesting is recursive; adding a, then OR
      // b, yields (a OR b).
      sb.append("(").append(_queries.get(0).getSecond());
      for (int i = 1; i < _queries.size(); i++)
      {
        sb.append(" ").append(_queries.get(i).getFirst()).append(" ").append(_queries.get(i).getSecond());
      }
      sb.append(")");
    }
    
    return sb.toString();
  }
}
