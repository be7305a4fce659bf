/*
 * Keeps one SchedulerEngine per SchedulerType and forwards partition schedule and unschedule
 * requests to the engine for that type. When a cluster coordinator is given, the manager registers
 * itself with it at construction, after the initial engines are stored.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerType;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;

import java.util.HashMap;

public class SchedulerQueueManager
{
	private final HashMap<SchedulerType, SchedulerEngine> _schedulers;
	private final ClusterStateCoordinator _clusterStateCoordinator;
	
	public SchedulerQueueManager(ClusterStateCoordinator clusterStateCoordinator, SchedulerEngine... schedulers)
	  {
	    _clusterStateCoordinator = clusterStateCoordinator;
	    _schedulers = new HashMap<SchedulerType, SchedulerEngine>();
	    registerScheduler(schedulers);
	    if(_clusterStateCoordinator != null)
	    	_clusterStateCoordinator.registerQueueManager(this);
	  }
	
	  /**
	   * Null engines are skipped. An engine whose type is already registered replaces the earlier
	   * one.
	   */
	  public void registerScheduler(SchedulerEngine... schedulers)
	  {
		  for(SchedulerEngine scheduler: schedulers)
		  {
		    if(scheduler != null)
		    	_schedulers.put(scheduler.getSchedulerType(), scheduler);
		  }
	  }

	public void schedule(SchedulerType schedulerType, Partition partition) throws UtilityTaskException, UtilitySchedulerException
	{
		// Requests for a type with no registered engine are ignored without error.
		if(_schedulers.get(schedulerType) == null)
      return;
	
		assert (_schedulers.get(schedulerType) != null);
		_schedulers.get(schedulerType).addJobSchedule(partition);
	}

	public void unschedule(SchedulerType schedulerType, Partition p) throws UtilityTaskException, UtilitySchedulerException
	{
    if(_schedulers.get(schedulerType) == null)
      return;
	
		assert (_schedulers.get(schedulerType) != null);	
		_schedulers.get(schedulerType).removeJobSchedule(p);
	}

}
