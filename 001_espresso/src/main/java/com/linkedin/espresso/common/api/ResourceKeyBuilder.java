package com.linkedin.espresso.common.api;

import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ResourceKeyBuilder {

  /**
   * Reads key columns 1..n of the current row in schema key-part order, because JDBC columns are
   * 1-based. A SQL NULL becomes "0" for INT or LONG parts and null for STRING parts.
   */
  public static PartitionAwareResourceKey fromResultSet(DBSchema dbSchema, TableSchema tblSchema, ResultSet rs)
      throws SQLException, InvalidEspressoRequestException {
    //put each return column into a part

    List<KeyPartType> kpTypeList = tblSchema.getKeyPartTypes();

    String[] keyParts = new String[kpTypeList.size()];
    for (int i = 0; i < kpTypeList.size(); i++) {
      KeyPartType kpt = kpTypeList.get(i);
      switch (kpt.getType()) {
        case INT: {
          keyParts[i] = String.valueOf(rs.getInt(i + 1));
          break;
        }
        case LONG: {
          keyParts[i] = String.valueOf(rs.getLong(i + 1));
          break;
        }
        case STRING: {
          keyParts[i] = rs.getString(i + 1);
          break;
        }
        default: {
          throw new InvalidEspressoRequestException("Unknown key part type: " + kpt.getType());
        }
      }
    }
    return fromKeyParts(dbSchema, tblSchema, keyParts);
  }

  public static PartitionAwareResourceKey fromKeyParts(DBSchema dbSchema, TableSchema tblSchema, String... keyParts)
      throws InvalidEspressoRequestException {
    // Copies the parts so the key does not share the caller's varargs array.
    return fromKeyPartsArray(dbSchema, tblSchema, Arrays.copyOf(keyParts, keyParts.length));
  }

  /**
   * Accepts fewer parts than the schema declares, but never more, and at least one part is
   * required. The schema's part count, not keyParts.length, goes into the key, so a partial key
   * still records the table's full arity.
   */
  public static PartitionAwareResourceKey fromKeyPartsArray(DBSchema dbSchema, TableSchema tblSchema, String[] keyParts)
      throws InvalidEspressoRequestException {
    PartitionAwareResourceKey key;
    final String dbName = dbSchema.getName();
    final String tableName = tblSchema.getName();
    try {
      List<KeyPartType> kpTypes = tblSchema.getKeyPartTypes();

      if (kpTypes.size() < keyParts.length) {
        throw new InvalidEspressoRequestException(
            "Key " + StringUtils.join(keyParts, "/") + " contains more parts than specified in the table schema for "
                + dbName + "." + tableName);
      }

      // - the first key part is used to determine the partition the resource maps to
      //   (always as a string key, regardless of its declared type)
      kpTypes.get(0).getType();
      PartitionKey partitionKey = new SimplePartitionKeyImpl(keyParts[0]);

      // The partition comes from the first part alone, so resources sharing that part land in one
      // partition.
      int partitionId = dbSchema.getPartitionManager().getPartitionId(partitionKey);

      // - for other key parts, each must be of the type as specified in the table schema
      // - partition key contains only one part
      for (int i = 1; i < keyParts.length; i++) {
        // Parsing only checks the form, and the part is kept as the original string. For example,
        // "12a" for an INT part ends as InvalidEspressoRequestException.
        if (kpTypes.get(i).getType() == KeyPartType.Type.INT) {
          // int part
          Integer.parseInt(keyParts[i]);
        } else if (kpTypes.get(i).getType() == KeyPartType.Type.LONG) {
          // long part
          Long.parseLong(keyParts[i]);
        }
      }

      // create ResourceKey of the specified part count
      key =
          new PartitionAwareResourceKey(dbName, tableName, keyParts, kpTypes.size(), partitionId);
      return key;
    } catch (NumberFormatException e) {
      throw new InvalidEspressoRequestException("Invalid Key", e);
    }
  }
}
