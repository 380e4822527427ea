package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.FlatButtonUI.FlatButtonType;
import com.pelnovia.awt.FlexLineBorder;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.awt.RoundedBorder;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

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
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*************************************************************************************************
 * This class defines a number of constants used to determine the look-and-feel of components
 * throughout the app, so that we have a single central repository for really common UI bits.
 *
 * The class is also a central point for small LAF-related UI operations that we might perform on
 * components.
 */
public abstract class PelnoviaLAF {
  // need to provide some space around objects, so let's pick a standard border thickness
  public static final Border lineBorder = new FlexLineBorder();
  public static final Border emptyBorder = new EmptyBorder(6, 6, 6, 6);
  public static final Border zeroBorder = new EmptyBorder(0, 0, 0, 0);

  /** the amount we round the corners of rounded JComponents */
  private static final int HOVER_BORDER_CORNER_RAD = 6;

  /* Reusable page panel borders to make it easier to ensure that these are uniform across
   * all sections of the application.
   */
  /** border around page panel */
  public static HomePageBorder homePageBorder = new HomePageBorder();

  /** inset variant of the page panel border */
  public static HomePageBorder homePageInsetBorder = new HomePageBorder(true);

  /** Border for icon-style buttons */
  public static final OvalBorder ovalBorder = new OvalBorder();

  /**
   * Shared, not per button. Their colours are set only in updateLAFItems.
   */
  public static final FlatButtonUI filterBarButtonUIBoth   = new FlatButtonUI(FlatButtonType.BOTH);
  public static final FlatButtonUI filterBarButtonUILeft   = new FlatButtonUI(FlatButtonType.LEFT);
  public static final FlatButtonUI filterBarButtonUIRight  = new FlatButtonUI(FlatButtonType.RIGHT);
  public static final FlatButtonUI filterBarButtonUIMiddle = new FlatButtonUI(FlatButtonType.MIDDLE);

  // standard spacing
  public static final int FIELD_VERTICAL_SPACING = 8;
  public static final int FIELD_HORIZONTAL_SPACING = 8;
  public static final int ICON_TEXT_HORIZONTAL_SPACING = 8;


  /** Some standard text alignment spacing for the text fields and other text components in the Register. */
  private static Insets   registerTextFieldMargins   = new Insets(0, 11, 0, 11);
  /**
   * Left-aligned text is padded 10 on the left and right-aligned text 10 on the right. The same
   * values serve as both margin and border.
   */
  private static Insets   registerTextMarginPadLeft  = new Insets(0, 10, 0,  0);
  private static Insets   registerTextMarginPadRight = new Insets(0,  0, 0, 10);
  private static Insets   registerTextMarginPadNone  = new Insets(0,  0, 0,  0);
  private static Border   registerTextBorderPadLeft  = BorderFactory.createEmptyBorder(0, 10, 0,  0);
  private static Border   registerTextBorderPadRight = BorderFactory.createEmptyBorder(0,  0, 0, 10);
  private static Border   registerTextBorderPadCenter= BorderFactory.createEmptyBorder(0,  0, 0,  0);
  private static boolean  usingVaqua = false;

  public static void installUIRecursive(JComponent comp) {
    installUIRecursive(comp, false);
  }

  private static void installUIRecursive(JComponent comp, boolean isSubComp) {
    if(comp instanceof JPanel p) {
      p.setOpaque(!isSubComp);
      // Only panels are descended. The top panel stays opaque while nested panels turn
      // transparent, so the outer background shows through.
      for (int i = comp.getComponentCount() - 1; i >= 0; i--) {
        Component subComp = comp.getComponent(i);
        if (subComp instanceof JComponent) {
          installUIRecursive((JComponent) subComp, true);
        }
      }
    } else if (comp instanceof JTextField) {
      setComponentLook(comp, PelnoviaLAF.lineBorder);
    } else if (comp instanceof JTextArea) {
      setComponentLook(comp, PelnoviaLAF.lineBorder);
    } else if (comp instanceof JButton) {
      comp.setOpaque(false);
    } else if (comp instanceof JCheckBox) {
      comp.setOpaque(false);
    } else if (comp instanceof JComboBox cb) {
      cb.setOpaque(false);
      if(cb.isEditable()) {
      }

    }

  }

  private static void setComponentLook(JComponent comp, Border b) {
    comp.setBorder(b);
    // Buttons stay transparent; every other component becomes opaque.
    comp.setOpaque(!(comp instanceof JButton));
  }

  public static JPanel fixForMac(JPanel p) {
    return p;
  }

  public static JCheckBox fixForMac(JCheckBox jcb) {
    jcb.setOpaque(false);
    return jcb;

  }

  public static JComboBox fixForMac(JComboBox jcb) {
    return jcb;

  }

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

  /* On the Mac, toggle buttons are drawn without opaque background, content area or border */
  public static JToggleButton fixForMac(JToggleButton button) {
    if (!Platform.isMac())
      return button;
    button.setOpaque(false);
    button.setContentAreaFilled(false);
    button.setBorderPainted(false);
    return button;
  }

  public static JTabbedPane fixForMac(JTabbedPane tabbedPane) {
    return tabbedPane;
  }

  public static JDialog fixForMac(JDialog dialog) {
    Container contentPane = dialog.getContentPane();
    if (contentPane instanceof JComponent) {
      fixForMacRecursive((JComponent) contentPane);
    }
    JRootPane rootPane = dialog.getRootPane();
    // The root pane or its default button may be absent; both cases are skipped.
    JButton defaultButton = rootPane == null ? null : rootPane.getDefaultButton();
    if (defaultButton != null)
      fixForMac(defaultButton);
    return dialog;
  }

  /**
   * Makes the component transparent, along with all components nested inside it through panels
   */
  public static JComponent makeBackgroundsClear(JComponent comp) {
    // A null background makes the component inherit its parent's background.
    comp.setBackground(null);
    comp.setOpaque(false);
    if (comp instanceof JPanel) {
      for (Component subComp : comp.getComponents()) {
        if (subComp instanceof JComponent) {
          makeBackgroundsClear((JComponent) subComp);
        }
      }
    }
    return comp;
  }

  /**
   * Applies the Mac-specific fixes to the component and, for panels, to everything inside them.
   * Does nothing when not running on the Mac.
   */
  public static void fixForMacRecursive(JComponent comp) {
    // The platform test comes first, so off the Mac the whole tree is left untouched.
    if (!Platform.isMac())
      return;
    if (comp instanceof JPanel p) {
      fixForMac(p);
      for (Component subComp : comp.getComponents()) {
        if (subComp instanceof JComponent) {
          fixForMacRecursive((JComponent) subComp);
        }
      }
    } else if (comp instanceof JTextArea) {
      fixForMac((JTextArea) comp);
    } else if (comp instanceof JCheckBox) {
      fixForMac((JCheckBox) comp);
    } else if (comp instanceof JButton) {
      fixForMac((JButton) comp);
    } else if (comp instanceof JToggleButton) {
      // Reached by JToggleButton and JRadioButton. JCheckBox extends JToggleButton, so the
      // JCheckBox test above must stay before this one or check boxes would take the toggle-button
      // path.
      fixForMac((JToggleButton) comp);
    } else if (comp instanceof JComboBox) {
      fixForMac((JComboBox) comp);
    } else if (comp instanceof JSlider) {
      fixForMac((JSlider) comp);
    } else if(comp instanceof JTabbedPane) {
      fixForMac((JTabbedPane) comp);
    }

  }

  /**
   * @return true if the component is or contains a combo box, false otherwise
   */
  public static boolean containsComboBox(JComponent comp) {
    // Only panels are searched. A combo box inside any other container is not found.
    if (comp instanceof JComboBox)
      return true;
    else if (comp instanceof JPanel) {
      for (Component subComp : comp.getComponents()) {
        if (subComp instanceof JComponent) {
          if (containsComboBox((JComponent) subComp))
            return true;
        }
      }
    }
    return false;
  }

  /** Generate a variant of a search field */
  public static JTextField makeSearchField(final PelnoviaGUI mdGUI, String placeholder) {
    // the native Mac search field is currently disabled
    boolean useNativeOnMac = false;
    JTextField field = null;
    if (Platform.isMac() && useNativeOnMac) {
      JTextField searchField = new JTextField(25);
      searchField.putClientProperty("JTextField.style", "search");
      if(!StringUtils.isBlank(placeholder)) {
        searchField.putClientProperty("JTextField.Search.Prompt", placeholder);
      }
      // Escape clears the field, but only while it has focus.
      searchField.registerKeyboardAction(actionEvent -> searchField.setText(""), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
      field = searchField;
    } else {
      // super.updateUI resets colours, so the app colours are reapplied after it on each
      // look-and-feel change.
      QuickSearchField searchField = new QuickSearchField() {
        @Override
        public void updateUI() {
          super.updateUI();
          setBackground(com.pelnovia.apps.md.view.gui.MDColors.getSingleton().defaultBackground);
          setForeground(com.pelnovia.apps.md.view.gui.MDColors.getSingleton().defaultTextForeground);
        }
      };
      if(!StringUtils.isBlank(placeholder)) {
        searchField.setPlaceholderText(placeholder);
      }
      field = searchField;

    }
    return field;
  }

  /** Generate the position for a popup menu to appear; if it would run off the bottom of the
   * screen, the popup is moved above the component, but never above the top of the screen. */
  public static Point getPopupDisplayPoint(JPopupMenu popup, Component relativeComponent) {
    // Packs first so the preferred size reflects the popup's current items.
    popup.pack();
    return getPopupDisplayPoint(popup.getPreferredSize(), relativeComponent);
  }

  public static Point getPopupDisplayPoint(Dimension preferredSize, Component relativeComponent) {
    Point relPoint = relativeComponent.getLocationOnScreen();
    // The result is relative to relativeComponent. By default the popup sits directly below it, at
    // (0, height).
    Point popupPoint = new Point(0, relativeComponent.getHeight());
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();

    // find the monitor that contains the component
    GraphicsConfiguration gconf = null;
    // Looks for the raster screen whose bounds contain the component's top-left corner on screen.
    control: for (int i = 0; i < gd.length; i++) {
      if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
        GraphicsConfiguration defaultGraphicsConfiguration = gd[i].getDefaultConfiguration();
        if(defaultGraphicsConfiguration.getBounds().contains(relPoint)) {
          gconf = defaultGraphicsConfiguration;
          break control;
        }
      }
    }
    // If no screen contains that corner, the default position below the component is returned
    // unadjusted.
    if(null == gconf) {
      return popupPoint;
    }
    Rectangle screenSize = gconf.getBounds();
    // see if the relativeComp with the given size of the popup and taking into account
    // screen insets, will stay on this monitor
    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gconf);
    // Screen insets such as a menu bar or taskbar are excluded. For example, a 1920x1080 screen
    // with a 25 px top inset gives a usable area at y 25, height 1055.
    Rectangle usableScreen = new Rectangle(screenSize.x + screenInsets.left,
            screenSize.y + screenInsets.top,
            screenSize.width - screenInsets.left - screenInsets.right,
            screenSize.height - screenInsets.top - screenInsets.bottom);

    // now, we just need to check the height and see if extends below the bottom of the screen.
    if (relPoint.y + relativeComponent.getHeight() + preferredSize.height > usableScreen.y + usableScreen.height) {
      // it extends too far below -- draw it above
      popupPoint.y = -preferredSize.height;
      // if it would then extend above the screen, pin it to the top of the screen
      if (popupPoint.y + relPoint.y < usableScreen.y) {
        // Puts the popup's top exactly at the usable top, since relPoint.y + popupPoint.y ==
        // usableScreen.y. For example, with usable y 0 and height 1000, component at y 100 and
        // height 850, and a popup of 300: 1250 > 1000 flips it to -300. Then -200 < 0 pins it to
        // -100.
        popupPoint.y = -relPoint.y + usableScreen.y;
      }
    }
    return popupPoint;

  }

  public static void applyFilterBarProperties(AbstractButton button, FlatButtonType buttonType) {
    // A button counts as icon-only when its text is blank and its action's name, if it is a
    // String, is blank as well.
    boolean isIconButton = StringUtils.isBlank(button.getText());
    Action action = button.getAction();
    if (isIconButton && action != null) {
      Object actionName = action.getValue(Action.NAME);
      if (actionName instanceof String) {
        isIconButton = StringUtils.isBlank((String) actionName);
      }
    }
    if(isIconButton) {
      button.setBorder(PelnoviaLAF.emptyBorder);
      button.setContentAreaFilled(false);
    } else {
      // buttonType must not be null, since switching on a null enum throws NullPointerException.
      // BOTH and any unlisted value fall to the default case.
      switch (buttonType) {
        case LEFT:
          button.setUI(PelnoviaLAF.filterBarButtonUILeft);
          break;
        case RIGHT:
          button.setUI(PelnoviaLAF.filterBarButtonUIRight);
          break;
        case MIDDLE:
          button.setUI(PelnoviaLAF.filterBarButtonUIMiddle);
          break;
        default:
          button.setUI(PelnoviaLAF.filterBarButtonUIBoth);
          break;
      }
    }
  }

  /**
   * Creates a toolbar button for the given action. Buttons without text get a plain icon look,
   * buttons with text get the flat filter bar style.
   *
   * @param action Action that should be used as the model
   * @return JButton  default button
   */
  public static JButton makeToolbarButton(final MDAction action) {
    // Swing calls updateUI during construction and on every look-and-feel change. The style is
    // therefore applied at creation and reapplied whenever the look-and-feel resets it.
    return new JButton(action) {
      @Override
      public void updateUI() {
        super.updateUI();
        applyToolbarButtonProperties(this);
      }
    };
  }

  /** on-demand rounded border for certain buttons (but shared) **/
  public static final RoundedBorder sharedHoverBorder = new RoundedBorder(HOVER_BORDER_CORNER_RAD);

  /**
   * Creates a button for the button bar. Buttons whose action has no name get a border shown
   * on mouse over, the others are displayed as rounded rectangles.
   *
   * @param action Action that should be used as the model
   * @return JButton  default button
   */
  public static JButton makeButtonBarButton(final AbstractAction action) {
    JButton button = new JButton(action) {
      @Override
      public void updateUI() {
        super.updateUI();
        applyButtonBarProperties(this);
      }
    };
    // The action name must be a String or null; any other type throws ClassCastException here.
    boolean mouseOverBorder = StringUtils.isBlank((String) action.getValue(Action.NAME));
    if(mouseOverBorder) {
      addHoverBorder(button);
    } else {
      // Client property honoured by the Aqua look-and-feel.
      button.putClientProperty("JButton.buttonType", "roundRect");
    }
    return button;
  }

  public static void addHoverBorder(JButton button) {
    button.setBorder(sharedHoverBorder);
    button.setBorderPainted(false);
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent evt) {
        // Disabled buttons get no hover border on entry, but exit always hides it.
        if (button.isEnabled()) {
          button.setBorderPainted(true);
        }
      }

      @Override
      public void mouseExited(MouseEvent evt) {
        button.setBorderPainted(false);
      }
    });
  }

  // like the above, but works for any component: the border is shown while the mouse is over
  // the component or any of its descendants
  public static void addHoverBorder(JComponent component) {
    // Each component gets its own border because its visible flag is per-border state. The button
    // version can share one border because it toggles setBorderPainted on the button instead.
    RoundedBorder hoverBorder = new RoundedBorder(HOVER_BORDER_CORNER_RAD);
    hoverBorder.setVisible(false);
    component.setBorder(hoverBorder);
    MouseListener mouser = new MouseAdapter() {
      private void updateBorder(MouseEvent event) {
        // Coordinates are relative to the component that fired the event. On exit the point
        // usually falls outside it, so the result is null or not a descendant, and the border
        // hides. Moving from the component into a child fires exit on one and enter on the other.
        // The enter re-shows the border, so it stays visible over descendants.
        Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
        boolean isOver = c != null && SwingUtilities.isDescendingFrom(c, component);
        // Repaints only when visibility actually flips. This avoids a repaint for every event.
        if(hoverBorder.getVisible() != isOver) {
          hoverBorder.setVisible(isOver);
          component.repaint();
        }
      }
      @Override
      public void mouseMoved(MouseEvent evt) {
        updateBorder(evt);
      }

      @Override
      public void mouseEntered(MouseEvent evt) {
        updateBorder(evt);
      }

      @Override
      public void mouseExited(MouseEvent evt) {
        updateBorder(evt);
      }
    };
    component.addMouseListener(mouser);
    // Only descendants present now get the listener; children added later do not.
    addMouseListenerToSubviews(component, mouser);
  }

  private static void addMouseListenerToSubviews(Container container, MouseListener ml) {
    for (Component subcomp :  container.getComponents()) {
      // Descends through every Container, not just panels, so nested non-panel children are
      // covered too.
      subcomp.addMouseListener(ml);
      if(subcomp instanceof Container) {
        addMouseListenerToSubviews((Container) subcomp, ml);
      }
    }
  }

  public static void applyFilterBarProperties(final AbstractButton button) {
    applyFilterBarProperties(button, FlatButtonType.BOTH);
  }

  public static void applyButtonBarProperties(final AbstractButton button) {
    // Unlike applyFilterBarProperties, only the button text is checked here, not the action name.
    if(StringUtils.isBlank(button.getText())) {
      button.setBorder(PelnoviaLAF.emptyBorder);
      button.setContentAreaFilled(false);
    } else {
      button.setUI(PelnoviaLAF.filterBarButtonUIBoth);
    }
  }

  public static void applyToolbarButtonProperties(AbstractButton button) {
    applyButtonBarProperties(button);
  }

  /**
   * A little utility function that can be invoked to apply a standard debug border to component
   * hierarchies. This can be helpful to identify the scope of components. However, borders can
   * have a visually damaging impact on your layouts, so put "PelnoviaLAF.applyDebugBorder()"
   * in your code where you want to use these and eventually remove them.
   *
   * @param debugComponent any component for which a border should appear; be recursive
   * @return the same component in case you want to make sure then wrap it in something
   */
  public static JComponent applyDebugBorder(JComponent debugComponent) {
    // Children are bordered before the component itself, and any existing border is replaced.
    if (debugComponent instanceof JPanel panel) {
      for (int i = panel.getComponentCount() - 1; i >= 0; i--) {
        Component subcomponent = panel.getComponent(i);
        if (subcomponent instanceof JComponent) {
          applyDebugBorder((JComponent) subcomponent);
        }
      }
    }
    debugComponent.setBorder(BorderFactory.createLineBorder(Color.green, 1));
    return debugComponent;
  }

  /**
   * Makes a welcome button that shows the action's name and long description as HTML,
   * with a border that appears on mouse over.
   */
  public static JButton makeWelcomeButton(final MDAction action) {
    // Name and long description are rendered as HTML, so markup in them is interpreted. A null
    // long description shows as the text "null".
    final JButton theButton =
            new JButton("<html><p><b>"+action.getName()+"</b><br/>" +
                    action.getValue(Action.LONG_DESCRIPTION) + "</p></html>");
    theButton.setFocusable(false);
    theButton.setBorderPainted(false);
    // Added only as a listener. The action's enabled state and name are not bound to the button.
    theButton.addActionListener(action);
    // treat the button as square, without rounding it's corners
    theButton.putClientProperty("JButton.buttonType", "square");
    MouseAdapter mouser = new MouseAdapter() {
      @Override
      public void mouseEntered(final java.awt.event.MouseEvent mouseEvent) {
        theButton.setBorderPainted(true);
      }
      @Override
      public void mouseExited(final java.awt.event.MouseEvent mouseEvent) {
        theButton.setBorderPainted(false);
      }
    };
    theButton.addMouseListener(mouser);
    return theButton;
  }

  /**
   * Generates a close button, which displays an 'x' for closing. The icon changes color on
   * rollover and when pressed to provide a visual cue.
   */
  public static JButton makeCloseButton(MDImages images) {
    // updateUI replaces the icons with copies tinted from the current MDColors, so they follow
    // theme changes.
    return new JButton(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png")) {
      @Override
      public void updateUI() {
        super.updateUI();
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setBorder(BorderFactory.createEmptyBorder());
        setRolloverEnabled(true);
        com.pelnovia.apps.md.view.gui.MDColors colors = MDColors.getSingleton();
        setIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.defaultTextForeground));
        setRolloverIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.tertiaryTextFG));
        setPressedIcon(images.getIconWithColor("/com/pelnovia/awt/images/close.png", colors.secondaryTextFG));
      }
    };
  }

  /**
   * Utility method to make a button look plain, without a filled background; if the action has
   * no name, a border is shown on mouse over
   */
  public static JButton makePlainButton(Action action) {
    JButton button = new JButton(action) {
      @Override
      public void updateUI() {
        super.updateUI();
        setOpaque(false);
        setContentAreaFilled(false);
      }
    };
    boolean mouseOverBorder = StringUtils.isBlank((String) action.getValue(Action.NAME));
    if(mouseOverBorder) {
      addHoverBorder(button);
    }
    return button;
  }

  /**
   * Anytime we change the look and feel, we need to call this method to cause any of our variable
   * items in this class to be updated to their proper look
   */
  public static void updateLAFItems(PelnoviaGUI mdGUI) {
    homePageBorder.updateUI();
    homePageInsetBorder.updateUI();
    LookAndFeel laf = UIManager.getLookAndFeel();
    // usingVaqua stays false until this runs. The register methods read it, so this must be called
    // after every look-and-feel change and before register components are styled.
    usingVaqua = laf != null && laf.getName().toLowerCase().contains("vaqua");
    MDColors colors = mdGUI.getColors();
    // all filter bar button styles share the same colors
    for(FlatButtonUI filterBarButtonUI : new FlatButtonUI[] {filterBarButtonUIBoth, filterBarButtonUILeft, filterBarButtonUIRight, filterBarButtonUIMiddle }) {
      // These four UI instances are shared by every filter bar and button bar button, so this one
      // pass recolours all of them.
      filterBarButtonUI.setDisabledTextColor(colors.filterBarBtnBG.brighter());
      filterBarButtonUI.setBackgroundColor(colors.filterBarBtnBG);
      filterBarButtonUI.setSelectedBackgroundColor(colors.filterBarSelBG);
      filterBarButtonUI.setForegroundColor(colors.filterBarFG);
      filterBarButtonUI.setSelectedForegroundColor(colors.filterBarSelFG);
      filterBarButtonUI.setShadowPaint(colors.filterBarBorderPaint);
    }
  }

  // whenever the document changes, send a synthetic mouse release to the field's listeners so
  // that any mouse selection in progress is ended
  public static void fixTextFieldSelectionIssue(final JTextField field) {
    field.getDocument().addDocumentListener(new DocumentListener() {
      private void cancelMouseAction () {
        // The synthetic release at (0, 0) with click count 1 is delivered straight to each
        // listener in turn. Delivery stops at the first listener that consumes it.
        MouseEvent mouseEvent = new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                0, 0, 0, 1, false);
        for(MouseListener ml : field.getMouseListeners()) {
          ml.mouseReleased(mouseEvent);
          if(mouseEvent.isConsumed()) {
            break;
          }
        }
      }
      @Override
      public void insertUpdate(DocumentEvent e) {
        cancelMouseAction ();
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        cancelMouseAction ();
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        cancelMouseAction ();
      }
    });
  }

  // constants used for getting debug borders
  private static final Insets defaultMargin = new Insets(1, 1, 1, 1);
  private static final Border debugBurder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.green), BorderFactory.createEmptyBorder(1, 1, 1, 1));
  public static Border debugBorder = BorderFactory.createLineBorder(Color.green);

  /**
   * Alignments not listed here leave margin and border unchanged. Under VAqua only the margin is
   * set and the border is left to the look-and-feel.
   */
  private static void applyRegisterBorderForAlignment(JTextField textfield) {
    switch (textfield.getHorizontalAlignment()) {
    case SwingConstants.LEFT:
    case SwingConstants.LEADING:
      textfield.setMargin(registerTextMarginPadLeft);
      if (!usingVaqua)
        textfield.setBorder(registerTextBorderPadLeft);
      break;

    case SwingConstants.CENTER:
      textfield.setMargin(registerTextMarginPadNone);
      if (!usingVaqua)
        textfield.setBorder(registerTextBorderPadCenter);
      break;

    case SwingConstants.RIGHT:
    case SwingConstants.TRAILING:
      textfield.setMargin(registerTextMarginPadRight);
      if (!usingVaqua)
        textfield.setBorder(registerTextBorderPadRight);
      break;
    }
  }

  public static void applyRegisterUI(JComponent component) {
    com.pelnovia.apps.md.view.gui.MDColors colors = MDColors.getSingleton();
    component.setOpaque(true);
    component.setBackground(colors.registerBG1);
    component.setForeground(colors.registerTextFG);
    if (component instanceof JTextField) {
      JTextField tc = (JTextField) component;
      tc.setCaretColor(colors.registerTextFG);
      tc.putClientProperty("JComponent.isCellEditor", true);
      // With VAqua on the Mac, date and currency fields use the monospaced font.
      if (Platform.isMac() && PelnoviaLAF.usingVaqua) {
        if (component instanceof JDateField || component instanceof JCurrencyField)
          component.setFont(MDFonts.getSingleton().mono);
        else
          component.setFont(MDFonts.getSingleton().register);
      }
      else {
        component.setFont(MDFonts.getSingleton().register);
      }
      applyRegisterBorderForAlignment(tc);
    } else if(component instanceof JButton) {
      JButton button = (JButton) component;
      button.setMargin(new Insets(0,0,0,0));
      button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      button.setContentAreaFilled(false);
    } else {
      component.setBorder(zeroBorder);
    }
    // Panels have already received zeroBorder above. Each child is then styled top-down with the
    // same register colours and rules.
    if (component instanceof JPanel) {
      JPanel p = (JPanel) component;
      p.setBorder(zeroBorder);
      for (int i = 0; i < p.getComponentCount(); i++) {
        Component subcomp = p.getComponent(i);
        if (subcomp instanceof JComponent)
          applyRegisterUI((JComponent) subcomp);
      }
    }
  }

  // Paints some text as a placeholder if the text field is empty
  public static void paintPlaceholder(Graphics g, String placeholderText, JTextField textfield) {
    String text = textfield.getText();
    // Only display hint when text is empty and component doesn't have focus
    if (StringUtils.isEmpty(text) && !textfield.hasFocus() && !StringUtils.isEmpty(placeholderText)) {
      // The margin is preferred. If it is null, the full insets are used instead.
      Insets insets = textfield.getMargin();
      if(insets == null) {
        insets = textfield.getInsets();
      }
      Dimension sz = textfield.getSize();
      int textX = insets.left;
      switch (textfield.getHorizontalAlignment()) {
      case SwingConstants.RIGHT:
      case SwingConstants.TRAILING:
        // For example, a width of 200, a right inset of 11 and text 60 wide give textX 129.
        // Centered text is drawn from the left inset.
        textX = sz.width - insets.right - g.getFontMetrics().stringWidth(placeholderText);
        break;
      }
      g.setColor(MDColors.getSingleton().tertiaryTextFG);
      // Uses the field's own baseline so the placeholder lines up with typed text.
      g.drawString(placeholderText, textX, textfield.getBaseline(sz.width, sz.height));
    }

  }

}
