// Stand-in for LinkedIn's com.linkedin.data.schema.validation.RequiredMode (pegasus data library).
package com.linkedin.data.schema.validation;

public enum RequiredMode
{
  /** A required field that is absent is set to its default, and is an error if it has none. */
  FIXUP_ABSENT_WITH_DEFAULT
}
