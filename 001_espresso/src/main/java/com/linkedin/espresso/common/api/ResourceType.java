/*
 * Two kinds of resource: a collection or a fully specified resource.
 */
package com.linkedin.espresso.common.api;

public enum ResourceType {
  COLLECTION,
  FULLY_SPECIFIED_RESOURCE,
}
