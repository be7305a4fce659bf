/*
 * Turns one MySQL binlog row and its table-map event into an Espresso key, a resource, and a JSON
 * view of the document. decodeRow takes the Espresso database and partition number from the MySQL
 * database name and looks up the table schema through the SchemaRetriever. The leading columns
 * become key parts, followed by the timestamp and etag; the document bytes and an optional schema
 * version are read from the end of the row. The matching document schema is then fetched and used
 * to convert the Avro binary bytes to Avro JSON. Schema lookup and blob parsing failures are
 * logged at debug level and are not rethrown.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.impl.event.TableMapEvent;
import com.google.code.or.common.glossary.Column;
import com.google.code.or.common.glossary.Row;
import com.google.code.or.common.glossary.column.BlobColumn;
import com.google.code.or.common.glossary.column.LongLongColumn;
import com.google.code.or.common.glossary.column.ShortColumn;
import com.google.code.or.common.glossary.column.StringColumn;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RowDecoder {

  public static final Logger LOG = Logger.getLogger(RowDecoder.class);

  private SchemaRetriever _retriever;
  /**
   * Matches names such as es_members_7, where group 1 gives "members" and group 2 gives partition
   * 7; the greedy first group keeps inner underscores, so es_a_b_3 gives "a_b" and 3.
   */
  private Pattern _dbNameRegex = Pattern.compile("^es_(.*)_(\\d+)$");

  public static enum Type {
    HTTP, FILE, ZK
  }

  public RowDecoder(SchemaRetriever retriever) {
    this._retriever = retriever;
  }


  /**
   * decodeRow fills _docSchema and _avro after construction, which is why those two fields are not
   * final.
   */
  public static class Result {
    public final TableSchema _tableSchema;
    public final PartitionAwareResourceKey _key;
    public final Resource _resource;
    public DocumentSchema _docSchema;
    public String _avro;

    /**
     * Used for deletes (null row) and truncated rows; the key and resource stay null, so callers
     * must check _resource before using it.
     */
    public Result(TableSchema ts) {
      _tableSchema = ts;
      _key = null;
      _resource = null;
    }

    public Result(TableSchema ts, PartitionAwareResourceKey key, byte[] row, long lastModifiedMs,
                  String etag, int schemaVersion)
    {
      _tableSchema = ts;
      _key = key;
      // The resource is keyed without the partition, which stays available through _key.
      _resource = new Resource(_key.getPartitionUnawareKey(), row, lastModifiedMs, etag, schemaVersion);
    }
  }

  private TableSchema getTableSchema(String database, String table)
    throws EspressoException
  {
    return _retriever.getTableSchema(database, table);
  }

  private DocumentSchema getDocumentSchema(String database, TableSchema tableSchema, Short schemaVersion)
    throws EspressoException
  {
    // A null version means the row had no schema-version column or was a delete, and it selects
    // the latest document schema.
    if (null == schemaVersion) {
      return _retriever.getLatestDocumentSchema(database, tableSchema.getDocumentSchemaName());
    }
    return _retriever.getDocumentSchemaByVersion(database, tableSchema.getDocumentSchemaName(), schemaVersion.shortValue());
  }

  /**
   * Returns null when the table map is null or the database name does not fit es_<db>_<partition>,
   * and also when the table schema lookup throws, because that exception is caught below.
   */
  public Result decodeRow(TableMapEvent table, Row row)
  {
    if (null == table) {
      return null;
    }
    String databaseName = table.getDatabaseName().toString();
    String partitionName = null;
    Matcher m = _dbNameRegex.matcher(databaseName);
    if (m.matches()) {
      partitionName = m.group(1);
    } else {
      LOG.warn("no regex match: " + databaseName);
      return null;
    }
    int partId = Integer.parseInt(m.group(2), 10);
    String tableName = table.getTableName().toString();
    Result result = null;
    try {
      TableSchema tableSchema = getTableSchema(partitionName, tableName);
      Short schemaVersion = null;
      List<String> keyParts = null;

      if (null != row) {
        int numColumns = table.getColumnCount().intValue();
        List<Column> rowColumns = row.getColumns();
        keyParts = new ArrayList<String>(tableSchema.getKeyPartTypes().size());

        ListIterator<Column> iter = rowColumns.listIterator();
        // Consumes one column per key part, in schema order, and stores its string form as that
        // key part.
        for (KeyPartType kpt : tableSchema.getKeyPartTypes()) {
          if (iter.hasNext()) {
            keyParts.add(iter.next().toString());
          } else {
            LOG.warn("Too few columns in binlog data");
            // Returns before the document schema lookup, so _docSchema stays null for this result.
            return new Result(tableSchema);
          }
        }

        // the key columns are followed by timestamp and etag
        Column timestampCol = iter.next();
        Long timestamp = null;
        if (timestampCol instanceof LongLongColumn) {
          timestamp = ((LongLongColumn)timestampCol).getValue();
        } else {
          LOG.warn("Expected bigint for timestamp");
        }

        Column etagCol = iter.next();
        String etag = null;
        if (etagCol instanceof StringColumn) {
          etag = etagCol.toString();
        } else {
          LOG.warn("Expected String column for etags");
        }

        // the remaining columns are read from the end backwards;
        // an optional schemaVersion column comes last
        int pos = numColumns - 1;
        // For columns key, timestamp, etag, blob, varchar, smallint (6 in all), pos starts at 5.
        // The short column supplies the version and pos moves to 4; the varchar supplies bytes and
        // pos moves to 3; the blob at 3 then replaces those bytes.
        Column blobOrDoc = rowColumns.get(pos);

        if (blobOrDoc instanceof ShortColumn) {
          schemaVersion = ((ShortColumn)blobOrDoc).getValue().shortValue();
          blobOrDoc = rowColumns.get(--pos);
        }

        LOG.debug("column=" + blobOrDoc.toString());

        byte[] row_bytes = null;

        // The type array comes from the table map and is indexed by the same position as the row
        // columns.
        if (table.getColumnTypes()[pos] == 15) {
          // mysql varchar native type is MYSQL_TYPE_VARCHAR = 15
          if (blobOrDoc instanceof StringColumn) {
            row_bytes = ((StringColumn)blobOrDoc).getValue();
          }
          blobOrDoc = rowColumns.get(--pos);
        }

        // A blob column, when present, takes precedence over any varchar bytes read above.
        if (blobOrDoc instanceof BlobColumn) {
          row_bytes = ((BlobColumn)blobOrDoc).getValue();
        }
        // A missing timestamp or schema version is stored as 0 in the resource, while the
        // document-schema lookup below still receives the null version.
        result = new Result(tableSchema,
                            new PartitionAwareResourceKey(partitionName, tableName,
                                                          keyParts.toArray(new String[keyParts.size()]),
                                                          tableSchema.getKeyPartTypes().size(),
                                                          partId),
                            row_bytes,
                            (timestamp != null) ? timestamp.longValue() : 0L,
                            etag,
                            (schemaVersion != null) ? (int)schemaVersion.shortValue() : 0);
      } else { // null row is probably a delete
        result = new Result(tableSchema);
      }
      result._docSchema = getDocumentSchema(partitionName, tableSchema, schemaVersion);
      LOG.debug("docSchema=" + result._docSchema);
      // Runs only when the row produced document bytes and a schema was found; deletes and rows
      // without blob or varchar bytes keep _avro null.
      if (null != result._resource && null != result._resource.getValue() && null != result._docSchema) {
        // The same document schema is passed as both writer and reader schema, so the JSON follows
        // the row's stored version.
        byte[] avroBytes = BlobInspector.convert(ContentType.AVRO_BINARY,
                                                 ContentType.AVRO_JSON,
                                                 result._resource.getValue(),
                                                 result._docSchema,
                                                 result._docSchema);
        if (null != avroBytes) {
          result._avro = new String(avroBytes);
        }
      }
    } catch (EspressoException e) {
      // A failure after the Result is built returns that partial result, for example one without
      // _avro, rather than null.
      LOG.debug("EspressoException", e);
    } catch (BlobParsingException e) {
      LOG.debug("BlobParsingException", e);
    }
    return result;
  }
}
