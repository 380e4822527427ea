/*
 * A label styled as a web link that runs an action when the mouse is pressed and then released on
 * it. A press saves the current foreground and turns it red if the label is enabled. If the mouse
 * enters or exits before release, the press is dropped and the colour restored. A release with a
 * press still pending sets a wait cursor, stores the release event and runs the link action in a
 * later event-queue pass. The text-based constructors use an action that passes the link target
 * and that event to every registered link listener. The Action-based constructor runs the given
 * action instead, and its label follows that action's name, icon and enabled state.
 */
package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This component represents a type of link. This clickable component is styled
 * to look like a web link, which notifies any registered listeners when
 * clicked.
 *
 */

public class JLinkLabel extends JUnderlineLabel implements MouseListener {

  private List<JLinkListener> linkListeners = new ArrayList<>();
  private Object linkTarget = null;
  private Color origFG;
  private MouseEvent pressedEvent = null;
  private Action linkAction = null;
  private PropertyChangeListener actionListener = null;

  private InputEvent inputEvent = null;

  /** Creates a new instance of JLinkLabel. */
  public JLinkLabel(Action action) {
    super(String.valueOf(action.getValue(Action.NAME)), (Icon) action.getValue(Action.SMALL_ICON), SwingConstants.LEFT);
    this.linkAction = action;
    addMouseListener(this);
    // Kept in a field so that addNotify and removeNotify can detach and reattach it; the
    // text-based constructors leave it null, so those hooks do nothing for them.
    action.addPropertyChangeListener(actionListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        JLinkLabel.this.setText(String.valueOf(JLinkLabel.this.linkAction.getValue(Action.NAME)));
        JLinkLabel.this.setEnabled(action.isEnabled());
        MDColors colors = MDColors.getSingleton();
        // A disabled action shows grey text; an enabled one uses the shared default text colour.
        JLinkLabel.this.setForeground(action.isEnabled() ? colors.defaultTextForeground : Color.gray);
        JLinkLabel.this.setIcon((Icon) JLinkLabel.this.linkAction.getValue(Action.SMALL_ICON));
      }
    });
  }

  /** Creates a new instance of JLinkLabel. */
  public JLinkLabel(String text, Icon img, Object linkTarget, int alignment) {
    super(text, img, alignment);
    this.linkTarget = linkTarget;
    linkAction = new AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
        // inputEvent holds the release event, which mouseReleased stores just before scheduling
        // this action.
        notifyLinkListeners(inputEvent);
      }
    };
    addMouseListener(this);
  }

  /** Creates a new instance of JLinkLabel. */
  public JLinkLabel(String text, Object linkTarget, int alignment) {
    super(text, alignment);
    this.linkTarget = linkTarget;
    linkAction = new AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
        notifyLinkListeners(inputEvent);
      }
    };
    addMouseListener(this);
  }

  /** Notify all of the listeners that we've been clicked. */
  private void notifyLinkListeners(InputEvent evt) {
    // Listeners run in registration order; an exception from one is printed, and the rest are
    // still notified.
    for (JLinkListener listener : linkListeners) {
      try {
        listener.linkActivated(linkTarget, evt);
      } catch (Exception e) {
        System.err.println("Exception notifying link listeners: " + e);
        e.printStackTrace(System.err);
      }
    }
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (actionListener != null) {
      // Removing before adding leaves a single registration even if addNotify runs more than once.
      linkAction.removePropertyChangeListener(actionListener);
      linkAction.addPropertyChangeListener(actionListener);
    }
  }

  @Override
  public void removeNotify() {
    // Detaching when the label leaves the component hierarchy means action changes no longer reach
    // it; addNotify attaches the listener again.
    if (actionListener != null)
      linkAction.removePropertyChangeListener(actionListener);
    super.removeNotify();
  }

  public void addLinkListener(JLinkListener listener) {
    linkListeners.add(listener);
  }

  public void removeLinkListener(JLinkListener listener) {
    linkListeners.remove(listener);
  }

  /**
   * True from a release until the deferred action finishes, so that mouseExited keeps the wait
   * cursor during that time.
   */
  private boolean working = false;

  public void mouseClicked(MouseEvent evt) {
  }

  public void mouseReleased(MouseEvent evt) {
    // A release with no pending press does nothing, for example after an enter or exit has
    // cancelled the press.
    if (pressedEvent == null)
      return;
    if (linkAction != null && !linkAction.isEnabled())
      return;
    repaint();
    working = true;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    inputEvent = evt;

    // The action runs after this handler returns. Afterwards the pending press is cleared, the
    // saved colour is restored, and the cursor goes back to the default.
    SwingUtilities.invokeLater(() -> {
      repaint();
      linkAction.actionPerformed(new ActionEvent(this, 1, String.valueOf(linkAction.getValue(Action.ACTION_COMMAND_KEY))));
      if (pressedEvent != null) {
        pressedEvent = null;
        if (origFG != null)
          setForeground(origFG);
        origFG = null;
      }
      working = false;
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    });
  }

  public void mousePressed(MouseEvent evt) {
    pressedEvent = evt;
    // The colour is saved even when the label is disabled, so a later restore always has the right
    // value.
    origFG = getForeground();
    if (isEnabled())
      setForeground(Color.red);
  }

  public void mouseEntered(MouseEvent evt) {
    // Crossing the label's edge while the button is held cancels the click, so the release that
    // follows does not activate the link.
    if (pressedEvent != null) {
      pressedEvent = null;
      if (origFG != null)
        setForeground(origFG);
      origFG = null;
      repaint();
    }
    // The hand cursor only appears when the action can run.
    if (linkAction == null || linkAction.isEnabled())
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  public void mouseExited(MouseEvent evt) {
    if (pressedEvent != null) {
      pressedEvent = null;
      if (origFG != null)
        setForeground(origFG);
      origFG = null;
      repaint();
    }
    // While an action is still pending, the wait cursor stays.
    if (!working) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
