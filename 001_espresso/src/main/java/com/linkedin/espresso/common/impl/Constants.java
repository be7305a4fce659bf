package com.linkedin.espresso.common.impl;

/**
 * Constants shared by Espresso requests and responses.
 */
public interface Constants
{
  /**
   * The states of an asynchronous operation, as sent in the X-ESPRESSO-Poll-Status header.
   */
  enum PollStatus
  {
    PENDING,
    COMPLETED,
    FAILED
  }
}
