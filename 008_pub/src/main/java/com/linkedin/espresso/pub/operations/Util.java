package com.linkedin.espresso.pub.operations;

//simple util methods
class Util {
  private Util() {
  }

  //deep clones the array and each of its rows
  static final String[][] deepClone(String[][] original) {
    if (original == null) {
      return null;
    }

    String[][] ret = new String[original.length][];
    for (int i = 0; i < original.length; i++) {
      // Null rows stay null; Strings are immutable, so copying row references suffices.
      ret[i] = original[i] != null? original[i].clone() : null;
    }
    return ret;
  }

}
