package com.pelnovia.apps.md.controller;

/**
 * The manager of the application's background workers, held by Main (Main.getWorkerManager()).
 * No part of the program hands it work yet, so it carries no members of its own.
 */
public class MDWorkerManager {

  public MDWorkerManager() {
  }
}
