/*
 * Supplies a query's request parameters as a map of names to values.
 */
package com.linkedin.espresso.pub.operations;

import java.util.Map;

public interface Query
{
	public Map<String, String> getRequestParameters();
}
