package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A rate entry panel with a button that opens a list for choosing the rate direction. In inverse
 * mode, the text field holds the reciprocal of the user rate.
 */
public class TxnRateField
	extends JPanel
	implements TxnEditField
{

	/**
	 * The component to use for editing the rate.
	 */
	private JRateField rateField;
	/**
	 * The component to use for displaying the opposite side of the currency transaction
	 */
	private JTextComponent rateLabel;

	/**
	 * The button component to display for the popup selector
	 */
	private JButton selectorButton;

	/**
	 * The list that appears when using the popup selector
	 */
	private JList popupList;

	/**
	 * The popup used in the popup selector
	 */
	private ScrollingPopup popup;

	/**
	 * The containing register/editor
	 */
	private RegTxnEditor editor = null;

	/**
	 * The string which should be displayed if this field is blank
	 */
	private String nullEntryLabel = null;

	/**
	 * The decimal character to be used when formatting values
	 */
	private char dec;

	/**
	 * The two currencies being exchanged.
	 */
	private CurrencyType currency1 = null, currency2 = null;

	/**
	 * The inverse mode for this rate field.  This should also match the selection
	 * in the popup selector list.
	 */
	private boolean inverseMode = false;

	/**
	 * Whether or not this rate field is enabled or not.
	 */
	private boolean isEnableable = true;

	public TxnRateField(PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		// The decimal character is used by the rate field and for formatting the converted amount
		// shown in rateLabel.
		this.dec = mdGUI.getPreferences().getDecimalChar();

		/**
		 * setup the rate field
		 */
		rateField = new JRateField(dec) {

			@Override
			protected void processFocusEvent(FocusEvent evt) {
				// The placeholder depends on focus, so focus changes repaint only when a
				// placeholder is set.
				if (nullEntryLabel != null) {
					switch (evt.getID()) {
						case FocusEvent.FOCUS_GAINED:
						case FocusEvent.FOCUS_LOST:
							this.repaint();
							break;
					}
				}
				super.processFocusEvent(evt);
			}


			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The placeholder draws only when the field is unfocused and its text is blank.
				if (TxnRateField.this.nullEntryLabel == null) { return; }
				if (this.hasFocus()) { return; }
				if (this.getText().trim().length() > 0) { return; }
				g.setColor(Color.lightGray);
				g.drawString(TxnRateField.this.nullEntryLabel, 0,
					this.getHeight() - g.getFontMetrics().getDescent());
			}
		};

		/**
		 * setup the selector button
		 */
		selectorButton = new JButton(new ImageIcon(AccountSelector.miniSelectorImg));
		selectorButton.setBorder(new EmptyBorder(2, 2, 2, 4));
		// Only when PelnoviaGUI.javaVersion exceeds this threshold is the button made
		// non-focusable, which keeps it out of keyboard traversal.
		if (PelnoviaGUI.javaVersion>100400000) selectorButton.setFocusable(false);

		/**
		 * setup the popup selector
		 */
		popup = new ScrollingPopup();

		/**
		 * add to panel
		 */
		this.add(rateField, AwtUtil.getConstraints(0,0,1,0,1,1,true,true));
		this.add(selectorButton, AwtUtil.getConstraints(2,0,0,0,1,1,true,true));

		// the rate field and selector button should be disabled by default
		rateField.setEnabled(false);
		// Both parts stay disabled until updateRateable sees two different currencies.
		selectorButton.setEnabled(false);

		rateField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				// The whole text is selected on focus, so typing replaces the rate.
				rateField.selectAll();
			}
		});
		// Every text change refreshes the converted amount label.
		rateField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent evt) {
				rateUpdated();
			}

			public void changedUpdate(DocumentEvent evt) {
				rateUpdated();
			}

			public void removeUpdate(DocumentEvent evt) {
				rateUpdated();
			}
		});
		selectorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// be sure rate field is visible; we use visibility as indication that
				// it's okay to pop up the selector
				if (!rateField.isVisible()) {
					// A hidden rate field means the selector must not pop up.
					return;
				}

				// otherwise, show the selector
				selectorButtonPressed();
			}
		});
	}

	public void setNullEntryLabel(String nullEntryString) {
		this.nullEntryLabel = nullEntryString;
		this.repaint();
	}


	/**
	 * Focus anywhere in the field, including the open popup list, counts as edit focus.
	 */
	public boolean hasEditFocus() {
		if (rateField != null && rateField.hasFocus()) {
			return true;
		}
		if (selectorButton != null && selectorButton.hasFocus()) {
			return true;
		}
		if (popupList != null && popupList.hasFocus()) {
			return true;
		}
		if (popup != null && popup.hasFocus()) {
			return true;
		}
		if (this.hasFocus()) {
			return true;
		}
		return false;
	}

	/**
	 * The label is display-only: it is disabled and coloured to match the rate field.
	 */
	public synchronized void setLabel(JTextComponent rateLabel) {
		this.rateLabel = rateLabel;
		if (this.rateLabel != null) {
			this.rateLabel.setEnabled(false);
			this.rateLabel.setBackground(rateField.getBackground());
			this.rateLabel.setForeground(rateField.getForeground());
		}
	}

	/**
	 * When the rate is updated we want to refresh our label to match the newly updated rate.
	 */
	private void rateUpdated() {
		updateRateLabel();
	}


	/**
	 * @return the user rate
	 */
	public double getUserRate() {
		// if the two currencies are the same, return rate as 1
		if (currency1 == currency2) {
			// The same currency object, including both being null, always yields 1.
			return 1.0;
		}
		double val = rateField.getValue();
		if (val == 0) {
			// A zero rate is returned as 0 rather than inverted. In inverse mode, a field value of
			// 0.8 gives a user rate of 1.25.
			return val;
		} // otherwise return val of rate field

		// in inverse mode, we need to invert
		return (inverseMode ? (1.0 / val) : val);
	}

	/**
	 * @return the user rate
	 */
	public double parseUserRate() {
		// if the two currencies are the same, return rate as 1
		if (currency1 == currency2) {
			return 1.0;
		}
		// Parses the current text directly instead of using the field's stored value; the zero and
		// inverse rules are the same as in getUserRate.
		double val = rateField.parseValue(rateField.getText());
		if (val == 0) {
			return 0;
		}

		// in inverse mode, we need to invert
		return (inverseMode ? (1.0 / val) : val);
	}

	/**
	 * @return the raw rate
	 */
	public double getRawRate() {
		// check for null currencies or identical
		if (currency1 == null || currency1 == currency2 || currency2 == null) {
			// A missing or identical currency yields a raw rate of 1 without consulting
			// CurrencyUtil.
			return 1.0;         // short circuit
		} // otherwise do the conversion to raw rate
		return CurrencyUtil.getRawRate(currency1, currency2, parseUserRate());
	}


	@Override
	public JComponent getComponent() {
		return this;
	}


	/**
	 * Grab access to the actual rate field
	 */
	public JRateField getRateField() {
		return rateField;
	}


	@Override
	public void configureForRegister(RegTxnEditor editor) {
		this.editor = editor;
		rateField.setBorder(null);
		selectorButton.setOpaque(true);
		selectorButton.setBackground(rateField.getBackground());
	}


	public void selectorButtonPressed() {
		// check for valid currencies
		if (popup == null || currency1 == null || currency2 == null ||
			currency1 == currency2) {
			// The popup needs two distinct, non-null currencies.
			return;
		}

		// otherwise, initialize popup if necessary...
		if (popupList == null) {
			// set up the popup
			popup.removeAll();
			// The list is built once and reused. updateRateable clears popupList when the
			// currencies stop being rateable, and setUserRate when they change, which forces a
			// rebuild here.
			popup.setLayout(new BorderLayout());
			// Index 0 is currency1/currency2 (normal) and index 1 is the inverse. Lines 750 and
			// 772 depend on this order.
			popupList = new JList<String>(new String[]{
				currency1.getIDString() + "/" + currency2.getIDString(),
				currency2.getIDString() + "/" + currency1.getIDString()
			});
			popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.popup.add(this.popupList, BorderLayout.CENTER);
			this.popup.validate();

			// add a listener for selection
			popupList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					popupSelected();
				}
			});
			popupList.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							popupSelected();
							break;
					}
				}
			});
		}

		popupList.setSelectedIndex((inverseMode ? 1 : 0));
		// The popup opens just below the rate field.
		popup.showPopup(rateField, 0, 0, rateField.getHeight());
		popupList.requestFocus();
	}

	/**
	 * Changing the mode flips the displayed value to its reciprocal, so the user rate stays the
	 * same (0.8 becomes 1.25). Zero stays zero. The popup is hidden even when the mode is
	 * unchanged.
	 */
	public void setInverseMode(boolean inverse) {
		if (inverse != inverseMode) {
			// save current value
			double rate = rateField.getValue();

			// change our inverse setting
			inverseMode = inverse;

			// reset it with the new inverse of the rate
			rateField.setValue((rate == 0 ? 0 : (1.0 / rate)));    // invert

			updateRateLabel();
		}
		popup.hidePopup();
	}

	private void popupSelected() {
		// Selecting row 1 turns inverse mode on.
		setInverseMode(popupList.getSelectedIndex() == 1);
	}


	@Override
	public synchronized void setEnabled(boolean b) {
		// Records the caller's choice only. The field is actually enabled only when the currencies
		// are also rateable.
		isEnableable = b;
		updateRateable();
	}

	private synchronized void updateRateable() {
		// enable only if different
		boolean isRateable = (currency1 != null && currency1 != currency2);
		if (!isRateable) {
			// Dropping the list makes the next popup rebuild it with the current currency codes.
			popupList = null;
		}
		rateField.setEnabled(isEnableable && isRateable);
		selectorButton.setEnabled(isEnableable && isRateable);
		updateRateLabel();
	}

	public synchronized void updateRateLabel() {
		if (rateLabel == null) { return; }

		boolean isRateable = (currency1 != null && currency1 != currency2);
		if (isRateable && editor != null) {
			// get the absolute amount from the editor
			long amt = Math.abs(editor.getCurrentAmount());
			editor.getCurrentCurrency();
			double rate = getRawRate();
			// The other amount equals the amount divided by the raw rate. For example, 10000 at a
			// raw rate of 0.8 gives 12500, formatted in currency2.
			long otherAmt = Math.round(amt / Util.safeRate(rate));
			rateLabel.setText(currency2.format(otherAmt, dec) + " " + currency2.getIDString());
		} else {
			// The label is blank when no editor is attached or the currencies are not rateable.
			rateLabel.setText("");
		}
	}


	/**
	 * Assumes rate is for current two currencies.
	 *
	 * @param newRate
	 */
	public synchronized void setUserRate(double newRate) {
		setUserRate(newRate, currency1, currency2);
	}

	public boolean hasCurrencies(CurrencyType curr1, CurrencyType curr2) {
		return currency1 == curr1 && currency2 == curr2;
	}


	public synchronized void setUserRate(double newRate, CurrencyType curr1, CurrencyType curr2) {
		// newRate is a user rate. Inverse mode stores its reciprocal so getUserRate returns
		// newRate, and zero is kept as zero. The value is set before the currencies change, so the
		// label is refreshed again by updateRateable.
		if (inverseMode && newRate != 0) {
			newRate = 1.0 / newRate;
		}
		rateField.setValue(newRate);
		if (curr1 != this.currency1 || curr2 != this.currency2) {
			popupList = null;
		}
		this.currency1 = curr1;
		this.currency2 = curr2;
		updateRateable();
	}

	public synchronized void setRawRate(double newRate, CurrencyType curr1, CurrencyType curr2) {
		if (newRate == 0) {
			// A raw rate of 0 becomes a user rate of 0, with no conversion.
			setUserRate(0, curr1, curr2);
		} else {
			double rate = CurrencyUtil.getUserRate(curr1, curr2, newRate);
			setUserRate(1.0 / Util.safeRate(rate), curr1, curr2);
		}
		updateRateable();
	}

	public synchronized void setCurrencies(final CurrencyType curr1, final CurrencyType curr2) {
		double rate = 1;

		// For the same pair, the current user rate is kept. Otherwise the rate comes from the
		// currency table, defaulting to 1 if either currency or the table is missing.
		if (curr1 == currency1 && curr2 == currency2) {
			rate = getUserRate();
		} else {
			if (curr1 != null && curr2 != null) {
				CurrencyTable ctable = curr1.getTable();
				if (ctable != null) {
					rate = CurrencyTable.getUserRate(curr2, curr1);
				}
			}
		}
		setUserRate(rate, curr1, curr2);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		// Only the rate field picks up the new decimal character.
		rateField.setDecimalCharacter(mdGUI.getPreferences().getDecimalChar());
	}

}
