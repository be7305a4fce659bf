/*
 * Tags resource key parts and a table name as a put request, and adds nothing to WorkRequest.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public class PutWorkRequest extends WorkRequest {
	
	public PutWorkRequest(String[] resourceKeyParts, String tableName)
	{
		super(resourceKeyParts, tableName);
	}
}
