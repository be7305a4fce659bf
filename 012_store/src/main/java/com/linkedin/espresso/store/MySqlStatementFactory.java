/*
 * Builds MySQL statement text and JDBC prepared statements for a store that keeps each partition
 * of a logical database in its own MySQL database, named es_<db>_<partition>. Table DDL is built
 * from a TableSchema's key parts plus a fixed set of value columns. Reads, conditional upserts and
 * checksum scans build their SQL here; updates, deletes and multi-gets go to SQLStatementFactory
 * with the backtick as the identifier quote. Checksum support is split into text builders and
 * matching binders, so each statement must be bound by the populate method that follows the same
 * key order. Every member is static and no state is shared; returned statements are prepared but
 * never executed, and the caller executes and closes them.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.ResourceType;
import com.linkedin.espresso.common.impl.IfMatchCondition;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public final class MySqlStatementFactory
{
  /**
   * Strict comparison characters for appendWhereClause, which appends "=" after them for the last
   * compared key part, so '<' becomes "<=" and '>' becomes ">=" and both range ends are inclusive.
   */
  private static final char                LESS_THAN_OP             = '<';
  private static final char                GREATER_THAN_OP          = '>';

  private static final String              MODULE                   =
                                                                        com.linkedin.espresso.store.MySqlStatementFactory.class.getName();

  private static final Logger              LOG                      =
                                                                        Logger.getLogger(com.linkedin.espresso.store.MySqlStatementFactory.MODULE);
  /**
   * Unlike the other templates it carries its own semicolon and newline; generateCreateTabletSQL
   * fills it with a fully qualified table name and places it ahead of the create statement.
   */
  private static final String              Primary_Table_Cleanup_String =
                                                                        "drop table if exists %s;\n";
  /**
   * Each of these takes one identifier, which callers wrap in backticks before formatting.
   */
  private static final String              DropDatabaseSql = "drop database if exists %s";
  private static final String              DropTabletSql   = "drop table if exists %s";
  private static final String              CreateDatabaseSql      = "create database if not exists %s";

  /**
   * Leading segment of every per-partition MySQL database name; database "db1" with partition 7
   * becomes es_db1_7.
   */
  private static final String              DB_PREFIX                = "es";
  /**
   * Session-level MySQL settings that turn binary logging off and on for the connection that runs
   * them; callers send them as they are, trailing semicolon included.
   */
  public static final String               DISABLE_BINLOG           = "SET sql_log_bin = 0;";
  public static final String               ENABLE_BINLOG            = "SET sql_log_bin = 1;";
  public static final String               KEY_PART_TMP_PREFIX      = "JOIN_VAR";

  /**
   * Private, so the class is used only through its static methods.
   */
  private MySqlStatementFactory()
  {
  }

  /**
   * Takes the key's database name and partition id and produces the same string getDatabaseName
   * would.
   */
  public static String getDBName(PartitionAwareResourceKey key)
  {
    return MySqlStatementFactory.getDBName(key.getDbName(), key.getPartitionId());
  }

  /**
   * No validation happens here, so a dotted name or a negative partition passes through unchanged,
   * unlike in getFullyQualifiedSqlTableName.
   */
  public static String getDBName(String dbName, int partitionId)
  {
    // build a standard MySQL DB name based on the relation
    return MySqlStatementFactory.DB_PREFIX + "_" + dbName + "_" + partitionId;
  }

  public static String generateCreateDatabase(String databaseName, final int partitionId)
  {
    // The logical name is first mapped to its per-partition database, so ("db1", 2) creates
    // `es_db1_2`.
    final String dbName = MySqlStatementFactory.getDatabaseName(databaseName, partitionId);
    return MySqlStatementFactory.generateCreateDatabase(dbName);
  }

  public static String generateCreateDatabase(String databaseName)
  {
    // Locale.US pins the formatting, and the backticks make MySQL read the whole name as one
    // identifier.
    return new Formatter(new StringBuilder(), Locale.US).format(MySqlStatementFactory.CreateDatabaseSql,
                                                                "`" + databaseName + "`").toString();
  }

  public static String generateDropDatabase(final String databaseName, final int partitionId)
  {
    // Uses the same mapping as generateCreateDatabase, so a create and a drop with the same
    // arguments name the same database.
    final String dbName = MySqlStatementFactory.getDatabaseName(databaseName, partitionId);
    return new Formatter(new StringBuilder(), Locale.US).format(MySqlStatementFactory.DropDatabaseSql, "`" + dbName
        + "`").toString();
  }

  public static String generateDropTablet(final String dbName,
                                          final String tableName,
                                          final int partitionId)
  {
    // The name comes from getFullyQualifiedSqlTableName, so a dotted name or a negative partition
    // throws IllegalArgumentException before any SQL is produced.
    return new Formatter(new StringBuilder(), Locale.US).format(MySqlStatementFactory.DropTabletSql,
                                                                MySqlStatementFactory.getFullyQualifiedSqlTableName(dbName,
                                                                                                             tableName,
                                                                                                             partitionId)).toString();
  }

  /**
   * Returns the SQL statement to create a table for storing state transitions (for a partition).
   */
  public static String generateCreateStateTransitionAuditTable(final String db, final String table)
  {
    // Database and table are quoted separately, so the dot between them stays a qualifier.
    final String tableName = "`" + db +"`.`" + table + "`";

    final StringBuilder sb = new StringBuilder();
    sb.append("create table if not exists " + tableName + " (\n");
    // id and timestamp fill themselves through AUTO_INCREMENT and CURRENT_TIMESTAMP, which is why
    // generateInsertStateTransitionAudit names only the other seven columns.
    sb.append("`id` int not null AUTO_INCREMENT,\n");
    sb.append("`timestamp` timestamp not null default CURRENT_TIMESTAMP,\n");
    sb.append("`database` varchar(100) not null,\n");
    sb.append("`partition` int not null,\n");
    sb.append("`sessionID` varchar(1024),\n");
    sb.append("`fromState` varchar(10) not null,\n");
    sb.append("`toState` varchar(10) not null,\n");
    sb.append("`generation` int not null,\n");
    sb.append("`sequence` int not null,\n");
    sb.append("primary key (`id`)\n");
    sb.append(") engine=innodb;");
    return sb.toString();
  }

  public static String generateInsertStateTransitionAudit(final String auditDB,
                                                          final String auditTable,
                                                          final String dbName,
                                                          final Integer partitionId,
                                                          final String sessionID,
                                                          final String from,
                                                          final String to,
                                                          final int generation,
                                                          final int sequence)
  {
    final String tableName = "`" + auditDB +"`.`" + auditTable + "`";

    final StringBuilder sb = new StringBuilder();
    // Builds a format template first, with quotes around the four string placeholders and bare %d
    // for the numbers; String.format then substitutes the arguments in column order.
    sb.append("INSERT INTO ").append(tableName).append(" (").append("`database`, `partition`, `sessionID`, `fromState`, `toState`,`generation`, `sequence`)").append("values ('%s', %d, '%s', '%s', '%s', %d, %d);");

    return String.format(sb.toString(), dbName, partitionId, sessionID, from, to, generation, sequence);

  }

  public static PreparedStatement getStateTransitionSelectStmt(Connection conn, String auditDB, String auditTable) throws SQLException {
    // Joined with a bare dot and no backticks. Rows come back ascending by the audit timestamp,
    // oldest first.
    final String tableName = auditDB +"." + auditTable;

    final StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM ").append(tableName).append(" ORDER BY `timestamp`");

    PreparedStatement stmt = conn.prepareStatement(sb.toString());

    return stmt;
  }

  /**
   * Returns a create statement with a %s where the table name goes; generateCreateTabletSQL
   * supplies the fully qualified name. Key columns come first in schema order, then the fixed
   * value columns, then the key definitions.
   */
  public static String generateCreateTabletDDLSQLTemplate(final TableSchema tableSchema)
  {
    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();

    final StringBuilder sb = new StringBuilder();

    //TODO: validate the key part name
    switch (tableSchema.getAccessType())
    {
      case KeyValue:
        // The %s stays literal until the later Formatter call fills it.
        sb.append("create table if not exists %s (\n");

        // create the primary key info
        for (final KeyPartType keyPart : keyPartList)
        {
          // Each key part name becomes a backtick-quoted column followed by its SQL type.
          sb.append("`" + keyPart.getName() + "`").append(" ");
          switch (keyPart.getType())
          {
            case INT:
              sb.append(" INT ");
              break;
            case LONG:
              sb.append(" BIGINT ");
              break;
            case STRING:
              // String parts become VARCHAR sized by the schema's maxsize, so maxsize 64 yields
              // VARCHAR(64).
              sb.append(" VARCHAR(").append(keyPart.getMaxsize()).append(")");
              break;
            default:
              // Any other key type aborts the whole template, so no partial DDL is returned.
              throw new RuntimeException("Don't know how to handle type " + keyPart.getType());
          }

          // If the key is auto increment, set the field "AUTO_INCREMENT"
          if (keyPart.isAutoIncrementEnabled())
          {
            // This only flags the column; the key clause below decides which index it leads.
            sb.append(" AUTO_INCREMENT");
          }
          // Every key column is NOT NULL, matching MySQL's rule that primary-key columns hold no
          // NULLs.
          sb.append(" NOT NULL,\n"); // TODO: need to add support for nullable key
                                     // part
        }

        // In create mode each fixed column ends with a comma and a newline, so the key clause can
        // follow directly.
        MySqlStatementFactory.appendEspressoColumnNames(sb, AppendMode.ForCreateStatement);

        // create the primary key index
        if (keyPartList.size() == 1)
        {
          // With one key part, that part alone forms the primary key; an auto-increment column
          // then leads this index, as InnoDB requires.
          sb.append("primary key (`").append(keyPartList.get(0).getName()).append("`)\n");
        }
        else
        {
          // primary key over all key parts, plus a separate key on the last
          // key part if it is auto-increment
          sb.append("PRIMARY KEY (`").append(keyPartList.get(0).getName());
          // Writes the remaining names after part 0, so parts a, b, c give PRIMARY KEY
          // (`a`,`b`,`c`). An empty key list also lands in this branch and throws
          // IndexOutOfBoundsException at get(0).
          for (int i = 1; i < keyPartList.size(); i++)
          {
            final KeyPartType keyPart = keyPartList.get(i);
            sb.append("`,`").append(keyPart.getName());
          }
          sb.append('`').append(')'); // close the parentheses

          // InnoDB needs an auto-increment column to lead some index, and in a composite key the
          // last part does not, so a separate KEY is added; parts a, b with b auto-increment add
          // KEY (`b`).
          if (tableSchema.isLastKeyPartAutoIncrement())
          {
            final KeyPartType lastKeyPart = keyPartList.get(keyPartList.size() - 1);
            // generated like:
            // KEY (`theTypeKey`)
            sb.append(",\nKEY (`")
              .append(lastKeyPart.getName())
              .append("`)\n");
          }
        }
        // Closes the column list opened by "create table ... (".
        sb.append(") engine=innodb;");

        return sb.toString();
      case PubSub:
        // Pub-sub tables ignore the schema's key parts and always get the same two columns on
        // MyISAM.
        sb.append("create table if not exists %s ")
          .append("(_key int unsigned not null, val longblob not null) ")
          .append(" engine=MyISAM");
        return sb.toString();
      default:
        // Any other access type is rejected rather than producing an empty template.
        throw new RuntimeException("Table Access Type " + tableSchema.getAccessType().toString()
            + " not handled");
    }
  }

  /**
   * Selects which form of the fixed value columns appendEspressoColumnNames writes.
   */
  private static enum AppendMode
  {
    ForCreateStatement, ForChecksumStatement
  };

  /**
   * Appends the fixed value columns shared by every key-value table. Create mode writes full
   * column definitions; checksum mode writes only the four names that are hashed, comma separated
   * with no trailing comma.
   */
  private static void appendEspressoColumnNames(final StringBuilder sb,
                                                final AppendMode appendMode)
  {
    switch (appendMode)
    {
      case ForCreateStatement:
        sb.append("`timestamp` bigint not null,\n").append("`etag` varchar(10) not null,\n")
          .append("`flags` bit(32),\n").append("`rstate` varchar(256),\n")
          .append("`expires` bigint,\n").append("`val` longblob,\n")
          .append("`schema_version` smallint not null,\n");
        break;
      case ForChecksumStatement:
        // This order fixes the order in which fields enter CONCAT_WS in the checksum, so changing
        // it changes every computed checksum.
        sb.append("`timestamp`, ").append("`etag`, ").append("`val`, ").append("`schema_version`");
        break;
      default:
        throw new IllegalArgumentException(
                                           "Can only append column names for ForCreateStatement and ForChecksumStatement");

    }
  }

  /**
   * Returns the DDL as an ordered list to run in sequence: an optional drop, then the create.
   */
  public static List<String> generateCreateTabletSQL(final TableSchema tableSchema,
                                                     final int partitionId,
                                                     final boolean deleteExisting)
  {

    // create the ddl template
    final String createTableDDLTemplate = MySqlStatementFactory.generateCreateTabletDDLSQLTemplate(tableSchema);

    final String dbName = tableSchema.getDBName();
    final String tableName = tableSchema.getName();

    // Used only once below, so its buffer holds only the create statement.
    Formatter formatter = new Formatter(new StringBuilder(), Locale.US);

    final List<String> allDDLs = new ArrayList<String>();

    // if instructed, delete the existing primary table
    if (deleteExisting)
    {
      // construct table deletion statement if caller wants to get rid
      // of preexisting table
      final String primaryCleanupDDL = new Formatter(new StringBuilder(), Locale.US).format(MySqlStatementFactory.Primary_Table_Cleanup_String,
               MySqlStatementFactory.getFullyQualifiedSqlTableName(dbName,
                                                                   tableName,
                                                                   partitionId)).toString();

      // Added first so the old table is gone before the create runs; without it, "if not exists"
      // would keep the old table and its layout.
      allDDLs.add(primaryCleanupDDL);
    }

    // generate create statement for primary tables

      final String primaryDDL = formatter.format(createTableDDLTemplate,
                                                 MySqlStatementFactory.getFullyQualifiedSqlTableName(dbName,
                                                                                          tableName,
                                                                                          partitionId)).toString();

      // The create always comes last, so the list has two entries with deleteExisting and one
      // without.
      allDDLs.add(primaryDDL);

    return allDDLs;
  }

  public static String getFullyQualifiedSqlTableName(PartitionAwareResourceKey key)
  {
    // Qualifies the name with the key's partition database and validates the names on the way.
    return MySqlStatementFactory.getFullyQualifiedSqlTableName(key.getDbName(),
                                                               key.getTableName(),
                                                               key.getPartitionId());
  }



  /**
   * Returns the fully qualified name (in the `database`.`table` format) of the primary table
   * for a given partition.
   *
   * @throws IllegalArgumentException if a name contains a period or the partition id is negative
   */
  public static String getFullyQualifiedSqlTableName(final String dbName,
                                                     final String tableName,
                                                     final int partitionId)
                                                         throws IllegalArgumentException
  {
    // names may not contain a period
    final String regexProhibitedCharacters = "\\.";

    // Validate table and DB names (fail fast) before generating fully qualified name
    if(tableName.matches(".*" + regexProhibitedCharacters + ".*"))
    {
      // String.matches must match the whole string, so the pattern wraps the period in .* to find
      // it anywhere; "a.b" is rejected here, before the database name is checked.
      throw new IllegalArgumentException(String.format("Table name '%s' contains unsupported nonalphanumeric characters such as '.'.",
                                                       tableName));
    }
    if(dbName.matches(".*" + regexProhibitedCharacters + ".*"))
    {
      throw new IllegalArgumentException(String.format("Database name '%s' contains unsupported nonalphanumeric characters such as '.'.",
                                                       dbName));
    }
    // Partition 0 is allowed; only negative ids are rejected.
    if(partitionId < 0)
    {
      throw new IllegalArgumentException(String.format("Negative partitionId '%d' not supported.",
                                                       partitionId));
    }


    // generate the SQL resource str
    final String sqlTableName = "`" + MySqlStatementFactory.getDatabaseName(dbName, partitionId) + "`.`" + tableName + "`";
    // For example, ("db1", "t1", 4) returns `es_db1_4`.`t1`.
    return sqlTableName;
  }

  /**
   * Generates the insert upsert statement.
   */
  public static PreparedStatement generateInsertStatement(final Connection conn,
                                                          final TableSchema tableSchema,
                                                          final PartitionAwareResourceKey tabletKey,
                                                          final byte[] record,
                                                          final String etag,
                                                          final Integer flags,
                                                          final String rstate,
                                                          final Long expires,
                                                          final long currentTime,
                                                          final List<Condition> conditions,
                                                          final int schemaVersion)
                                                              throws SQLException
  {
    // Conditions are keyed by type, at most one per type, and a later condition of the same type
    // replaces an earlier one. A null list means an unconditional upsert.
    final Map<String, Condition> hMap = new HashMap<String, Condition>(4);
    if (conditions != null)
    {
      for (Condition c : conditions)
      {
        // Conditions that IfMatchCondition.isWildcard reports are dropped, so they add no
        // predicate to the update.
        if (!IfMatchCondition.isWildcard(c))
        {
          hMap.put(c.getType(), c);
        }
      }
    }


    /*
     * If binding the key values throws IllegalArgumentException,
     * the prepared statement is closed before rethrowing.
     */
    boolean isError = false;
    // Only the table name is used, unqualified, so the statement resolves against the connection's
    // current database.
    final String sqlTableName = tabletKey.getTableName();
    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();

    /**
     * Generate SQL Query and Create a prepared statement
     */
    final StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO `").append(sqlTableName).append("` (");
    final List<KeyPartType> primaryKeyPartList = tableSchema.getKeyPartTypes();

    // when the last key part is auto-increment it may be left out of the insert
    final int numKeysInInsert = Math.max(tabletKey.getKeyParts().length, tableSchema.isLastKeyPartAutoIncrement() ? keyPartList.size() - 1 : keyPartList.size());
    // An auto-increment last part is left out only when the key omits it. With parts a, b, c and c
    // auto-increment, a key holding a, b gives max(2, 2) = 2 and MySQL generates c; a key holding
    // a, b, c gives 3. Without auto-increment the count is at least the full number of parts.
    for (int i = 0; i < numKeysInInsert; i++)
    {
      sb.append("`").append(primaryKeyPartList.get(i).getName()).append("`,");
    }

    // The seven fixed columns are named in the exact order the setters below bind them.
    sb.append("etag, flags, rstate, expires, timestamp, val, schema_version) VALUES(");
    for (int i = 0; i < numKeysInInsert; i++)
    {
      sb.append("?,");
    }
    // Seven placeholders cover the fixed columns. An existing row with the same primary key is
    // updated instead of the insert failing.
    sb.append("?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE ");

    // firstCondition guards the etag assignment and also copies the old etag and timestamp into
    // @etag and @timestamp; condition guards every later column using those copies. MySQL applies
    // the update assignments left to right, so once etag or timestamp is overwritten, a direct
    // column comparison would see the new value and the later columns could disagree with etag.
    final StringBuilder firstCondition = new StringBuilder();
    final StringBuilder condition = new StringBuilder();

    // Predicates are appended in the fixed order If-Match, If-None-Match, If-Modified-Since,
    // If-Unmodified-Since, and the binding loop below follows the same order.
    if (hMap.containsKey("If-Match"))
    {
      firstCondition.append(" (@etag:=etag) = ?");
      condition.append(" @etag = ?");
    }

    if (hMap.containsKey("If-None-Match"))
    {
      // " && " is added only when an earlier predicate exists, so any subset of the four headers
      // joins into one AND expression.
      if (condition.length() > 0)
      {
        condition.append(" && ");
        firstCondition.append(" && ");
      }
      firstCondition.append(" (@etag:= etag) != ?");
      condition.append(" @etag != ?");
    }

    if (hMap.containsKey("If-Modified-Since"))
    {
      if (condition.length() > 0)
      {
        condition.append(" && ");
        firstCondition.append(" && ");
      }
      // The header value is bound later as a string and compared with the bigint timestamp column.
      firstCondition.append(" (@timestamp:= timestamp)  > ?");
      condition.append(" @timestamp > ?");
    }

    if (hMap.containsKey("If-Unmodified-Since"))
    {
      if (condition.length() > 0)
      {
        condition.append(" && ");
        firstCondition.append(" && ");
      }
      firstCondition.append(" (@timestamp:= timestamp) < ?");
      condition.append(" @timestamp < ?");
    }

    // With any condition, every column is wrapped in IF, so a failed check keeps the whole
    // existing row unchanged.
    if (condition.length() > 0)
    {
      // etag comes first so that its IF captures the old values before anything is overwritten.
      sb.append("etag= IF(" + firstCondition + ", ?, etag)");
      sb.append(", flags = IF(" + condition + ", ?, flags)");
      sb.append(", rstate = IF(" + condition + ", ?, rstate)");
      sb.append(", expires = IF(" + condition + ", ?, expires)");
      sb.append(", timestamp = IF(" + condition + ", ?, timestamp)");
      sb.append(", val = IF(" + condition + ", ?, val)");
      sb.append(", schema_version = IF(" + condition + ", ?, schema_version); ");
    }
    else
    {
      // Without conditions, the existing row is overwritten unconditionally.
      sb.append("etag= ?");
      sb.append(", flags= ?");
      sb.append(", rstate= ?");
      sb.append(", expires= ?");
      sb.append(", timestamp = ?");
      sb.append(", val = ?");
      sb.append(", schema_version = ?; ");
    }

    String sqlQuery = sb.toString();
    MySqlStatementFactory.LOG.debug("Generated sql: " + sqlQuery);

    PreparedStatement upsertStmt = null;

    try
    {
      int i = 0;

      // Generated keys are requested so the caller can read a value MySQL assigned to an
      // auto-increment key part.
      upsertStmt = conn.prepareStatement(sqlQuery, Statement.RETURN_GENERATED_KEYS);

      // bind primary key fields.
      try
      {
        // Binds the key values starting at parameter 1 and returns the next free index, from which
        // the fixed columns continue.
        i =
            SQLStatementFactory.setPrimaryKeyValues(upsertStmt,
                                                    tabletKey,
                                                    primaryKeyPartList,
                                                    numKeysInInsert,
                                                    1);
      }
      catch (IllegalArgumentException e)
      {

        // Marks the failure so the finally block closes the prepared statement before the
        // exception leaves.
        isError = true;
        throw e;
      }

      upsertStmt.setString(i++, etag);
      // Nullable wrapper arguments go through setObject with an explicit SQL type, where a
      // primitive setter would need unboxing.
      upsertStmt.setObject(i++, flags, Types.INTEGER);
      upsertStmt.setObject(i++, rstate, Types.VARCHAR);
      upsertStmt.setObject(i++, expires, Types.BIGINT);
      upsertStmt.setLong(i++, currentTime);
      upsertStmt.setBytes(i++, record);
      upsertStmt.setInt(i++, schemaVersion);

      // if-else to set conditional parameters.
      // should be 7 conditional fields set, 7 is the # of expressions
      // in the UPDATE clause that MySQL evaluates the conditional fields against
      for (int fieldIndex = 0; fieldIndex < 7; fieldIndex++)
      {
        // Each pass binds one IF: first its predicate values in the order they were appended, then
        // that column's new value. With If-Match only and two key parts there are 2 key + 7 insert
        // + 7 × (1 + 1) = 23 placeholders; with no conditions there are 2 + 7 + 7 = 16.
        if (hMap.containsKey("If-Match"))
        {
          upsertStmt.setString(i++, hMap.get("If-Match").getValue());
        }

        if (hMap.containsKey("If-None-Match"))
        {
          upsertStmt.setString(i++, hMap.get("If-None-Match").getValue());
        }

        if (hMap.containsKey("If-Modified-Since"))
        {
          upsertStmt.setString(i++, hMap.get("If-Modified-Since").getValue());
        }

        if (hMap.containsKey("If-Unmodified-Since"))
        {
          upsertStmt.setString(i++, hMap.get("If-Unmodified-Since").getValue());
        }

        // fieldIndex 0 to 6 follows the UPDATE clause order: etag, flags, rstate, expires,
        // timestamp, val, schema_version.
        if (fieldIndex == 0)
          upsertStmt.setString(i++, etag);
        else if (fieldIndex == 1)
          upsertStmt.setObject(i++, flags, Types.INTEGER);
        else if (fieldIndex == 2)
          upsertStmt.setObject(i++, rstate, Types.VARCHAR);
        else if (fieldIndex == 3)
          upsertStmt.setObject(i++, expires, Types.BIGINT);
        else if (fieldIndex == 4)
          upsertStmt.setLong(i++, currentTime);
        else if (fieldIndex == 5)
          upsertStmt.setBytes(i++, record);
        else if (fieldIndex == 6)
          upsertStmt.setInt(i++, schemaVersion);

      }
    }
    finally
    {
      // Only the key-binding failure closes the statement here; on success the caller owns the
      // returned statement and must close it.
      if (isError)
      {
        upsertStmt.close();
      }
    }

    return upsertStmt;
  }


  public static PreparedStatement generateUpdateStatement(final Connection conn,
                                                          final TableSchema tableSchema,
                                                          final PartitionAwareResourceKey key,
                                                          final byte[] updateBlob,
                                                          final String etag,
                                                          final Integer flags,
                                                          final String rstate,
                                                          final Long expires,
                                                          final long currentTime,
                                                          final int schemaVersion)
                                                              throws SQLException
  {
    // Passes the schema's table name and the MySQL backtick quote, so the shared builder emits
    // MySQL-quoted SQL.
    return SQLStatementFactory.generateUpdateStatement(conn,
                                                       tableSchema,
                                                       tableSchema.getName(),
                                                       "`",
                                                       key,
                                                       updateBlob,
                                                       etag,
                                                       flags,
                                                       rstate,
                                                       expires,
                                                       currentTime,
                                                       schemaVersion);
  }

  public static PreparedStatement generateDeleteStatement(Connection conn,
                                                          TableSchema tableSchema,
                                                          StoreRequest request,
                                                          List<Condition> conditions) throws SQLException
  {
    // A single request goes through the list form as a one-element batch.
    List<StoreRequest> keys = new ArrayList<StoreRequest>();
    keys.add(request);
    return generateDeleteStatement(conn, tableSchema, keys, conditions);
  }


  public static PreparedStatement generateDeleteStatement(final Connection conn,
                                                          final TableSchema tableSchema,
                                                          final List<StoreRequest> requests,
                                                          final List<Condition> conditions)
                                                              throws SQLException
  {
    // Uses the same quoting arguments as generateUpdateStatement.
    return SQLStatementFactory.generateDeleteStatement(conn,
                                                       tableSchema,
                                                       tableSchema.getName(),
                                                       "`",
                                                       requests,
                                                       conditions);
  }

  /**
   * Generates the sql statement that computes the checksum and row count of a range of entries
   * specified by startKey and endKey.
   *
   * E.g. for a single key part:
   * <p>
   * <code>
   * SELECT COALESCE(LOWER(CONV(BIT_XOR(CAST(CRC32(CONCAT_WS('#', `k`, `timestamp`, `etag`, `val`, `schema_version`, CONCAT(ISNULL(`val`)))) AS UNSIGNED)), 10, 10)), 0) AS `checksum`,
   *        COUNT(*) AS `nrows`, "startKeyUri" AS `start_key`
   *   FROM (SELECT `k`, `timestamp`, `etag`, `val`, `schema_version` FROM `table`
   *         FORCE INDEX (`PRIMARY`)
   *         WHERE `k` >= ? and `k` <= ?
   *         ORDER BY NULL
   *         LOCK IN SHARE MODE) TMP
   * </code>
   * </p>
   * @throws IllegalArgumentException if the start key has no key parts
   */
  public static String generateComputeChecksumStatement(final TableSchema tableSchema,
                                                        final PartitionAwareResourceKey startKey,
                                                        final PartitionAwareResourceKey endKey)
                                                            throws IllegalArgumentException
  {
    final StringBuilder sb = new StringBuilder();

    // Only the start key is checked here; the end key's part count is checked when its values are
    // bound in populateChecksumStatement.
    if (startKey.getKeyParts().length < 1)
    {
      throw new IllegalArgumentException("At least one keypart needs to be specified");
    }

    // Each row's key columns and value fields are joined with '#', hashed with CRC32 and folded
    // with BIT_XOR. XOR ignores row order, so equal sets of rows give equal checksums however they
    // are scanned. CONV(..., 10, 10) and LOWER turn the number into text, and COALESCE yields 0
    // when the aggregate is NULL.
    sb.append("SELECT COALESCE(LOWER(CONV(BIT_XOR(CAST(CRC32(CONCAT_WS('#', ");

    // concatenate key list with val and schemaversion
    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    // Key columns come first, then timestamp, etag, val and schema_version. The ISNULL flag
    // appended next is needed because CONCAT_WS skips NULL arguments, so a row with a NULL val
    // would otherwise hash as if that field were absent.
    MySqlStatementFactory.appendAllChecksumColumnNames(sb, keyPartList); // ", "

    // CONCAT(ISNULL(`val`)))) AS UNSIGNED)), 10, 10)), 0) AS `checksum`
    sb.append(", CONCAT(ISNULL(`")
      .append("val")
      .append("`)))) AS UNSIGNED)), 10, 10)), 0) AS `")
      .append("checksum")
      .append('`');

    // number of rows and then the start key
    sb.append(", COUNT(*) AS `")
      .append("nrows")
      .append("`, \"")
      .append(startKey.toUri())
      .append("\" AS `")
      .append("start_key")
      .append("`");

    // The inner select reads exactly the columns that are hashed outside.
    sb.append(" FROM (SELECT ");
    MySqlStatementFactory.appendAllChecksumColumnNames(sb, keyPartList);

    // The table name is unqualified and resolves against the connection's current database.
    sb.append(" FROM `" + startKey.getTableName());
    // FORCE INDEX makes MySQL walk the primary key for the range rather than choose another plan.
    sb.append("` FORCE INDEX (`PRIMARY`) WHERE ");

    // Start-key bounds come first, then end-key bounds; populateGenerateChecksumStatement binds in
    // that order.
    appendWhereClauseForChecksum(startKey, endKey, sb, keyPartList);

    // No sort is needed, because the XOR result does not depend on row order.
    sb.append(" ORDER BY NULL");
    // Shared locks keep the scanned rows from changing under concurrent writes while the checksum
    // is computed.
    sb.append(" LOCK IN SHARE MODE) TMP");

    MySqlStatementFactory.LOG.debug("Generated sql: " + sb);

    return sb.toString();
  }

  /**
   * Binds a statement from generateLastChecksumKeyStatement in this order: start-key values, then
   * end-key values when endKey is non-null, then maxRows as the LIMIT offset.
   */
  public static void populateLastChecksumKey(PreparedStatement stmt,
                                             TableSchema tableSchema,
                                             PartitionAwareResourceKey startKey,
                                             PartitionAwareResourceKey endKey,
                                             int maxRows) throws SQLException, IllegalArgumentException
  {
    int position = 1;
    position = populateChecksumStatement(stmt, tableSchema, startKey, position);
    if ( endKey != null)
    {
      position = populateChecksumStatement(stmt, tableSchema, endKey, position);
    }

    // maxRows becomes the offset in LIMIT ?,1, so the row returned is the one maxRows rows past
    // the first match.
    stmt.setInt(position++, maxRows);
  }

  /**
   * Binds the text from generateComputeChecksumStatement. The end key is bound only when non-null,
   * matching the null check in appendWhereClauseForChecksum.
   */
  public static void populateGenerateChecksumStatement(PreparedStatement stmt,
                                                       TableSchema tableSchema,
                                                       PartitionAwareResourceKey startKey,
                                                       PartitionAwareResourceKey endKey) throws SQLException, IllegalArgumentException
  {
    int position = 1;
    position = populateChecksumStatement(stmt, tableSchema, startKey, position);
    if ( endKey != null)
    {
      populateChecksumStatement(stmt, tableSchema, endKey, position);
    }
  }

  /**
   * Binds one key's values in the order appendWhereClause writes placeholders and returns the next
   * free index, so a second key continues after the first.
   */
  private static int populateChecksumStatement(PreparedStatement stmt,
                                               TableSchema tableSchema,
                                               PartitionAwareResourceKey key,
                                               int position) throws SQLException
  {
    // A key with no parts is rejected here; this is the only check an end key gets.
    if (key.getKeyParts().length < 1)
    {
      throw new IllegalArgumentException("At least one keypart needs to be specified");
    }

    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    // Table keys that look like this [a, b, c]
    // The query is constructed like:
    // WHERE (a > aVal) OR (a = aVal AND b >= bVal) OR (a = aVal AND b = bVal AND c >= cVal)
    if (key.getKeyParts().length == 1)
    {
      // A one-part key has a single placeholder, from "`a` >= ?" or "`a` <= ?".
      SQLStatementFactory.setKeyPartValue(stmt,
                                          position++,
                                          key.getKeyParts()[0],
                                          keyPartList.get(0).getType());
    }
    else
    {
      SQLStatementFactory.setKeyPartValue(stmt,
                                          position++,
                                          key.getKeyParts()[0],
                                          keyPartList.get(0).getType());
      // For part i, the leading parts 0 to i-1 are bound again for the equality tests, then part i
      // itself. Key (1, 5, 9) binds 1, then 1, 5, then 1, 5, 9, which is six values for the six
      // placeholders in ((a > ?) OR ((a = ?) AND (b >= ?)) OR ((a = ?) AND (b = ?) AND (c >= ?))).
      for (int i = 1; i < key.getKeyParts().length; i++)
      {
        for (int j = 0; j < i; j++)
        {
          SQLStatementFactory.setKeyPartValue(stmt,
                                              position++,
                                              key.getKeyParts()[j],
                                              keyPartList.get(j).getType());
        }
        SQLStatementFactory.setKeyPartValue(stmt,
                                            position++,
                                            key.getKeyParts()[i],
                                            keyPartList.get(i).getType());
      }
    }

    // Next free parameter index, after the last value bound.
    return position;
  }



  // sets up the where clause so we can do a range scan
  private static void appendWhereClauseForChecksum(PartitionAwareResourceKey startKey,
                                                   PartitionAwareResourceKey endKey,
                                                   StringBuilder sb,
                                                   List<KeyPartType> keyPartList)
  {
    // Writes the start-key bound, and the end-key bound only when endKey is non-null, joined by
    // "and" so the range is closed at both ends.
    appendWhereClause(startKey, GREATER_THAN_OP, sb, keyPartList);

    if ( endKey != null)
    {
      sb.append(" and ");
      appendWhereClause(endKey, LESS_THAN_OP, sb, keyPartList);
    }
  }


  private static void appendWhereClause(PartitionAwareResourceKey key,
                                        char operator,
                                        StringBuilder sb,
                                        List<KeyPartType> keyPartList)
  {
    // Only the two class constants are valid; this check runs only when assertions are enabled.
    assert ((operator == GREATER_THAN_OP || operator == LESS_THAN_OP)) : "The operator should always be < or >. It is " + operator;
    // Table keys that look like this [a, b, c]
    // The query is constructed like:
    // ((a > ?) OR ((a = ?) AND (b >= ?)) OR ((a = ?) AND (b = ?) AND (c >= ?)))
    if (key.getKeyParts().length == 1)
    {
      // A one-part key yields a single comparison such as `a` >= ?. A key with fewer parts than
      // the table bounds only that prefix, so start key (1) covers every row with a >= 1.
      sb.append("`").append(keyPartList.get(0).getName()).append("` ").append(operator).append("= ?");
    }
    else
    {
      sb.append("(");
      // The first part compares strictly; rows equal on it are covered by the disjuncts below.
      sb.append("(`").append(keyPartList.get(0).getName()).append("` ").append(operator).append(" ?").append(") OR ");
      // Each further part i adds a disjunct that fixes parts 0 to i-1 and compares part i
      // inclusively, giving a lexicographic bound over the key's parts.
      for (int i = 1; i < key.getKeyParts().length; i++)
      {
        if (i > 1)
        {
          sb.append(" OR ");
        }
        sb.append("(");
        for (int j = 0; j < i; j++)
        {
          sb.append("(`").append(keyPartList.get(j).getName()).append("` = ?").append(") AND ");
        }
        sb.append("(`").append(keyPartList.get(i).getName()).append("` ").append(operator).append("= ?")
          .append("))");
      }
      // Closes the outer parenthesis so the OR group binds as a unit next to " and ".
      sb.append(")");
    }
  }

  // generates a query that looks like
  // SELECT `a`, `b` FROM `table`
  // FORCE INDEX (`PRIMARY`)
  // WHERE ((`a` > ?) OR ((`a` = ?) AND (`b` >=
  // ?)))
  // LIMIT ?,1
  public static String generateLastChecksumKeyStatement(final TableSchema tableSchema,
                                                        final PartitionAwareResourceKey startKey) throws IllegalArgumentException
  {
    final StringBuilder sb = new StringBuilder();

    // Rejects a start key with no parts before any text is built.
    if (startKey.getKeyParts().length < 1)
    {
      throw new IllegalArgumentException("At least one keypart needs to be specified");
    }

    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();
    sb.append("SELECT ");
    // Selects only the key columns, so the returned row is a key that can start or end the next
    // range.
    MySqlStatementFactory.appendKeyNames(sb, keyPartList);

    sb.append(" FROM `" + startKey.getTableName());
    sb.append("` FORCE INDEX (`PRIMARY`) WHERE ");

    // Passes null for endKey so only the start bound is written; populateLastChecksumKey must then
    // be called with a null endKey for the placeholders to line up.
    appendWhereClauseForChecksum(startKey, null, sb, keyPartList);

    // LIMIT offset,1 returns at most one row, the one at the offset given by maxRows, and no row
    // when fewer rows match.
    sb.append(" LIMIT ?,1");

    return sb.toString();
  }

  /**
   * Writes the key columns and then the checksum value columns. It is used both for hashing and
   * for the inner select, so the two lists always match.
   */
  private static void appendAllChecksumColumnNames(final StringBuilder sb,
                                                   final List<KeyPartType> keyPartList)
  {

    appendKeyNames(sb, keyPartList);
    sb.append(", ");
    MySqlStatementFactory.appendEspressoColumnNames(sb, AppendMode.ForChecksumStatement);
  }

  private static void appendKeyNames(final StringBuilder sb, final List<KeyPartType> keyPartList)
  {
    for (int i = 0; i < keyPartList.size(); i++)
    {
      final KeyPartType keyPart = keyPartList.get(i);
      sb.append("`" + keyPart.getName() + "`");
      // A comma goes only between names, none after the last.
      if (i < keyPartList.size() - 1)
      {
        sb.append(", ");
      }
    }
  }

  /**
   * getStatement
   *
   * timestamp, etag, schema_version, val-blob, (optional comma separated list of missing key
   * parts)
   *
   */
  public static PreparedStatement generateGetStatement(final Connection conn,
                                                       final TableSchema tableSchema,
                                                       final PartitionAwareResourceKey key,
                                                       int start,
                                                       final int count,
                                                       final boolean getBlob,
                                                       final StorageEngineJdbcImpl.ReadMode mode)
                                                           throws SQLException
  {
    // Set only when key binding fails, so the finally block closes the statement.
    boolean isError = false;
    // add necessary field to select key
    final StringBuilder sb = new StringBuilder();
    // Result columns are timestamp, etag and schema_version, then val when getBlob is set, then
    // any missing key parts; callers reading by position depend on this order.
    sb.append("SELECT ");

    // always select the non-blob data
    sb.append("timestamp").append(", ").append("etag").append(", ").append("schema_version");

    // optionally select the blob data
    if (getBlob)
    {
      sb.append(", ").append("val").append(" ");
    }

    final List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();

    // for collections, also select the missing key parts
    final int numKeyParts = key.getKeyParts().length;
    // For a collection key, the key parts it omits are also selected, so each row's full key is
    // returned.
    if (key.getResourceType().equals(ResourceType.COLLECTION))
    {
      for (int i = 0; i < key.getNumKeyPartsMissing(); i++)
      {
        // Missing parts are the ones right after the given parts; with table parts a, b, c and key
        // (1) missing two, `b` and `c` are selected.
        sb.append(", `").append(keyPartList.get(numKeyParts + i).getName()).append("`");
      }
    }

    // The table name is unqualified, so the query runs against the connection's current database.
    sb.append(" FROM `").append(key.getTableName()).append("` WHERE ");

    // match on the given key parts
    for (int i = 0; i < numKeyParts; i++)
    {
      // Equality on each given part, joined by AND; the placeholders are bound below by
      // setPrimaryKeyValues.
      final KeyPartType keyPart = keyPartList.get(i);
      sb.append("`").append(keyPart.getName()).append("` = ?");
      if (i != numKeyParts - 1)
      {
        sb.append(" AND ");
      }
    }

    if (key.getResourceType().equals(ResourceType.COLLECTION))
    {
      // Collection rows come back sorted descending by the first missing key part.
      sb.append(" ORDER BY `").append(keyPartList.get(numKeyParts).getName()).append("` DESC ");
      // A count of 0 or less means no LIMIT, and a negative start drops the offset: start -1 with
      // count 10 gives LIMIT 10, and start 20 gives LIMIT 20,10.
      if (count > 0)
      {
        sb.append(" LIMIT ");
        if (start >= 0)
        {
          sb.append(start).append(",");
        }
        sb.append(count);
      }
    }


    // Set the lock type
    if (mode == StorageEngineJdbcImpl.ReadMode.FOR_UPDATE)
    {
      // Locking reads of a collection are rejected before anything is prepared.
      if (key.getResourceType().equals(ResourceType.COLLECTION))
      {
        throw new IllegalArgumentException("Unsupported collection update with locking");
      }
      // FOR UPDATE takes exclusive locks on the matched rows until the transaction ends.
      sb.append(" FOR UPDATE");
    }
    else if (mode == StorageEngineJdbcImpl.ReadMode.LOCK_IN_SHARE)
    {
      // Shared locks let other readers continue but block writers on the matched rows.
      sb.append(" LOCK IN SHARE MODE");
    }

    LOG.debug("Get Statement = " + sb.toString());

    // now that the string has been constructed, bind the items using a prepared statement
    // prepared statement bind locations are 1-index based

    PreparedStatement getStmt = null;

    try
    {
      getStmt = conn.prepareStatement(sb.toString());

      try
      {
        // Binds only the given parts, starting at parameter 1.
        SQLStatementFactory.setPrimaryKeyValues(getStmt, key, keyPartList, numKeyParts, 1);
      }
      catch (IllegalArgumentException e)
      {
        isError = true;

        throw e;
      }
    }
    finally
    {
      // On success the caller owns the returned statement and must close it.
      if (isError)
      {
        getStmt.close();
      }
    }

    return getStmt;
  }

  public static PreparedStatement generateSinglePartitionMultiGetSQL(final Connection conn,
                                                                     final TableSchema tableSchema,
                                                                     final List<StoreRequest> requests,
                                                                     final boolean getBlob)
                                                                         throws SQLException
  {
    // Uses the same quoting arguments as the other delegating builders.
    return SQLStatementFactory.generateSinglePartitionMultiGetSQL(conn,
                                                                  tableSchema,
                                                                  tableSchema.getName(),
                                                                  "`",
                                                                  requests,
                                                                  getBlob);
  }

  /**
   * This function gets the watermark values (for the generation ID and the sequence number) for a
   * particular database and a partition ID.
   *
   * @param conn [IN] The JDBC connection object
   * @param dbName [IN] The Espresso DB name
   * @param partitionId [IN] The partition ID
   * @return The PreparedStatement object to be executed
   * @throws SQLException
   */
  public static PreparedStatement generateGetWatermark(final Connection conn,
                                                       final String dbName,
                                                       final int partitionId)
                                                           throws SQLException
  {
    // The functions receive the per-partition database name, so ("db1", 3) binds "es_db1_3".
    final String database = MySqlStatementFactory.getDatabaseName(dbName, partitionId);

    // Both placeholders take the same name, so the single row returned holds generation, then
    // sequence.
    final PreparedStatement stmt =
        conn.prepareStatement("SELECT GET_BINLOG_GEN_ID(?), GET_BINLOG_SEQ_ID(?)");
    stmt.setString(1, database);
    stmt.setString(2, database);
    return stmt;
  }

  public static PreparedStatement generateSetGeneration(final Connection conn,
                                                        final int generation,
                                                        final String dbName,
                                                        final int partitionId)
                                                            throws SQLException
  {
    // Uses the same per-partition mapping as generateGetWatermark.
    final String database = MySqlStatementFactory.getDatabaseName(dbName, partitionId);

    // set the new generation ID
    final PreparedStatement stmt = conn.prepareStatement("SELECT SET_BINLOG_GEN_ID(?, ?)");

    stmt.setString(1, database);
    // The int generation is widened to long for setLong.
    stmt.setLong(2, generation);
    return stmt;
  }

  public static PreparedStatement generateSetSequence(final Connection conn,
                                                      final int sequence,
                                                      final String dbName,
                                                      final int partitionId)
                                                          throws SQLException
  {
    final String database = MySqlStatementFactory.getDatabaseName(dbName, partitionId);

    // set the new sequence number
    final PreparedStatement stmt = conn.prepareStatement("SELECT SET_BINLOG_SEQ_ID(?, ?)");

    // Same binding shape as generateSetGeneration, with the sequence in place of the generation.
    stmt.setString(1, database);
    stmt.setLong(2, sequence);
    return stmt;
  }

  public static PreparedStatement generateSetSCN(final Connection conn,
                                                 final EspressoSCN watermark,
                                                 final String mysqlDbName)
                                                     throws SQLException
  {
    // Unlike the generation and sequence setters, the caller passes the MySQL database name
    // already mapped, and both halves of the watermark are set in one call.
    final PreparedStatement stmt =
        conn.prepareStatement("SELECT SET_BINLOG_GROUP_ID(?, ?, ?)");

    stmt.setString(1, mysqlDbName);
    stmt.setLong(2, watermark.getGeneration());
    stmt.setLong(3, watermark.getSequence());
    return stmt;
  }

  /**
   * Map a given database name and partition ID to a MySQL database
   */
  public static String getDatabaseName(String databaseName, int partitionId)
      throws IllegalArgumentException
  {

    // Gives the same result as getDBName(String, int); no check runs here despite the declared
    // exception.
    return DB_PREFIX + "_" + databaseName + "_" + String.valueOf(partitionId);
  }

  public static PreparedStatement generateDeleteAllStatement(final Connection conn,
                                                             final PartitionAwareResourceKey key,
                                                             final List<Condition> conditions)
      throws SQLException{
    StringBuffer sb = new StringBuffer();
    // Deletes every row of the key's table, with the name resolved against the connection's
    // current database.
    sb.append("DELETE FROM `").append(key.getTableName()).append("`;");
    String sql = sb.toString();
    PreparedStatement stmt = conn.prepareStatement(sql);
    return stmt;

  }

  /**
   * Returns a SQL statement to delete all checksum entries that are older than
   * nDays ago.
   */
  public static PreparedStatement generateDeleteOldChecksumRecordsStatement(final Connection conn,
                                                                            final int nDays)
                                                                                throws SQLException
  {
    // 24L makes the product a long, so a large nDays does not overflow int; nDays 7 subtracts
    // 604,800,000 ms. The cutoff is fixed when the statement is prepared, not when it runs.
    final long nMillis = System.currentTimeMillis() - (nDays * 24L * 3600 * 1000);
    // Deletes rows whose millisecond timestamp is below the cutoff; the value is inlined, so the
    // statement has no placeholders.
    final String sql =
        "DELETE FROM " + "checksum_esp" + " WHERE "
            + "timestamp" + " <  " + nMillis;

    final PreparedStatement pstmt = conn.prepareStatement(sql);
    return pstmt;
  }

  // TODO: this should be obtained by using commit hints supported from mysql
  public static PreparedStatement generateGetCommitSCN(final Connection conn,
                                                       final boolean waitForSlave,
                                                       final int slaveTimeoutSec)
                                                           throws SQLException
  {
    final PreparedStatement stmt =
        conn.prepareStatement("SELECT GET_BINLOG_LAST_ID(?,?)");
    // The boolean is passed as 1 or 0, followed by the timeout in seconds.
    stmt.setInt(1, waitForSlave ? 1 : 0);
    stmt.setInt(2, slaveTimeoutSec);
    return stmt;
  }


  /**
   * Returns LOAD DATA text for a bulk file whose columns must follow the key parts in schema
   * order, then timestamp, etag, a hex-encoded val and schema_version.
   */
  public static String generateBulkLoadStmt(String filePath, Partition partition, TableSchema ts) {
    //all fields must be terminated by tab and newline
    final StringBuilder sb = new StringBuilder();
    // REPLACE makes an incoming row replace an existing row with the same primary key.
    sb.append("LOAD DATA INFILE '%s' REPLACE INTO TABLE ")
      .append(ts.getName())
      .append("(");
    // Key part names are unquoted, each followed by ", ".
    for (KeyPartType k: ts.getKeyPartTypes()) {
      sb.append(k.getName() + ", ");
    }

    // val arrives hex-encoded in @hexVal and UNHEX restores the bytes; parts a, b produce (a, b,
    // timestamp, etag, @hexVal, schema_version).
    sb.append("timestamp, ")
      .append("etag, ")
      .append("@hexVal, ")
      .append("schema_version")
      .append(")")
      .append(" SET ").append("val = UNHEX(@hexVal);");

    // filePath replaces the single %s, which sits inside single quotes.
    return String.format(sb.toString(), filePath);
  }
}
