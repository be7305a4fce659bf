/*
 * Tags resource key parts and a table name as a get request, and adds nothing to WorkRequest.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public class GetWorkRequest extends WorkRequest {
	public GetWorkRequest(String[] resourceKeyParts, String tableName)
	{
		super(resourceKeyParts, tableName);
	}
}
