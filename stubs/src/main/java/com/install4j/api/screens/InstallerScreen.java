package com.install4j.api.screens;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). A screen of the installer that a condition script is evaluated for.
 */
public interface InstallerScreen {
}
