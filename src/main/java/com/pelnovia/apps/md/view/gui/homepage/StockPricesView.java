/*
 * Shows a home-page panel listing each visible security with the value of one unit in its
 * reference currency. The list is rebuilt whenever the currency table changes while the panel is
 * active. The outer view lazily creates one ViewPanel and forwards activation, refresh and reset
 * to it. The panel registers itself as a currency listener only while active. The header and each
 * row are link labels, so clicks come back through linkActivated and open either the securities
 * editor or the editor for one currency.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** View of the current stock prices */
public class StockPricesView implements HomePageView {

  private PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  /**
   * Kept even when no panel exists yet, so a panel built later can activate itself in its
   * constructor.
   */
  private boolean active = false;
  /**
   * Captured so the inner panel can read the localized title through toString.
   */
  private HomePageView thisView;

  public StockPricesView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  public String getID() {
    return "internal.stock_prices";
  }

  public String toString() {
    return mdGUI.getStr("home_stocksprices");
  }

  public JComponent getGUIView(RootAccount rootAccount) {
    // The unsynchronized fast path returns an existing panel. The second check inside the lock
    // stops a caller that waited on the lock from building another one.
    if (view!=null) return view;

    synchronized(this) {
      if (view==null) {
        view = new ViewPanel(rootAccount);
      }
      return view;
    }
  }

  /**
   * Toggles the panel's currency-listener registration; with no panel yet, only the flag is
   * stored.
   */
  public void setActive(boolean active)
  {
    this.active = active;

    if (view!=null) {
      if (active) {
        view.activate();
      } else {
        view.deactivate();
      }
    }
  }

  /** When a set of refreshes have occurred, then this method
      will be called. */
  public void refresh() {
    if (view!=null) view.refresh();
  }

  /**
   * Deactivates first so the old panel stops listening to its currency table, then drops it so the
   * next getGUIView builds a fresh panel for the root account it is given.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }


  private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {

    private RootAccount rootAccount;
    private static final String EDIT_RATES = "ER";

    private JPanel listPanel;
    private JLinkLabel headerLabel;

    ViewPanel(RootAccount rootAccount)
    {
      this.rootAccount = rootAccount;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setBorder(PelnoviaLAF.homePageBorder);
      setOpaque(false);

      Font font = getFont();
      font = new Font(font.getName(), Font.BOLD, font.getSize() + 2);

      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);
      headerLabel = new JLinkLabel(" ", EDIT_RATES, JLinkLabel.LEFT);
      listPanel = new JPanel(gridbag);
      listPanel.setOpaque(false);
      headerLabel.setFont(font);
      headerLabel.addLinkListener(this);
      add(headerPanel, AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
      headerPanel.add(headerLabel,
        AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
      headerPanel.add(Box.createHorizontalStrut(2),
        AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true, 2, 0, 2, 0));
      add(listPanel, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));
      add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0, 2, 0, 1, 1, 1, false, false));

      // Covers the case where setActive(true) ran before this panel existed.
      if (StockPricesView.this.active) activate();
    }

    void activate() {
      rootAccount.getCurrencyTable().addCurrencyListener(this);
      refresh();
    }

    void deactivate() {
      rootAccount.getCurrencyTable().removeCurrencyListener(this);
    }

    /** Rebuild the entire view */
    void refresh() {
      // While refreshes are suspended the old rows stay as they are until a later refresh call.
      if (StockPricesView.this.mdGUI.getSuspendRefreshes()) return;
      listPanel.removeAll();
      headerLabel.setText(thisView.toString());
      char dec = StockPricesView.this.mdGUI.getMain().getPreferences().getDecimalChar();
      JLinkLabel dollarLabel;
      JLinkLabel amountLabel;
      CurrencyTable ct = rootAccount.getCurrencyTable();
      CurrencyType[] currencies = ct.getAllCurrencies();
      CurrencyType currency = null, relativeTo = null;
      String relativeCurrID = null;
      int numCurrencies = 0;
      long one;

      for (int i=0; i<currencies.length; i++) {
        currency = currencies[i];
        if (currency.getHideInUI()) continue;
        // Only securities are listed; hidden entries and other currency types are skipped.
        if (currency.getCurrencyType()==CurrencyType.CURRTYPE_SECURITY) {
          // A security is valued in the currency named by its tag, falling back to the table's
          // base currency when the tag is absent.
          relativeCurrID = currency.getTag("relative_to_currid");
          if (relativeCurrID!=null) {
            relativeTo = ct.getCurrencyByIDString(relativeCurrID);
          } else {
            relativeTo = ct.getBaseType();
          }
          dollarLabel = new JLinkLabel(currency.getName(), currency, JLinkLabel.LEFT);
          double rate = currency.getUserRate();
          // A zero rate is replaced by a tiny one so the inversion cannot divide by zero. The
          // inverted rate is only used to skip securities whose rate is exactly 1.
          if (rate==0) rate = 0.0000001;
          rate = 1 / rate;
          if (rate!=1.0) {
            // The literal uses '.', so it is parsed with '.'; the user's decimal character only
            // affects the displayed amount.
            one = currency.parse("1.0", '.');
            // A row is added only when the rate between the security and its reference currency is
            // not 1. The amount label shows the reference ID, a colon and the converted value of
            // one unit.
            if (CurrencyUtil.getUserRate(currency, relativeTo)!=1.0) {
              long valueOfOne = CurrencyUtil.convertValue(one, currency, relativeTo);
              numCurrencies++;
              amountLabel = new JLinkLabel(relativeTo.getIDString()+": "+relativeTo.formatSemiFancy(valueOfOne, dec), currency, JLinkLabel.RIGHT);
              // Every second shown row (numCurrencies 2, 4, ...) gets the alternate background,
              // giving striped rows.
              if (numCurrencies % 2 == 0) {
                dollarLabel.setOpaque(true);
                dollarLabel.setBackground(StockPricesView.this.mdGUI.getColors().homePageAltBG);
                amountLabel.setOpaque(true);
                amountLabel.setBackground(StockPricesView.this.mdGUI.getColors().homePageAltBG);
              }
              dollarLabel.setDrawUnderline(false);
              amountLabel.setDrawUnderline(false);
              dollarLabel.setBorder(AccountView.nameBorder);
              amountLabel.setBorder(AccountView.amountBorder);
              // numCurrencies doubles as the grid row, so rows start at y=1 and stay contiguous
              // even when securities are skipped.
              listPanel.add(dollarLabel, GridC.getc().xy(0, numCurrencies).wx(1).fillboth().pady(2));
              listPanel.add(amountLabel, GridC.getc().xy(1, numCurrencies).fillboth().pady(2));
              // Both labels carry the CurrencyType as their link target, which linkActivated uses
              // to open that currency's editor.
              dollarLabel.addLinkListener(this);
              amountLabel.addLinkListener(this);
            }
          }
        }
      }
      // With nothing to list, the whole panel hides instead of showing an empty header.
      if (numCurrencies>0) {
        setVisible(true);
        validate();
      } else {
        setVisible(false);
      }
    }

    public void linkActivated(Object link, InputEvent evt) {
      // The header's target is the EDIT_RATES string, while each row's target is a CurrencyType.
      if (link.equals(EDIT_RATES)) {
        mdGUI.editSecurities(AwtUtil.getFrame(ViewPanel.this));
      } else if (link instanceof CurrencyType) {
        mdGUI.editCurrency((CurrencyType)link);
      }
    }

    public void currencyTableModified(CurrencyTable currencyTable) {
      refresh();
    }

  }
}
