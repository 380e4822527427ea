package com.pelnovia.apps.md.view.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/// Helper to deal w/ JTextField autocompletion.  Construct one with your entry field
/// to get the autocompletion magic; it registers itself as a DocumentListener.
public class AutoCompletion implements DocumentListener {

  // our current completable
  private AutoCompletable completable;

  // the text field we are completing text input for
  private JTextComponent completionField;

  // utility for updating
  private CompletionUpdater updater;

  // list of possible matching completions
  private Object[] matches = null;

  private int matchIdx = 0;
  private boolean foundMatch = false;

  // delimeter for turning on/off autocompletion
  private char tokenDelimiter = 0;

  // the current matched object
  private Object currentMatch = null;

  // When true, the completed part is always shown rather than the portion that matches. This
  // makes the display match exactly what will ultimately be chosen
  private boolean prioritizeCompletedText = false;


  /// Constructor
  /** @param completable The autocompletable object that contains the list of possible
   *    values to complete to
   * @param completionField The text component that will be updated w/ the appropriate completion text
   *    after a completion has been chosen
   */
  public AutoCompletion(AutoCompletable completable, JTextComponent completionField) {
    this.completable      = completable;
    this.completionField  = completionField;
    updater               = new CompletionUpdater();
    this.completionField.getDocument().addDocumentListener(this);

    this.completionField.addKeyListener(
      new KeyListener() {
        private boolean dropTyped = false;

        @Override
        public void keyTyped(KeyEvent e) {
          if (dropTyped && e.getKeyChar() == tokenDelimiter) {
            e.consume();
          }
          dropTyped = false;
        }

        @Override
        public void keyPressed(KeyEvent e) {
          // Typing the delimiter while a completion is selected accepts it. The key is dropped and
          // the caret moves to the selection end instead of replacing the selected text.
          if (tokenDelimiter != 0 && e.getKeyChar() == tokenDelimiter) {
            int selEnd   = completionField.getSelectionEnd();
            int selStart = completionField.getSelectionStart();
            if (selEnd >= 0 && selStart >= 0 && selEnd != selStart) {
              e.consume();
              dropTyped = true;
              completionField.setSelectionStart(selEnd);
              completionField.setSelectionEnd(selEnd);
            }
          }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
      }
    );
  }

  public boolean completionWasSuccessful() { return foundMatch; }
  public Object getMatch() { return foundMatch ? currentMatch : null; }

  // token delimiter is used for allowing completions to be turned on and off.  For example, you
  // might do something like:
  //      categoryMatch#figg#
  // For multiple completions in the same text box, just do:
  //     categoryMatch#blah#   : categoryMatch#blah#
  //
  // The autocompletion field is changed when the user types the delimiter.
  public void setTokenDelimiter(char newTokenDelimiter) {
    tokenDelimiter = newTokenDelimiter;
  }

  public boolean getPrioritizeCompletedText() { return prioritizeCompletedText; }
  public void setPrioritizeCompletedText(boolean prioritizeCompletedText) {
    this.prioritizeCompletedText = prioritizeCompletedText;
  }

  /// called when text is inserted into the field
  /** Look up the possible completions for the input string and update the edit box w/ the
   * first completion, filling out the rest of the chosen word after the current cursor */
  public void insertUpdate(DocumentEvent e) {
    foundMatch = false;
    currentMatch = null;
    Document doc = e.getDocument();
    int offset = e.getOffset();
    int len = e.getLength();
    try {

      // Note: we autocomplete if the update length 1:
      //  - insert:   1
      //  - remove:   0
      if (len == 1 && (offset == doc.getLength()-1 || doc.getText(offset+1, 1).charAt(0) == tokenDelimiter)) {

        String allText = doc.getText(0, doc.getLength());
        // account for the character that was just added
        int insertPoint = offset+len;
        String matchString = allText.substring(0, insertPoint);
        String prefixString = "";
        String suffixString = allText.substring(insertPoint);

        if (tokenDelimiter != 0) {
          // The token starts after the last delimiter before the caret. With '#' and text "a#fo"
          // after typing 'o' at 3, insertPoint is 4, the delimiter is at 1, the prefix is "a#" and
          // the match string is "fo...".
          int preTokenIdx = allText.lastIndexOf(tokenDelimiter, insertPoint-1);
          if (preTokenIdx >= 0) {
            prefixString = allText.substring(0, preTokenIdx+1);
            matchString = allText.substring(preTokenIdx+1);
          }

          // determine the string that we will search for matches
          int postTokenIdx = matchString.indexOf(tokenDelimiter);
          if (postTokenIdx >= 0) {
            suffixString = matchString.substring(postTokenIdx);
            matchString = matchString.substring(0, postTokenIdx);
          }

          // we don't do tab-completion if the last character is the token delimiter
          if (matchString.length() > 0 && matchString.charAt(matchString.length() - 1) == tokenDelimiter) {
            return;
          }
        }
        // leading white space is kept aside and not used for matching
        String whitespacePrefix = "";
        // For "  Gro", whitespacePrefix becomes "  " and the match string becomes "Gro".
        while (matchString.length() > 0 && Character.isWhitespace(matchString.charAt(0))) {
          whitespacePrefix = whitespacePrefix + matchString.charAt(0);
          matchString = matchString.substring(1);
        }
        if (matchString.length() > 0) {
          // Completion always uses the first match returned.
          matchIdx = 0;
          matches = completable.findAutoCompletions(completionField, matchString);
          if (matches != null && matches.length > 0) {
            String completionText = completable.getTextForObject(completionField, matches[matchIdx]);
            if (!prioritizeCompletedText) {
              // Keeps the characters as the user typed them and appends only the rest of the
              // completion. For example, "gro" plus "Groceries" gives "groceries".
              completionText = matchString + completionText.substring(matchString.length());
            }
            String newText = prefixString + whitespacePrefix + completionText + suffixString;
            foundMatch = true;
            currentMatch = matches[matchIdx];
            // The caret goes after the typed part, and the completed remainder is selected so
            // further typing overwrites it. Prefix "a#" (2), no whitespace and "gro" (3) give
            // caret 5.
            updater.setNewText(newText, prefixString.length() + matchString.length() + whitespacePrefix.length(), currentMatch);
          }
        }
      }

    } catch (Exception ex) {
      // Errors are printed and swallowed, so typing continues without a completion.
      System.err.println("Exception during autocompletion: "+ex);
      ex.printStackTrace(System.err);

    }
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    foundMatch = false;
    currentMatch = null;
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    // Any removal clears the match, so getMatch returns null until a new completion is applied.
    foundMatch = false;
    currentMatch = null;
  }

  // This helper class is used to update the autocompletion field and its selection
  // later on the event thread
  private class CompletionUpdater implements Runnable {
    Object newObject = null;
    String newText = null;
    int caretPos = -1;
    @Override
    public void run() {
      // Shares newText, caretPos and newObject with setNewText, which sets them before queueing
      // this runnable.
      synchronized(this) {
        if (newText == null || caretPos < 0) { return; }

        // Skips setText when nothing changed, avoiding another round of document events.
        boolean isDifferent = !completionField.getText().equals(newText);
        if (isDifferent) {
          completionField.setText(newText);
        }

        int selectionEnd = newText.length();
        if (tokenDelimiter != 0) {
          // With a delimiter, the selection stops at the first delimiter from the caret on, so only
          // the current token's completion is selected.
          int tokenDelimIdx = newText.indexOf(tokenDelimiter, caretPos);
          if (tokenDelimIdx >= 0) {
            selectionEnd = tokenDelimIdx;
          }
        }
        completionField.select(caretPos, selectionEnd);

        if (isDifferent) {
          completionField.repaint();
        }

        // record the match
        foundMatch = true;
        // setText above fires removeUpdate, which clears foundMatch and currentMatch, so the match
        // is stored again after it.
        currentMatch = newObject;
      }
    }

    synchronized void setNewText(String newText, int caretPos, Object newMatch) {
      this.newText = newText;
      this.caretPos = caretPos;
      newObject = newMatch;
      // apply the text and selection later on the event thread
      SwingUtilities.invokeLater(this);
    }
  }

}
