package com.pelnovia.apps.md.view.gui;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A borderless button without a filled background that shows only its icon, as used on the
 * small +/- tool bars at the bottom of lists.
 */
public class PlainButton extends JButton {

  public PlainButton(Icon icon) {
    super(icon);
    makePlain();
  }

  /** A plain button driven by the given action, showing the given icon. */
  public PlainButton(Icon icon, Action action) {
    super(action);
    setIcon(icon);
    setHideActionText(true);
    makePlain();
  }

  private void makePlain() {
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    setBorderPainted(false);
    setFocusPainted(false);
    setContentAreaFilled(false);
    setOpaque(false);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // the look and feel installs its own border and background; keep the button plain
    setContentAreaFilled(false);
    setOpaque(false);
  }

}
