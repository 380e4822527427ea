package com.install4j.api.context;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). What an installer script sees of the running installer: its variables.
 */
public interface InstallerContext {
  /** the installer variable's value as a boolean (false when it is not set) */
  public boolean getBooleanVariable(String variableName);
}
