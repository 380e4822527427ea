/*
 * Draws an anti-aliased rounded-rectangle outline around buttons and restores the previous
 * anti-alias hint afterwards. paintBorder chooses a painter by the model's enabled state. Enabled
 * buttons use the selected border paint from MDColors while armed, pressed or selected, and the
 * normal border paint otherwise. Disabled buttons use the look-and-feel's disabled text colour.
 * The outline shape is cached per border instance and rebuilt only when the component size
 * changes.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

public class RoundedButtonBorder extends AbstractBorder
{
  /**
   * Package-visible so RoundedButtonUI can use the same values as the button margin.
   */
  final static Insets INSETS = new Insets(2, 4, 2, 4);
  private final static Stroke NORMAL_STROKE = new BasicStroke(1.0f);
  private final static Stroke DEFBUTTON_STROKE = new BasicStroke(1.5f);
  private final static Stroke PRESSED_STROKE = new BasicStroke(1.5f);
  
  /**
   * -1 can never equal a real size, so together with a null shape the first call always builds
   * one.
   */
  private double _lastWidth = -1;
  private double _lastHeight = -1;
  private RoundRectangle2D _lastShape = null;
  
  private MDColors colors;
  
  public RoundedButtonBorder(MDColors colors) {
    this.colors = colors;
  }
  
  public void paintBorder(Component c,
                          Graphics oldG, 
                          final int x, 
                          final int y, 
                          final int w, 
                          final int h)
  {
    // With a plain Graphics nothing is drawn.
    if(!(oldG instanceof Graphics2D)) return;     
    Graphics2D g = (Graphics2D) oldG;
    
    // Only AbstractButton components fit this cast.
    final ButtonModel model = ((AbstractButton)c).getModel();
    
    final Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    
    // set anti-aliasing hint
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The cached shape is built at local coordinates (1,1), so the graphics origin is shifted to
    // the border's position first.
    g.translate(x, y);
    if(model.isEnabled())
      paintEnabledBorder(c, g);
    else
      paintDisabledBorder(c, g);

    // restore anti-alias hint
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }
  
  public Insets getBorderInsets(Component c)
  {
    return INSETS;
  }
  
  /**
   * Copies the fixed insets into the caller's object and returns that object, not INSETS.
   */
  public Insets getBorderInsets(Component c,
                                Insets insets)
  {
    insets.left = INSETS.left;
    insets.top = INSETS.top;
    insets.right = INSETS.right;
    insets.bottom = INSETS.bottom;
    return insets;
  }
  
  private RoundRectangle2D getButtonShape(Dimension size)
  {
    if(_lastShape == null ||
       size.getWidth() != _lastWidth ||
       size.getHeight() != _lastHeight) {
      // Inset by 1 and shrunk by 3 so the stroke stays within the component, with 16-pixel corner
      // arcs. A 80x24 button gives a 77x21 rectangle at (1,1).
      _lastShape = new RoundRectangle2D.Double(1.0, 1.0, size.getWidth() - 3.0, size.getHeight() - 3.0, 16.0,16.0);
      _lastWidth = size.getWidth();
      _lastHeight = size.getHeight();
    }
    return _lastShape;
  }
  
  private Stroke getLineStroke(Component c, boolean pressed)
  {
    // Checks in order: the pressed stroke first, then the thicker stroke for the window's default
    // button, otherwise the 1-pixel stroke.
    if(pressed)
      return PRESSED_STROKE;
    if(c instanceof JButton && ((JButton) c).isDefaultButton())
      return DEFBUTTON_STROKE;
    return NORMAL_STROKE;
  }
  
  private void paintDisabledBorder(Component c, Graphics2D g)
  {
    g.setColor(UIManager.getColor("Button.disabledText"));
    Stroke oldStroke = g.getStroke();
    g.setStroke(getLineStroke(c, false));
    g.draw(getButtonShape(c.getSize()));
    g.setStroke(oldStroke);
  }
  
  private void paintEnabledBorder(Component c, Graphics2D g)
  {
    Stroke oldStroke = g.getStroke();
    g.setStroke(getLineStroke(c, false));
    AbstractButton b = (AbstractButton) c;
    getButtonShape(c.getSize());
    ButtonModel model = b.getModel();
    // Armed, pressed or selected buttons all count as pushed for the border paint.
    if(model.isArmed() || model.isPressed() || model.isSelected()) 
      g.setPaint(colors.filterBarBorderSelectedPaint);
    else
      g.setPaint(colors.filterBarBorderPaint);
    g.draw(getButtonShape(c.getSize()));
    g.setStroke(oldStroke);
  }
}
