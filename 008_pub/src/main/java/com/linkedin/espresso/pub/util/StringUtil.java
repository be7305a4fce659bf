/*
 * Escapes, unescapes and splits text around a single separator character, with backslash as the
 * escape. escape puts a backslash before every separator and backslash, unescape removes one such
 * prefix, and split cuts only at unescaped separators, leaving each part still escaped.
 */
package com.linkedin.espresso.pub.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * 
 * StringUtil escapes and unescapes a given string of the following:
 * the character given to the constructor and '\\'
 * 
 */
public class StringUtil {
  private final String _charRegex;
  private static final String _escapeChar = "\\\\";
  private final String _escapeCharRegex;
  private final String _splitCharRegex;

  /**
   * The separator is placed inside regex character classes, so it is read as class content.
   */
  public StringUtil(String charToEscape) {
    _charRegex = charToEscape;
    _escapeCharRegex = "[" + _charRegex + _escapeChar + "]";
    _splitCharRegex = "[" + _charRegex + "]";
  }

  public String escape(final String source) throws IOException {
    String targetStr = null;
    String regexStr = null;
    try {
      regexStr = "(" + _escapeCharRegex + ")";
      // With ',' as separator, a,b\c becomes a\,b\\c.
      targetStr = source.replaceAll(regexStr, _escapeChar + "$1");
    } catch (PatternSyntaxException ex) {
      throw new IOException("bad regex: " + regexStr, ex);
    }
    return targetStr;
  }

  public String unescape(final String source) throws IOException {
    String targetStr = null;
    String regexStr = null;
    try {
      regexStr = _escapeChar + "(" + _escapeCharRegex + ")";
      targetStr = source.replaceAll(regexStr, "$1");
    } catch (PatternSyntaxException ex) {
      throw new IOException("bad regex: " + regexStr, ex);
    }
    return targetStr;
  }

  public String[] split(String source) throws IOException {
    // split on the separator unless it is escaped by the escape character
    List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      // A backslash escapes the next character, which is skipped so it never splits.
      if (c == '\\') {
        i++;
      } else if (String.valueOf(c).matches(_splitCharRegex)) {
        parts.add(source.substring(start, i));
        start = i + 1;
      }
    }
    // The remainder is always added, so an empty source yields one empty part and a trailing
    // separator yields a trailing empty part.
    parts.add(source.substring(start));
    String[] targetList = parts.toArray(new String[parts.size()]);
    return targetList;
  }
}
