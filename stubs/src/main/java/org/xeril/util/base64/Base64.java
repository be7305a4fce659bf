// Stand-in for LinkedIn's org.xeril.util.base64.Base64 (xeril util library); java.util.Base64 does the work.
package org.xeril.util.base64;

/**
 * Standard (RFC 4648) base64 without line breaks.
 */
public class Base64
{
  private Base64()
  {
  }

  public static String encodeBytes(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * @throws IllegalArgumentException if the string is not base64
   */
  public static byte[] decode(String s)
  {
    return java.util.Base64.getMimeDecoder().decode(s);
  }
}
