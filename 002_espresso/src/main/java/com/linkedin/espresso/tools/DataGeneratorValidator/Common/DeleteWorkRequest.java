/*
 * Tags resource key parts and a table name as a delete request, and adds nothing to WorkRequest.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public class DeleteWorkRequest extends WorkRequest {
	public DeleteWorkRequest(String[] resourceKeyParts, String tableName)
	{
		super(resourceKeyParts, tableName);
	}
}
