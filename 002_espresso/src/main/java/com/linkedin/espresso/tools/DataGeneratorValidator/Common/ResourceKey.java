/*
 * Holds the name of one resource key part read from a table schema.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

public class ResourceKey {
	String name;
	public ResourceKey(String name)
	{
		this.name = name;
	}
}
