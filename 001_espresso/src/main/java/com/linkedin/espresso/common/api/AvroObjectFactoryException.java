/*
 * Checked exception for JSON values that cannot be converted to the requested Avro type; every
 * constructor forwards its message and cause to Exception.
 */
package com.linkedin.espresso.common.api;

public class AvroObjectFactoryException extends Exception
{

  private static final long serialVersionUID = 4947988801191555618L;

  public AvroObjectFactoryException() {}
  
  public AvroObjectFactoryException(String message) { super(message); }
  
  public AvroObjectFactoryException(Throwable cause) { super(cause); }
  
  public AvroObjectFactoryException(String message, Throwable cause) { super(message, cause); }
}
