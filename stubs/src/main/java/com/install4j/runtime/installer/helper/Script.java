package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). Base of the compiled installer scripts (conditions of screens and actions): the
 * installer calls evaluate with the script's arguments (context first, then the screen or action).
 */
public abstract class Script implements Serializable {
  private static final long serialVersionUID = 1L;

  protected abstract Object evaluate(Object[] objects) throws Exception;
}
