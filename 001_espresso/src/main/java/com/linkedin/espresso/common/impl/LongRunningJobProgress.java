/*
 * Tracks one cancellable background job for a partition: its start time, Future, percentage and
 * cancelled flag. The volatile fields let other threads see updates. The two latches start at a
 * count of one, so waiters block until some holder counts each down once.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Partition;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class LongRunningJobProgress {
    public final long _startTime;
    public final Partition _partition;
    public volatile Future _future;
    public volatile double _percentageDone;
    public volatile boolean _cancelled;
    public Runnable _cancelSignal;
    public static final Logger LOG = Logger.getLogger(LongRunningJobProgress.class);
    public final CountDownLatch _startedLatch = new CountDownLatch(1);
    public final CountDownLatch _cancelFinishedLatch = new CountDownLatch(1);

    public LongRunningJobProgress(Partition partition)
    {
      _startTime = System.currentTimeMillis();
      _partition = partition;
    }

    /**
     * Does nothing until _cancelSignal is set. Otherwise it runs the signal on the caller's own
     * thread and returns when it finishes.
     */
    public void cancel() {
      if (_cancelSignal != null)
      {
        LOG.info("Starting thread to cancel the task for partition " + _partition);
        _cancelSignal.run();
      }
    }
  }
