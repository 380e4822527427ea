package com.install4j.runtime.util;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). Boxes a script's primitive result for the installer.
 */
public class PrimitiveWrapper {

  private PrimitiveWrapper() {
  }

  public static Object wrap(boolean value) {
    return Boolean.valueOf(value);
  }
}
