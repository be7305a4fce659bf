/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core;

import java.nio.ByteBuffer;

/** A change event: one key's new value (or its deletion) in a window of a given sequence. */
public interface DbusEvent
{
  long sequence();

  long timestampInNanos();

  DbusOpcode getOpcode();

  boolean isKeyNumber();

  long key();

  byte[] keyBytes();

  /** The payload, in a buffer of its own at position 0. */
  ByteBuffer value();
}
