/*
 * Turns an If-Modified-Since HTTP date into a millisecond timestamp condition and checks that a
 * stored row's timestamp is newer than it.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Resource;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class IfModifiedSinceCondition extends Condition {

  private IfModifiedSinceCondition(String name, String operator, String value)
  {
    super(name, operator, value, "If-Modified-Since");
  }

  public static Condition generateCondition(String condition)
  throws InvalidEspressoRequestException
  {
    Date date = null;
    if (condition != null)
    {
      try {
        // An unparseable date becomes InvalidEspressoRequestException, so the caller sees a
        // request error rather than a parse error.
        date = DateUtils.parseDate(condition);
      } catch (DateParseException e) {
        throw new InvalidEspressoRequestException("Date header is invalid.", e);
      }

      // Always ensure timestamps have additional 999ms to account for Date header's granularity in seconds,
      // as opposed to millis in timestamp
      String timestamp = String.valueOf(date.getTime() + 999L);

      // String.valueOf never returns null, so this branch always builds the condition. Example: a
      // header parsing to 1000000 ms gives value "1000999", so a row stamped 1000500, within the
      // same second, counts as not modified.
      if (timestamp != null)
      {
        return new IfModifiedSinceCondition("timestamp", ">", timestamp);
      }
    }

    return null;
  }

  @Override
  public OperationResult validateCondition(Resource mysqlResponse)
  {
    OperationResult result = OperationResult.SUCCESS;

    // The stored value is parsed back to a long on each check; a row timestamp at or below it
    // yields FAIL_IF_MODIFIED_SINCE, and a later one yields SUCCESS.
    if (mysqlResponse.getTimestamp() <= Long.valueOf(getValue()))
    {
      return OperationResult.FAIL_IF_MODIFIED_SINCE;
    }

    return result;
  }

}
