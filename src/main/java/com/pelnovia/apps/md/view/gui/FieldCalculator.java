/*
 * Opens a calculator dialog that re-evaluates the typed formula on every change to the text field
 * and shows the result underneath. Parsing and formatting use the decimal character from
 * preferences; preferencesUpdated loads it, and the constructor calls it once before the first
 * edit.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class FieldCalculator extends SecondaryDialog implements DocumentListener {

  private char dec = '.';
  private JTextField calcField = new JTextField("", 25);
  private JLabel resultLabel = new JLabel("", JLabel.LEFT);
  /**
   * Starts as spaces so the label reserves a line of height in the layout; the first successful
   * evaluation clears it.
   */
  private JLabel noteLabel = new JLabel("         ", JLabel.LEFT);

  public FieldCalculator(PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("tools_normal_calc"), false);

    JPanel p = new JPanel(new GridBagLayout());

    p.add(new JLabel(mdGUI.getStr("calc_expl_html")),
          AwtUtil.getConstraints(0, 0, 1, 1, 3, 1,
                                 true, true, 10, 10, 10, 10));

    p.add(calcField,
          AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, false, 10, 10, 4, 20));

    p.add(resultLabel,
          AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, false, 4, 20, 4, 10));

    p.add(noteLabel,
          AwtUtil.getConstraints(0, 3, 1, 0, 1, 1, true, false, 4, 20, 15, 10));

    getContentPane().add(p, BorderLayout.CENTER);

    calcField.getDocument().addDocumentListener(this);

    // Any failure in brightening the colour is ignored; the label then keeps its default colour.
    try { noteLabel.setForeground(noteLabel.getForeground().brighter()); } catch(Exception e) { }

    preferencesUpdated();
    pack();
    setSize(getPreferredSize());
    AwtUtil.setupWindow(this, parent);
  }

  public void requestFocus() {
    super.requestFocus();
    calcField.requestFocus();
  }

  public void preferencesUpdated() {
    // Until this runs, '.' is the decimal separator for both parsing and display.
    dec = prefs.getDecimalChar();
  }

  private void recalc(Document doc) {
    String txt = calcField.getText();
    try {
      // Replaces the getText value with the text of the document that raised the event.
      txt = doc.getText(0, doc.getLength());
      double val = StringUtils.parseFormula(txt, dec);
      resultLabel.setText("= " + StringUtils.formatRate(val, dec));
      noteLabel.setText("");
    } catch(Exception e) {
      // Any parse or format error, including unfinished input such as "3+", shows "= ..." in place
      // of a result; noteLabel is left unchanged.
      resultLabel.setText("= ...");
    }
  }

  public void insertUpdate(DocumentEvent e) { recalc(e.getDocument()); }

  public void changedUpdate(DocumentEvent e) { recalc(e.getDocument()); }

  public void removeUpdate(DocumentEvent e) { recalc(e.getDocument()); }

}
