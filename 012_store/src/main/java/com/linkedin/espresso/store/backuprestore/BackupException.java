package com.linkedin.espresso.store.backuprestore;

/**
 * A partition of a store could not be backed up.
 */
public class BackupException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public BackupException(String message)
    {
        super(message);
    }

    public BackupException(String message, Throwable throwable)
    {
        super(message + throwable.getMessage(), throwable);
    }
}
