/*
 * Checked exception thrown by the streaming helpers, optionally wrapping the underlying cause.
 */
package com.linkedin.espresso.storagenode.backuprestore;

public class StreamingException extends Exception {
  public StreamingException(String msg) {
    super(msg);
  }

  public StreamingException(String msg, Throwable t) {
    super(msg, t);
  }
}
