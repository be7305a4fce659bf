/*
 * Token kinds and the lexical state for a join-query parser, with tokenImage giving a printable
 * form for each kind, indexed by its number.
 */
package com.linkedin.espresso.store.util;

public interface JoinQueryParserConstants {

  int EOF = 0;
  int LETTER = 4;
  int DIGIT = 5;
  int LEFT_BRA = 6;
  int RIGHT_BRA = 7;
  int SEPARATOR = 8;
  int ESCAPE_CHAR = 9;
  int QUERY_CHAR = 10;
  int REG_STR = 11;
  int QUERY_STR = 12;

  int DEFAULT = 0;

  /**
   * Entries 1 to 3 are line-break tokens without named constants.
   */
  String[] tokenImage = {
    "<EOF>",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\r\\n\"",
    "<LETTER>",
    "<DIGIT>",
    "\"<\"",
    "\">\"",
    "\":\"",
    "<ESCAPE_CHAR>",
    "<QUERY_CHAR>",
    "<REG_STR>",
    "<QUERY_STR>",
  };
}
