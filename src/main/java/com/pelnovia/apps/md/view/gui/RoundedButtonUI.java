/*
 * Swing button UI delegate that paints buttons over a filled background shape, using colours from
 * MDColors. Buttons with text get a rounded shape and a RoundedButtonBorder. Buttons with blank
 * text get an empty border and a square-cornered shape. paint works in steps: it lays out icon and
 * text inside the insets, fills the background, then draws the icon and the text; the focus step
 * draws nothing. Shapes are cached per instance, and the layout rectangles are static and shared
 * by every instance, so they are reset on each paint. A custom mouse listener drops a press, and
 * its release, when it comes within the button's multi-click threshold of the previous press.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.View;

public final class RoundedButtonUI extends BasicButtonUI {

  private Color _disabledColor;
  private MDColors colors;

  public RoundedButtonUI(MDColors colors) {
    this.colors = colors;
  }
  
  /**
   * Blank-text buttons get no rounded outline. Text buttons get the rounded border, a margin equal
   * to its insets, and non-opaque painting, so the parent shows through outside the rounded
   * corners.
   */
  public void installDefaults(AbstractButton b)
  {
    super.installDefaults(b);
    if(StringUtils.isBlank(b.getText())) {
      b.setBorder(PelnoviaLAF.emptyBorder);
    } else {
      new RoundedButtonBorder(colors);
      b.setBorder(new RoundedButtonBorder(colors));
      b.setMargin(RoundedButtonBorder.INSETS);
      b.setOpaque(false);
      b.setContentAreaFilled(true);
    }
  }
  
  public void uninstallDefaults(AbstractButton b)
  {
    super.uninstallDefaults(b);
  }
  
  /**
   * Reads the "focus" key under the property prefix, for example "Button.focus" with the standard
   * prefix.
   */
  Color getFocusColor()
  {
    return UIManager.getColor(getPropertyPrefix() + "focus");
  }
  
  /**
   * Goes straight to paint, skipping ComponentUI.update's rectangular background fill for opaque
   * components, which would cover the rounded corners.
   */
  public void update(Graphics g, JComponent c)
  {
    paint(g, c);
  }
  
  /**
   * Fills the same cached shape that paint uses with the selected paint, and only when the content
   * area is filled.
   */
  protected void paintButtonPressed(Graphics g, AbstractButton b)
  {
    if(b.isContentAreaFilled()) {
      if(!(g instanceof Graphics2D))
        return;     
      Graphics2D g2d = (Graphics2D) g;

      g2d.setPaint(colors.filterBarBtnSelectedPaint);
      g2d.fill(getButtonShape(b, b.getSize()));
    }
  }
  
  private double _lastWidth = -1;
  private double _lastHeight = -1;
  private RoundRectangle2D _lastShape = null;

  private double _lastIconWidth = -1;
  private double _lastIconHeight = -1;
  private RoundRectangle2D _lastIconShape = null;

  /**
   * Shared by every instance and overwritten on each paint call.
   */
  private static final Rectangle _viewRect = new Rectangle();
  private static final Rectangle _textRect = new Rectangle();
  private static final Rectangle _iconRect = new Rectangle();

  public void paint(Graphics oldG,
            JComponent c)
  {
    // Graphics that isn't Graphics2D falls back to BasicButtonUI painting.
    if(!(oldG instanceof Graphics2D)) {
      super.paint(oldG, c);
      return;
    }
    
    final Graphics2D g = (Graphics2D) oldG;
    final AbstractButton b = (AbstractButton) c;
    final Dimension sz = b.getSize();
    final RoundRectangle2D buttonShape = getButtonShape(b, sz);
    
    ButtonModel model = b.getModel();
    FontMetrics fm = g.getFontMetrics();
    
    // set anti-aliasing hint
    final Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    final Insets i = c.getInsets();

    // The view area is the button minus its insets. A 100x24 button with insets 2,4,2,4 gives x=4,
    // y=2, width 92, height 20.
    _viewRect.x = i.left;
    _viewRect.y = i.top;
    _viewRect.width = b.getWidth() - (i.right + _viewRect.x);
    _viewRect.height = b.getHeight() - (i.bottom + _viewRect.y);

    final Rectangle textRect = _textRect;
    // layoutCompoundLabel writes into these rectangles, so values from the previous paint are
    // cleared first.
    textRect.height = textRect.width = textRect.y = textRect.x = 0;
    final Rectangle iconRect = _iconRect;
    iconRect.height = iconRect.width = iconRect.y = iconRect.x = 0;


    final Font f = c.getFont();
    g.setFont(f);

    // layout the text and icon
    String text = SwingUtilities.layoutCompoundLabel(
        c, fm, b.getText(), b.getIcon(),
        b.getVerticalAlignment(), b.getHorizontalAlignment(),
        b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
        _viewRect, _iconRect, _textRect,
        b.getText() == null ? 0 : b.getIconTextGap());

    // reset any text shift offset
    clearTextShiftOffset();
    
    // draw the round rectangle that is at the base of this button
    if(model.isArmed() || model.isPressed() || model.isSelected()) {
      // Any pushed state gets the selected fill, even on blank-text buttons. Otherwise only text
      // buttons get a background, so icon-only buttons show no fill at rest.
      g.setPaint(colors.filterBarBtnSelectedPaint);
      g.fill(buttonShape);
    } else if(!StringUtils.isBlank(b.getText())) {
      g.setPaint(colors.filterBarBtnPaint);
      g.fill(buttonShape);
    }
    
    // draw the icon, if any
    if (b.getIcon() != null)
      paintIcon(g, c, _iconRect);
    
    // draw the text, if any
    if(!StringUtils.isBlank(text)) {
      // Text anti-aliasing uses UiUtil's shared hint. The text drawn is the value returned by
      // layoutCompoundLabel, which may be clipped to fit.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,UiUtil.TEXT_ANTIALIAS_HINT);
      // HTML labels carry a rendered View under the "html" client property. Disabled plain text
      // takes the disabled colour when one is set; other plain text goes through paintText.
      View v = (View) c.getClientProperty("html");
      if (v != null) {
        v.paint(g,_textRect);
      } else if (!model.isEnabled() && getDisabledTextColor() != null) {
          g.setColor(getDisabledTextColor());
          // Baseline is the top of the text rectangle plus the font ascent, and the mnemonic
          // character is underlined. The shift offset was cleared above.
          BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, b.getDisplayedMnemonicIndex(),
              _textRect.x + getTextShiftOffset(),
              _textRect.y + g.getFontMetrics().getAscent() + getTextShiftOffset());
      } else {
          paintText(g, b, _textRect, text);
      }
    }
    
    // draw focus, if required
    if (b.isFocusPainted() && b.hasFocus())
      paintFocus(g, b, _viewRect, _textRect, _iconRect);
    
    // restore anti-alias hint
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }
  
  /**
   * Blank-text buttons get zero arc, so square corners, and each kind keeps its own cache. A
   * button switching between blank and non-blank text does not invalidate the other shape.
   */
  private RoundRectangle2D getButtonShape(AbstractButton b, Dimension size)
  {
    if(StringUtils.isBlank(b.getText())) {
      if(_lastIconShape == null ||
         size.getWidth() != _lastIconWidth ||
         size.getHeight() != _lastIconHeight) {
        _lastIconShape = new RoundRectangle2D.Double(1.0, 1.0, size.getWidth() - 3.0, size.getHeight() - 3.0, 0.0,0.0);
        _lastIconWidth = size.getWidth();
        _lastIconHeight = size.getHeight();
      }
      return _lastIconShape;
    }
    if(_lastShape == null ||
       size.getWidth() != _lastWidth ||
       size.getHeight() != _lastHeight) {
      _lastShape = new RoundRectangle2D.Double(1.0, 1.0, 
                                               size.getWidth() - 3.0, 
                                               size.getHeight() - 3.0, 
                                               16.0,
                                               16.0);
      _lastWidth = size.getWidth();
      _lastHeight = size.getHeight();
    }
    return _lastShape;
  }

  protected void paintFocus(Graphics g,
                            AbstractButton b,
                            Rectangle viewRect,
                            Rectangle textRect,
                            Rectangle iconRect)
  {
    // focus is not painted
  }

  /**
   * Replaces the default listener so that presses arriving too quickly after the previous one are
   * ignored, together with their releases.
   */
  private static class ButtonListener extends BasicButtonListener
  {
    
    private long _lastPressedTimestamp = -1;
    private boolean _shouldDiscardRelease;
    
    ButtonListener(AbstractButton button)
    {
      super(button);
    }
    
    public void mousePressed(MouseEvent event)
    {
      if(SwingUtilities.isLeftMouseButton(event)) {
        AbstractButton button = (AbstractButton) event.getSource();
        // Presses outside the button's bounds are ignored.
        if(button.contains(event.getX(), event.getY())) {
          long multiClickThreshhold = button.getMultiClickThreshhold();
          long lastTime = _lastPressedTimestamp;
          long currentTime = event.getWhen();
          _lastPressedTimestamp = event.getWhen();
          // The timestamp is stored before the check, so each press is compared with the one just
          // before it. With a 300 ms threshold, presses at 1000 and 1200 ms cause the second one
          // and its release to be dropped.
          if(lastTime != -1 && currentTime - lastTime < multiClickThreshhold) {
            _shouldDiscardRelease = true;
            return;
          }
          ButtonModel model = button.getModel();
          if(!model.isEnabled()) 
            return;
          // If the button can't take focus while input verification applies, focus goes back to
          // the current owner and the press is abandoned.
          if(!button.hasFocus() && button.isRequestFocusEnabled() && button.isFocusable()) {
            Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(); 
            if(comp != null && !button.requestFocusInWindow() && button.getVerifyInputWhenFocusTarget()) {
              comp.requestFocus();
              return;
            }
          }
          if(!model.isArmed()) 
            model.setArmed(true);
          model.setPressed(true);
        }
      }
    }
    
    public void mouseReleased(MouseEvent event)
    {
      if(SwingUtilities.isLeftMouseButton(event)) {
        // Drops the release that pairs with a dropped press, so the model never becomes unpressed
        // twice.
        if(_shouldDiscardRelease) {
          _shouldDiscardRelease = false;
          return;
        }
        AbstractButton b = (AbstractButton) event.getSource();
        ButtonModel model = b.getModel();
        // Unpressing while still armed is what makes DefaultButtonModel fire the action, so this
        // must come before disarming.
        model.setPressed(false);
        model.setArmed(false);
      }
    }
  }
  
  public void setDisabledTextColor(Color disabledColor)
  {
    _disabledColor = disabledColor;
  }

  /**
   * An explicit colour set through setDisabledTextColor wins; otherwise the "disabledText" key
   * under the property prefix is used.
   */
  protected Color getDisabledTextColor()
  {
    if(_disabledColor != null)
      return _disabledColor;
    return UIManager.getColor(getPropertyPrefix() + "disabledText");
  }
  
  protected BasicButtonListener createButtonListener(AbstractButton button)
  {
    return new ButtonListener(button);
  }
  
  /**
   * Width grows by the preferred height. A 60x24 preferred size becomes 84x24.
   */
  public Dimension getPreferredSize(JComponent c) {
    Dimension superSize = super.getPreferredSize(c);
    int amountToAdd = superSize.height;
    return new Dimension(superSize.width + amountToAdd,superSize.height);
  }
}
