package com.pelnovia.awt;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that shows its main component filling the space, and below it a second component
 * (e.g. a transaction editor under a register) that is shown or hidden on request. The slide
 * component starts hidden.
 */
public class SlidePanel extends JPanel {
  private Component slideComponent = null;
  private boolean slideShowing = false;

  public SlidePanel(Component mainComponent) {
    super(new BorderLayout());
    add(mainComponent, BorderLayout.CENTER);
  }

  /** sets the component shown below the main one; null takes it away */
  public void setSlideComponent(Component comp) {
    if (slideComponent != null) {
      remove(slideComponent);
    }
    slideComponent = comp;
    if (slideComponent != null) {
      slideComponent.setVisible(slideShowing);
      add(slideComponent, BorderLayout.SOUTH);
    }
    revalidate();
    repaint();
  }

  public void showSlideComponent() {
    setSlideShowing(true);
  }

  public void hideSlideComponent() {
    setSlideShowing(false);
  }

  private void setSlideShowing(boolean showing) {
    slideShowing = showing;
    if (slideComponent != null && slideComponent.isVisible() != showing) {
      slideComponent.setVisible(showing);
      revalidate();
      repaint();
    }
  }
}
