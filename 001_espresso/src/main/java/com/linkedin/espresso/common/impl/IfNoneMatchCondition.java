/*
 * Checks an If-None-Match precondition against a stored resource. generateCondition turns a header
 * value into an etag != condition, or null when no header is given. validateCondition returns
 * FAIL_IF_NONE_MATCH on a match, otherwise SUCCESS.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;

public class IfNoneMatchCondition extends Condition
{   
  
    private IfNoneMatchCondition(String name, String operator, String value)
    {
      super(name, operator, value, "If-None-Match");
    }

    public static Condition generateCondition (String condition)
    {
      if (condition != null)
        return new IfNoneMatchCondition("etag", "!=", condition);
      return null;
    }

    public OperationResult validateCondition (Resource mysqlResponse)
    {
      OperationResult result = OperationResult.SUCCESS;
      
      // "*" fails if the resource exists at all
      if (this.getValue().equals("*"))
      {
        // The resource counts as existing when it has an etag or a timestamp above zero, so a null
        // etag with timestamp 0 passes.
        if (mysqlResponse.getEtag() != null || mysqlResponse.getTimestamp() > 0)
            return OperationResult.FAIL_IF_NONE_MATCH;
      }
      else
      {
        // A null etag never equals the non-null value, so it passes.
        if (this.getValue().equals(mysqlResponse.getEtag()))
        {
          result = OperationResult.FAIL_IF_NONE_MATCH;
          return result;
        }
      }
      
      return result;
    }
}
