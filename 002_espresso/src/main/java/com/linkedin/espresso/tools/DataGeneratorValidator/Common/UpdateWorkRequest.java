/*
 * Work request marking an update, carrying its base's key parts and table name.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public class UpdateWorkRequest extends WorkRequest {

    public UpdateWorkRequest(String[] resourceKeyParts, String tableName){
        super(resourceKeyParts, tableName);
    }
}
