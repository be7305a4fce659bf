/*
 * Sends requests to named topics and counts the bytes and messages sent.
 */
package com.linkedin.espresso.common.api;

public interface Producer {
	public void send(String topicName, EspressoRequest request);
	public long getNumBytesSent();
	public int getNumMessagesSent();
}
