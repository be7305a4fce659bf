/*
 * Unchecked exception thrown when a partition's Databus client cannot be created, checkpointed or
 * started.
 */
package com.linkedin.espresso.storagenode.replication;

public class AsynchronousReplicationEngineException extends RuntimeException {
    public AsynchronousReplicationEngineException(String message) {
        super(message);
    }

    public AsynchronousReplicationEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
