package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.ResourceType;
import com.linkedin.espresso.common.impl.IfMatchCondition;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Oracle compliant SQL statements
 * Constructed through JDBC Prepare statements
 *
 *  @see com.linkedin.espresso.common.api.Condition
 */
public final class OracleStatementFactory
{
  private static final String MODULE=OracleStatementFactory.class.getName();
  private static final Logger LOG=Logger.getLogger(MODULE);

  /**
   * Static helpers only; never instantiated.
   */
  private OracleStatementFactory()
  {
  }

  /**
   * Joins the database name and the table name with an underscore. Database "A" and table "B" give
   * "A_B".
   */
  private static String getOracleTableName(TableSchema tableSchema)
  {
    return (tableSchema.getDBName() + "_" + tableSchema.getName());
  }

  /**
   * Generate an Oracle 'UPSERT' Statement. Supports optimistic locking.
   * <p>
   * The time stamp is passed in to the method rather than read from the clock.
   *
   * @param conn            {@link Connection} Jdbc Connection
   * @param tableSchema     {@link TableSchema} Table Schema
   * @param tabletKey       {@link PartitionAwareResourceKey} tablet key
   * @param record          {@code byte[]} Value to insert
   * @param etag            {@code String} Etag for record
   * @param flags           {@link Integer} optional record flags
   * @param rstate          {@code String} rstate for master slave consistency
   * @param expires         {@link Long} cache expiration time
   * @param conditions      {@link List} of request condition for optimistic locking
   * @param currentTime     {@code long} of the txn time
   * @param schemaVersion   {@code int} schema version
   * @return {@link CallableStatement} for the upsert query
   * @exception SQLException if a database exception
   */
  public static CallableStatement generateInsertStatement(Connection conn, TableSchema tableSchema, PartitionAwareResourceKey tabletKey,
                                                   byte[] record, String etag, Integer flags, String rstate, Long expires,
                                                   List<Condition> conditions, long currentTime, int schemaVersion)
          throws SQLException
  {
    // Keyed by condition type, so a repeated type keeps only its last condition. Wildcard
    // conditions are dropped and add no predicate.
    Map<String, Condition> hMap = new HashMap<String, Condition>(4);

    if(conditions != null)
    {
      for(Condition c : conditions)
      {
        if (!IfMatchCondition.isWildcard(c))
        {
          hMap.put(c.getType(), c);
        }
      }
    }

    boolean isError = false;
    String tableName = getOracleTableName(tableSchema);
    List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    List<KeyPartType> primaryKeyPartList = tableSchema.getKeyPartTypes();
    StringBuilder sb = new StringBuilder();

    // Writes all supplied key parts, but never fewer than the schema's non-auto-increment parts.
    // With three schema parts and the last auto-increment, a two-part key gives 2 and a three-part
    // key gives 3.
    int numKeysInInsert = Math.max(tabletKey.getKeyParts().length, tableSchema.isLastKeyPartAutoIncrement() ?
         keyPartList.size() - 1 : keyPartList.size());

    /*
     * Result codes:
     * 1 - Success Inserted
     * 2 - Row exists but no row matched the preconditions
     * 3 - Success updated existing data
     */

    // callable statement to read timestamp and set results
    sb.append("DECLARE\n");
    // Values are bound once into PL/SQL variables, so the INSERT and the fallback UPDATE share
    // them.
    sb.append("  v_ts       LONG;\n" +
            "  v_etag     VARCHAR2(20);\n" +
            "  v_flags    INTEGER;\n" +
            "  v_rstate   VARCHAR(265);\n" +
            "  v_expires  LONG;\n" +
            "  v_value    BLOB;\n" +
            "  v_sv       INTEGER;\n" +
            "  v_result   INTEGER;\n" +
            "BEGIN\n" +
            "  v_ts      := ?;\n" +
            "  v_etag    := ?;\n" +
            "  v_flags   := ?;\n" +
            "  v_rstate  := ?;\n" +
            "  v_expires := ?;\n" +
            "  v_value   := ?;\n" +
            "  v_sv      := ?;\n" +
            "  v_result  := 1;\n" +
            "  BEGIN\n" +
            "    INSERT INTO " + tableName + " (");

    for(int i = 0; i < numKeysInInsert; i++)
    {
      sb.append(primaryKeyPartList.get(i).getName());
      sb.append(",");
    }

    sb.append(" timestamp, etag, flags, rstate, expires, val, schema_version) VALUES (");

    for(int i = 0; i < numKeysInInsert; i++)
    {
      sb.append("?, ");
    }

    sb.append("v_ts, v_etag, v_flags, v_rstate, v_expires, v_value, v_sv");

    // A duplicate key turns the insert into a conditional update of the same row.
    sb.append(");\n" +
            "  EXCEPTION\n" +
            "    WHEN DUP_VAL_ON_INDEX THEN\n" +
            "      v_result := 3;\n" +
            "      UPDATE " + tableName );

    sb.append(" SET timestamp = v_ts, etag = v_etag, flags = v_flags, rstate = v_rstate, expires = v_expires, val = v_value, schema_version = v_sv WHERE (");

    for (int i=0; i < numKeysInInsert; i++)
    {
      sb.append(primaryKeyPartList.get(i).getName());
      sb.append(" = ?");
      if (i < (numKeysInInsert-1))
        sb.append(" AND ");
    }

    // Predicate order here must match the order in which condition values are bound below.
    if(conditions != null)
    {
      if (hMap.containsKey("If-Match"))
        sb.append(" AND etag = ?");
      if (hMap.containsKey("If-None-Match"))
        sb.append(" AND etag != ?");
      if (hMap.containsKey("If-Modified-Since"))
        sb.append(" AND timestamp > ?");
      if (hMap.containsKey("If-Unmodified-Since"))
        sb.append(" AND timestamp < ?");
    }

    // If no row was updated, the row exists but a condition failed, so the result is 2.
    sb.append(");\n" +
            "    IF sql%rowcount = 0 THEN\n" +
            "      v_result := 2;\n" +
            "    END IF;\n" +
            "  END;\n" +
            "  ? := v_result;\n" +
            "END;");

    LOG.debug("Insert Statement = " + sb.toString());

    CallableStatement upsertStmt = null;
    try
    {
      // Parameter order is: seven values, key parts for the INSERT, the same key parts for the
      // UPDATE WHERE, condition values, then the output result. With two key parts and If-Match,
      // the result is parameter 13.
      int i = 1;
      upsertStmt = conn.prepareCall(sb.toString());
      upsertStmt.setLong(i++, currentTime);
      upsertStmt.setString(i++, etag);
      upsertStmt.setObject(i++, flags, Types.INTEGER);
      upsertStmt.setObject(i++, rstate, Types.VARCHAR);
      upsertStmt.setObject(i++, expires, Types.BIGINT);
      upsertStmt.setBytes(i++, record);
      upsertStmt.setInt(i++, schemaVersion);
      try
      {
        i = SQLStatementFactory.setPrimaryKeyValues(upsertStmt, tabletKey, primaryKeyPartList, numKeysInInsert, i);
      } catch (IllegalArgumentException e)
      {
        // On a bad key, the statement is closed in finally before the exception propagates.
        isError = true;
        throw e;
      }
      try
      {
        // This second binding fills the key placeholders in the UPDATE WHERE clause.
        i = SQLStatementFactory.setPrimaryKeyValues(upsertStmt, tabletKey, primaryKeyPartList, numKeysInInsert, i);
      } catch (IllegalArgumentException e)
      {
        isError = true;
        throw e;
      }

      if (hMap.containsKey("If-Match"))
        upsertStmt.setString(i++, hMap.get("If-Match").getValue());
      if (hMap.containsKey("If-None-Match"))
        upsertStmt.setString(i++, hMap.get("If-None-Match").getValue());
      if (hMap.containsKey("If-Modified-Since"))
        upsertStmt.setString(i++, hMap.get("If-Modified-Since").getValue());
      if (hMap.containsKey("If-Unmodified-Since"))
        upsertStmt.setString(i++, hMap.get("If-Unmodified-Since").getValue());

      // i now points at the last placeholder, which receives v_result.
      upsertStmt.registerOutParameter(i, Types.INTEGER);
    } finally {
    if (isError) {
      upsertStmt.close();
    }
  }
    // The statement is returned open; closing it is left to the caller.
    return upsertStmt;
  }

  /**
   * Generate an Oracle 'UPDATE' Statement.
   * <p>
   * The time stamp is passed in to the method rather than read from the clock.
   *
   * @param conn            {@link Connection} Jdbc Connection
   * @param tableSchema     {@link TableSchema} Table Schema
   * @param key             {@link PartitionAwareResourceKey} tablet key
   * @param updateBlob      {@code byte[]} Value to update
   * @param etag            {@link String} ETag for versioning
   * @param flags           {@link Integer} optional flags
   * @param rstate          {@link String} server state
   * @param expires         {@link Long} expire time for Cache
   * @param currentTime     {@code long} txn timestamp
   * @param schemaVersion   {@code int} Schema version
   * @return {@link PreparedStatement} to execute JDBC query
   * @exception SQLException if a database error
   */
  public static PreparedStatement generateUpdateStatement(Connection conn, TableSchema tableSchema, PartitionAwareResourceKey key,
                                                   byte[] updateBlob, String etag, Integer flags, String rstate, Long expires,
                                                   long currentTime, int schemaVersion) throws SQLException
  {
    return SQLStatementFactory.generateUpdateStatement(conn, tableSchema,
            getOracleTableName(tableSchema), "", key, updateBlob, etag, flags, rstate, expires, currentTime, schemaVersion);
  }

  /**
   * Generate a Oracle 'DELETE' Statement for this store request.
   *
   * @param conn        {@link Connection} JDBC connection
   * @param tableSchema {@link TableSchema} Table schema
   * @param request     {@link StoreRequest} Storage request info
   * @param conditions  {@link List} conditions for optimistic locking
   * @return {@link PreparedStatement} to execute JDBC query
   * @exception SQLException if a database error
   */
  public static PreparedStatement generateDeleteStatement(Connection conn, TableSchema tableSchema,
                                                   StoreRequest request, List<Condition> conditions) throws SQLException
  {
    List<StoreRequest> requests = new ArrayList<StoreRequest>();
    requests.add(request);
    // A single delete uses the list form with one request.
    return generateDeleteStatement(conn, tableSchema, requests, conditions);
  }

  public static PreparedStatement generateDeleteStatement(Connection conn, TableSchema tableSchema,
      List<StoreRequest> requests, List<Condition> conditions) throws SQLException
  {
    return SQLStatementFactory.generateDeleteStatement(conn, tableSchema,
            getOracleTableName(tableSchema), "", requests, conditions);
  }

  /**
   * Generate Oracle specific 'GET' Statement
   * <p>
   * Resource Key can be COLLECTION or SCALAR.
   * For collection based resource, results are ordered descending by the first missing keyPart.
   * Count only applicable to collections
   *
   * @param conn      {@link Connection} JDBC connection
   * @param tableSchema {@link TableSchema} Table Schema
   * @param key     {@link PartitionAwareResourceKey} tablet key
   * @param start     {@code int} start of collection offset
   * @param count     {@code int} maximum number of collection elements
   * @param getBlob   Whether to retrieve the blob field
   * @param mode      Transaction Lock mode
   * @return {@link PreparedStatement} for the JDBC query
   * @exception SQLException if a database error
   */
  public static PreparedStatement generateGetStatement(Connection conn, TableSchema tableSchema,
                                                PartitionAwareResourceKey key, int start, int count,
                                                boolean getBlob, StorageEngineJdbcImpl.ReadMode mode)
          throws SQLException
  {
    boolean isError = false;
    StringBuilder sb = new StringBuilder();

    sb.append("SELECT ").append("timestamp")
    .append(", ").append("etag")
            .append(", ").append("schema_version");
    if (getBlob) {
      sb.append(", ").append("val").append(" ");
    }

    List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    // Only the supplied key parts go into the WHERE clause, bound from parameter 1.
    int numKeyParts = key.getKeyParts().length;

    // Collections also return the missing key parts so that each row can be identified.
    if (key.getResourceType().equals(ResourceType.COLLECTION))
    {
      // DocKeyList
      for(int i = 0; i < key.getNumKeyPartsMissing(); i++)
      {
        sb.append(", ").append(keyPartList.get(numKeyParts + i).getName());
      }
    }

    sb.append(" FROM");

  if (key.getResourceType().equals(ResourceType.COLLECTION))
  {
    // The inner query sorts, and the outer wrapper numbers the sorted rows as r_ so paging can
    // filter on them.
    sb.append(" (SELECT rownum r_, tmp.* FROM (SELECT ").append("timestamp")
    .append(", ").append("etag")
            .append(", ").append("schema_version");
    if(getBlob)
    {
      sb.append(", ").append("val").append(" ");
    }

    // DocKeyList
    for(int i = 0; i < key.getNumKeyPartsMissing(); i++)
    {
      sb.append(", ").append(keyPartList.get(numKeyParts + i).getName());
    }

    sb.append(" FROM");
  }

    sb.append(" ").append(getOracleTableName(tableSchema)).append(" WHERE ");

    // PrimaryKeyList
    for(int i = 0; i < numKeyParts; i++)
    {
      KeyPartType keyPart = keyPartList.get(i);
      sb.append(keyPart.getName()).append(" = ?");
      if(i != numKeyParts - 1)
      {
        sb.append(" AND ");
      }
    }

    if (key.getResourceType().equals(ResourceType.COLLECTION))
    {
      // Ordering is descending on the first missing key part only.
      sb.append(" ORDER BY ").append(keyPartList.get(numKeyParts).getName()).append(" DESC) tmp)");

      // A count of zero or less returns all rows. Start 10 with count 5 gives r_ 11 to 15, and a
      // negative start is treated as 0.
      if (count > 0)
      {
        //oracle disallows ">" at rownum. e.g. rownum > 1 will always return 0.
        sb.append(" WHERE r_ >= "). append(start >= 0 ? start + 1 : 1).append(" AND r_ <= ").append(start > 0 ? count + start : count);
      }
    }

    // Both locking modes produce FOR UPDATE. Collection reads are rejected before any lock clause
    // is added.
    if (mode == StorageEngineJdbcImpl.ReadMode.FOR_UPDATE || mode == StorageEngineJdbcImpl.ReadMode.LOCK_IN_SHARE)
    {
      if (key.getResourceType().equals(ResourceType.COLLECTION))
        throw new IllegalArgumentException("Unsupported collection update with locking");

      sb.append(" FOR UPDATE");
    }

    LOG.debug("GET Statement = " + sb.toString());

    PreparedStatement getStmt = null;

    try
    {
      getStmt = conn.prepareStatement(sb.toString());

      try
      {
        // can fail because of wrong key construct
        SQLStatementFactory.setPrimaryKeyValues(getStmt, key, keyPartList, numKeyParts, 1);
      } catch (IllegalArgumentException e)
      {
        isError = true;
        throw e;
      }
    } finally {
    // Closes only when key binding failed. A failed prepareStatement leaves isError false.
    if (isError) {
      getStmt.close();
    }
  }
    return getStmt;
  }

    /**
   * Generate the SQL for the oracle variant of a multi-get query
   *
   * @param conn      {@link Connection} JDBC connection
   * @param tableSchema {@link TableSchema} Table Schema
   * @param requests  {@link StoreRequest} Request info
   * @param getBlob   {@code boolean} whether to retrieve the blob
   * @return {@link PreparedStatement} for sql query execution
   * @exception SQLException if a database error
   */
  public static PreparedStatement generateSinglePartitionMultiGetSQL(Connection conn,
                                        TableSchema tableSchema, List<StoreRequest> requests, boolean getBlob)
          throws SQLException
  {
    return SQLStatementFactory.generateSinglePartitionMultiGetSQL(conn, tableSchema, getOracleTableName(tableSchema), "", requests, getBlob);
  }

}
