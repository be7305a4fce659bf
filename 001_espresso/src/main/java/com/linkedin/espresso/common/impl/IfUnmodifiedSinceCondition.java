/*
 * Checks an If-Unmodified-Since precondition. generateCondition parses an HTTP date header into a
 * millisecond timestamp condition, and validateCondition fails any resource stored later than that
 * timestamp.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class IfUnmodifiedSinceCondition extends Condition
{   
  
    private IfUnmodifiedSinceCondition(String name, String operator, String value)
    {
      super (name, operator, value, "If-Unmodified-Since");
    }
    

    
    /**
     * Returns null when the header is absent. An unparseable date becomes
     * InvalidEspressoRequestException, so a bad header rejects the request instead of being
     * ignored.
     */
    public static  Condition generateCondition (String condition) throws InvalidEspressoRequestException
    {
      Date date = null;
      
      if (condition != null)
      {
        try
        {
          date = DateUtils.parseDate(condition);
        }
        catch (DateParseException e)
        {
          throw new InvalidEspressoRequestException("Date header is invalid.", e);
        }
        
        // round up to the last millisecond of the second given in the header
        String timestamp = String.valueOf(date.getTime()+999);

        if (timestamp != null)
          return new IfUnmodifiedSinceCondition("timestamp", "<=", timestamp);
      } 
      return null;
    }

    public OperationResult validateCondition (Resource mysqlResponse)
    {
      OperationResult result = OperationResult.SUCCESS;

      // For example, a header parsed to 1000 ms is stored as 1999. A resource stamped 1500 passes,
      // while one stamped 2000 fails.
      if (mysqlResponse.getTimestamp() > Long.valueOf(this.getValue()))
      {
        return OperationResult.FAIL_IF_UNMODIFIED_SINCE;
      }

      return result;
    }
}
