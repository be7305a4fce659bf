package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.Partition;

/**
 * This interface is used by the StorageNode classes that need to be involved
 * in the graceful shutdown process.
 *
 */
public interface PartitionShutdownHandler {
  /**
   * Initiates the shutdown of the specified mastered partition.
   * @param partition The mastered partition to be shutdown.
   */
  public void initiateShutdown(Partition partition);

  /**
   * Indicates whether shutdown was initiated for the specified partition.
   * @param partition The mastered partition to be shutdown.
   * @return True if shutdown has been initiated, false otherwise.
   */
  public boolean isShutdownInitiated(Partition partition);

  /**
   * Indicates whether shutdown was initiated for any partition.
   * @return True if shutdown has been initiated, false otherwise.
   */
  public boolean isShutdownInitiated();

  /**
   * Indicates whether the specified shutdown handlers and their underlying tasks are ready to exit for the given partition.
   * @param partition The mastered partition to be shutdown.
   * @return True if the shutdownhandlers and their underlying tasks are ready for exit.
   */
  public boolean isReadyForShutdown(Partition partition);
}
