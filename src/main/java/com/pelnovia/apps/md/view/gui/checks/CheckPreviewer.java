package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * The CheckPreviewer simulates the look of a check, without actually
 * putting the check onto a piece of paper.
 */
public class CheckPreviewer extends JComponent {

  /** the GUI this previewer belongs to. */
  private PelnoviaGUI mdGUI;
  /** this user's user preferences. */
  protected UserPreferences prefs;
  /** buffered image of the preview. */
  private Image bufImg = null;
  /** the current check renderer. */
  private CheckRenderer renderer;
  /** fake transaction. */
  private ParentTxn fakeTxn = null;

  /**
   * Constructor.
   */
  public CheckPreviewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    // One fake transaction is built once and reused for every render.
    fakeTxn = CheckRenderer.getFakeTransaction(mdGUI);
    setPreferredSize(new Dimension(200, 300));
    setMinimumSize(new Dimension(200, 300));
  }

  /**
   * Return the current CheckRenderer.
   */
  public CheckRenderer getCheckRenderer() {
    return renderer;
  }

  /**
   * Set a new CheckRenderer and start using that one for drawing.
   */
  public void setCheckRenderer(CheckRenderer renderer) {
    // Null is ignored, so the previous renderer stays in use.
    if (renderer == null) {
      return;
    }
    this.renderer = renderer;
    render();
  }

  /**
   * Whenever the window is rearranged, recreate the image.
   */
  public void setBounds(int x, int y, int w, int h) {
    // The buffer matches the component's size, so any bounds change discards it and render()
    // builds a new one.
    super.setBounds(x, y, w, h);
    bufImg = null;
    render();
  }

  /**
   * Render the image.
   */
  public void paintComponent(Graphics g) {
    // Lazily rebuild a buffer that was dropped by setBounds.
    if (bufImg == null && renderer != null) {
      render();
    }
    if (bufImg != null) {
      g.drawImage(bufImg, 0, 0, null);
    }
  }

  /**
   * Do necessary calculations and render everything to the image.
   */
  public void render() {
    Dimension size = getSize();
    if (bufImg == null) {
      // No buffer can be made until layout gives the component an area.
      if (size == null || size.width <= 0 || size.height <= 0) {
        return;
      }
      bufImg = createImage(size.width, size.height);
      // createImage returns null while the component is not displayable.
      if (bufImg == null) {
        return;
      }
    }
    Graphics g = bufImg.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, size.width, size.height);
    if (renderer == null) {
      return;
    }
    // Draws the fake transaction into every slot, so the preview shows a full page.
    int cpp = renderer.getMaxChecksPerPage();
    for (int i=0; i<cpp; i++) {
      renderer.printCheck(g, fakeTxn, size, i, true, true);
    }
  }
}
