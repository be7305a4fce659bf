/*
 * Callback that start invokes with the registrar so schemas can be registered.
 */
package com.linkedin.espresso.schema;

public interface RegisterDelegate
{
  void register(DocumentSchemaAutoRegistrar registrar);
}
