package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.EspressoSchema;

/**
 * Listener to be notified when V3 schemas change (added or deleted)
 */
public interface SchemaChangeListener
{
  /**
   * Invoked every time a new schema is added or an existing schema is updated
   * @param newSchema: schema that has been added or updated
   */
  void notifySchema(EspressoSchema newSchema);

  /**
   * Invoked every time a schema resource is deleted
   * @param deletedSchema: schema that has been deleted
   */
  void notifyDeleteSchema(EspressoSchema deletedSchema);
  
}
