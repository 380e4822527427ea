/*
 * Holds shared border instances and static helpers that restyle Swing component trees.
 * installUIRecursive and fixForMacRecursive walk a panel's children and adjust opacity, borders
 * and colours by component type. The fixForMac overloads change a single component only on Mac and
 * hand it back for inline use. getPopupDisplayPoint computes where to show a popup relative to a
 * component so that it stays on the usable screen, and applyDebugBorder marks component bounds for
 * layout work. Every member is static, so there is no instance state.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.FlexLineBorder;
import com.pelnovia.awt.ShadowBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/*
 * Defines the look and feel for the Pelnovia application
 */
public abstract class PelnoviaLAF {

  public static final Border lineBorder = new FlexLineBorder();
  /**
   * Six pixels on each side; also the inner part of paperMargin.
   */
  public static final Border emptyBorder = new EmptyBorder(6, 6, 6, 6);
  /**
   * toolbarBorder and zeroBorder both have zero insets.
   */
  public static final Border toolbarBorder = new EmptyBorder(0, 0, 0, 0);
  public static final Border zeroBorder = new EmptyBorder(0, 0, 0, 0);
  public static final Border paperBorder = new ShadowBorder();
  /**
   * Shadow border on the outside with the six-pixel margin inside it; txnEntryBorder is this same
   * object.
   */
  public static final Border paperMargin = new CompoundBorder(paperBorder, emptyBorder);
  public static final HomePageBorder homePageBorder = new HomePageBorder(Color.black);
  public static final OvalBorder ovalBorder = new OvalBorder();
  public static final Border txnEntryBorder = paperMargin;

  public static void installUIRecursive(JComponent comp) {
    installUIRecursive(comp, false);
  }

  /**
   * isSubComp is false only for the component passed in by the public overload, so the outer panel
   * stays opaque and every nested panel becomes transparent, letting the outer background show
   * through. Only JComponent children are visited, and types with no branch here, such as radio
   * buttons, are left as they are.
   */
  private static void installUIRecursive(JComponent comp, boolean isSubComp) {
    if(comp instanceof JPanel) {
      JPanel p = (JPanel) comp;
      p.setOpaque(!isSubComp);
      for(int i = comp.getComponentCount() - 1;i >= 0;i--) {
        Component subComp = comp.getComponent(i);
        if(subComp instanceof JComponent)
          installUIRecursive((JComponent) subComp, true);
      }
    } else if(comp instanceof JTextField) {
      // Text fields get the shared line border, an opaque white background and black text.
      setComponentLook(comp, lineBorder);
      comp.setBackground(Color.white);
      comp.setForeground(Color.black);
    } else if(comp instanceof JTextArea) {
      setComponentLook(comp, lineBorder);
    } else if(comp instanceof JButton) {
      comp.setOpaque(false);
    } else if(comp instanceof JCheckBox){
      // JCheckBox is a toggle button rather than a JButton, so it needs its own branch.
      comp.setOpaque(false);
    } else if(comp instanceof JComboBox) {
      JComboBox cb = (JComboBox) comp;
      cb.setOpaque(false);
      if(cb.isEditable()) { }
    }
  }
  private static void setComponentLook(JComponent comp, Border b) {
    comp.setBorder(b);
    // For the text fields and areas that reach here this is always true; a button passed in would
    // become transparent.
    comp.setOpaque(!(comp instanceof JButton));
  }

  public static JPanel fixForMac(JPanel p) {
    // Off Mac the component comes back unchanged; returning it lets callers wrap a constructor
    // inside an add call.
    if(!PelnoviaGUI.isMac) return p;
    p.setOpaque(false);
    return p;
  }

  public static JCheckBox fixForMac(JCheckBox jcb) {
    if(!PelnoviaGUI.isMac) return jcb;
    jcb.setOpaque(false);
    return jcb;
  }

  public static JComboBox fixForMac(JComboBox jcb) {
    if(!PelnoviaGUI.isMac) return jcb;
    jcb.setOpaque(false);
    return jcb;
  }

  public static JButton fixForMac(JButton jcb) {
    if(!PelnoviaGUI.isMac) return jcb;
    jcb.setOpaque(false);
    return jcb;
  }

  public static JRadioButton fixForMac(JRadioButton jcb) {
    if(!PelnoviaGUI.isMac) return jcb;
    jcb.setOpaque(false);
    return jcb;
  }

  public static JTextArea fixForMac(JTextArea jcb) {
    if(!PelnoviaGUI.isMac) return jcb;
    jcb.setOpaque(false);
    return jcb;
  }

  public static void fixForMacRecursive(JComponent comp) {
    if(comp instanceof JPanel) {
      JPanel p = (JPanel) comp;
      fixForMac(p);
      // This second call makes the panel transparent on every platform, while its children go
      // through fixForMac and change only on Mac.
      p.setOpaque(false);
      for(int i = comp.getComponentCount() - 1;i >= 0;i--) {
        Component subComp = comp.getComponent(i);
        if(subComp instanceof JComponent)
          fixForMacRecursive((JComponent) subComp);
      }
    } else if(comp instanceof JTextArea) {
      fixForMac((JTextArea) comp);
    } else if(comp instanceof JCheckBox){
      fixForMac((JCheckBox)comp);
    } else if(comp instanceof JButton){
      fixForMac((JButton)comp);
    } else if(comp instanceof JComboBox){
      fixForMac((JComboBox)comp);
    }
  }

  public static Point getPopupDisplayPoint(JPopupMenu popup, Component relativeComponent) {
    // Packing first makes the preferred size reflect the popup's current items.
    popup.pack();
    Point relPoint = relativeComponent.getLocationOnScreen();
    Dimension popupSize = popup.getPreferredSize();

    // The point is relative to relativeComponent; the default puts the popup's top at the
    // component's bottom edge.
    Point popupPoint = new Point(0, relativeComponent.getHeight());
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    GraphicsConfiguration gconf = null;
    // Picks the first raster screen whose bounds contain the component's top-left corner; if none
    // does, the default point below the component is returned.
    for (int i = 0; i < gd.length; i++) {
      if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
        GraphicsConfiguration defaultGraphicsConfiguration = gd[i]
            .getDefaultConfiguration();
        if (defaultGraphicsConfiguration.getBounds().contains(relPoint)) {
          gconf = defaultGraphicsConfiguration;
          break;
        }
      }
    }
    if (gconf == null)
      return popupPoint;
    Rectangle screenSize = gconf.getBounds();
    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gconf);
    // The usable area removes screen insets, such as task bars and menu bars, from the screen
    // bounds.
    Rectangle usableScreen = new Rectangle(screenSize.x + screenInsets.left,
        screenSize.y + screenInsets.top, screenSize.width
        - screenInsets.left - screenInsets.right, screenSize.height
        - screenInsets.top - screenInsets.bottom);
    // Example: a component at screen y 900 with height 20, a popup 200 tall and a usable area from
    // 0 to 1040 give 900+20+200 = 1120, past 1040, so y becomes -200 and the popup sits above the
    // component.
    if (relPoint.y + relativeComponent.getHeight() + popupSize.height > usableScreen.y
        + usableScreen.height) {
      popupPoint.y = -popupSize.height;
      // If the popup would then rise above the usable top, it is pinned there: with the component
      // at y 100 and a popup 300 tall, -300+100 is below 0, so y becomes -100 and the popup's top
      // lands on screen y 0.
      if (popupPoint.y + relPoint.y < usableScreen.y)
        popupPoint.y = -relPoint.y + usableScreen.y;
    }
    return popupPoint;
  }

  /* ------------------------------------------------------------------- */
  /* methods below are used for debugging and laying out the interfaces   */
  /* ------------------------------------------------------------------- */

  /**
   * Puts a green line border on the component and, recursively, on the
   * components inside it when it is a panel.
   *
   * @param debugComponent the component to mark
   * @return the same component
   */
  public static JComponent applyDebugBorder(JComponent debugComponent) {
    if(debugComponent instanceof JPanel) {
      JPanel panel = (JPanel) debugComponent;

      // Children are marked before the panel itself.
      for(int i = panel.getComponentCount() - 1;i >= 0;i--) {
        Component subcomponent = panel.getComponent(i);

        if(subcomponent instanceof JComponent) {
          applyDebugBorder((JComponent) subcomponent);
        }
      }
    }

    // Replaces whatever border the component had, including borders set by installUIRecursive.
    debugComponent.setBorder(BorderFactory.createLineBorder(Color.green, 1));
    return debugComponent;
  }
}
