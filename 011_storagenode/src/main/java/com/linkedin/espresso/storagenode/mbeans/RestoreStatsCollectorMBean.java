/*
 * Declares what the restore stats collector exposes for management: counts of successes, errors,
 * retries and on-demand backups, latency figures for the whole restore and for each of eight
 * steps, and the partition, start time and state of the running restore and of the last failed
 * one. Every step group follows the same pattern of max, 99th, 95th and 90th percentile, mean, min
 * and chosen-percentile getters, so adding a step means adding all seven here and in the
 * collector.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.mbean.Description;

import java.util.Date;

public interface RestoreStatsCollectorMBean {

	public long getSuccessCount();

	public long getErrorCount();

	public long getRetryCount();

	public long getOnDemandBackupCount();

	/**
	 * The only operation here; in the collector it clears counts and latencies but not the
	 * current-restore or last-error attributes.
	 */
	@Description("Reset all Restore counters. CAUTION: This setter is provided only for testing.")
	public void resetAll();

	public double getRestoreMaxLatency();

	public double getRestore99PercentileLatency();

	public double getRestore95PercentileLatency();

	public double getRestore90PercentileLatency();

	/**
	 * The collector backs each mean getter with the gauge's 50th percentile.
	 */
	public double getRestoreMeanLatency();

	public double getRestoreMinLatency();

	/**
	 * The percentile reaches the gauge without a range check, so the values accepted are whatever
	 * GaugeMonitor allows.
	 */
	public double getRestorePercentileLatency(int percentile);

	public double getStep1LookupMaxLatency();

	public double getStep1Lookup99PercentileLatency();

	public double getStep1Lookup95PercentileLatency();

	public double getStep1Lookup90PercentileLatency();

	public double getStep1LookupMeanLatency();

	public double getStep1LookupMinLatency();

	public double getStep1LookupPercentileLatency(int percentile);

	public double getStep2DownloadMaxLatency();

	public double getStep2Download99PercentileLatency();

	public double getStep2Download95PercentileLatency();

	public double getStep2Download90PercentileLatency();

	public double getStep2DownloadMeanLatency();

	public double getStep2DownloadMinLatency();

	public double getStep2DownloadPercentileLatency(int percentile);

	public double getStep3RemoveMaxLatency();

	public double getStep3Remove99PercentileLatency();

	public double getStep3Remove95PercentileLatency();

	public double getStep3Remove90PercentileLatency();

	public double getStep3RemoveMeanLatency();

	public double getStep3RemoveMinLatency();

	public double getStep3RemovePercentileLatency(int percentile);

	public double getStep4UntarMaxLatency();

	public double getStep4Untar99PercentileLatency();

	public double getStep4Untar95PercentileLatency();

	public double getStep4Untar90PercentileLatency();

	public double getStep4UntarMeanLatency();

	public double getStep4UntarMinLatency();

	public double getStep4UntarPercentileLatency(int percentile);

	public double getStep5HandleRestoreMaxLatency();

	public double getStep5HandleRestore99PercentileLatency();

	public double getStep5HandleRestore95PercentileLatency();

	public double getStep5HandleRestore90PercentileLatency();

	public double getStep5HandleRestoreMeanLatency();

	public double getStep5HandleRestoreMinLatency();

	public double getStep5HandleRestorePercentileLatency(int percentile);

	public double getStep6RemoveMaxLatency();

	public double getStep6Remove99PercentileLatency();

	public double getStep6Remove95PercentileLatency();

	public double getStep6Remove90PercentileLatency();

	public double getStep6RemoveMeanLatency();

	public double getStep6RemoveMinLatency();

	public double getStep6RemovePercentileLatency(int percentile);

	public double getStep7CleanupMaxLatency();

	public double getStep7Cleanup99PercentileLatency();

	public double getStep7Cleanup95PercentileLatency();

	public double getStep7Cleanup90PercentileLatency();

	public double getStep7CleanupMeanLatency();

	public double getStep7CleanupMinLatency();

	public double getStep7CleanupPercentileLatency(int percentile);

	public double getStep8OnDemandBackupMaxLatency();

	public double getStep8OnDemandBackup99PercentileLatency();

	public double getStep8OnDemandBackup95PercentileLatency();

	public double getStep8OnDemandBackup90PercentileLatency();

	public double getStep8OnDemandBackupMeanLatency();

	public double getStep8OnDemandBackupMinLatency();

	public double getStep8OnDemandBackupPercentileLatency(int percentile);

	/**
	 * These three are null when no restore progress has been reported since the last finished
	 * restore.
	 */
	public String getCurrentRestorePartition();

	public Date getCurrentRestoreStartTime();

	public String getCurrentRestoreState();

	/**
	 * Last-error attributes stay null until the first failed restore is recorded and then hold the
	 * latest failure.
	 */
	public String getLastErrorRestorePartition();

	public Date getLastErrorRestoreStartTime();

	public Date getLastErrorRestoreEndTime();

	public String getLastErrorRestoreState();

	public String getLastErrorRestoreError();
}
