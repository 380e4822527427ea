/*
 * Static helpers that adjust Swing components' borders, opacity, fonts, colors and button UI
 * delegates to fit the application's look, and that build several styled buttons. Most of them
 * walk a component tree, descending only into JPanels and dispatching on each child's concrete
 * type. Two pieces of shared mutable state connect the methods: the usingVaqua flag and the four
 * shared FlatButtonUI delegates. updateLAFItems refreshes both, so it should run after a
 * look-and-feel change and before applyRegisterUI or the filter-bar helpers are used again. The
 * class also computes popup positions that stay on the usable screen, and it paints placeholder
 * text for empty text fields.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.FlexLineBorder;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Every member is static, and the class is abstract, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class PelnoviaLAF {
    /**
     * One border instance is shared by every text field and text area that installUIRecursive
     * touches.
     */
    public static final Border lineBorder = new FlexLineBorder();
    /**
     * Six pixels of padding on each side, given to icon-only buttons in place of the flat UI.
     */
    public static final Border emptyBorder = new EmptyBorder(6,6,6,6);
    public static final Border zeroBorder = new EmptyBorder(0,0,0,0);
    /**
     * Not final because updateLAFItems calls updateUI on it after a look-and-feel change; the
     * inset variant below is refreshed the same way.
     */
    public static HomePageBorder homePageBorder = new HomePageBorder(); // original homepage border
    
    public static HomePageBorder homePageInsetBorder = new HomePageBorder(true); // inset border
    public static final OvalBorder ovalBorder = new OvalBorder();

    /**
     * A single delegate per position is shared by every filter-bar and button-bar button, so the
     * recoloring in updateLAFItems reaches all of those buttons at once.
     */
    public static final FlatButtonUI filterBarButtonUIBoth = new FlatButtonUI(FlatButtonUI.FlatButtonType.BOTH);
    public static final FlatButtonUI filterBarButtonUILeft = new FlatButtonUI(FlatButtonUI.FlatButtonType.LEFT);
    public static final FlatButtonUI filterBarButtonUIRight = new FlatButtonUI(FlatButtonUI.FlatButtonType.RIGHT);
    public static final FlatButtonUI filterBarButtonUIMiddle = new FlatButtonUI(FlatButtonUI.FlatButtonType.MIDDLE);

    // margins/border for a register text field
    private static Insets registerTextFieldMargins = new Insets(0,11,0,11);
    /**
     * The 10-pixel pad goes on the side the text is aligned to; applyRegisterBorderForAlignment
     * picks one of these margins from the field's horizontal alignment.
     */
    private static Insets registerTextMarginPadLeft = new Insets(0,10,0,0);
    private static Insets registerTextMarginPadRight = new Insets(0,0,0,10);
    private static Insets registerTextMarginPadNone = new Insets(0,0,0,0);
  
    /**
     * These border counterparts of the margins above are applied only when VAqua is not the active
     * look and feel.
     */
    private static Border registerTextBorderPadLeft = BorderFactory.createEmptyBorder(0,10,0,0);
    private static Border registerTextBorderPadRight = BorderFactory.createEmptyBorder(0,0,0,10);
    private static Border registerTextBorderPadCenter = BorderFactory.createEmptyBorder(0,0,0,0);

  
    /** Using the VAqua LAF */
    private static boolean usingVaqua = false;

    /** Recursively install line borders, etc. */
    public static void installUIRecursive(JComponent comp) {
        // The top-level component is passed with isSubComp false, so it keeps an opaque background
        // while the panels nested inside it become transparent.
        installUIRecursive(comp, false);
    }

    /*
     * the real method that does the installation that we hide
     * from the public interface
     */
    private static void installUIRecursive(JComponent comp, boolean isSubComp) {

        // A nested panel is made transparent so its parent's background shows through, and its
        // children are then visited from last to first. Components that are not panels are not
        // descended into.
        if(comp instanceof JPanel) {
            JPanel p = (JPanel)comp;
            
            p.setOpaque(!isSubComp);
            
            int count = comp.getComponentCount();
            for(int ii=count-1; ii>=0; ii--) {
                Component subComp = comp.getComponent(ii);
                if(subComp instanceof JComponent) {
                    installUIRecursive((JComponent)subComp, true);
                }
            }
        } else if(comp instanceof JTextField) {
            // Text fields and text areas get the shared line border and are made opaque; buttons,
            // checkboxes and combo boxes are only made transparent, and any other type is left
            // unchanged.
            setComponentLook(comp, lineBorder);
        } else if(comp instanceof JTextArea) {
            setComponentLook(comp, lineBorder);
        } else if(comp instanceof JButton) {
            comp.setOpaque(false);
        } else if(comp instanceof JCheckBox) {
            comp.setOpaque(false);
        } else if(comp instanceof JComboBox) {
            JComboBox cb = (JComboBox)comp;
            cb.setOpaque(false);
            if(cb.isEditable()) {
                
            }
        }
    }

    /**
     * The opacity test matters only if a button is passed; installUIRecursive passes only text
     * components, so they always end up opaque.
     */
    private static void setComponentLook(JComponent comp, Border b) {
        comp.setBorder(b);
        comp.setOpaque(!(comp instanceof JButton));
    }



  /**
   * Fix for the MAC OS
   */
  public static JPanel fixForMac(JPanel p) {
      // Every fixForMac overload returns its argument so it can wrap a constructor call inline;
      // the panel comes back unchanged on every platform.
      if(!Platform.isMac()) return p;

      return p;
  }

  /**
   * Fix for the MAC OS
   */
  public static JCheckBox fixForMac(JCheckBox jcb) {
      // The checkbox, radio button, slider and text area overloads turn off opacity on every
      // platform; only fixForMacRecursive and the toggle-button overload check for the Mac.
      jcb.setOpaque(false);
      return jcb;
  }

  /**
   * Fix for the MAC OS
   */
  public static JComboBox fixForMac(JComboBox jcb) {
      return jcb;
  }
  
  /** Fix for a button */
  public static JButton fixForMac(JButton button) {
      return button;
  }

  public static JRadioButton fixForMac(JRadioButton jcb) {
      jcb.setOpaque(false);
      return jcb;
  }

  public static JSlider fixForMac(JSlider jcb) {
      jcb.setOpaque(false);
      return jcb;
  }

  public static JTextArea fixForMac(JTextArea jcb) {
      jcb.setOpaque(false);
      return jcb;
  }

  /** Fix for a button */
  public static JToggleButton fixForMac(JToggleButton button) {
      // Toggle buttons lose their background, fill and border only on the Mac, leaving just the
      // content.
      if(!Platform.isMac()) return button;

      button.setOpaque(false);
      button.setContentAreaFilled(false);
      button.setBorderPainted(false);
      return button;
  }

  /** Fix for a tabbed pane */
  public static JTabbedPane fixForMac(JTabbedPane tabbedPane) {
      return tabbedPane;
  }

  public static JDialog fixForMac(JDialog dialog) {
      // The content-pane walk does nothing off the Mac, because fixForMacRecursive returns at once
      // there.
      Container contentPane = dialog.getContentPane();
      if(contentPane instanceof JComponent) {
          fixForMacRecursive((JComponent)contentPane);
      }

    
      // fix the default button
      JRootPane rootPane = dialog.getRootPane();
      // A dialog may have no root pane or no default button, and both cases are skipped.
      JButton defaultButton = (rootPane == null ? null : rootPane.getDefaultButton());
      if(defaultButton != null) {
          fixForMac(defaultButton);
      }
    
      return dialog;
  }

  /**
   * A null background makes the component inherit its parent's color. Recursion enters only
   * JPanels, so children of other containers keep their own backgrounds.
   */
  public static JComponent makeBackgroundsClear(JComponent comp) {
      comp.setBackground(null);
      comp.setOpaque(false);

      if(comp instanceof JPanel) {
          Component[] subcomps = comp.getComponents();
          for(Component subcomp : subcomps) {
              if(subcomp instanceof JComponent) {
                  makeBackgroundsClear((JComponent)subcomp);
              }
          }
      }
      return comp;
  }


  /** Recursively handle the components if they are on the Macintosh */
  public static void fixForMacRecursive(JComponent comp) {
      // The whole walk is skipped off the Mac, so none of the overloads below run from here on
      // other platforms.
      if(!Platform.isMac()) return;

      // JCheckBox is tested before JToggleButton because it is a subclass of it. A JRadioButton,
      // also a JToggleButton subclass, falls into the toggle-button branch, not its own overload.
      if(comp instanceof JPanel) {
          JPanel p = (JPanel)comp;
          fixForMac(p);
          Component[] subcomps = comp.getComponents();
          for(Component subcomp : subcomps) {
              if(subcomp instanceof JComponent) {
                  fixForMacRecursive((JComponent)subcomp);
              }
          }
      } else if(comp instanceof JTextArea) {
          fixForMac((JTextArea)comp);
      } else if(comp instanceof JCheckBox) {
          fixForMac((JCheckBox)comp);
      } else if(comp instanceof JButton) {
          fixForMac((JButton)comp);
      } else if(comp instanceof JToggleButton) {
          fixForMac((JToggleButton)comp);
      } else if(comp instanceof JComboBox) {
          fixForMac((JComboBox)comp);
      } else if(comp instanceof JSlider) {
          fixForMac((JSlider)comp);
      } else if(comp instanceof JTabbedPane) {
          fixForMac((JTabbedPane)comp);
      }
  }

  /**
   * Determines the point at which a given popup menu should appear
   * so that it won't run off the bottom of the screen.
   */
  public static Point getPopupDisplayPoint(JPopupMenu popup, Component relativeComponent) {
      // The popup is packed first so its preferred size reflects the items it currently holds.
      popup.pack();
      return getPopupDisplayPoint(popup.getPreferredSize(), relativeComponent);
  }

  /**
   * Returns an offset relative to relativeComponent, not a screen point. The default is (0,
   * component height), which places the popup directly below the component.
   */
  public static Point getPopupDisplayPoint(Dimension preferredSize, Component relativeComponent) {

      Point relPoint = relativeComponent.getLocationOnScreen();
      Point popupPoint = new Point(0, relativeComponent.getHeight());

      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] gd = ge.getScreenDevices();
      GraphicsConfiguration gconf = null;
      // Picks the first raster screen whose bounds contain the component's top-left corner; the
      // relativeComponent must be showing, or getLocationOnScreen fails.
      for(int i=0; i<gd.length; i++) {
          if( gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN ) {
              GraphicsConfiguration defaultGraphicsConfiguration = gd[i].getDefaultConfiguration();
              if(defaultGraphicsConfiguration.getBounds().contains(relPoint)) {
                  gconf = defaultGraphicsConfiguration;
                  break;
              }
          }
      }
    
      // if we have no graphics config, return the default place
      if(gconf == null) {
          // When no screen contains the component's corner, the popup is simply placed below it.
          return popupPoint;
      }

      Rectangle screenSize = gconf.getBounds();
      
      // Screen insets remove areas such as taskbars and menu bars, leaving the region a popup can
      // use.
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gconf);
      Rectangle usableScreen = new Rectangle(screenSize.x + screenInsets.left,
                                             screenSize.y + screenInsets.top,
                                             screenSize.width - screenInsets.left - screenInsets.right,
                                             screenSize.height - screenInsets.top - screenInsets.bottom);

      
      // Example: usable screen y=25, height 600 (bottom edge 625); component at y=150 with height
      // 20; popup height 500. Since 150+20+500=670>625, y becomes -500. The top would then sit at
      // screen y -350, which is above 25, so y becomes -150+25=-125 and the popup top lands at
      // screen y 25.
      if(relPoint.y + relativeComponent.getHeight() + preferredSize.height > usableScreen.y + usableScreen.height) {
          popupPoint.y = -preferredSize.height;
          if(popupPoint.y + relPoint.y < usableScreen.y) {
              popupPoint.y =  -relPoint.y + usableScreen.y;
          }
      }

      return popupPoint;
  }

  /**
   * A button counts as icon-only when its text is blank and, if it has an action whose NAME is a
   * String, that name is blank too. A non-String or missing name leaves the decision to the text
   * alone.
   */
  public static void applyFilterBarProperties(AbstractButton button, FlatButtonUI.FlatButtonType buttonType) {
      // see if the button has blank text
      boolean isIconButton = StringUtils.isBlank(button.getText());
      // or has blank action text
      Action action = button.getAction();
      if(isIconButton && action != null) {
          Object actionName = action.getValue(Action.NAME);
          if(actionName instanceof String) {
              isIconButton = StringUtils.isBlank((String)actionName);
          }
      }

      if(isIconButton) {
          button.setBorder(emptyBorder);
          button.setContentAreaFilled(false);
      }
      else {
          // Each position gets its shared flat delegate, and BOTH falls to the default case.
          switch(buttonType) {
          case LEFT: button.setUI(filterBarButtonUILeft); break;
          case RIGHT: button.setUI(filterBarButtonUIRight); break;
          case MIDDLE: button.setUI(filterBarButtonUIMiddle); break;
          default:
              button.setUI(filterBarButtonUIBoth); break;
          }
      }
  }

  public static JButton makeToolbarButton(MDAction action) {
      // The JButton constructor calls updateUI, and every later look-and-feel change calls it
      // again. Overriding it lets the toolbar styling survive the delegate reset that would
      // otherwise undo it.
      return new JButton(action) {
          @Override
          public void updateUI() {
              super.updateUI();
              PelnoviaLAF.applyToolbarButtonProperties(this);
          }
      };
  }

  public static JButton makeButtonBarButton(AbstractAction action) {
      // This follows the same updateUI pattern as makeToolbarButton, but applies the button-bar
      // styling.
      return new JButton(action) {
          @Override
          public void updateUI() {
              super.updateUI();
              PelnoviaLAF.applyButtonBarProperties(this);
          }
      };
  }

  public static void applyFilterBarProperties(AbstractButton button) {
      applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
  }

  /**
   * Only the button's text is checked here, unlike applyFilterBarProperties; a button built from
   * an action already takes its text from the action's NAME.
   */
  public static void applyButtonBarProperties(AbstractButton button) {
      if(StringUtils.isBlank(button.getText())) {
          button.setBorder(emptyBorder);
          button.setContentAreaFilled(false);
      }
      else {
          button.setUI(filterBarButtonUIBoth);
      }
  }
  public static void applyToolbarButtonProperties(AbstractButton button) {
      // Toolbar buttons currently get exactly the button-bar styling.
      applyButtonBarProperties(button);
  }

  public static JComponent applyDebugBorder(JComponent debugComponent) {
      if(debugComponent instanceof JPanel) {
          JPanel panel = (JPanel)debugComponent;
          // Children are visited before their parent, and each one's existing border is replaced
          // by a 1-pixel green line.
          for(int i=panel.getComponentCount()-1; i>=0; --i) {
              Component subcomponent = panel.getComponent(i);
              if(subcomponent instanceof JComponent) {
                  applyDebugBorder((JComponent)subcomponent);
              }
          }
      }
      debugComponent.setBorder(BorderFactory.createLineBorder(Color.green, 1));
      return debugComponent;
  }
  
  public static JButton makeWelcomeButton(MDAction action) {
      // The HTML label shows the action name in bold on one line and its LongDescription value on
      // the next.
      final JButton theButton = new JButton("<html><p><b>" +
                                      action.getName() + "</b><br/>" +
                                      action.getValue("LongDescription") + "</p></html>");
      theButton.setFocusable(false);
      theButton.setBorderPainted(false);
      theButton.addActionListener(action);
      // This client property is read by the Mac Aqua look and feel to choose a square button
      // style.
      theButton.putClientProperty("JButton.buttonType", "square");
      
      // use a mouse listener to paint the border only while the mouse is over the button
      final MouseAdapter mouser = new MouseAdapter() {
          @Override
          public void mouseEntered(MouseEvent e) {
              theButton.setBorderPainted(true);
          }
          @Override
          public void mouseExited(MouseEvent e) {
              theButton.setBorderPainted(false);
          }
      };
      theButton.addMouseListener(mouser);
      return theButton;
  }

  public static JButton makeCloseButton(final MDImages images) {
      // The constructor icon is replaced immediately, because the constructor calls updateUI,
      // which installs tinted close icons.
      return new JButton(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png")) {
          @Override
          public void updateUI() {
              super.updateUI();
              // set the border, etc., so it only displays the X
              this.setOpaque(false);
              this.setContentAreaFilled(false);
              this.setBorderPainted(false);
              this.setBorder(BorderFactory.createEmptyBorder());
              this.setRolloverEnabled(true);
              
              // Colors are looked up on every updateUI, so a theme change re-tints the normal,
              // rollover and pressed icons.
              MDColors colors = MDColors.getSingleton();
              this.setIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.defaultTextForeground));
              this.setRolloverIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.tertiaryTextFG));
              this.setPressedIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.secondaryTextFG));
          }
      };
  }

  public static JButton makePlainButton(Action action) {
      return new JButton(action) {
          @Override
          public void updateUI() {
              super.updateUI();
              // no background or border, so only the content is displayed
              this.setOpaque(false);
              this.setContentAreaFilled(false);
              this.setBorderPainted(false);
          }
      };
  }
  
  // a good place to cache LAF items that depend on the current LAF
  public static void updateLAFItems(PelnoviaGUI mdGUI) {
      homePageBorder.updateUI();
      homePageInsetBorder.updateUI();

      LookAndFeel laf = UIManager.getLookAndFeel();
      // The check is a case-insensitive substring match on the look-and-feel name, and a null look
      // and feel counts as not VAqua.
      usingVaqua = laf != null && laf.getName().toLowerCase().contains("vaqua");
      
      // update the filter bar UIs
      MDColors colors = mdGUI.getColors();
      for(FlatButtonUI filterBarButtonUI : new FlatButtonUI[] {
                                                               filterBarButtonUIBoth,
                                                               filterBarButtonUILeft,
                                                               filterBarButtonUIRight,
                                                               filterBarButtonUIMiddle,  }) {
          // The disabled text color is derived from the button background, so it tracks the theme
          // without a separate setting.
          filterBarButtonUI.setDisabledTextColor(colors.filterBarBtnBG.brighter());
          filterBarButtonUI.setBackgroundColor(colors.filterBarBtnBG);
          filterBarButtonUI.setSelectedBackgroundColor(colors.filterBarSelBG);
          filterBarButtonUI.setForegroundColor(colors.filterBarFG);
          filterBarButtonUI.setSelectedForegroundColor(colors.filterBarSelFG);
          filterBarButtonUI.setShadowPaint(colors.filterBarShadowPaint);
      }
  }

  private static final Insets defaultMargin = new Insets(1,1,1,1);
  
  private static final Border debugBurder = BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Color.green),
          BorderFactory.createEmptyBorder(1, 1, 1, 1)
      );

  public static Border debugBorder = BorderFactory.createLineBorder(Color.green);
  
  private static void applyRegisterBorderForAlignment(JTextField textfield) {
      // Example: a RIGHT or TRAILING field gets a 10-pixel right margin, and off VAqua it also
      // gets a 10-pixel right empty border. Under VAqua only the margin changes and VAqua's own
      // border stays.
      switch(textfield.getHorizontalAlignment()) {
          case SwingConstants.CENTER:
              textfield.setMargin(PelnoviaLAF.registerTextMarginPadNone);
              // we only set the border if not using VAqua
              if(!usingVaqua)
                  textfield.setBorder(PelnoviaLAF.registerTextBorderPadCenter);
              break;

          case SwingConstants.RIGHT: case SwingConstants.TRAILING:
              textfield.setMargin(PelnoviaLAF.registerTextMarginPadRight);
              if(!usingVaqua)
                  textfield.setBorder(PelnoviaLAF.registerTextBorderPadRight);
              break;

          case SwingConstants.LEFT: case SwingConstants.LEADING:
              textfield.setMargin(PelnoviaLAF.registerTextMarginPadLeft);
              if(!usingVaqua)
                  textfield.setBorder(PelnoviaLAF.registerTextBorderPadLeft);
              break;

          default:
              // other alignments keep their margin and border
      }
  }

  /**
   * Register styling is applied to any component and, through panels, to all their JComponent
   * descendants. Each one becomes opaque with register background and foreground colors before
   * type-specific changes are made.
   */
  public static void applyRegisterUI(JComponent component) {
      MDColors colors = MDColors.getSingleton();

      component.setOpaque(true);
      component.setBackground(colors.registerBG1);
      component.setForeground(colors.registerTextFG);
      
      if(component instanceof JTextField) {
          JTextField tc = (JTextField)component;
          tc.setCaretColor(colors.registerTextFG);
          // this property makes the text component not have rounded edges or rings on the Macintosh
          tc.putClientProperty("JComponent.isCellEditor", Boolean.TRUE);

          // With VAqua on the Mac, date and currency fields use the monospace font; in every other
          // case the register font is used.
          if(Platform.isMac() && usingVaqua) {
              if(component instanceof JDateField || component instanceof JCurrencyField) {
                  component.setFont(MDFonts.getSingleton().mono);
              }
              else {
                  component.setFont(MDFonts.getSingleton().register);
              }
          }
          else {
              component.setFont(MDFonts.getSingleton().register);
          }
          
          // apply the border as needed
          PelnoviaLAF.applyRegisterBorderForAlignment(tc);
      }
      else if(component instanceof JButton) {
          // set the border lower
          JButton button = (JButton)component;
          
          // Buttons get no margin, 4 pixels of horizontal padding and no content fill, so they sit
          // flat inside a register row.
          button.setMargin(new Insets(0,0,0,0));
          button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
          button.setContentAreaFilled(false);
      }
      else {
          // This branch also runs for panels, so a panel gets zeroBorder here and again just below
          // before its children are styled.
          component.setBorder(PelnoviaLAF.zeroBorder);
      }
      
      if(component instanceof JPanel) {
          JPanel p = (JPanel)component;
          p.setBorder(PelnoviaLAF.zeroBorder);
          for(int i=0; i<p.getComponentCount(); i++) {
              Component subcomp = p.getComponent(i);
              if(subcomp instanceof JComponent) {
                  applyRegisterUI((JComponent)subcomp);
              }
          }
      }      
  }

  public static void paintPlaceholder(final Graphics g, final String placeholderText, final JTextField textfield) {
      // if the textfield has text in it, then don't draw anything
      String text = textfield.getText();
      // Nothing is drawn when the field has text, has focus, or the placeholder is null or empty.
      if(!StringUtils.isEmpty(text) || textfield.hasFocus() || StringUtils.isEmpty(placeholderText)) {
          
      }
      else {
          // the text is empty, the field is not focused, and the placeholder text is not empty
          // draw the placeholder text in a lighter color
          Insets insets = textfield.getMargin();
          // The field's margin is preferred for the x offset, and its insets are used only when no
          // margin is set.
          if(insets == null) insets = textfield.getInsets();
          Dimension sz = textfield.getSize();
          
          int textX = insets.left;

          // handle changing the text drawing x based on the horizontal alignment
          switch(textfield.getHorizontalAlignment()) {
              case SwingConstants.TRAILING:
              case SwingConstants.RIGHT:
                  // Example: width 200, right inset 10 and placeholder width 80 give textX =
                  // 200-10-80 = 110. Every other alignment, including CENTER, draws at the left
                  // inset.
                  textX = sz.width - insets.right - g.getFontMetrics().stringWidth(placeholderText);
                  break;
              default:
                  // don't change the text position
          }
          
          g.setColor(MDColors.getSingleton().tertiaryTextFG);
          // The baseline comes from the field's own getBaseline at its current size, so the
          // placeholder lines up vertically with where typed text would appear.
          g.drawString(placeholderText,
                       textX,
                       textfield.getBaseline(sz.width, sz.height));
      }
  }
  
}
