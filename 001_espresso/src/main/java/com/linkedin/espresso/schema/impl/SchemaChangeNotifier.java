package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;

/**
 * Notifies registered listeners of schema changes
 */
public interface SchemaChangeNotifier extends Startable, SyncShutdownable
{

    /**
     * The bootstrap methods report failure by returning false, not by throwing: false when any
     * handler notification failed or any schema could not be parsed.
     */
    void registerListener(SchemaChangeListener listener);

    /**
     * Bootstrap all listeners with the current state of available databases and tables
     * @return boolean : true if all table handlers have been notified successfully
     * and all schemas were parseable as well
     */
    boolean bootstrapAllListeners();

    /**
     * Bootstrap new listener with the current state of available databases and tables
     * @return boolean : true if all table handlers have been notified successfully and all schemas
     * were parseable as well
     */
    boolean bootstrapListener(SchemaChangeListener listener);

}
