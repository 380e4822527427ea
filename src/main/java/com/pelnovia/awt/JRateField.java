/*
 * A Swing text field for a rate that rewrites whatever is typed into the form given by
 * StringUtils.formatRate or formatShortRate with the chosen decimal character. Text arrives
 * through setText or focus loss, is parsed by StringUtils.parseRate with defaultRate and dec, and
 * is written back through setValue. The decimal character is shared by parsing and formatting.
 * When allowBlank is set, blank text is kept as it is rather than turned into a number.
 */
package com.pelnovia.awt;

import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

public class JRateField
extends JTextField
{
	private char dec;
	private FontMetrics fm = null;
	
	private boolean shortRatesEnabled = false;
	private double defaultRate = 1.0;
  /**
   * When true, blank text is stored and returned unchanged, while getValue still reads it as 0.
   */
  boolean allowBlank = false;
	
	public JRateField(char decimalChar) {
		this(8, decimalChar);
	}

	public JRateField(int cols, char decimalChar) {
		super(cols);
		dec = decimalChar;
		setHorizontalAlignment(JTextField.LEFT);
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				selectAll();
			}
			public void focusLost(FocusEvent evt) {
        // Reparsing and reformatting on focus loss turns any typed text into the canonical form.
        if (!allowBlank || getText().trim().length()>0) {
          setValue(getValue());
        }
			}
		});
  }
  
  public void setAllowBlank(boolean allowBlankField) {
    allowBlank = allowBlankField;
  }

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		// The metrics are cached here and cleared in updateUI, so a look-and-feel change measures
		// again.
		if (fm == null) {
			Font f = getFont();
			if (f != null) {
				fm = getFontMetrics(f);
			}
		}
		// Without a font the width floor is 35 pixels, and the superclass minimum width is never
		// reduced.
		int strWidth = fm==null ? 35 : fm.stringWidth("88888888888");
		dim.width = Math.max(dim.width, strWidth);
		return dim;
	}
	
	public void updateUI() {
		fm = null;
		super.updateUI();
	}

	public void setShortRatesEnabled(boolean enabled) {
		shortRatesEnabled = enabled;
	}
	
	public void setDecimalCharacter(char decimalChar) {
    boolean changeNum = false;
    if (!allowBlank || getText().trim().length()>0) {
      changeNum = true;
    }
		// The value must be read while dec still holds the old character, or the old text would be
		// parsed with the new one.
		double rate = getValue();
		dec = decimalChar;
    if (changeNum) {
		  setValue(rate);
    }
	}
	
	public void setDefaultValue(double newDefault) {
		defaultRate = newDefault;
	}
	
	public void setValue(double val) {
		// super.setText is used so that the formatted text does not go back through this class's
		// parsing setText.
		if (shortRatesEnabled)
			super.setText(StringUtils.formatShortRate(val, dec));
		else
			super.setText(StringUtils.formatRate(val, dec));
		setCaretPosition(0);
	}
	
	public void setText(String sval) {
    if (allowBlank && sval.trim().length()<=0) {
      super.setText(sval);
    } else {
		  setValue(StringUtils.parseRate(sval, defaultRate, dec));
    }
	}
	
	public String getText() {
		String rawText = super.getText();
		if (allowBlank 
		    && rawText.trim().length()==0) {
		  return rawText;
		}
		// Returns the stored text parsed and reformatted with formatRate, not the raw stored text.
		return StringUtils.formatRate(getValue(), dec);
	}
	
	public double getValue() {
		return parseValue(super.getText());
	}

  public double parseValue(String text) {
    text = text.trim();
	  // Blank text reads as 0, not as defaultRate.
	  if (text.length()<=0)
	    return 0;
	  return StringUtils.parseRate(text, defaultRate, dec);
  }
}
