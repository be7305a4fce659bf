/*
 * Builds and checks If-Match conditions, comparing a stored row's etag with the header value; "*"
 * matches any row that has an etag.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;

public class IfMatchCondition extends Condition{

  private IfMatchCondition(String name, String operator, String value)
  {
    super(name, operator, value, "If-Match");
  }

  public static Condition generateCondition(String condition)
  {
    if (condition != null)
    {
      // A null header produces no condition at all.
      return new IfMatchCondition("etag", "=", condition);
    }

    return null;
  }

  /** a wildcard If-Match is met by any stored row, so a statement leaves it out of its WHERE clause */
  public static boolean isWildcard(Condition condition)
  {
    return "If-Match".equals(condition.getType()) && "*".equals(condition.getValue());
  }

  @Override
  public OperationResult validateCondition(Resource mysqlResponse)
  {
    OperationResult result = OperationResult.FAIL_IF_MATCH;
    String etag = mysqlResponse.getEtag();
    // A row with a null etag fails even against a wildcard. Value "*" with etag "abc" gives
    // SUCCESS, and value "abc" with etag "abd" gives FAIL_IF_MATCH.
    if (etag != null && (isWildcard(this) || etag.equals(getValue())))
    {
      return OperationResult.SUCCESS;
    }
    return result;
  }
}
