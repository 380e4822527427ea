/*
 * Completes text typed into a field. Each single character appended at the end triggers a lookup
 * through the AutoCompletable, and the first match's text is queued for the Swing event thread,
 * which writes it into the field and selects the completed tail. Any other edit clears foundMatch
 * and currentMatch, which the listener callbacks and the updater share.
 */
package com.pelnovia.apps.md.view.gui;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Automatically completes text typed into a text field, using the matches
 * supplied by an AutoCompletable.
 */
public class AutoCompletion implements DocumentListener {
  private AutoCompletable completable;
  private JTextComponent completionField;
  private CompletionUpdater updater;

  private Object [] matches = null;
  private int matchIdx = 0;
  private boolean foundMatch = false;
  private Object currentMatch = null;

  public AutoCompletion(AutoCompletable completable, JTextComponent completionField) {
    this.completable = completable;
    this.completionField = completionField;
    this.updater = new CompletionUpdater();
    this.completionField.getDocument().addDocumentListener(this);
  }

  public boolean completionWasSuccessful() {
    return foundMatch;
  }

  public Object getMatch() {
    return foundMatch ? currentMatch : null;
  }

  public void insertUpdate(DocumentEvent e) {
    foundMatch = false;
    currentMatch = null;
    Document doc = e.getDocument();
    int offset = e.getOffset();
    int len = e.getLength();

    // we don't handle multiple characters or non-appending characters
    if(len != 1 || offset != doc.getLength() - 1) {
      return;
    }


    try {
      String stringToMatch = doc.getText(0, offset + len);
      matchIdx = 0;
      matches = completable.findAutoCompletions(completionField, stringToMatch);
      if(matches != null && matches.length > 0) {
        // The typed prefix is kept and only the candidate's tail is added: "Gro" with candidate
        // "Groceries" gives "Gro" + "ceries". A candidate shorter than the typed text makes
        // substring throw, which the catch below prints.
        String newText = stringToMatch +
          completable.getTextForObject(completionField, matches[matchIdx]).substring(stringToMatch.length());
        foundMatch = true;
        currentMatch = matches[matchIdx];
        // Swing refuses changes to a document inside its own listener notification, so the edit is
        // deferred with invokeLater.
        updater.setNewText(newText, stringToMatch.length(), currentMatch);
      }
    } catch(Exception ex) {
      System.err.println("Exception during autocompletion: "+ex);
      ex.printStackTrace(System.err);
    }
  }

  public void changedUpdate(DocumentEvent e) {
    foundMatch = false;
    currentMatch = null;
  }

  public void removeUpdate(DocumentEvent e) {
    foundMatch = false;
    currentMatch = null;
  }

  /**
   * This class is used to ensure that autocompleted text is set in the correct
   * place in the text field.
   */
  private class CompletionUpdater implements Runnable {
    Object newObject = null;
    String newText = null;
    int caretPos = -1;

    public void run() {
      synchronized(this) {
        if(newText == null || caretPos < 0) {
          return;
        }

        // only update the field if the text is going to change!
        boolean isDifferent = !(completionField.getText().equals(newText));
        if(isDifferent) {
          completionField.setText(newText);
        }
        // Selecting from the caret to the end highlights the added tail so the next keystroke
        // replaces it; for "Groceries" with caret 3 that is positions 3 to 9.
        completionField.select(caretPos, newText.length());
        if(isDifferent) {
          completionField.repaint();
        }
        // setText fires remove and insert events that clear these fields, so they are set again
        // afterwards.
        foundMatch = true;
        currentMatch = newObject;        
      }
    }

    synchronized void setNewText(String newText, int caretPos, Object newMatch) {
      this.newText = newText;
      this.caretPos = caretPos;
      this.newObject = newMatch;
      SwingUtilities.invokeLater(this);
    }
  }
}
