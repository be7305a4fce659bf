/*
 * Three choices for a database drop: drop it, truncate its tables, or do nothing.
 */
package com.linkedin.espresso.tools.cluster;

enum DropDbOperation
{
  DROP_DB,
  TRUNCATE_TABLE,
  NONE
}
