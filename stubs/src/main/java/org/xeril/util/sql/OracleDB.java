// Stand-in for LinkedIn's org.xeril.util.sql.OracleDB (xeril util library, not served by any registry).
package org.xeril.util.sql;

/**
 * The Oracle database.
 */
public class OracleDB implements DBInterface
{
  @Override
  public String getValidationQuery()
  {
    return "SELECT 1 FROM DUAL";
  }
}
