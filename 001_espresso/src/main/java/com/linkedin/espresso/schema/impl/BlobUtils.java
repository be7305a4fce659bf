/*
 * Computes an etag as the decimal string of a byte array's CRC-32 checksum.
 */
package com.linkedin.espresso.schema.impl;

import java.util.zip.CRC32;

public class BlobUtils 
{
	public BlobUtils(){}

	public static  String getCRC(byte[] value)
	{
		CRC32 etag = new CRC32();
		etag.update(value);

		return String.valueOf(etag.getValue());
	}
}
