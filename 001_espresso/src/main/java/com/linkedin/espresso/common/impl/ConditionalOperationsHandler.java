package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the conditional HTTP headers of a request (If-Match, If-None-Match, If-Modified-Since,
 * If-Unmodified-Since) into {@link Condition}s, and checks them against the current resource.
 */
public class ConditionalOperationsHandler
{
  private ConditionalOperationsHandler()
  {
  }

  /**
   * @return the conditions of the request's headers, or null if it has none (the stores read null as
   *         "unconditional")
   * @throws InvalidEspressoRequestException if a date header cannot be parsed
   */
  public static List<Condition> generateConditions(DefaultEspressoRequest request)
      throws InvalidEspressoRequestException
  {
    List<Condition> conditions = new ArrayList<Condition>(4);
    addCondition(conditions, IfMatchCondition.generateCondition(request.getCondition("If-Match")));
    String ifNoneMatch = request.getCondition("If-None-Match");
    if (ifNoneMatch != null)
    {
      // a list of etags: none of them may match
      for (String etag : ifNoneMatch.split(","))
      {
        addCondition(conditions, IfNoneMatchCondition.generateCondition(etag.trim()));
      }
    }
    addCondition(conditions, IfModifiedSinceCondition.generateCondition(request.getCondition("If-Modified-Since")));
    addCondition(conditions, IfUnmodifiedSinceCondition.generateCondition(request.getCondition("If-Unmodified-Since")));
    return conditions.isEmpty() ? null : conditions;
  }

  /**
   * @return SUCCESS if the resource meets every condition, else the failure of the first one it does not meet
   */
  public static OperationResult validate(Resource current, List<Condition> conditions)
  {
    if (conditions != null)
    {
      for (Condition condition : conditions)
      {
        OperationResult result = condition.validateCondition(current);
        if (result != OperationResult.SUCCESS)
        {
          return result;
        }
      }
    }
    return OperationResult.SUCCESS;
  }

  private static void addCondition(List<Condition> conditions, Condition condition)
  {
    if (condition != null)
    {
      conditions.add(condition);
    }
  }
}
