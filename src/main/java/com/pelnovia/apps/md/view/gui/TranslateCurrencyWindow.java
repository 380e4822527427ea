/*
 * Shows what an amount typed in one chosen currency is worth in every currency of a currency
 * table, and rebuilds itself when that table changes. The constructor lays out a fixed frame and
 * calls resetAll, which rebuilds the combo box, the amount field and one row per currency.
 * computeValue then fills those rows by converting the field's value; it runs on each key release,
 * on each combo change and at the end of every rebuild. The window registers itself as a listener
 * on the table after the first build, and goneAway must remove it again.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Used to show the current exchange rate settings in an easy-to-read format... and also
 * provide a calculator of sorts to allow the user to try different values in the current
 * currency and see how they compare in the other available currencies.
 */
public class TranslateCurrencyWindow extends SecondaryDialog implements OKButtonListener, ItemListener, CurrencyListener
{
  private JCurrencyField fromCurrencyField;
  private JComboBox fromCurrencyChoice;
  private static final int MIN_ROW_HEIGHT = 26;
  private JPanel mainPanel,currPanel;
  private CurrencyType[] allCurrencies;
  private JLabel[] toCurrencyLabels;
  private CurrencyTable currencyTable;
  private char dec,otherDecimalChar;

  public TranslateCurrencyWindow(Frame parent, CurrencyTable currencyTable, PelnoviaGUI mdGUI)
  {
    super(mdGUI,parent,mdGUI.getStr("translate_currency_win_title"),false);
    this.currencyTable = currencyTable;

		// get the decimal character
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // Derives the alternate separator passed to the amount field: a comma preference gives '.',
    // and any other character gives ','.
    otherDecimalChar = (dec==',' ? '.' : ',');

    mainPanel = new JPanel(new GridBagLayout());
    currPanel = new JPanel(new GridBagLayout());
    JPanel p = new JPanel(new BorderLayout());
    p.add(mainPanel,BorderLayout.NORTH);
    p.add(new JScrollPane(currPanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),BorderLayout.CENTER);
    p.add(new OKButtonPanel(mdGUI,this, 0),BorderLayout.SOUTH);
    p.setBorder(new EmptyBorder(10,10,10,10));
    getContentPane().add(p);

    // resetAll creates fromCurrencyField and fromCurrencyChoice and attaches their listeners.
    resetAll();
    currencyTable.addCurrencyListener(this);

		try{ pack(); } catch (Exception e) {}
    Dimension prefsz = getPreferredSize();
    // Pads the packed size by 50 pixels each way and caps the height at 450; past that, the scroll
    // pane around the currency rows takes over.
    AwtUtil.setupWindow(this,prefsz.width+50,Math.min(450,prefsz.height+50),4);
  }

  public void currencyTableModified(CurrencyTable ct) {
    // A full rebuild is needed because currencies may have been added or removed, which changes
    // allCurrencies and the label array.
    resetAll();
  }

  public void goneAway() {
    // Undoes the registration made in the constructor; without this call the table keeps notifying
    // a closed window.
    currencyTable.removeCurrencyListener(this);
  }

  private void resetAll() {
    mainPanel.removeAll();
    currPanel.removeAll();

    CurrencyType currentType = null;
    long currentValue = 0;
    // On the constructor's first call both widgets are still null, so the base currency and a zero
    // amount are used.
    if (fromCurrencyChoice!=null && fromCurrencyField!=null) {
      currentType = (CurrencyType)fromCurrencyChoice.getSelectedItem();
      currentValue = fromCurrencyField.getValue();
      // Keeps the user's currency and amount across a rebuild only while that currency is still in
      // the table.
      if (!currencyTable.contains(currentType)) { currentType = null; currentValue = 0; }
    }

    allCurrencies = currencyTable.getAllCurrencies();
    if (currentType == null)
      currentType = currencyTable.getBaseType(); // default to the base currency
    // The combo box is built from the same array as the labels, so its selected index is also an
    // index into allCurrencies and toCurrencyLabels.
    fromCurrencyChoice = new JComboBox(allCurrencies);
    fromCurrencyChoice.setSelectedItem(currentType);
    fromCurrencyField = new JCurrencyField(currentType, currencyTable, dec, otherDecimalChar);
    fromCurrencyField.setAllowQuickDecimal(false);
    fromCurrencyField.setValue(currentValue);
    fromCurrencyField.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent evt) {}
      public void keyReleased(KeyEvent evt) {
        computeValue();
      }
      public void keyTyped(KeyEvent evt) {}
    });
    fromCurrencyChoice.addItemListener(this);
    // Labels are stored at each currency's position in allCurrencies, not at its display row, so
    // computeValue can fill them by index whatever the display order.
    toCurrencyLabels = new JLabel[allCurrencies.length];
    int y = 0;
    mainPanel.add(fromCurrencyChoice, GridC.getc(0,y).wx(1.0f).filly());
    mainPanel.add(fromCurrencyField,GridC.getc(1,y++).colspan(2).fillx());

    mainPanel.add(Box.createVerticalStrut(15),GridC.getc(0,y++));

    MDColors colors = mdGUI.getColors();
    Color color1 = colors.register1;
    Color color2 = colors.register2;
    Color[] col = { colors.register1, colors.register2 };

    // Non-security currencies are listed first, then two blank spacer rows, then security types.
    for (int i=0; i<allCurrencies.length; i++) {
      if (allCurrencies[i].getCurrencyType()==CurrencyType.CURRTYPE_SECURITY)
        continue;

      JLabel amtLabel = new JLabel(allCurrencies[i].toString(), SwingConstants.RIGHT);
      currPanel.add(amtLabel, GridC.getc(0,y).wx(1.0f).fillboth());
      // The y counter carries on from mainPanel, so the first row is at y=2 and gets col[0]; after
      // that the two colours alternate by row.
      amtLabel.setBackground(col[ y%2 ]);
      amtLabel.setOpaque(true);

      JLabel currLabel = new JLabel("0", SwingConstants.RIGHT);
      currLabel.setBackground(col[ y%2 ]);
      currLabel.setOpaque(true);
      toCurrencyLabels[i] = currLabel;
      JLabel strut = new JLabel("    ");
      strut.setBackground(col[ y%2 ]);
      strut.setOpaque(true);
      currPanel.add(strut,GridC.getc(1,y).wx(0.0f).fillboth());
      currPanel.add(toCurrencyLabels[i],GridC.getc(2,y).fillboth());
      currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),GridC.getc(3,y));
      y++;
    }
    JLabel jl = new JLabel(" ");
    currPanel.add(jl,GridC.getc(0,y).colspan(3).fillboth());
    // The strut gives the blank row the same minimum height as the currency rows.
    currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),GridC.getc(0,y));
    jl.setBackground(col[y%2]);
    jl.setOpaque(true);
    y++;
    jl = new JLabel(" ");
    currPanel.add(jl,GridC.getc(0,y).colspan(3).fillboth());
    currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),GridC.getc(0,y));
    jl.setBackground(col[y%2]);
    jl.setOpaque(true);
    y++;

    for (int i=0; i<allCurrencies.length; i++) {
      if (allCurrencies[i].getCurrencyType()!=CurrencyType.CURRTYPE_SECURITY)
        continue;

      JLabel amtLabel = new JLabel(allCurrencies[i].toString(), SwingConstants.RIGHT);
      currPanel.add(amtLabel, GridC.getc(0,y).wx(1.0f).fillboth());
      amtLabel.setBackground(col[ y%2 ]);
      amtLabel.setOpaque(true);

      JLabel currLabel = new JLabel("0", SwingConstants.RIGHT);
      currLabel.setBackground(col[ y%2 ]);
      currLabel.setOpaque(true);
      toCurrencyLabels[i] = currLabel;
      JLabel strut = new JLabel("    ");
      strut.setBackground(col[ y%2 ]);
      strut.setOpaque(true);
      currPanel.add(strut,GridC.getc(1,y).wx(0.0f).fillboth());
      currPanel.add(toCurrencyLabels[i],GridC.getc(2,y).fillboth());
      currPanel.add( Box.createVerticalStrut(MIN_ROW_HEIGHT),GridC.getc(3,y) );
      y++;
    }
    jl = new JLabel(" ");
    currPanel.add(jl,GridC.getc(0,y++).colspan(3).fillboth());
    // The closing filler row always takes the first colour, whatever its row parity.
    jl.setBackground(col[0]);
    jl.setOpaque(true);

    computeValue();
  }

  private void computeValue() {
    int selIdx = fromCurrencyChoice.getSelectedIndex();
    if (selIdx<0 || allCurrencies==null) return;
    // A negative index means nothing is selected yet, so the method returns without updating any
    // row.
    CurrencyType fromType = allCurrencies[selIdx];
    long fromVal = fromCurrencyField.getValue();
    for (int i=allCurrencies.length-1; i>=0; i--) {
      long toVal = CurrencyTable.convertValue(fromVal, fromType, allCurrencies[i]);
      // The trailing space keeps the right-aligned amount clear of the panel edge.
      toCurrencyLabels[i].setText(allCurrencies[i].formatSemiFancy(toVal, dec)+" ");
    }
  }

  public void itemStateChanged(ItemEvent evt) {
    int selIdx = fromCurrencyChoice.getSelectedIndex();
    if (selIdx<0 || allCurrencies==null) return;
    CurrencyType fromType = allCurrencies[selIdx];
    // Switches the field to the new currency before recomputing, so the entered amount is read in
    // that currency.
    fromCurrencyField.setCurrencyType(fromType);
    computeValue();
  }

  public void buttonPressed(int buttonNum) {
    // Each button of the OK panel closes the window.
    goAwayNow();
  }
}
