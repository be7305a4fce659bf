/*
 * Base of queued work items: the resource key parts and table name a request targets, stored as
 * given in public fields.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public abstract class WorkRequest {
    public String[] resourceKeyParts;
    public String tableName;

    public WorkRequest(String[] resourceKeyParts, String tableName){
        this.resourceKeyParts = resourceKeyParts;
        this.tableName = tableName;
    }
}
