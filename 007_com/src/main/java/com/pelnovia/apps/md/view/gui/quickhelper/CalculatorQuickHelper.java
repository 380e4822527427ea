/*
 * Turns text typed into a quick-help field into a calculator result: a plain number or formula,
 * optionally followed by a currency ID, is parsed and shown in a label beside a copy button. When
 * a currency ID is given, the value is also converted into every other currency of the open book
 * and laid out in a grid under the result. The constructor builds the panel tree once: helperPanel
 * holds the title and calcPanel, and calcPanel holds the label, the button and currenciesPanel.
 * Each textWasUpdated call rebuilds the label text and grid and stores calcResult, which is what
 * the copy action puts on the system clipboard.
 */
package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CalculatorQuickHelper implements QuickHelper {
  private PelnoviaGUI mdGUI;
  private   UserPreferences prefs;
  /**
   * Soft cap on converted entries; it is checked only when a row of four fills, so with many
   * currencies the grid stops after 44 entries, eleven full rows.
   */
  private final static int MAX_CURRENCIES = 42;
  private String helperText;
  private JLabel calcResultLabel;
  private JPanel helperPanel, currenciesPanel, calcPanel;
  private MDAction copyAction;
  private HelperWindow helperWindow;
  /**
   * Text last shown in the result label, including "invalid" after a failed parse.
   */
  private String calcResult;
  
  public CalculatorQuickHelper(PelnoviaGUI mdGUI, HelperWindow helperWindow) {
    calcResultLabel = new JLabel(" ", JLabel.LEFT);
    this.mdGUI = mdGUI;
    
    prefs = mdGUI.getPreferences(); 
    
    calcPanel = new JPanel(new GridBagLayout());
    helperPanel = new JPanel(new GridBagLayout());

    helperPanel.add(helperWindow.getTitlePanel(mdGUI.getStr("tools_normal_calc")), GridC.getc(0,0).fillboth());    
    helperPanel.add(calcPanel, GridC.getc(0,1).wx(1.0f).fillx());
    
    calcResultLabel = new JLabel(" ", JLabel.LEFT);
    
    currenciesPanel = new JPanel(new GridBagLayout());
    currenciesPanel.setOpaque(false);
        
    // Enabled only after a successful calculation, so the clipboard never receives "invalid".
    copyAction = new MDAction(mdGUI, "edit_copy") {
      public void actionPerformed(ActionEvent evt) {
        StringSelection selection = new StringSelection(calcResult);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
      }
    };
    
    JButton copyButton = PelnoviaLAF.makePlainButton(copyAction);
    copyButton.putClientProperty("JButton.buttonType", "roundRect");
        
    calcPanel.add(calcResultLabel, GridC.getc(0,0).insets(8,16,8,0).fillx().wx(1.0f));
    calcPanel.add(copyButton, GridC.getc(1,0).insets(8,8,8,0));
    calcPanel.add(currenciesPanel, GridC.getc(0,1).colspan(2));
  }
  

  @SuppressWarnings("deprecation")
  @Override
  public boolean textWasUpdated(String text) {
    // Fewer than three non-blank characters is too short to handle; returning false tells the
    // caller this helper does not apply.
    if (text == null || StringUtils.isEmpty(text) || text.trim().length() < 3) {
      return false;
    }
      
    // check to see if they are trying to add a currency to the value
    int lastSpace = text.lastIndexOf(' ');
    CurrencyTable ctable = null;
    CurrencyType curr = null;

    // if there is a space, see if they are trying to use a currency like we expect
    if (lastSpace > 0) {
      // For "12*3 USD" the last token is "USD"; if it names a currency of the current book, it is
      // cut off and "12*3" is what gets parsed.
      String lastToken = text.substring(lastSpace+1);
      
      AccountBook book = mdGUI.getCurrentBook();
      if (book != null) {
        ctable = book.getCurrencies();
        curr = ctable.getCurrencyByIDString(lastToken);
        if( curr != null ) {
          text = text.substring(0, lastSpace).trim();
        }
      }
    }
    // A recognised currency suffix lets the text through even if the rest is neither a formula nor
    // a number, so a bad amount shows "invalid" rather than hiding the helper.
    if( !StringUtils.looksLikeFormula(text) && !StringUtils.isNumeric(text) && curr == null ) {
      return false;
    }

    // text is either a formula or a number, or an amount with a curr
    helperText = text;
    // The same decimal character is used for parsing the input and for formatting every output
    // value.
    char decimalChar = prefs.getDecimalChar();
    try {
      // parse the formula
      BigDecimal d = StringUtils.parseDecimalFormula(helperText, decimalChar);
      
      if( curr != null ) {
        // they appended a curr on the end, so show
        // a list of the same value in every other known currency
        long amount = curr.getLongValue(d.doubleValue());
        calcResult = curr.formatFancy(amount, decimalChar) + " " + curr.getIDString();
        // Cleared first so labels from an earlier input never stay in the grid.
        currenciesPanel.removeAll();
        int col = 0;
        int row = 0;
        int numCurrencies = 0;
        for( CurrencyType aCurr : ctable.getAllCurrencies() ) {
          if( aCurr == curr ) {
            continue;
          }
          // Only entries of type CURRENCY are listed; other currency-table entries are skipped.
          if( aCurr.getCurrencyType() != CurrencyType.Type.CURRENCY ) {
            continue;
          }
          long otherVal = CurrencyUtil.convertValue(amount, curr, aCurr);
          JLabel currIDLabel = new JLabel(aCurr.getIDString());
          currIDLabel.setOpaque(false);
          JLabel currValLabel = new JLabel(aCurr.format(otherVal, decimalChar));
          currValLabel.setOpaque(false);
          // Each currency takes two grid columns, ID then value, so four pairs fill columns 0 to 7
          // of a row.
          currenciesPanel.add(currIDLabel, GridC.getc(col*2,row).insets(2,6,2,4).east());
          currenciesPanel.add(currValLabel, GridC.getc(col*2+1,row).insets(2,2,2,6).west());
          // Wraps after the fourth pair: col 3 moves to the next row and resets to 0.
          if( col++ >= 3 ) {
            row++;
            col=0;
            if( numCurrencies >= MAX_CURRENCIES ) {
              break;
            }
          }
          numCurrencies++;
        }
        // Adds a gap below the grid only when at least one conversion was shown.
        if( numCurrencies > 0 ) {
          currenciesPanel.add(Box.createVerticalStrut(8), GridC.getc(0,row+1));
        }
      }
      else {
        // show the calculated result, without a curr
        calcResult = StringUtils.formatRate(d, decimalChar);
        currenciesPanel.removeAll();
      }

      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(MDColors.getSingleton().defaultTextForeground);
      copyAction.setEnabled(true);
    } catch (Exception e) {
      // Any parse or conversion failure lands here; the label shows "invalid" in the tertiary
      // colour and the method still returns true.
      AppDebug.ALL.log("Calculation error", e);
      calcResult = "invalid";
      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(MDColors.getSingleton().tertiaryTextFG);
      copyAction.setEnabled(false);
    }
    calcResultLabel.invalidate();
    
    return true;
  }

  @Override
  public void goneAway() {

  }

  @Override
  public JComponent getHelperUI() {
    return helperPanel;
  }
}
