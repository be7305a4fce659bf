/*
 * Builds JDBC prepared statements that update, delete and multi-get rows of a table whose primary
 * key is made of typed key parts. Column names come from a TableSchema, and identifiers are
 * wrapped in a caller-supplied quote string. Each builder first assembles the SQL text, then
 * prepares it on the given connection and binds parameters in the same order it wrote the
 * placeholders. setPrimaryKeyValues and setKeyPartValue turn string key parts into INT, LONG or
 * STRING bindings. The statement is returned open for the caller to execute and close.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.ResourceType;
import com.linkedin.espresso.common.impl.IfMatchCondition;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public final class SQLStatementFactory
{
  private static final String MODULE = SQLStatementFactory.class.getName();
  private static final Logger LOG = Logger.getLogger(SQLStatementFactory.MODULE);

  /**
   * Only static methods are offered, and the private constructor keeps the class from being
   * instantiated.
   */
  private SQLStatementFactory()
  {
  }

  /** @return index of next free parameter position in stmt */
  public static int setPrimaryKeyValues(PreparedStatement stmt,
                                        PartitionAwareResourceKey key,
                                        List<KeyPartType> keyParts,
                                        int numParts,
                                        int position)
  throws IllegalArgumentException, SQLException
  {
    // Binds key parts 0 to numParts - 1 at consecutive positions starting at position, and returns
    // the next free position; for example, numParts 2 and position 8 bind positions 8 and 9 and
    // return 10. numParts must not exceed either the key's part count or the size of keyParts, and
    // keyParts must be in the same order as the key's parts.
    for (int i = 0; i < numParts; i++)
    {
      String keyStringElement = key.getKeyParts()[i];
      setKeyPartValue(stmt, position++, keyStringElement, keyParts.get(i).getType());
    }
    return position;
  }

  public static void setKeyPartValue(PreparedStatement stmt,
                                     int position,
                                     String keyStringElement,
                                     KeyPartType.Type keyType)
  throws SQLException, IllegalArgumentException
  {
    // Key parts arrive as strings and INT and LONG are parsed, so a non-numeric value throws
    // NumberFormatException. That is an IllegalArgumentException, which the update and delete
    // builders catch so they can close their statement.
    switch (keyType)
    {
      case INT:
        stmt.setInt(position, Integer.parseInt(keyStringElement));
        break;
      case LONG:
        stmt.setLong(position, Long.parseLong(keyStringElement));
        break;
      case STRING:
        stmt.setString(position, keyStringElement);
        break;
      default:
        throw new IllegalArgumentException("Unknown key part type: " + keyType);
    }

  }

  /**
   * Builds an UPDATE that overwrites the metadata columns and the value blob. The WHERE clause has
   * one equality per part the key actually carries, not per schema key part, so a key shorter than
   * the schema matches every row that shares its prefix.
   */
  public static PreparedStatement generateUpdateStatement(Connection conn,
                                                          TableSchema tableSchema,
                                                          String sqlTableName,
                                                          String quote,
                                                          PartitionAwareResourceKey key,
                                                          byte[] updateBlob,
                                                          String etag,
                                                          Integer flags,
                                                          String rstate,
                                                          Long expires,
                                                          long currentTime,
                                                          int schemaVersion
  ) throws SQLException
  {
    boolean isError = false;
    StringBuilder sb = new StringBuilder("UPDATE ");
    sb.append(quote).append(sqlTableName).append(quote);
    // Placeholders 1 to 7 are etag, timestamp, flags, rstate, expires, val and schema_version, in
    // the order they are bound below. The trailing quote opens the first key column's name.
    sb.append(" SET etag=?,timestamp=?,flags=?,rstate=?,expires=?,val=?" + ", schema_version=" +
              "? where ").append(quote);
    int numKeyParts = key.getKeyParts().length;
    List<KeyPartType> keyParts = tableSchema.getKeyPartTypes();
    for (int i = 0; i < numKeyParts; i++)
    {
      KeyPartType keyPart = keyParts.get(i);
      // The first key column's opening quote was already appended with WHERE, so only later
      // columns add " AND " plus their own opening quote.
      if (i != 0)
      {
        sb.append(" AND ").append(quote);
      }
      sb.append(keyPart.getName()).append(quote).append(" = ? ");
    }
    String sqlQuery = sb.toString();
    LOG.debug("Update statement = " + sqlQuery);
    PreparedStatement updateStmt = null;
    try
    {
      updateStmt = conn.prepareStatement(sqlQuery);
      updateStmt.setString(1, etag);
      updateStmt.setLong(2, currentTime);
      // setObject with an explicit SQL type lets a null flags, rstate or expires be bound as a
      // typed SQL NULL.
      updateStmt.setObject(3, flags, Types.INTEGER);
      updateStmt.setObject(4, rstate, Types.VARCHAR);
      updateStmt.setObject(5, expires, Types.BIGINT);
      updateStmt.setBytes(6, updateBlob);
      updateStmt.setInt(7, schemaVersion);

      // Key values follow the seven fixed columns, so binding starts at 8; a two-part key fills 8
      // and 9.
      int count = 8;
      try
      {
        count = setPrimaryKeyValues(updateStmt, key, keyParts, key.getKeyParts().length,
                                    count);
      }
      catch (IllegalArgumentException e)
      {
        // Only a bad key value reaches this path, and it makes the finally block close the
        // prepared statement before the exception propagates.
        isError = true;
        throw e;
      }
    }
    finally
    {
      if (isError)
      {
        updateStmt.close();
      }
    }
    // The caller owns the returned statement and must execute and close it.
    return updateStmt;
  }

  /**
   * Builds one DELETE for requests that differ only in their last used key part. The leading parts
   * are taken from the first request and matched by equality, while each request's last part goes
   * into an IN list. requests must be non-empty, and the leading parts of later requests are never
   * compared with the first key.
   */
  public static PreparedStatement generateDeleteStatement(Connection conn,
                                                          TableSchema tableSchema,
                                                          String sqlTableName,
                                                          String quote,
                                                          List<StoreRequest> requests,
                                                          List<Condition> conditions
  ) throws SQLException
  {
    boolean isError = false;
    PartitionAwareResourceKey firstKey = requests.get(0).getKey();
    StringBuffer sb = new StringBuffer();
    sb.append("DELETE FROM ");
    sb.append(quote).append(sqlTableName).append(quote);
    sb.append(" WHERE ");
    List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    int numKeyParts = keyPartList.size();
    // A COLLECTION key uses only the parts it carries, so the IN list applies to its last given
    // part. For example, schema parts (a, b, c) with a two-part collection key give "a = ? AND b
    // in (?".
    if (firstKey.getResourceType().equals(ResourceType.COLLECTION))
    {
      numKeyParts = firstKey.getKeyParts().length;
    }
    for (int i = 0; i < numKeyParts; i++)
    {
      KeyPartType keyPart = keyPartList.get(i);
      // Every used part except the last is matched with "= ? AND"; the last opens "in (" with the
      // first request's placeholder.
      if (i != numKeyParts - 1)
      {
        sb.append(quote).append(keyPart.getName()).append(quote).append(" = ? AND ");
      }
      else
      {
        sb.append(quote).append(keyPart.getName()).append(quote).append(" in (? ");
      }
    }
    KeyPartType lastKeyPart = keyPartList.get(numKeyParts - 1);
    // Adds one placeholder per additional request, so three requests give "in (? ,? ,? )".
    for (int i = 1; i < requests.size(); i++)
    {
      sb.append(",? ");
    }
    sb.append(")");
    // Wildcard if-match conditions add no clause; the others add name, operator and "?". Binding
    // below applies the same filter in the same order, so the placeholders line up.
    if (conditions != null)
    {
      for (Condition c : conditions)
      {
        if (!IfMatchCondition.isWildcard(c))
        {
          sb.append(" AND ").append(c.getName()).append(c.getOperator()).append("?");
        }
      }
    }
    String sql = sb.toString();
    LOG.debug("Delete statement = " + sql);

    int count = 1;
    PreparedStatement stmt = null;
    try
    {
      stmt = conn.prepareStatement(sql);
      try
      {
        // Binds the first request's leading parts and its last used part, with the same
        // numKeyParts as the SQL text, and returns the next position.
        count = setPrimaryKeyValues(stmt, firstKey, keyPartList, numKeyParts, count);
      }
      catch (IllegalArgumentException e)
      {
        isError = true;
        throw e;
      }
      // Later requests bind only the part at numKeyParts - 1, typed by the last used schema key
      // part, so each of their keys needs at least numKeyParts parts.
      for (int i = 1; i < requests.size(); i++)
      {
        switch (lastKeyPart.getType())
        {
          case INT:
            stmt.setInt(count++,
                        Integer.parseInt(requests.get(i).getKey().getKeyParts()[numKeyParts - 1]));
            break;
          case LONG:
            stmt.setLong(count++,
                         Long.parseLong(requests.get(i).getKey().getKeyParts()[numKeyParts - 1]));
            break;
          case STRING:
            stmt.setString(count++, requests.get(i).getKey().getKeyParts()[numKeyParts - 1]);
            break;
          default:
            // Marks the statement for closing in the finally block before rethrowing.
            isError = true;
            throw new IllegalArgumentException("Unknown key part type: " + lastKeyPart.getType());
        }
      }
      if (conditions != null)
      {
        for (Condition c : conditions)
        {
          if (!IfMatchCondition.isWildcard(c))
          {
            // Condition values are always bound as strings, whatever the column's type.
            stmt.setString(count++, c.getValue());
          }
        }
      }
    }
    finally
    {
      if (isError)
      {
        stmt.close();
      }
    }
    return stmt;
  }

  /**
   * Builds one SELECT for a batch of requests. It returns the key columns, timestamp, etag,
   * schema_version and, if asked, val, with one OR-joined clause per distinct partition key. A
   * null or empty list returns null instead of a statement.
   */
  public static PreparedStatement generateSinglePartitionMultiGetSQL(Connection conn,
                                                                     TableSchema tableSchema,
                                                                     String sqlTableName,
                                                                     String quote,
                                                                     List<StoreRequest> requests,
                                                                     boolean getBlob)
  throws SQLException
  {

    if (requests == null || requests.size() == 0)
    {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    sb.append("SELECT ");
    List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    for (KeyPartType keyPart : keyPartList)
    {
      sb.append(quote).append(keyPart.getName()).append(quote).append(", ");
    }
    sb.append("timestamp").append(", ").append("etag").append(", ").append("schema_version");

    // val is selected only when getBlob is true, so readers of the blob column must ask for it.
    if (getBlob)
    {
      sb.append(", ").append("val").append(" ");
    }
    sb.append(" FROM ").append(quote).append(sqlTableName).append(quote).append(" WHERE ");

    int cnt = 0;
    // Groups requests by partition key; for example, keys (p1, a), (p1, b) and (p2, c) form two
    // groups and so two clauses.
    HashMap<String, List<StoreRequest>> pKeyToRequest = new HashMap<String, List<StoreRequest>>();
    for (StoreRequest request : requests)
    {
      String pKey = request.getKey().getPartitionKey();
      List<StoreRequest> reqList = pKeyToRequest.get(pKey);
      if (reqList == null)
      {
        reqList = new ArrayList<StoreRequest>();
      }
      reqList.add(request);
      pKeyToRequest.put(pKey, reqList);
    }

    // The map is not changed between this pass and the binding pass, so both visit partition keys
    // in the same order and the placeholders match their values.
    for (String pKey : pKeyToRequest.keySet())
    {
      if (cnt++ > 0)
      {
        sb.append(" OR ");
      }
      // The partition key is always compared with the first schema key part.
      KeyPartType pKeyPart = keyPartList.get(0);
      sb.append(quote).append(pKeyPart.getName() + quote + " = ?");

      // With two or more schema key parts, a group with no COLLECTION request also restricts the
      // second part with an IN list. If any request in the group is a COLLECTION get, the group
      // matches its whole partition key. Parts after the second are never constrained.
      if (keyPartList.size() >= 2)
      {
        List<StoreRequest> reqList = pKeyToRequest.get(pKey);
        int nReqs = reqList.size();

        boolean isCollectionGet = false;
        for (StoreRequest r : reqList)
        {
          if (r.getKey().getResourceType().equals(ResourceType.COLLECTION))
          {
            isCollectionGet = true;
            break;
          }
        }

        if (isCollectionGet == false)
        {
          KeyPartType kp;
          int kpIdx = 1;
          kp = keyPartList.get(kpIdx);
          sb.append(" AND ").append(quote).append(kp.getName()).append(quote)
              .append(" IN (");
          // Writes nReqs - 1 separated placeholders and then a closing one, so two requests give
          // "IN (?, ?) ".
          for (int i = 0; i < nReqs - 1; i++)
          {
            sb.append("?, ");
          }
          sb.append("?) ");
        }
      }
    }

    LOG.debug("Multiget statement = " + sb.toString());
    PreparedStatement stmt = conn.prepareStatement(sb.toString());
    cnt = 0;
    // Repeats the grouping and COLLECTION decisions made while building the SQL, so each
    // placeholder gets its value in order.
    for (String pKey : pKeyToRequest.keySet())
    {
      List<StoreRequest> reqList = pKeyToRequest.get(pKey);
      int nReqs = reqList.size();
      cnt++;
      // The partition key and second key parts are bound as strings, whatever their schema type.
      stmt.setString(cnt, pKey);
      if (keyPartList.size() >= 2)
      {
        boolean isCollectionGet = false;
        for (StoreRequest r : reqList)
        {
          if (r.getKey().getResourceType().equals(ResourceType.COLLECTION))
          {
            isCollectionGet = true;
            break;
          }
        }

        if (isCollectionGet == false)
        {
          int kpIdx = 1;
          for (int i = 0; i < nReqs; i++)
          {
            cnt++;
            // Binds key part 1 of each request in the group's insertion order, matching the IN
            // list.
            stmt.setString(cnt, reqList.get(i).getKey().getKeyParts()[kpIdx]);
          }
        }
      }
    }
    return stmt;
  }
}
