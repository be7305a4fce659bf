/*
 * Lists operation outcomes, failures first and successes after, with static helpers that place a
 * result in the condition-failure, success or schema-error group. Each helper is a switch with a
 * false default, so a new constant belongs to no group until a case names it.
 */
package com.linkedin.espresso.common.api;

public enum OperationResult {
  UNSUPPORTED,
  UNKNOWN,
  ERROR,
  INVALID_REQUEST,
  SCHEMA_NOT_FOUND,
  SCHEMA_BAD,
  SCHEMA_ACCESS_ERROR,
  SCHEMA_ALREADY_EXISTS,
  BLOB_MALFORMED,
  FAIL_NO_SUCH_ROW,
  FAIL_NO_SEARCH_RESULT,
  FAIL_IF_MODIFIED_SINCE,
  FAIL_IF_UNMODIFIED_SINCE,
  FAIL_IF_MATCH,
  FAIL_IF_NONE_MATCH,
  FAIL_CANNOT_COMMIT, // TODO look deeper at this one
  FAIL_GET_SEARCHER_TIMEOUT,

  INSERTED,
  UPDATED,
  DELETED,
  REPLACED,
  FETCHED,
  SUCCESS;

  /**
   * Only the four conditional-header failures count; FAIL_NO_SUCH_ROW and other FAIL_ values give
   * false. A null result throws NullPointerException at the switch.
   */
  public static boolean isConditionFailure(OperationResult result) {
    switch (result) {
      case FAIL_IF_MODIFIED_SINCE:
      case FAIL_IF_UNMODIFIED_SINCE:
      case FAIL_IF_MATCH:
      case FAIL_IF_NONE_MATCH:
        return true;
      default:
        return false;
    }
  }

  public static boolean isSuccess(OperationResult result) {
    switch(result) {
      case INSERTED:
      case UPDATED:
      case DELETED:
      case REPLACED:
      case FETCHED:
      case SUCCESS:
        return true;
      default:
        return false;
    }
  }

  public static boolean isSchemaError(OperationResult result) {
    switch (result) {
      case SCHEMA_NOT_FOUND:
      case SCHEMA_BAD:
      case SCHEMA_ACCESS_ERROR:
      case SCHEMA_ALREADY_EXISTS:
        return true;
      default:
        return false;
    }
  }

}
