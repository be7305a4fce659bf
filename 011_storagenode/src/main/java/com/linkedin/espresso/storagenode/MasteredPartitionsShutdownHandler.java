package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.PartitionState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is used for shutting down all the mastered partitions of a storage node.
 * The caller specifies the list of delegates that each implement the PartitionShutdownHandler
 * interface. For each Partition that needs to be shutdown, every handler is asked to initiate
 * the shutdown, and the handlers are then polled until they are all ready or the wait time runs out.
 *
 */
public class MasteredPartitionsShutdownHandler {
  private static final String MODULE = MasteredPartitionsShutdownHandler.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  /**
   * Default deadline for the whole shutdown call, not for each batch.
   */
  private static final int SHUTDOWN_WAIT_TIME_MILLIS = 120000; // 2 minutes.
  private int _waitTimeMillis;

  public enum ShutdownStatus {
    CLEAN_SHUTDOWN,
    TIMED_OUT,
  }

  public MasteredPartitionsShutdownHandler() {
    _waitTimeMillis = SHUTDOWN_WAIT_TIME_MILLIS;
  }

  public MasteredPartitionsShutdownHandler(int waitTimeMillis) {
    _waitTimeMillis = waitTimeMillis;
  }

  /**
   * NOTE: The execution of this method MUST be triggered from only one thread. Multiple invocations of
   * this method from different threads will result in undefined behavior.
   * @param shutdownHandlers List of shutdown handlers implementing the PartitionShutdownHandler interface.
   * @param clusterStateViewer Interface for querying the state of the system.
   * @return the shutdown status of each mastered partition.
   */
  public Map<Partition, ShutdownStatus> shutdownMasteredPartitions(
      List<PartitionShutdownHandler> shutdownHandlers, ClusterStateViewer clusterStateViewer) {
    Map<String, Set<Integer>> masteredPartitions = clusterStateViewer.getPartitionsByState(PartitionState.MASTER);
    int numMasteredPartitions = 0;
    for (String dbName : masteredPartitions.keySet()) {
      numMasteredPartitions += masteredPartitions.get(dbName).size();
    }

    // Supply the following parameter to the batchSize parameter at your discretion.
    int batchSize = numMasteredPartitions;
    // One deadline covers all batches. Later batches get only the time left, and once it has
    // passed each of them is polled just once.
    long endTime = System.currentTimeMillis() + _waitTimeMillis;

    MasteredPartitionsIterator itr = new MasteredPartitionsIterator(masteredPartitions);

    Map<Partition, ShutdownStatus> shutdownStatus = new HashMap<Partition, ShutdownStatus>();

    while (itr.hasNext()) {
      shutdownPartitions(itr, batchSize, shutdownHandlers, shutdownStatus, endTime);
    }

    LOG.info(shutdownStatus.toString());
    LOG.info("Done with shutting down all mastered partitions");
    return shutdownStatus;
  }

  /**
   * Drain, flush and shutdown at most 'batchSize' number of Espresso partitions.
   * @param itr MasteredPartitionsIterator object for the current shutdown invocation.
   * @param batchSize Number of partitions to drain/shutdown in a batch.
   * @param shutdownHandlers List of objects that perform seperate shutdown steps for partitions
   * @param shutdownStatus Map that receives the shutdown status of each partition
   * @param endTime The end time beyond which we give up shutting down partitions
   */
  private void shutdownPartitions(
      MasteredPartitionsIterator itr, int batchSize, List<PartitionShutdownHandler> shutdownHandlers,
      Map<Partition, ShutdownStatus> shutdownStatus, long endTime) {
    Set<Partition> shutdownInitiatedPartitions = new HashSet<Partition>();
    // Every handler is asked to start shutting down every partition in the batch before any
    // polling begins.
    for (int i = 0; i < batchSize && itr.hasNext(); i++) {
      Partition partition = itr.next();
      for (PartitionShutdownHandler shutdownHandler : shutdownHandlers) {
        shutdownHandler.initiateShutdown(partition);
      }
      shutdownInitiatedPartitions.add(partition);
    }

    // The do-while runs at least once, so every partition in the batch gets a status even if the
    // deadline has already passed.
    boolean allDone = true;
    // Repeatedly poll the shutdown handlers until we are done or we are timed out
    do {
      allDone = true;
      for(Partition partition : shutdownInitiatedPartitions) {
        boolean partitionDone = true;
        for (PartitionShutdownHandler shutdownHandler : shutdownHandlers) {
          // && short-circuits. Once one handler reports not ready, later handlers are not asked in
          // this pass.
          partitionDone = partitionDone && shutdownHandler.isReadyForShutdown(partition);
        }
        // The status is rewritten on each pass, so the last pass before the deadline decides
        // between CLEAN_SHUTDOWN and TIMED_OUT.
        shutdownStatus.put(partition, partitionDone ? ShutdownStatus.CLEAN_SHUTDOWN : ShutdownStatus.TIMED_OUT);
        allDone = allDone && partitionDone;
      }
      if (!allDone) {
        try {
          // An interrupt is swallowed here. Polling continues until all partitions are done or the
          // deadline passes.
          Thread.sleep(10); // Poll every 10 ms
        } catch (Exception  e) {
          // Ignore
        }
      }
    } while (!allDone && System.currentTimeMillis() < endTime);
  }
}
