/*
 * Contract for copying one file from a source URL to a local destination.
 */
package com.linkedin.espresso.bulkloader;

public interface FileFetcher
{
 public void fetch(String sourceFileUrl, String destinationFile) throws Exception;
}
