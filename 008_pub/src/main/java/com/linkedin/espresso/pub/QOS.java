package com.linkedin.espresso.pub;

/**
 * Quality of service asked for a request; sent by name in the X-ESPRESSO-QOS header.
 */
public enum QOS
{
  HIGH,
  NORMAL,
  LOW
}
