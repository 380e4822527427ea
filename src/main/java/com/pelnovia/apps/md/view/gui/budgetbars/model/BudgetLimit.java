package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringEncodingException;

import java.awt.Color;
import java.beans.PropertyChangeSupport;

/**
 * Budget limit value and color.
 *
 */
public class BudgetLimit {

	private BudgetLimitType _type;
	private int _limitInThousandths;		// Budget limit percentage in thousandths
	private Color _color;			// color tied to this limit's color setting.  Always returns non-empty value.
	private final PropertyChangeSupport _eventNotify;
	private boolean _fireNotifications;	
	
	/**
	 * eventNotify may be null; every fire is guarded, so the limit then works silently.
	 */
	public BudgetLimit (final BudgetLimitType type, final PropertyChangeSupport eventNotify) {
		_type = type;
		_limitInThousandths = 0;
		_color = Color.BLACK;
		_eventNotify = eventNotify;
		_fireNotifications = true;
	}

	// return the limit type
	public BudgetLimitType getType() {
		return _type;
	}
	
	// return the limit value as a 'thousandths' (integer format)
	public int getLimitInThousandths() {
		return _limitInThousandths;
	}
	
	// sets this limit to the desired amount
	public void setLimitInThousandths(int limitInThousandths) {
		int old = this._limitInThousandths;
		_limitInThousandths = limitInThousandths;
		
		if (_fireNotifications == true && _eventNotify != null) {
			_eventNotify.firePropertyChange("limit_" + this._type.name(), old, limitInThousandths);
		}	
	}

	
	// return the Color value for this limit.  Always return a non-null value
	public Color getColor() {
		return _color;
	}
	
	// set the color value for this limit
	public void setColor(Color color) {
		// Copies through the RGB int. new Color(int) ignores alpha, so the stored colour is always
		// opaque, and the caller's object is not kept. A null color throws here.
		Color old = new Color(_color.getRGB());
		_color = new Color(color.getRGB());
		
		if (_fireNotifications == true && _eventNotify != null) {
			String propertyName = "color_" + _type.name();
			// The event carries the caller's Color, not the stored copy.
			_eventNotify.firePropertyChange(propertyName, old, color);
		}
	}
	
	// set this limit' settings to it's defaults
	public void setDefaults() {
		// Assigns fields directly, so no change events fire.
		_limitInThousandths = getDefaultLimit();
		_color = getDefaultColor();
	}
	
	// loads this limit's settings from the passed encoded settings string
	public void loadFromSettings(BudgetLimitType type, String settings) {
		// The type is set before any defaults are read, so fallbacks come from the new type.
		this._type = type;
		if (settings == null || settings.length() == 0) {
			setDefaults();
		} else {
			try {
				StreamTable stream = new StreamTable();
				stream.readFrom(settings);
				// A missing key takes the type's default; a parse failure resets both values.
				_limitInThousandths = stream.getInt("limit", getDefaultLimit());
				int color = stream.getInt("color", getDefaultColor().getRGB());
				_color = new Color(color);
			} catch (StringEncodingException error) {
				System.err.println("Error in Budget Bars plugin loading settings for limit type: " + _type);
				setDefaults(); 				
			}
		}
	}
	
	// returns a String with this limit's settings (for persistent storage)
	public String saveToSettings() {
		StreamTable stream = new StreamTable();
		stream.put("limit", _limitInThousandths);
		stream.put("color", _color.getRGB());
		return stream.writeToString();		
	}	

	// set or clears an internal flag for whether value update notifications will be fired
	public void suspendNotifications(boolean suspend) {
		_fireNotifications = !suspend;
	}
	
	// helper methods for the limit type object
	private int getDefaultLimit() {
		return _type.getDefaultLimit();
	}
	private Color getDefaultColor() {
		return _type.getDefaultColor();
	}
}
