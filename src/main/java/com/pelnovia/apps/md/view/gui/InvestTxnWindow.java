/*
 * Dialog that hosts one InvestTransactionEditor, filling the centre of its content pane and taking
 * the editor's background colour. Close checks and preference updates are passed on to that
 * editor.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Component;

/** The window which holds an investment transaction editor.
 */
public class InvestTxnWindow extends SecondaryDialog {
  private InvestTransactionEditor editor;

  public InvestTxnWindow(PelnoviaGUI mdGUI, InvestTransactionEditor editor, Component parent) {
    super(mdGUI, AwtUtil.getFrame(parent), "", false);

    this.editor = editor;
    getContentPane().add(editor, BorderLayout.CENTER);
    getContentPane().setBackground(editor.getBackground());

    AwtUtil.setupWindow(this, parent);
  }
  
  public boolean goingAway() {
    // The window's answer is whatever the editor's goingAway returns.
    return editor.goingAway();
  }

  /**
   * The window itself has nothing to release when it has gone away.
   */
  public void goneAway() {}
  
  public void preferencesUpdated() {
    super.preferencesUpdated();
    editor.preferencesUpdated();
  }
}
