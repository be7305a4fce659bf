/*
 * Holds the shared UTF-8 charset constant; the class cannot be instantiated.
 */
package com.linkedin.espresso.common.util;

import java.nio.charset.Charset;

/**
 * Charsets used throughout Espresso.
 */
public class Charsets
{
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  private Charsets()
  {
  }
}
