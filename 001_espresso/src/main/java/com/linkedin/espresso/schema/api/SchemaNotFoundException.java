/*
 * Reports a missing schema as a failed condition with result FAIL_NO_SUCH_ROW, taking only a
 * message.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.ConditionFailedException;
import com.linkedin.espresso.common.api.OperationResult;

public class SchemaNotFoundException extends ConditionFailedException
{

  public SchemaNotFoundException(String message)
  {
    super(message, OperationResult.FAIL_NO_SUCH_ROW);
  }

}
