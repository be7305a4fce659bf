/*
 * Checked exception for schema persistence failures, offering the four usual constructors for
 * message and cause combinations.
 */
package com.linkedin.espresso.schema.impl;

public class SchemaPersistenceException extends Exception {
	public SchemaPersistenceException()
    {
        super();
    }

    public SchemaPersistenceException(String message)
    {
        super(message);
    }

    public SchemaPersistenceException(Throwable cause)
    {
        super(cause);
    }

    public SchemaPersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
