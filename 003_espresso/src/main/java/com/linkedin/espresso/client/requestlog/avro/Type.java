/*
 * Five constants naming operation kinds; none of them is a get.
 */
package com.linkedin.espresso.client.requestlog.avro;

public enum Type 
{ 
  PUT, POST, DELETE, TX_MULTI_PUT, TX_MULTI_POST 
}
