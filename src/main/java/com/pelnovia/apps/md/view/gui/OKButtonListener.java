package com.pelnovia.apps.md.view.gui;

/**
 * Listener that is told which button of an OKButtonPanel (or OKButtonWindow) the user pressed.
 * The argument is one of the OKButtonPanel.ANSWER_* codes.
 */
public interface OKButtonListener {

  /** Called when the user presses OK, Cancel, Yes or No (the OKButtonPanel.ANSWER_* code). */
  public void buttonPressed(int answerCode);

}
