/*
 * A scroll bar look with a flat filled track, a rounded thumb set inside its bounds, and empty,
 * non-focusable arrow buttons. It can also hide the thumb automatically.
 * registerViewForDisappearingThumbs finds the vertical bar's UI when it is this class, sets the
 * track colour, and installs a MouseScrollTracker on the view, on the view's current
 * subcomponents, and on the bar's adjustment events. The thumb then starts hidden. Entering the
 * view or changing the bar's value shows the thumb and restarts a one-second timer that hides it
 * again. Leaving the view also hides it. The visible flag is shared by the UI and its tracker and
 * is read in paintThumb.
 */
package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class TIKScrollBarUI  extends BasicScrollBarUI {

  private static final int SCROLL_BAR_ALPHA_ROLLOVER = 150;
  private static final int SCROLL_BAR_ALPHA = 100;
  private static final int THUMB_BORDER_SIZE = 0;
  public static final int THUMB_SIZE = 8;
  private static final int MIN_THUMB_LENGTH = 32;
  private static final int ARC_RADIUS = 8;

  private boolean visible = true;

  @SuppressWarnings("JavaDoc")
  public static void registerViewForDisappearingThumbs(JScrollPane scrollPane, JComponent view,
                                                       Color trackBackground) {
    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    ScrollBarUI scrollBarUI = scrollBar==null? null :scrollBar.getUI();
    if (scrollBarUI instanceof TIKScrollBarUI) {
      TIKScrollBarUI tikScrollBarUI = (TIKScrollBarUI) scrollBarUI;
      tikScrollBarUI.setupMouseListenerToAutoHideScrollBar(view, scrollPane);
      tikScrollBarUI.setTrackColor(trackBackground);
    }
  }

  @Override
  protected Dimension getMinimumThumbSize() {
    // The thumb never gets shorter than 32 pixels along the bar; its breadth is always 8 pixels.
    if(scrollbar.getOrientation() == JScrollBar.VERTICAL)
      return new Dimension(THUMB_SIZE, MIN_THUMB_LENGTH);
    else
      return new Dimension(MIN_THUMB_LENGTH, THUMB_SIZE);
  }

  public static ComponentUI createUI(JComponent c) {
      return new TIKScrollBarUI();
  }


  public Dimension getPreferredSize(JComponent c) {
    // With a border size of zero, the bar is 10 pixels across and prefers a length of 48.
    return scrollbar.getOrientation() == JScrollBar.VERTICAL ?
        new Dimension(10+THUMB_BORDER_SIZE*2, THUMB_SIZE*6) :
        new Dimension(THUMB_SIZE*6, 10+THUMB_BORDER_SIZE*2);
  }

  public void setVisible(boolean newVisibility) {
      visible = newVisibility;
  }

  protected JButton createDecreaseButton(int orientation) {
      return new TIKScrollBarButton();
  }

  protected JButton createIncreaseButton(int orientation) {
    return new TIKScrollBarButton();
  }

  protected void paintTrack(Graphics graphics, JComponent c, Rectangle trackBounds) {
    // Drawing happens on a copy, so the antialiasing hint does not carry over to the caller's
    // Graphics.
    Graphics2D g = (Graphics2D)graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Color bgColor = trackColor;
    if(bgColor==null)
      bgColor = c.getBackground();
    g.setColor(bgColor);
    g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    g.dispose();
  }

  protected void paintThumb(Graphics g, JComponent c, Rectangle bounds) {
    // Only the thumb is skipped while hidden; the track is still painted.
    if(!visible)
      return;
    MDColors colors = MDColors.getSingleton();

    int orientation = scrollbar.getOrientation();

    // The thumb is inset 1 pixel on each side across the bar and 6 pixels at each end along it.
    // For example, vertical bounds of 10x48 at (0,0) give a rounded rectangle at (1,6) of size
    // 8x36; a horizontal bar swaps the two axes.
    int widhtShift = orientation == JScrollBar.VERTICAL ? -THUMB_BORDER_SIZE-2 : -THUMB_BORDER_SIZE-12;
    int heightShift = orientation == JScrollBar.VERTICAL ? -THUMB_BORDER_SIZE-12 : -THUMB_BORDER_SIZE-2;

    int xShift = orientation == JScrollBar.VERTICAL ? THUMB_BORDER_SIZE+1 : THUMB_BORDER_SIZE+6;
    int yShift = orientation == JScrollBar.VERTICAL ? THUMB_BORDER_SIZE+6 : THUMB_BORDER_SIZE+1;

    Graphics2D graphics2D = (Graphics2D)g.create();
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics2D.setColor(colors.scrollThumb);
    graphics2D.fillRoundRect(bounds.x+xShift, bounds.y+yShift, bounds.width+widhtShift, bounds.height+heightShift, ARC_RADIUS, ARC_RADIUS);
    graphics2D.dispose();
  }

  public Color getTrackColor() {
    return trackColor;
  }

  public void setTrackColor(Color trackColor) {
    this.trackColor = trackColor;
  }

  private Color trackColor = null;

  /**
   * @param containerView container view
   * @param scrollPane scroll pane
   */
  public final void setupMouseListenerToAutoHideScrollBar(JComponent containerView, JScrollPane scrollPane) {
    // Each call creates a new tracker, so calling this twice on the same view adds a second set of
    // listeners.
    MouseScrollTracker tracker = new MouseScrollTracker(this, containerView, scrollPane);
    // Mouse events go to the deepest component under the pointer, so each child needs the listener
    // too. Only children present at this moment get it.
    addMouseListenerToSubviews(containerView, tracker);
    containerView.addMouseListener(tracker);
    scrollPane.addMouseWheelListener(tracker);
    scrollPane.getVerticalScrollBar().addAdjustmentListener(tracker);
    // The thumb stays hidden until the first enter or value change.
    setVisible(false);
  }

  private static class MouseScrollTracker extends MouseAdapter implements AdjustmentListener {

    private final TIKScrollBarUI scrollBarUI;
    private final JComponent containerView;
    private final JScrollPane scrollPane;
    private final Timer autohideTimer;

    MouseScrollTracker(TIKScrollBarUI scrollBarUI, JComponent containerView, JScrollPane scrollPane) {
      this.scrollBarUI = scrollBarUI;
      this.containerView = containerView;
      this.scrollPane = scrollPane;
      // The timer would repeat, but hideScrollBar stops it on its first firing.
      this.autohideTimer = new Timer(1000, e -> hideScrollBar());
    }

    private void hideScrollBar() {
      if (scrollBarUI.visible) {
        scrollBarUI.setVisible(false);
        scrollPane.repaint();
        containerView.repaint();
      }
      // The timer is stopped even if the bar was already hidden, so no further firings follow.
      autohideTimer.stop();
    }

    private void showScrollBar() {
      if (!scrollBarUI.visible) {
        scrollBarUI.setVisible(true);
        scrollPane.repaint();
        scrollPane.repaint();
      }

      // Stopping and then starting makes every new show begin a full one-second delay again.
      autohideTimer.stop();
      autohideTimer.start();
    }

    public void mouseEntered(MouseEvent event) {
      showScrollBar();
    }

    public void mouseExited(MouseEvent event) {
      // An exit from a child can lead into a sibling or into the view itself.
      // getDeepestComponentAt returns null only when the point lies outside the view, so the thumb
      // hides only when the pointer really leaves the view.
      Point p = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), containerView);
      Component c = SwingUtilities.getDeepestComponentAt(containerView, p.x, p.y);
      if (c == null) {
        hideScrollBar();
      }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
      showScrollBar();
    }

  }


  public static void addMouseListenerToSubviews(Container container, MouseAdapter ml) {
    for(Component subcomp : container.getComponents()) {
      // Removing first keeps one copy of the same listener on a component that is visited again.
      subcomp.removeMouseListener(ml);
      subcomp.addMouseListener(ml);
      if(subcomp instanceof Container) {
        addMouseListenerToSubviews((Container)subcomp, ml);
      }
    }
  }

  private static class TIKScrollBarButton extends JButton {

    private TIKScrollBarButton() {
      setOpaque(false);
      setFocusable(false);
      setFocusPainted(false);
      setBorderPainted(false);
      setBorder(BorderFactory.createEmptyBorder());
    }


  }

}
