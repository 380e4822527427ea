package com.pelnovia.util;

import java.util.Arrays;
import java.util.List;

/**
 * Small static helpers; the class cannot be instantiated.
 */
public abstract class Misc {

  /** true if the first count values are all zero */
  public static boolean isZero(long[] amts, int count) {
    for (int i = 0; i < count; i++) {
      if (amts[i] != 0) {
        return false;
      }
    }
    return true;
  }

  /** null-safe equality: two nulls are equal; arrays are compared element by element */
  public static boolean isEqual(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (a instanceof Object[] && b instanceof Object[]) {
      return Arrays.deepEquals((Object[])a, (Object[])b);
    }
    return a.equals(b);
  }

  /** adds item to the list unless the list already holds an equal one */
  public static <T> void addNoDuplicates(List<T> list, T item) {
    if (!list.contains(item)) {
      list.add(item);
    }
  }
}
