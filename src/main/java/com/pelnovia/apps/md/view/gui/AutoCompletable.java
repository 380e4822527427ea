package com.pelnovia.apps.md.view.gui;

import javax.swing.text.JTextComponent;

/**
 * Supplies the matches that AutoCompletion offers while text is typed into a field.
 */
public interface AutoCompletable {

  /** The objects that complete prefix in field, best first; null or empty when there is none. */
  Object[] findAutoCompletions(JTextComponent field, String prefix);

  /** The text that obj (one of the matches) fills field with. */
  String getTextForObject(JTextComponent field, Object obj);
}
