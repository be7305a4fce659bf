/*
 * Names the five request kinds, one per writer overload.
 */
package com.linkedin.espresso.pub.requestlog;

public enum RequestType {
  PUT, POST, DELETE, TX_MULTI_PUT, TX_MULTI_POST
}
