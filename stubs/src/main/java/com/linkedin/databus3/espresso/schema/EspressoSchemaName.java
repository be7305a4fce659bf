/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus3.espresso.schema;

import com.linkedin.databus2.core.DatabusException;

/** The name of an Espresso source, "<db>.<table>". */
public class EspressoSchemaName
{
  private final String _dbName;
  private final String _tableName;

  private EspressoSchemaName(String dbName, String tableName)
  {
    _dbName = dbName;
    _tableName = tableName;
  }

  public static EspressoSchemaName create(String logicalSourceName) throws DatabusException
  {
    int dot = logicalSourceName == null ? -1 : logicalSourceName.indexOf('.');
    if (dot <= 0 || dot == logicalSourceName.length() - 1)
    {
      throw new DatabusException("not an Espresso source name <db>.<table>: " + logicalSourceName);
    }
    return new EspressoSchemaName(logicalSourceName.substring(0, dot), logicalSourceName.substring(dot + 1));
  }

  public String getDbName()
  {
    return _dbName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  @Override
  public String toString()
  {
    return _dbName + "." + _tableName;
  }
}
