/*
 * Checked exception for a failed restore that can also carry a separate on-demand restore
 * throwable.
 */
package com.linkedin.espresso.store.backuprestore;

public class RestoreException
    extends Exception
{
    private final Throwable _onDemandRestoreException;

    public RestoreException(String message)
    {
        super(message);
        _onDemandRestoreException = null;
    }

    public RestoreException(String message, Throwable throwable)
    {
        // The message is the given text followed directly by the cause's message with no
        // separator, so "restore failed: " plus "disk full" gives "restore failed: disk full".
        super(message + throwable.getMessage(), throwable);
        _onDemandRestoreException = null;
    }

    /**
     * Same message joining as above, but also keeps the on-demand restore throwable apart from the
     * cause.
     */
    public RestoreException(String message, Throwable throwable, Throwable onDemandRestoreException)
    {
        super(message + throwable.getMessage(), throwable);
        _onDemandRestoreException = onDemandRestoreException;
    }

    /**
     * @return the on-demand restore exception passed to this exception, or null if none was given
     */
    public Throwable getOnDemandRestoreException()
    {
        return _onDemandRestoreException;
    }
}
