/*
 * Builds one homepage section that lists accounts of a single type as an indented tree, with
 * balances, a header that collapses the section, a balance-type selector and a total in the base
 * currency. Subclasses supply the account type and the two preference keys. getGUIView creates a
 * single ViewPanel on first use, and setActive attaches or detaches that panel's account and
 * currency listeners. Each refresh clears the list and walks the account tree recursively, adding
 * rows and summing balances into an AmountWrapper. The whole section is hidden when no scanned
 * account qualifies, and listener callbacks schedule a refresh on the UI thread.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * An abstract class that provides a base for showing a list of accounts in this
 * GUI's homepage.
 */
public abstract class AccountView implements HomePageView {

  /**
   * Source of localized strings, icons, colours, preferences and account navigation for the panel.
   */
  protected PelnoviaGUI mdGUI;
  /**
   * Created on the first getGUIView call; reset clears it so the next call builds a new panel.
   */
  private ViewPanel view = null;
  /**
   * Kept even before the panel exists, so a panel built later can activate itself in its
   * constructor.
   */
  private boolean active = false;
  /**
   * Used by ViewPanel to take the header text from this view's toString.
   */
  private AccountView thisView;

  /**
   * Name and expand labels are padded on the left, amounts on the right, so the outer columns keep
   * a margin from the panel edges.
   */
  public final static Border nameBorder = new EmptyBorder(3, 6, 3, 0);
  public final static Border amountBorder = new EmptyBorder(3, 0, 3, 6);
  public final static Border sharesBorder = new EmptyBorder(3, 3, 3, 3);
  public final static Border expandLinkBorder = new EmptyBorder(3, 6, 3, 0);

  public AccountView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  /**
   * Account type constant that filters the top-level accounts and decides which account events
   * trigger a refresh.
   */
  protected abstract int getAccountType();

  /**
   * Preference key under which the chosen balance type ordinal is stored.
   */
  protected abstract String getBalanceTypePref();

  /**
   * Preference key under which the section's expanded flag is stored.
   */
  protected abstract String getSectionExpandedPref();

  /*************************************************************************
   * Homepage View implementation
   * 
   ************************************************************************/

  /**
   * Called by the MD framework to get the actual visible UI component for this
   * view. Should be called on the UI thread only.
   */
  @Override
  public JComponent getGUIView(RootAccount rootAccount) {
    // Returns an existing panel without locking; otherwise the synchronized re-check lets only one
    // caller create it.
    if (this.view != null) {
      return this.view;
    }
    synchronized (this) {
      if (this.view == null) {
        // The constructor reads preferences and, if this view is already active, registers
        // listeners and populates itself at once.
        this.view = new ViewPanel(rootAccount, getAccountType());
        this.view.setBorder(PelnoviaLAF.homePageBorder);
      }
      return this.view;
    }
  }

  /**
   * Called by the MD framework to activate a view or deactivate it.
   */
  @Override
  public void setActive(boolean a) {
    // Stored first so that a panel created after this call still sees the right state.
    this.active = a;
    if (view != null) {
      if (a) {
        view.activate();
      } else {
        view.deactivate();
      }
    }
  }

  /**
   * Called by the MD framework to tell a view to rebuild itself. Can be called
   * from any thread.
   */
  @Override
  public void refresh() {
    // Does nothing until a panel exists.
    if (view != null) {
      view.refresh();
    }
  }

  /**
   * Converts the stored ordinal back to a BalanceType and returns its localized label.
   */
  private String getBalStr(int balType) {
    BalanceType type = BalanceType.fromInt(balType);
    return mdGUI.getStr(type.getResourceKey());
  }

  @Override
  public synchronized void reset() {
    // Deactivating first removes the old panel's listeners; dropping it without this would leave
    // it receiving account and currency events.
    setActive(false);
    view = null;
  }

  /**
   * Accumulates the section total in one currency and records whether any scanned account makes
   * the section worth showing.
   */
  class AmountWrapper {
    CurrencyType currency;
    long amount;
    /**
     * Stays false until scannedAccount finds a qualifying account; refresh hides the whole panel
     * when it is still false.
     */
    boolean hasValidAccts = false;

    AmountWrapper(CurrencyType currType, long amount) {
      this.currency = currType;
      this.amount = amount;
    }

    void scannedAccount(Account acct) {
      // Once set, the flag is never cleared, so later accounts are not examined.
      if (hasValidAccts) {
        return;
      }
      // An account that is inactive, or under an inactive parent, never makes the section visible.
      if (acct.getAccountOrParentIsInactive()) {
        return;
      }
      // A hidden-on-homepage account still counts when any balance is nonzero, e.g. a hidden
      // account with cleared balance 500 and other balances 0.
      if (!acct.getHideOnHomePage()) {
        hasValidAccts = true;
      } else if (acct.getUserCurrentBalance() != 0
          || acct.getUserClearedBalance() != 0 || acct.getUserBalance() != 0) {
        hasValidAccts = true;
      }
    }
  }

  /**
   * Inactive accounts yield 0 for any balance type; any type other than current or cleared falls
   * to the default branch and uses getUserBalance.
   */
  public static long getBalance(int balType, Account acct) {
    if (acct.getAccountOrParentIsInactive()) {
      return 0;
    }
    BalanceType type = BalanceType.fromInt(balType);
    switch (type) {
    case CURRENT_BALANCE:
      return acct.getUserCurrentBalance();
    case CLEARED_BALANCE:
      return acct.getUserClearedBalance();
    default:
      // balance
      return acct.getUserBalance();
    }
  }

  /**
   * The visible component: handles row link clicks, currency table and account events, and mouse
   * actions on the two header labels.
   */
  private class ViewPanel extends JPanel implements JLinkListener,
      CurrencyListener, AccountListener, MouseListener {
    private final String TOGGLE_BAL_TYPE = "TB";

    private RootAccount rootAccount;
    private CurrencyTable currencyTable;

    private JPanel listPanel;
    private JLabel headerLabel;
    private JLabel balTypeLabel;
    private JLabel totalValLabel;
    /**
     * Holds a BalanceType ordinal; current balance is the default, replaced in the constructor by
     * any stored preference.
     */
    private int balanceType = BalanceType.CURRENT_BALANCE.ordinal();
    /**
     * Next free grid row in listPanel; reset on each refresh, advanced by addAcctRow and the
     * warning row, and its parity drives row striping.
     */
    private int currentRow = 0;
    private AccountExpander expander = null;
    /**
     * When false the tree is still walked for the total, but no account rows are added.
     */
    private boolean expanded = true;
    /**
     * Decimal separator, reloaded from preferences on every refresh.
     */
    private char dec = '.';
    private UserPreferences prefs;

    ViewPanel(RootAccount rootAccount, int acctType) {
      prefs = AccountView.this.mdGUI.getPreferences();
      this.rootAccount = rootAccount;
      this.currencyTable = rootAccount.getCurrencyTable();
      // set the default balance type then check for a setting in the synchronized
      // data and apply that if it exists
      this.balanceType = prefs.getIntSetting(getBalanceTypePref(), balanceType);
      this.expanded = prefs.getBoolSetting(getSectionExpandedPref(), true);

      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);

      listPanel = new JPanel(gridbag);

      Font font = getFont();
      // bold it
      font = new Font(font.getName(), Font.BOLD, font.getSize() + 2);

      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);

      headerLabel = new JLabel(" ", SwingConstants.LEFT);
      headerLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
      headerLabel.setFont(font);

      balTypeLabel = new JLabel(" ", SwingConstants.RIGHT);
      balTypeLabel.setFont(font);
      balTypeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
      balTypeLabel.setIcon(mdGUI.getImages().getIcon(
          "/com/pelnovia/apps/md/view/gui/icons/selector_sm.png"));

      JPanel totalPanel = new JPanel(new GridBagLayout());
      totalPanel.setOpaque(false);

      totalValLabel = new JLabel(" ", SwingConstants.RIGHT);
      totalValLabel.setForeground(Color.black);

      // Rows: 0 header, 1 account list, 3 total, 4 a strut whose vertical weight takes up spare
      // height.
      add(headerPanel, GridC.getc().xy(0, 0).wx(1).fillx());
      headerPanel.add(headerLabel, GridC.getc().xy(0, 0).wx(1).fillx().west());
      headerPanel.add(balTypeLabel, GridC.getc().xy(1, 0));

      add(listPanel, GridC.getc().xy(0, 1).wx(1).colspan(2).fillboth());
      add(totalPanel, GridC.getc().xy(0, 3).wx(1).fillx());
      totalPanel.add(totalValLabel, GridC.getc().xy(1, 0).wx(1).fillx());
      add(Box.createVerticalStrut(2), GridC.getc().xy(0, 4).wy(1));
      listPanel.setOpaque(false);

      // bootstrap
      if (AccountView.this.active) {
        activate();
      }
      // Clicking the header toggles the section; pressing the balance label opens the type menu.
      headerLabel.addMouseListener(this);
      balTypeLabel.addMouseListener(this);
    }

    /**
     * Lazily creates one expander shared by every +/- label.
     */
    synchronized AccountExpander getExpander() {
      if (this.expander == null) {
        this.expander = new AccountExpander();
      }
      return this.expander;
    }

    /**
     * Listeners are registered before refresh so that changes after the rebuild are not missed;
     * deactivate removes the same two.
     */
    void activate() {
      rootAccount.addAccountListener(this);
      rootAccount.getCurrencyTable().addCurrencyListener(this);
      refresh();
    }

    void deactivate() {
      rootAccount.removeAccountListener(this);
      rootAccount.getCurrencyTable().removeCurrencyListener(this);
    }

    void refresh() {
      // While the GUI suspends refreshes the previous rows stay untouched.
      if (mdGUI.getSuspendRefreshes()) {
        return; // refreshes are disabled
      }
      // Cleared before the null check, so a null root leaves an empty list.
      listPanel.removeAll();
      if (rootAccount == null) {
        return;
      }
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();
      // Total starts at zero in the base currency; addAccounts converts each account into it.
      AmountWrapper amountWrapper = new AmountWrapper(baseCurr, 0);

      currentRow = 0;

      if (this.expanded) {
        headerLabel.setIcon(mdGUI.getImages().getIcon(
            "/com/pelnovia/apps/md/view/gui/icons/down_triangle.png"));
      } else {
        headerLabel.setIcon(mdGUI.getImages().getIcon(
            "/com/pelnovia/apps/md/view/gui/icons/right_triangle.png"));
      }

      // Reset each time because addAccounts only ever sets it to true.
      tooManyAccounts = false;
      // filter=true restricts only the root's direct children to the view's type; showIt follows
      // the expanded flag, so a collapsed section still computes its total and visibility.
      addAccounts(rootAccount, amountWrapper, getAccountType(), true,
          this.expanded);

      // in the case where there are too many accounts, we add a warning
      if (tooManyAccounts) {
        // Warning goes in the next free row, starting at the name column.
        listPanel.add(
            new JLabel(mdGUI.getStr("too_many_accts_wtype")),
            GridC.getc().xy(1, currentRow++).wx(1).colspan(2).fillboth());
      }

      // if no valid accounts were scanned, hide ourselves altogether
      if (!amountWrapper.hasValidAccts) {
        // Hides the header and total as well, not just the list.
        setVisible(false);
      } else {
        setVisible(true);
        headerLabel.setText(thisView.toString());
        balTypeLabel.setText(getBalStr(this.balanceType));

        if (this.expanded) {
          // Trailing spacer row, added only when the list is expanded.
          listPanel.add(Box.createVerticalStrut(10),
              GridC.getc().xy(0, this.currentRow));
        }
        totalValLabel.setText(baseCurr.formatFancy(amountWrapper.amount, dec));

        // Zero counts as positive for colouring.
        if (amountWrapper.amount < 0) {
          totalValLabel.setForeground(mdGUI.getColors().negativeBalFG);
        } else {
          totalValLabel.setForeground(mdGUI.getColors().positiveBalFG);
        }
      }
      // revalidate our parent's (or grandparent to force this new layout to be
      // recognized)
      Container child = this;
      // The loop body runs at most once, so child ends as the direct parent (or this panel when
      // unparented) and that container is validated.
      Container parent = child.getParent();
      int counter = 0;
      while (counter++ < 1 && parent != null) {
        child = parent;
        parent = child.getParent();
      }
      child.validate();
      repaint();
    }

    /**
     * Private method to reduce clutter when adding new rows to the bank/invest
     * list.
     */
    private void addAcctRow(String acctLabel, String sharesLabel,
        String balLabel, long amt, int indentDepth, Object target) {
      StringBuffer sb = new StringBuffer();
      // Three spaces per level beyond the first, e.g. depth 3 gives six leading spaces.
      for (int i = 1; i < indentDepth; i++) {
        sb.append("   ");
      }
      sb.append(acctLabel);
      // An empty name is replaced by a space so the label never has empty text.
      if (sb.length() <= 0) {
        sb.append(" ");
      }
      acctLabel = sb.toString();
      JLinkLabel label1 = new JLinkLabel(acctLabel, target, SwingConstants.LEFT);
      // The shares column exists only when a shares string is given; otherwise the name spans two
      // columns.
      JLinkLabel label2 = ((sharesLabel != null) ? new JLinkLabel("  "
          + sharesLabel, target, SwingConstants.RIGHT) : null);
      JLinkLabel label3 = new JLinkLabel("  " + balLabel, target,
          SwingConstants.RIGHT);
      // Every label links to the same target; linkActivated opens it when the target is an
      // Account.
      label1.addLinkListener(this);
      if (label2 != null) {
        label2.addLinkListener(this);
      }
      label3.addLinkListener(this);

      // if its negative, use the negative balance color
      if (amt < 0) {
        Color negFGColor = mdGUI.getColors().negativeBalFG;
        if (label2 != null) {
          label2.setForeground(negFGColor);
        }
        label3.setForeground(negFGColor);
      }

      // handle coloring the rows differently if we have an even or odd counter
      if (currentRow % 2 == 0) {
        Color bg = mdGUI.getColors().homePageAltBG;
        label1.setOpaque(true);
        if (label2 != null) {
          label2.setOpaque(true);
        }
        label3.setOpaque(true);
        label1.setBackground(bg);
        if (label2 != null) {
          label2.setBackground(bg);
        }
        label3.setBackground(bg);
      }

      label1.setDrawUnderline(false);
      if (label2 != null) {
        label2.setDrawUnderline(false);
      }
      label3.setDrawUnderline(false);
      label1.setBorder(nameBorder);
      if (label2 != null) {
        label2.setBorder(sharesBorder);
      }
      label3.setBorder(amountBorder);

      // Columns: 0 expand marker, 1 name, 2 shares, 3 amount.
      if (label2 != null) {
        listPanel.add(label1,
            GridC.getc(1, currentRow).wx(1).fillboth());
        listPanel.add(label2, GridC.getc(2, currentRow).fillboth());
        listPanel.add(label3, GridC.getc(3, currentRow).fillboth());
      } else {
        listPanel.add(label1, GridC.getc(1, currentRow).wx(1).fillboth()
            .colspan(2));
        listPanel.add(label3, GridC.getc(3, currentRow).fillboth());
      }
      // Advanced after adding, so the next row and its stripe parity follow on.
      currentRow++;
    }

    private boolean tooManyAccounts = false;

    /**
     * Adds a sub-tree of accounts and adds the balance of that tree to the
     * given amount wrapper
     */
    private final void addAccounts(Account parentAcct, AmountWrapper aw,
        int acctType, boolean filter, boolean showIt) {

      // The account's own balance only, excluding subaccounts; used for the investment cash row.
      long parentBalance = getBalance(balanceType, parentAcct);

      // first of all, if its an investment account, show the cash balance
      if (showIt && parentAcct.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT
          && parentBalance != 0) {
        addAcctRow(
            mdGUI.getStr("invst_cash_balance"),
            null,
            parentAcct.getCurrencyType().formatFancy(parentBalance, dec),
            parentBalance, parentAcct.getDepth() + 1, parentAcct);
      }

      Enumeration subaccts = parentAcct.getSubAccounts();
      while (subaccts.hasMoreElements()) {
        boolean showAccount = showIt;
        Account account = (Account) subaccts.nextElement();
        // Filtering applies only at the top level; deeper calls pass false, so subaccounts of any
        // type under a matching parent are included.
        if (filter && account.getAccountType() != acctType) {
          continue;
        }
        CurrencyType currency = account.getCurrencyType();
        // This account plus all descendants in the account's currency; used for the displayed
        // amount and the hide test.
        long totalBal = getAccountValue(account, currency);
        // NOTE: we don't test for validity because you can have
        // subaccounts that aren't the specified type that are beneath
        // parent accounts that are

        if (aw != null) {
          // Only the account's own balance is added here, since descendants add themselves during
          // the recursive call. With parent 100 and child 50, the total gains 150 while the
          // parent's row shows 150.
          aw.amount += currencyTable.convertValue(
              getBalance(balanceType, account), currency, aw.currency);
          aw.scannedAccount(account);
        }

        // Latches once more than 150 rows exist; rows stop being added but totals keep
        // accumulating.
        tooManyAccounts = tooManyAccounts || (currentRow > 150);

        // we will not show this account if:
        // it is inactive or if it is set to be hidden and
        // the balance is zero
        if ((totalBal == 0 && account.getHideOnHomePage())
            || account.getAccountOrParentIsInactive()) {
          showAccount = false;
        }

        if (showAccount && !tooManyAccounts) {
          String sharesStr = null;
          String amtStr = currency.formatFancy(totalBal, dec);

          // For currency type 1 the formatted amount moves to the shares column, and the amount
          // column shows a converted value.
          if (currency.getCurrencyType() == 1) {
            sharesStr = amtStr;

            // we want to show the value of these shares in terms of the
            // currency the investment account trades in; this is a best-guess.
            String relCurrID = currency.getTag("relative_to_currid");
            CurrencyType relCurr = null;
            if (relCurrID != null) {
              relCurr = currency.getTable().getCurrencyByIDString(relCurrID);
            }
            if (relCurr == null) {
              relCurr = parentAcct.getCurrencyType();
            }
            long value = CurrencyUtil.convertValue(totalBal, currency, relCurr);

            amtStr = relCurr.formatFancy(value, dec);
          }
          // The subtree total is passed for sign colouring, even when the amount column shows a
          // converted value.
          addAcctRow(account.getAccountName(), sharesStr, amtStr, totalBal,
              account.getDepth(), account);
        }
        // Row just after this account's row; origRow - 1 locates the account row when placing the
        // expand marker.
        int origRow = currentRow;
        // Per-account flag, "y" by default; AccountExpander flips it.
        boolean showSubAccounts = account.getParameter("gui_expand_subaccts",
            "y").equals("y");
        JLinkLabel acctExpandLabel = null;
        // guess what ? recursion !
        addAccounts(account, aw, acctType, false, showIt && showSubAccounts);

        if (showSubAccounts) {
          // if any rows were added then we added stuff...
          if (showAccount && currentRow != origRow && !tooManyAccounts) {
            acctExpandLabel = new JLinkLabel("- ", account, SwingConstants.RIGHT);
          }
        } else {
          if (showAccount && !tooManyAccounts) {
            // A collapsed shown account gets "+" without any check for subaccounts.
            acctExpandLabel = new JLinkLabel("+ ", account, SwingConstants.RIGHT);
          }
        }
        if (acctExpandLabel != null) {
          acctExpandLabel.setDrawUnderline(false);
          acctExpandLabel.addLinkListener(getExpander());
          acctExpandLabel.setBorder(expandLinkBorder);
          // Marker sits in column 0 of the account's own row.
          listPanel.add(acctExpandLabel,
              GridC.getc().xy(0, origRow - 1));
        }
      }
    }

    /**
     * Recursively sums the chosen balance of the account and every descendant, each converted from
     * its own currency; inactive accounts add 0 through getBalance.
     */
    private final long getAccountValue(Account account, CurrencyType currency) {
      CurrencyType currency2 = account.getCurrencyType();
      long realBalance = currencyTable.convertValue(
          getBalance(balanceType, account), currency2, currency);
      for (int i = 0; i < account.getSubAccountCount(); i++) {
        realBalance += getAccountValue(account.getSubAccount(i), currency);
      }
      return realBalance;
    }

    @Override
    public void linkActivated(Object link, InputEvent evt) {
      if (link instanceof Account) {
        // With the platform accelerator modifier held, the account opens in a new window.
        if ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0) {
          mdGUI.selectAccountNewWindow((Account) link);
        } else {
          mdGUI.selectAccount((Account) link);
        }
      }
    }

    @Override
    public void mousePressed(MouseEvent evt) {
      // Reacts on press rather than click, so the menu opens as soon as the button goes down.
      if (evt.getSource() == balTypeLabel) {

        showBalanceTypePopup();
      }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {

    }

    @Override
    public void mouseExited(MouseEvent evt) {

    }

    @Override
    public void mouseEntered(MouseEvent evt) {

    }

    @Override
    public void mouseClicked(MouseEvent evt) {
      Object src = evt.getSource();
      if (src == headerLabel) {
        toggleSectionExpanded();
      }
    }

    /**
     * Each of the three actions stores its ordinal and saves it even when unchanged, but refreshes
     * only when the type actually differs.
     */
    private void showBalanceTypePopup() {
      // build the popup menu
      JPopupMenu btMenu = new JPopupMenu();
      btMenu.add(new MDAction(mdGUI, BalanceType.CURRENT_BALANCE
          .getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          boolean different = false;
          int newBalance = BalanceType.CURRENT_BALANCE.ordinal();
          different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if (different) {
            ViewPanel.this.refresh();
          }
        }
      });
      btMenu.add(new MDAction(mdGUI, BalanceType.BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          boolean different = false;
          int newBalance = BalanceType.BALANCE.ordinal();
          different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if (different) {
            ViewPanel.this.refresh();
          }
        }
      });
      btMenu.add(new MDAction(mdGUI, BalanceType.CLEARED_BALANCE
          .getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          boolean different = false;
          int newBalance = BalanceType.CLEARED_BALANCE.ordinal();
          different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if (different) {
            ViewPanel.this.refresh();
          }
        }
      });
      balTypeLabel.getLocation();
      // show the menu just below the balance type label
      btMenu.show(this.balTypeLabel, 0, this.headerLabel.getHeight());
    }

    private void toggleSectionExpanded() {
      // Saved before refresh so the state survives the view being rebuilt.
      this.expanded = !this.expanded;
      prefs.setSetting(getSectionExpandedPref(), expanded);
      refresh();
    }

    /**
     * Called when the currency table is modified
     */
    @Override
    public void currencyTableModified(CurrencyTable currencyTable) {
      // Any currency change refreshes, because conversions affect row values and the total;
      // refresh is moved onto the UI thread.
      UiUtil.runOnUIThread(this::refresh);
    }

    @Override
    public void accountModified(Account account) {
      // Only changes to accounts of this view's type trigger a rebuild.
      if (account.getAccountType() == getAccountType()) {
        UiUtil.runOnUIThread(this::refresh);
      }
    }

    @Override
    public void accountBalanceChanged(Account account) {
      if (account.getAccountType() == getAccountType()) {
        UiUtil.runOnUIThread(this::refresh);
      }
    }

    @Override
    public void accountDeleted(Account parentAccount, Account deletedAccount) {
      int acctType = getAccountType();
      // Refreshes when either the parent or the removed account is of this view's type.
      if (parentAccount.getAccountType() == acctType
          || deletedAccount.getAccountType() == acctType) {
        UiUtil.runOnUIThread(this::refresh);
      }
    }

    @Override
    public void accountAdded(Account parentAccount, Account newAccount) {
      int acctType = getAccountType();
      // Refreshes when either the parent or the new account is of this view's type.
      if (parentAccount.getAccountType() == acctType
          || newAccount.getAccountType() == acctType) {
        UiUtil.runOnUIThread(this::refresh);
      }
    }

    /**
     * Toggles an account's gui_expand_subaccts flag: "y" becomes "n", any other value becomes "y".
     * It then rebuilds the panel so its "+" or "-" marker and child rows update.
     */
    private class AccountExpander implements JLinkListener {
      public void linkActivated(Object link, InputEvent evt) {
        Account acct = (Account) link;
        if (acct.getParameter("gui_expand_subaccts", "y").equals("y")) {
          acct.setPreference("gui_expand_subaccts", "n");
        } else {
          acct.setPreference("gui_expand_subaccts", "y");
        }
        ViewPanel.this.refresh();
      }

    }
  }

}
