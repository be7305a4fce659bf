/*
 * Shared progress record for a copy: its creation time in wall-clock milliseconds, a volatile
 * cancel flag that copy loops poll, and a running byte count.
 */
package com.linkedin.espresso.common.util;

public class CopyState {
    private final long _startTime;
    private volatile boolean _cancelled = false;
    private volatile long _bytesCopied = 0;

    /**
     * The start time is fixed here, so rate calculations measure from when this object was made.
     */
    public CopyState() {
        _startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return _startTime;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public void setCancelled(boolean cancelled) {
        _cancelled = cancelled;
    }

    public long getBytesCopied() {
        return _bytesCopied;
    }

    public void setBytesCopied(long bytesCopied) {
        _bytesCopied = bytesCopied;
    }

    public long incrementBytesCopied(long num){
      return _bytesCopied += num;
    }
}
