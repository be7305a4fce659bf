/*
 * Exposes a database schema's name, version and partition manager.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.PartitionManager;

public interface DBSchema 
{
  String getName();
  int  getVersion();
  PartitionManager getPartitionManager();
}
