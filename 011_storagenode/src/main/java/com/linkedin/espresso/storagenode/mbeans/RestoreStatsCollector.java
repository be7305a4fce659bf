/*
 * Gathers restore metrics for a storage node and exposes them through its MBean interface: one
 * latency gauge per restore step and one tick counter per event kind. Samples enter through
 * notifyDataSample, which sends finished-restore stats to addRestore and in-progress stats to
 * addIntermediateProgress, while add and recordLatency feed a single counter or gauge directly.
 * Every writer takes the write lock and every getter takes the read lock of one shared
 * ReadWriteLock, so a reader never sees a restore half recorded. The current-restore fields are
 * set by progress samples and cleared when a finished restore is recorded, while the last-error
 * fields keep the latest failure until another one replaces them.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;
import com.linkedin.espresso.common.monitoring.RateMonitor;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask.RestoreSteps;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Espresso data collector for restore counters and restore step latencies.
 */
public class RestoreStatsCollector extends DataCollector implements RestoreStatsCollectorMBean {

	/**
	 * Kinds of events counted; the constructor gives each constant its own RateMonitor in
	 * _counters.
	 */
	public enum CounterType {
		SUCCESS, ERROR, RETRY, CANCELLATION, ON_DEMAND_BACKUP
	};
	
	/**
	 * Sample window handed to each GaugeMonitor in the constructor; it is read nowhere else, so
	 * changing it later would not affect existing gauges.
	 */
	private int _windowSize;
	// Lock guarding the collectors. reads: when getting values. writes: when samples are added or collectors are reset
	private final ReadWriteLock _lock = new ReentrantReadWriteLock();

	// Latency gauges per restore step, and tick counters (successes/errors/retries/cancellations/on-demand backups) since the last reset
	private final Map<RestoreTask.RestoreSteps, GaugeMonitor> _gauges = new HashMap<RestoreTask.RestoreSteps, GaugeMonitor>();
	private final Map<CounterType, RateMonitor> _counters = new HashMap<CounterType, RateMonitor>();

	/**
	 * In-progress view, written by addIntermediateProgress and reset to null by addRestore, so
	 * these are null whenever no progress sample has arrived since the last finished restore.
	 */
	private String _currentRestorePartition;
	private Date _currentRestoreStartTime;
	private String _currentRestoreState;

	/**
	 * Details of the most recent failed restore, written only on the failure branch of addRestore
	 * and not touched by resetAll.
	 */
	private String _lastErrorRestorePartition;
	private Date _lastErrorRestoreStartTime;
	private Date _lastErrorRestoreEndTime;
	private String _lastErrorRestoreState;
	private String _lastErrorRestoreError;

	/**
	 * Creates one gauge per RestoreSteps constant and one started counter per CounterType up
	 * front, so later map lookups by a non-null enum value always find an entry. The Integer
	 * argument is unboxed into the int field, so a null window size throws NullPointerException.
	 */
	public RestoreStatsCollector(Integer windowSize) {
		_windowSize = windowSize;
		for (RestoreTask.RestoreSteps restoreStep : RestoreTask.RestoreSteps.values()) {
			_gauges.put(restoreStep, new GaugeMonitor(restoreStep.toString(), TimeUnit.MILLISECONDS, _windowSize));
		}
		for (CounterType type : CounterType.values()) {
			_counters.put(type, new RateMonitor(type.toString()).start());
		}
	}

	/**
	 * Add completed restore statistics to the metrics data.
	 */
	public void addRestore(RestoreStats stats) {
		// The whole update runs under the write lock so readers see the counters, gauges and
		// current/error fields of one restore together. Example: a failed restore with 2 retries
		// and 0 cancellations ticks ERROR once and RETRY by 2, stores partition, state and error
		// message, and records each step duration above zero.
		try {
			_lock.writeLock().lock();

			if (stats._success) {
				_counters.get(CounterType.SUCCESS).tick();
				// Only successful restores feed the RESTORE gauge, so whole-restore latency
				// figures describe successes only.
				_gauges.get(RestoreTask.RestoreSteps.RESTORE).notifyValue(stats._duration);
			} else {
				_counters.get(CounterType.ERROR).tick();

				_lastErrorRestorePartition = stats._partition.toString();
				// Start time comes from _startPreviousStep, while the end time is the moment the
				// sample is recorded rather than a time carried in the stats.
				_lastErrorRestoreStartTime = new Date(stats._startPreviousStep);
				_lastErrorRestoreEndTime = new Date();
				_lastErrorRestoreState = stats._lastErrorState;
				_lastErrorRestoreError = stats._lastError;
			}
			// Counts are added in bulk; zero or negative values leave the counters unchanged.
			if (stats._retries > 0) {
				_counters.get(CounterType.RETRY).ticks(stats._retries);
			}
			if (stats._cancellations > 0) {
				_counters.get(CounterType.CANCELLATION).ticks(stats._cancellations);
			}
			if (stats._onDemandBackup) {
				_counters.get(CounterType.ON_DEMAND_BACKUP).tick();
			}

			// Step durations are indexed by enum ordinal, so _durationsByStep must follow
			// RestoreSteps declaration order and hold at least values().length entries. Entries of
			// zero or less are skipped, for successes and failures alike.
			for (RestoreSteps restoreStep : RestoreSteps.values()) {
				// Don't include the total restore (computed above)
				if (restoreStep == RestoreSteps.RESTORE) {
					continue;
				}
				if (stats._durationsByStep[restoreStep.ordinal()] > 0) {
					_gauges.get(restoreStep).notifyValue(stats._durationsByStep[restoreStep.ordinal()]);
				}
			}

			// The restore has finished, so the in-progress view is cleared; a later progress
			// sample will set it again.
			_currentRestorePartition = null;
			_currentRestoreStartTime = null;
			_currentRestoreState = null;
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Add an intermediate restore progress to the metrics data.
	 */
	private void addIntermediateProgress(RestoreProgressStats stats) {
		// Overwrites the in-progress view with the latest sample; only one restore is held at a
		// time, so progress from another restore replaces it.
		try {
			_lock.writeLock().lock();
			_currentRestorePartition = stats._partition.toString();
			// _startTicks is given to the Date constructor, which treats it as milliseconds since
			// the epoch.
			_currentRestoreStartTime = new Date(stats._startTicks);
			_currentRestoreState = stats._currentStep;
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Notify the incoming data sample object. The sample object can be of the type
	 * <ul>
	 * <li> RestoreStats
	 * <li> RestoreProgressStats
	 * </ul>
	 */
	public void notifyDataSample(Object dataSample) {
		// Null samples are ignored, and so is any object that is neither a RestoreStats nor a
		// RestoreProgressStats.
		if (dataSample == null) {
			return;
		}
		if (dataSample instanceof RestoreStats) {
			addRestore((RestoreStats) dataSample);
		}
		if (dataSample instanceof RestoreProgressStats) {
			addIntermediateProgress((RestoreProgressStats) dataSample);
		}
	}

	public String getCollectorName() {
		return "Restore";
	}

	/**
	 * Ticks one counter by one outside addRestore, under the same write lock.
	 */
	public void add(CounterType counterType) {
		try {
			_lock.writeLock().lock();

			_counters.get(counterType).tick();
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Feeds one latency straight into the chosen step's gauge, with no positivity check like the
	 * one addRestore applies.
	 */
	public void recordLatency(RestoreSteps gaugeType, double latency) {
		try {
			_lock.writeLock().lock();

			_gauges.get(gaugeType).notifyValue(latency);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Read-locked so a count is not taken while addRestore is part way through ticking several
	 * counters.
	 */
	private long getCounter(CounterType counterType) {
		try {
			_lock.readLock().lock();

			return _counters.get(counterType).getNumTicks();
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * The percentile is passed to the gauge unchanged; the fixed getters below use 100 for max and
	 * 50 for the values named mean.
	 */
	private final double getLatency(RestoreSteps gaugeType, int percentile) {
		try {
			_lock.readLock().lock();

			return _gauges.get(gaugeType).getPercentile(percentile);
		} finally {
			_lock.readLock().unlock();
		}
	}

	private final double getMinLatency(RestoreSteps gaugeType) {
		try {
			_lock.readLock().lock();

			return _gauges.get(gaugeType).getMin();
		} finally {
			_lock.readLock().unlock();
		}
	}

	public long getSuccessCount() {
		return getCounter(CounterType.SUCCESS);
	}

	public long getErrorCount()  {
		return getCounter(CounterType.ERROR);
	}

	public long getRetryCount() {
		return getCounter(CounterType.RETRY);
	}

	public long getOnDemandBackupCount() {
		return getCounter(CounterType.ON_DEMAND_BACKUP);
	}

	/**
	 * Resets every counter and gauge but leaves the current-restore and last-error fields as they
	 * are.
	 */
	public void resetAll() {
		try {
			_lock.writeLock().lock();

			for (RateMonitor metric : _counters.values()) {
				metric.reset();
			}
			for (GaugeMonitor metric : _gauges.values()) {
				metric.reset();
			}
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Each step has the same seven getters, all reading that step's gauge through getLatency or
	 * getMinLatency.
	 */
	public double getRestoreMaxLatency() {
		return getLatency(RestoreSteps.RESTORE, 100);
	}

	public double getRestore99PercentileLatency() {
		return getLatency(RestoreSteps.RESTORE, 99);
	}

	public double getRestore95PercentileLatency() {
		return getLatency(RestoreSteps.RESTORE, 95);
	}

	public double getRestore90PercentileLatency() {
		return getLatency(RestoreSteps.RESTORE, 90);
	}

	public double getRestoreMeanLatency() {
		return getLatency(RestoreSteps.RESTORE, 50);
	}

	public double getRestoreMinLatency() {
		return getMinLatency(RestoreSteps.RESTORE);
	}

	public double getRestorePercentileLatency(int percentile) {
		return getLatency(RestoreSteps.RESTORE, percentile);
	}

	public double getStep1LookupMaxLatency() {
		return getLatency(RestoreSteps.STEP1_LOOKUP, 100);
	}

	public double getStep1Lookup99PercentileLatency() {
		return getLatency(RestoreSteps.STEP1_LOOKUP, 99);
	}

	public double getStep1Lookup95PercentileLatency() {
		return getLatency(RestoreSteps.STEP1_LOOKUP, 95);
	}

	public double getStep1Lookup90PercentileLatency() {
		return getLatency(RestoreSteps.STEP1_LOOKUP, 90);
	}

	public double getStep1LookupMeanLatency() {
		return getLatency(RestoreSteps.STEP1_LOOKUP, 50);
	}

	public double getStep1LookupMinLatency() {
		return getMinLatency(RestoreSteps.STEP1_LOOKUP);
	}

	public double getStep1LookupPercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP1_LOOKUP, percentile);
	}

	public double getStep2DownloadMaxLatency() {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, 100);
	}

	public double getStep2Download99PercentileLatency() {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, 99);
	}

	public double getStep2Download95PercentileLatency() {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, 95);
	}

	public double getStep2Download90PercentileLatency() {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, 90);
	}

	public double getStep2DownloadMeanLatency() {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, 50);
	}

	public double getStep2DownloadMinLatency() {
		return getMinLatency(RestoreSteps.STEP2_DOWNLOAD);
	}

	public double getStep2DownloadPercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP2_DOWNLOAD, percentile);
	}

	public double getStep3RemoveMaxLatency() {
		return getLatency(RestoreSteps.STEP3_REMOVE, 100);
	}

	public double getStep3Remove99PercentileLatency() {
		return getLatency(RestoreSteps.STEP3_REMOVE, 99);
	}

	public double getStep3Remove95PercentileLatency() {
		return getLatency(RestoreSteps.STEP3_REMOVE, 95);
	}

	public double getStep3Remove90PercentileLatency() {
		return getLatency(RestoreSteps.STEP3_REMOVE, 90);
	}

	public double getStep3RemoveMeanLatency() {
		return getLatency(RestoreSteps.STEP3_REMOVE, 50);
	}

	public double getStep3RemoveMinLatency() {
		return getMinLatency(RestoreSteps.STEP3_REMOVE);
	}

	public double getStep3RemovePercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP3_REMOVE, percentile);
	}

	public double getStep4UntarMaxLatency() {
		return getLatency(RestoreSteps.STEP4_UNTAR, 100);
	}

	public double getStep4Untar99PercentileLatency() {
		return getLatency(RestoreSteps.STEP4_UNTAR, 99);
	}

	public double getStep4Untar95PercentileLatency() {
		return getLatency(RestoreSteps.STEP4_UNTAR, 95);
	}

	public double getStep4Untar90PercentileLatency() {
		return getLatency(RestoreSteps.STEP4_UNTAR, 90);
	}

	public double getStep4UntarMeanLatency() {
		return getLatency(RestoreSteps.STEP4_UNTAR, 50);
	}

	public double getStep4UntarMinLatency() {
		return getMinLatency(RestoreSteps.STEP4_UNTAR);
	}

	public double getStep4UntarPercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP4_UNTAR, percentile);
	}

	/**
	 * The HandleRestore getters read the STEP5_RESTORE gauge, which is separate from the RESTORE
	 * gauge holding whole-restore durations.
	 */
	public double getStep5HandleRestoreMaxLatency() {
		return getLatency(RestoreSteps.STEP5_RESTORE, 100);
	}

	public double getStep5HandleRestore99PercentileLatency() {
		return getLatency(RestoreSteps.STEP5_RESTORE, 99);
	}

	public double getStep5HandleRestore95PercentileLatency() {
		return getLatency(RestoreSteps.STEP5_RESTORE, 95);
	}

	public double getStep5HandleRestore90PercentileLatency() {
		return getLatency(RestoreSteps.STEP5_RESTORE, 90);
	}

	public double getStep5HandleRestoreMeanLatency() {
		return getLatency(RestoreSteps.STEP5_RESTORE, 50);
	}

	public double getStep5HandleRestoreMinLatency() {
		return getMinLatency(RestoreSteps.STEP5_RESTORE);
	}

	public double getStep5HandleRestorePercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP5_RESTORE, percentile);
	}

	public double getStep6RemoveMaxLatency() {
		return getLatency(RestoreSteps.STEP6_REMOVE, 100);
	}

	public double getStep6Remove99PercentileLatency() {
		return getLatency(RestoreSteps.STEP6_REMOVE, 99);
	}

	public double getStep6Remove95PercentileLatency() {
		return getLatency(RestoreSteps.STEP6_REMOVE, 95);
	}

	public double getStep6Remove90PercentileLatency() {
		return getLatency(RestoreSteps.STEP6_REMOVE, 90);
	}

	public double getStep6RemoveMeanLatency() {
		return getLatency(RestoreSteps.STEP6_REMOVE, 50);
	}

	public double getStep6RemoveMinLatency() {
		return getMinLatency(RestoreSteps.STEP6_REMOVE);
	}

	public double getStep6RemovePercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP6_REMOVE, percentile);
	}

	public double getStep7CleanupMaxLatency() {
		return getLatency(RestoreSteps.STEP7_CLEANUP, 100);
	}

	public double getStep7Cleanup99PercentileLatency() {
		return getLatency(RestoreSteps.STEP7_CLEANUP, 99);
	}

	public double getStep7Cleanup95PercentileLatency() {
		return getLatency(RestoreSteps.STEP7_CLEANUP, 95);
	}

	public double getStep7Cleanup90PercentileLatency() {
		return getLatency(RestoreSteps.STEP7_CLEANUP, 90);
	}

	public double getStep7CleanupMeanLatency() {
		return getLatency(RestoreSteps.STEP7_CLEANUP, 50);
	}

	public double getStep7CleanupMinLatency() {
		return getMinLatency(RestoreSteps.STEP7_CLEANUP);
	}

	public double getStep7CleanupPercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP7_CLEANUP, percentile);
	}

	/**
	 * Latency of the on-demand backup step; how many on-demand backups happened is kept separately
	 * in the ON_DEMAND_BACKUP counter.
	 */
	public double getStep8OnDemandBackupMaxLatency() {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, 100);
	}

	public double getStep8OnDemandBackup99PercentileLatency() {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, 99);
	}

	public double getStep8OnDemandBackup95PercentileLatency() {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, 95);
	}

	public double getStep8OnDemandBackup90PercentileLatency() {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, 90);
	}

	public double getStep8OnDemandBackupMeanLatency() {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, 50);
	}

	public double getStep8OnDemandBackupMinLatency() {
		return getMinLatency(RestoreSteps.STEP8_ONDEMAND);
	}

	public double getStep8OnDemandBackupPercentileLatency(int percentile) {
		return getLatency(RestoreSteps.STEP8_ONDEMAND, percentile);
	}

	/**
	 * Single-field getters still take the read lock so they see values written under the write
	 * lock by other threads.
	 */
	public String getCurrentRestorePartition() {
		try {
			_lock.readLock().lock();

			return _currentRestorePartition;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public Date getCurrentRestoreStartTime() {
		try {
			_lock.readLock().lock();

			return _currentRestoreStartTime;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public String getCurrentRestoreState() {
		try {
			_lock.readLock().lock();

			return _currentRestoreState;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public String getLastErrorRestorePartition() {
		try {
			_lock.readLock().lock();

			return _lastErrorRestorePartition;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public Date getLastErrorRestoreStartTime() {
		try {
			_lock.readLock().lock();

			return _lastErrorRestoreStartTime;
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * Wall-clock time at which the failed restore's sample was recorded.
	 */
	public Date getLastErrorRestoreEndTime() {
		try {
			_lock.readLock().lock();

			return _lastErrorRestoreEndTime;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public String getLastErrorRestoreState() {
		try {
			_lock.readLock().lock();

			return _lastErrorRestoreState;
		} finally {
			_lock.readLock().unlock();
		}
	}

	public String getLastErrorRestoreError() {
		try {
			_lock.readLock().lock();

			return _lastErrorRestoreError;
		} finally {
			_lock.readLock().unlock();
		}
	}
}
