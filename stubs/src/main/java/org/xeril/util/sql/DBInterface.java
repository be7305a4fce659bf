// Stand-in for LinkedIn's org.xeril.util.sql.DBInterface (xeril util library, not served by any registry).
package org.xeril.util.sql;

/**
 * What a pool needs to know about a kind of database.
 */
public interface DBInterface
{
  /**
   * @return a cheap query that checks a pooled connection is still alive
   */
  String getValidationQuery();
}
