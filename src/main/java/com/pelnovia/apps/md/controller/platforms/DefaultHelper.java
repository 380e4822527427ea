/*
 * Fallback helper: never sandboxed, and its initialization does nothing.
 */
package com.pelnovia.apps.md.controller.platforms;

public class DefaultHelper extends PlatformHelper {
  
  @Override
  public boolean isSandboxed() { return false; }
  
  @Override
  public void initHelper() {}
}
