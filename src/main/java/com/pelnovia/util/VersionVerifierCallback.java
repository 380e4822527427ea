package com.pelnovia.util;

/**
 * Told how a VersionVerifier check ended: exactly one of the three methods is called per run.
 */
public interface VersionVerifierCallback
{
  /** the version in use is the current one (or newer) */
  public void userHasCurrentVersion();

  /** a newer version exists: its message, description and list of new features */
  public void userHasOldVersion(String message, String description, String[] newFeatures);

  /** the check failed: the fetch, the parsing or the version table went wrong */
  public void errorCheckingVersion(String error);
}
