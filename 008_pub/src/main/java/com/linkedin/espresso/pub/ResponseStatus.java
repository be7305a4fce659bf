/*
 * Maps each HTTP status code the Espresso response handling uses to its reason phrase, and answers
 * questions about a status from its numeric code alone. Lookup by number goes through forCode; the
 * five class tests derive the class from the hundreds digit, and isAffirmativeResponse builds on
 * is2xx.
 */
package com.linkedin.espresso.pub;

/**
 * HTTP status of an Espresso response or response part.
 */
public enum ResponseStatus
{
  /**
   * Each code appears once, so forCode finds at most one constant; a duplicate code would make it
   * return whichever is declared first.
   */
  CONTINUE(100, "Continue"),
  SWITCHING_PROTOCOLS(101, "Switching Protocols"),
  OK(200, "OK"),
  CREATED(201, "Created"),
  ACCEPTED(202, "Accepted"),
  NON_AUTHORITATIVE_INFORMATION(203, "Non-Authoritative Information"),
  NO_CONTENT(204, "No Content"),
  RESET_CONTENT(205, "Reset Content"),
  PARTIAL_CONTENT(206, "Partial Content"),
  MULTI_STATUS(207, "Multi-Status"),
  MULTIPLE_CHOICES(300, "Multiple Choices"),
  MOVED_PERMANENTLY(301, "Moved Permanently"),
  FOUND(302, "Found"),
  SEE_OTHER(303, "See Other"),
  NOT_MODIFIED(304, "Not Modified"),
  USE_PROXY(305, "Use Proxy"),
  TEMPORARY_REDIRECT(307, "Temporary Redirect"),
  BAD_REQUEST(400, "Bad Request"),
  UNAUTHORIZED(401, "Unauthorized"),
  PAYMENT_REQUIRED(402, "Payment Required"),
  FORBIDDEN(403, "Forbidden"),
  NOT_FOUND(404, "Not Found"),
  METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
  NOT_ACCEPTABLE(406, "Not Acceptable"),
  PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
  REQUEST_TIMEOUT(408, "Request Timeout"),
  CONFLICT(409, "Conflict"),
  GONE(410, "Gone"),
  LENGTH_REQUIRED(411, "Length Required"),
  PRECONDITION_FAILED(412, "Precondition Failed"),
  REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
  REQUEST_URI_TOO_LONG(414, "Request-URI Too Long"),
  UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
  REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
  EXPECTATION_FAILED(417, "Expectation Failed"),
  UNPROCESSABLE_ENTITY(422, "Unprocessable Entity"),
  LOCKED(423, "Locked"),
  FAILED_DEPENDENCY(424, "Failed Dependency"),
  TOO_MANY_REQUESTS(429, "Too Many Requests"),
  INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
  NOT_IMPLEMENTED(501, "Not Implemented"),
  BAD_GATEWAY(502, "Bad Gateway"),
  SERVICE_UNAVAILABLE(503, "Service Unavailable"),
  GATEWAY_TIMEOUT(504, "Gateway Timeout"),
  HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported"),
  INSUFFICIENT_STORAGE(507, "Insufficient Storage");

  private final int _code;
  private final String _text;

  private ResponseStatus(int code, String text)
  {
    _code = code;
    _text = text;
  }

  public int getCode()
  {
    return _code;
  }

  public String getText()
  {
    return _text;
  }

  /**
   * @param code HTTP status code
   * @return the status with that code
   * @throws IllegalArgumentException if no status has that code
   */
  public static ResponseStatus forCode(int code)
  {
    // values() copies the constant array on each call, and the loop checks up to all 46 constants
    // in declaration order.
    for (ResponseStatus status : values())
    {
      if (status._code == code)
      {
        return status;
      }
    }
    throw new IllegalArgumentException("Unknown response status code: " + code);
  }

  public boolean is1xx()
  {
    // Integer division drops the last two digits, so 404 / 100 gives 4; every code here lies in
    // 100 to 507, so exactly one of the five class tests holds for each constant.
    return _code / 100 == 1;
  }

  public boolean is2xx()
  {
    return _code / 100 == 2;
  }

  public boolean is3xx()
  {
    return _code / 100 == 3;
  }

  public boolean is4xx()
  {
    return _code / 100 == 4;
  }

  public boolean is5xx()
  {
    return _code / 100 == 5;
  }

  /**
   * @return true for a success (2xx) or for NOT_MODIFIED, which leaves the client's copy valid
   */
  public boolean isAffirmativeResponse()
  {
    // NOT_MODIFIED (304) is otherwise a 3xx; other redirects such as FOUND (302) stay
    // non-affirmative.
    return is2xx() || this == NOT_MODIFIED;
  }

  /**
   * @return the status line form, code first (e.g. "404 Not Found"), as in the X-ESPRESSO-Content-Status header
   */
  @Override
  public String toString()
  {
    return _code + " " + _text;
  }
}
