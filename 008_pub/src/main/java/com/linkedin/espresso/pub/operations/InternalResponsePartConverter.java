package com.linkedin.espresso.pub.operations;

/**
 * Turns a header-backed response part into the part type of a response class.
 */
public interface InternalResponsePartConverter<T>
{
  T convert(InternalResponsePart part);
}
