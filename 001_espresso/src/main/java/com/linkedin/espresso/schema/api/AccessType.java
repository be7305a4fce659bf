/*
 * The two access modes, KeyValue and PubSub, that TableSchema.getAccessType can report.
 */
package com.linkedin.espresso.schema.api;

public enum AccessType
{
  KeyValue,
  PubSub
}
