/*
 * Builds the body of the main window: a header with an account selector, a dashboard and a search
 * field, and below it a split pane with the sidebar source list on the left and, on the right, a
 * container holding the current detail panel above a status bar. Only one detail panel shows at a
 * time. `selectAccount` and the `showEmbedded...` methods swap it through `setMainPanel`, which
 * lets the old panel veto, clears the search field and the per-panel menu callbacks, then installs
 * and activates the new one. Each of these methods then posts `run` to the event queue to refresh
 * menu actions and the title. Status messages fill the status bar and are cleared by a one-shot
 * timer. A popover `BalancePane` on the frame's layered pane lists the selected account's
 * balances.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetDetailPanel;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.graphtool.GraphReportDetailPanel;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.util.Platform;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The main panel of the window, containing the header, the source list
 * and the panel containing the registers, etc.
 */
@SuppressWarnings({"serial", "rawtypes"})
public class AccountPanel
  extends BackgroundImagePanel
  implements InterfacePanel, AccountListener, ActionListener, PreferencesListener, Runnable {

  // Header combo of accounts, filtered by `acctFilter`. Once the constructor has finished, a
  // change of selection here drives `selectAccount`.
  private AccountSelector accountSelector;

  // the account filter
  private DefaultAcctSearch acctFilter;
  // the dashboard in the header
  private Dashboard dashboard;

  // the quick search field
  private JTextField searchField;
  
  // The main split pane
  private JSplitPane splitPane;
  // Holds `mainPanel` in the center and the status bar at the bottom. It is the right side of
  // `splitPane` while the source list shows, and sits directly in this panel's grid cell while the
  // list is hidden.
  private JPanel mainContainer;
  // main panel inside the box
  private JPanel mainPanel;
  
  // status area
  private JPanel statusPanel;
  private JProgressBar progressBar;
  private JLabel statusField;
  
  private JPanel header;
  private JPanel registerPanel;

  // The panel currently inside `mainPanel`. It is replaced only through `setMainPanel`, and it
  // decides what `getSelectedAccount`, search and the balance button refer to.
  private DisposablePanel detailPanel;
  private JToggleButton balanceButton;
  // Popover listing the selected account's balances, opened by `balanceButton`.
  private BalancePane balancePane = null;
  
  private RootAccountDetailPanel     rootAcctPanel;
  // Apart from the root panel, these detail panels are built on first use by the synchronized
  // getters below and then reused for every later selection of that kind.
  private BankAcctPanel              bankAcctPanel    = null;
  private InvestAccountDetailPanel   invstAcctPanel   = null;
  private LoanAccountDetailPanel     loanAcctPanel;
  private GraphReportDetailPanel     graphReportPanel;
  private BudgetDetailPanel          budgetPanel;
  private RemindersDetailPanel       remindersPanel;
  
  private SideBarComponent             sourceList;
  // Row-1 constraints, cloned once, so that `splitPane` and `mainContainer` can each be put back
  // into exactly the same cell when the source list is shown or hidden.
  private GridBagConstraints     mainConstraints;
  
  private RootAccount rootAccount;
  private PelnoviaGUI   mdGUI;
  private UserPreferences prefs;
  public MainFrame mainFrame;

  // One-shot timer that clears the status bar ten seconds after the last `setStatus` call;
  // `actionPerformed` tells its events apart from menu events.
  private Timer eventTimer;
  
  // True while a status message or progress is shown and not yet cleared by `resetStatus`.
  private boolean statusSet = false;
  
  /**
   * Constructor.
   */
  public AccountPanel(MainFrame frame) {
    // install the body panel
    super(new GridBagLayout(), "/com/pelnovia/apps/md/view/gui/images/noise_overlay.png");

    // On Mac the background image and opacity are turned off, so whatever lies behind shows
    // through; other platforms get a vertical grey gradient over the first 200 pixels.
    if (Platform.isOSX()) {
      setBackgroundEnabled(false);
      setOpaque(false);
    } else {
      // Windows/Linux - use a gradient - grey at the top
      setBackgroundPaint(new GradientPaint(0, 0, new Color(240, 240, 240), 0, 200, new Color(180, 180, 180)) );
    }
        
    // The GUI, the root account and the preferences must be taken from the frame before any of the
    // components below are built, since those components are constructed with them.
    mainFrame = frame;
    mdGUI = frame.getGUI();
    rootAccount = mdGUI.getCurrentAccount();
    dashboard = new Dashboard(mdGUI, rootAccount);    
    prefs = mdGUI.getMain().getPreferences();

    // build the account chooser
    acctFilter = new DefaultAcctSearch() {
      // The root account is listed by its plain name, every other account by its full name.
      public String format(Account acct) {
        if (acct instanceof RootAccount) {
          return acct.getAccountName();
        }
        return acct.getFullAccountName();
      }      
    };
    
    accountSelector = new AccountSelector(mdGUI, rootAccount, acctFilter, rootAccount);
    // The selector only allows picking from its list; typing into it is turned off.
    accountSelector.setTypeable(false);
    
    // Header - account selector, dashboard and search field ----------------
    header = new JPanel(getLayout());
    header.setOpaque(false);

    registerPanel = new JPanel(new GridBagLayout());
    registerPanel.setOpaque(false);

    // main panel at the bottom of the screen
    mainContainer = new JPanel(new BorderLayout());
    mainContainer.setOpaque(false);
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);
    statusPanel = new StatusPanel(mdGUI, new GridBagLayout());
    mainContainer.add(mainPanel, BorderLayout.CENTER);
    mainContainer.add(statusPanel, BorderLayout.SOUTH);

    // A native search-styled text field is used only on Mac above a given `javaVersion`;
    // everywhere else the custom `QuickSearchField` is used, tinted with the header background
    // colour.
    if (PelnoviaGUI.javaVersion >= 100500000 && PelnoviaGUI.isMac) {
      searchField = new JTextField("", 10);
      searchField.putClientProperty( "JTextField.variant", "search" );
    } else {
      searchField = new QuickSearchField(mdGUI.getColors().headerBG);
    }
    
    // Any change to the text, including the programmatic `setText` in `resetSearchField`, pushes
    // the trimmed text to the current account panel via `searchUpdated`.
    searchField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent evt) {
        searchUpdated();
      }
      public void removeUpdate(DocumentEvent evt) {
        searchUpdated();
      }
      public void insertUpdate(DocumentEvent evt) {
        searchUpdated();
      }
    });

    // Created before the listeners below, which refer to it. The button stays hidden until
    // `updateBalanceLabel` finds a non-blank balance string.
    balancePane = new BalancePane();
    balanceButton = new JToggleButton(" Test: $1000000000 ");
    balanceButton.putClientProperty("JButton.buttonType", "textured");
    balanceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        balancePane.toggleVisibility();
      }
    });
    // Keeps the open popover anchored above the balance button when the window is resized.
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        if (balancePane.isShowing) {
          balancePane.updateLocation();
        }
      }
    });

    // `hx` advances only after the component in each cell. Traced: the vertical strut takes cell 0
    // and gives the header a 40-pixel height. The 245-pixel strut shares cell 1 with the selector,
    // setting that column's minimum width. The dashboard takes cell 2 and all spare width. The
    // 200-pixel strut shares cell 3 with the search field.
    int hx = 0;
    header.add(Box.createVerticalStrut(40), GridC.getc(hx++,0));
    header.add(Box.createHorizontalStrut(245), GridC.getc(hx,0));
    header.add(accountSelector, GridC.getc(hx++,0).insets(0,6,0,20).west());
    header.add(dashboard, GridC.getc(hx++,0).wx(1.0f).fillboth().insets(4,40,4,40));
    header.add(Box.createHorizontalStrut(200), GridC.getc(hx,0));
    header.add(searchField, GridC.getc(hx++,0).insets(0,20,0,12).fillx());

    // A range of 0..1000 matches the scaling in `setStatus`, where a fraction is multiplied by
    // 1000.
    progressBar = new JProgressBar(0, 0, 1000);
    progressBar.setOpaque(false);
    progressBar.setBorder(new EmptyBorder(0,0,0,0));
    progressBar.putClientProperty("JProgressBar.style", "circular");
    
    statusField = new ToolbarLabel(" ");
    // Status bar columns: a 23-pixel-high spacer, the message text (which takes the extra width),
    // the register slot filled by detail panels, the progress bar, and the balance button.
    statusPanel.add(Box.createRigidArea(new Dimension(12,23)), GridC.getc(0,0));
    statusPanel.add(statusField, GridC.getc(1,0).wx(1.0f).fillx().center());
    statusPanel.add(registerPanel, GridC.getc(2,0).fillx().insets(0, 12, 0, 6));
    statusPanel.add(progressBar, GridC.getc(3,0).fillx().east().insets(0,6,0,6));
    // Shares column 3 with the progress bar, so that column keeps at least 100 pixels.
    statusPanel.add(Box.createHorizontalStrut(100), GridC.getc(3,0));
    statusPanel.add(balanceButton, GridC.getc(4,0).fillx().center().insets(0,6,0,6));
    statusPanel.add(Box.createHorizontalStrut(5), GridC.getc(5,0));

    // other items
    sourceList = new SideBarComponent(this);

    // The GUI and root account are set before `reload`, which fills the list from that data.
    sourceList.setGUI(mdGUI);
    sourceList.setData(rootAccount);
    sourceList.reload();

    // setup the split pane
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    splitPane.setLeftComponent(sourceList.getView(splitPane));
    splitPane.setRightComponent(mainContainer);
    splitPane.setResizeWeight(0.0);
    // The starting divider position comes from the global width setting, with 250 as the default;
    // the divider itself is zero-width and cannot be dragged.
    splitPane.setDividerLocation(prefs.getIntSetting("gui.source_list_width", 250));
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    splitPane.setDividerSize(0);
    splitPane.setOpaque(false);

    // Hidden until `setStatus` is called with a non-zero progress.
    progressBar.setVisible(false);

    // the constraints for the split pane
    add(header, GridC.getc(0, 0).colspan(1).fillx());
    // The same constraints object is kept for later swaps in `showSourceList` and
    // `hideSourceList`.
    add(splitPane, mainConstraints = (GridBagConstraints)GridC.getc(0,1).fillboth().wxy(1,1).clone());
    // the panel objects
    rootAcctPanel    = new RootAccountDetailPanel(this);
    
    // Ten seconds, with no repeats. `setStatus` restarts it, so a message stays up for ten seconds
    // after its last update.
    eventTimer = new Timer(10000, this);
    eventTimer.setRepeats(false);
    
    // select the root account
    selectAccount(rootAccount);
    // register to listen to a few events
    rootAccount.addAccountListener(this);
    // Preference changes call `preferencesUpdated`; `goneAway` removes this listener.
    mdGUI.getPreferences().addListener(this);
    
    // init some preferences
    preferencesUpdated();
    // Drag-and-drop import of files is installed only when `javaVersion` is at or above the
    // threshold checked here.
    if (PelnoviaGUI.javaVersion >= 100400000) {
      setTransferHandler(new ImportFileTransferHandler(mdGUI));
    }
    
    // Hidden after the first selection. `run`, which `selectAccount` has already queued, calls
    // `updateBalanceLabel` and decides the button's visibility again.
    balanceButton.setVisible(false);
    balanceButton.setFocusable(false);
    
    // Added after the initial selection, so the selector update made inside that first call does
    // not come back through here. For later selections, a nested call that finds the detail panel
    // already reporting that account returns at the equality check.
    accountSelector.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        selectAccount(accountSelector.getSelectedAccount());
      }
    });
    
    // The View menu's show/hide source list item toggles the list; `updateSourceListMenu` keeps
    // its label in step.
    mainFrame.mainMenu.viewShowSourceListAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        toggleSourceList();
      }
    });

    // The Home command is routed to `actionPerformed`, which selects the root account.
    mainFrame.mainMenu.viewHomeAction.setCallback(this);

    // If no status is ever set, the first tick does nothing, because `resetStatus` checks
    // `statusSet`.
    eventTimer.start();
  }
  
  /**
   * Gets the main bank panel
   */
  synchronized private BankAcctPanel getBankPanel() {
    if (bankAcctPanel != null) {
      return bankAcctPanel;
    }

    bankAcctPanel = new BankAcctPanel(this);
    return bankAcctPanel;
  }

  // The investment and security account types share this one lazily built panel.
  synchronized private InvestAccountDetailPanel getInvestPanel() {
    if (invstAcctPanel != null) {
      return invstAcctPanel;
    }
    
    invstAcctPanel = new InvestAccountDetailPanel(this);
    return invstAcctPanel;
  }
  
  synchronized private LoanAccountDetailPanel getLoanPanel() {
    if (loanAcctPanel != null) {
      return loanAcctPanel;
    }

    loanAcctPanel = new LoanAccountDetailPanel(this);
    return loanAcctPanel;
  }
  
  // The graph/report, budget and reminders panels are built lazily like the account panels, but
  // they also take the GUI object. Each is reused while it stays the visible panel.
  synchronized private GraphReportDetailPanel getGraphReportPanel() {
    if (graphReportPanel != null) {
      return graphReportPanel;
    }
    graphReportPanel = new GraphReportDetailPanel(mdGUI, this);
    return graphReportPanel;
  }
  
  synchronized private BudgetDetailPanel getBudgetPanel() {
    if (budgetPanel != null) {
      return budgetPanel;
    }
    budgetPanel = new BudgetDetailPanel(mdGUI, this);
    return budgetPanel;
  }
  
  synchronized private RemindersDetailPanel getRemindersPanel() {
    if (remindersPanel != null) {
      return remindersPanel;
    }
    remindersPanel = new RemindersDetailPanel(mdGUI, this);
    return remindersPanel;
  }
  
  // the windows saved workspace data 
  
  public void restoreWorkspace(String windowKey) {
    // Visibility is read from one global key, and width from a key suffixed with the window key. A
    // stored width below 10 forces the list hidden. For example, width 0 gives hidden with the
    // divider left alone. Visible false with width 300 gives hidden, but the divider is moved to
    // 300.
    boolean sourceListVisible = prefs.getBoolSetting("gui.source_list_visible", true);
    int sourceListWidth = prefs.getIntSetting("gui.source_list_width+"+windowKey,250);
    if (sourceListWidth < 10) {
      sourceListVisible = false;
    }
  
    if (sourceListVisible) {
      showSourceList();
      splitPane.setDividerLocation(sourceListWidth);
    } else {
      hideSourceList();
      if (sourceListWidth > 10) {
        splitPane.setDividerLocation(sourceListWidth);
      }
    }
    // Sync the menu label with whichever state was applied.
    updateSourceListMenu();
  }
  
  public void saveWorkspace(String windowKey) {
    boolean sourceListVisible = isSourceListVisible();
    // The width is saved only while the list is visible, so a hidden window keeps its last
    // recorded width under its key.
    prefs.setSetting("gui.source_list_visible", sourceListVisible);
    if (sourceListVisible) {
      prefs.setSetting("gui.source_list_width+"+windowKey, splitPane.getDividerLocation());
    }
  }
  
  /**
   * Show or hide the source list
   */
  private void toggleSourceList() {
    if (isSourceListVisible()) {
      hideSourceList();
    } else {
      showSourceList();
    }
  }
  
  /**
   * Return the state of the source list
   */
  public boolean isSourceListVisible() {
    // Hiding removes `splitPane` from this panel entirely, so membership in the hierarchy is the
    // visibility state.
    return isAncestorOf(splitPane);
  }
  
  /**
   * Show the source list.
   */
  public void showSourceList() {
    if (isSourceListVisible()) {
      return;
    }
    // swap out the panels
    remove(mainContainer);
    // Validate before setting the divider, so the split pane has a real size to place it in. A
    // stored width of 5 or less leaves the divider where it was.
    add(splitPane, mainConstraints);
    splitPane.setRightComponent(mainContainer);
    // re-show
    validate();
    // set the divider location
    int sourceListWidth = prefs.getIntSetting("gui.source_list_width",250);
    if (sourceListWidth > 5) {
      splitPane.setDividerLocation(sourceListWidth);
    }
    updateSourceListMenu();
  }
  
  /**
   * Hide the source list
   */
  public void hideSourceList() {
    if (!isSourceListVisible()) {
      return;
    }
    // store the location
    prefs.setSetting("gui.source_list_width", splitPane.getDividerLocation());
    // swap out the panels
    remove(splitPane);
    // Detach `mainContainer` from the split pane so it can be added straight into the freed cell
    // with the same constraints.
    splitPane.setRightComponent(null);
    add(mainContainer, mainConstraints);
    validate();
    updateSourceListMenu();
  }
  
  /**
   * Update the label of the source list menu item
   */
  private void updateSourceListMenu() {
    // The label names the action the item will perform next: "show" while hidden, "hide" while
    // visible.
    if (!isSourceListVisible()) {
      mainFrame.mainMenu.viewShowSourceListAction.setLabelKey("show_source_list");
    } else {
      mainFrame.mainMenu.viewShowSourceListAction.setLabelKey("hide_source_list");
    }
  }
  
  /**
   * @return A handle to the dashboard
   */
  public com.pelnovia.apps.md.view.gui.dashboard.Dashboard getDashboard() {
    return dashboard;
  }

  public void preferencesUpdated() {
    // With `gui.show_all_accts_in_popup` false, the selector lists root, asset, loan, liability,
    // bank, investment and credit card accounts, and leaves out inactive, income, expense and
    // security accounts. Setting it true adds those four. `run` calls this again after each
    // switch.
    boolean showAllAccts = prefs.getBoolSetting("gui.show_all_accts_in_popup", false);
    acctFilter.setShowRootAccounts(true);
    acctFilter.setShowAssetAccounts(true);
    acctFilter.setShowLoanAccounts(true);
    acctFilter.setShowLiabilityAccounts(true);
    acctFilter.setDontShowInactiveAccounts(!showAllAccts);
    acctFilter.setShowIncomeAccounts(showAllAccts);
    acctFilter.setShowExpenseAccounts(showAllAccts);
    acctFilter.setShowBankAccounts(true);
    acctFilter.setShowInvestAccounts(true);
    acctFilter.setShowSecurityAccounts(showAllAccts);
    acctFilter.setShowCreditCardAccounts(true);    
  }

  public void setStatus(String status) {
    // A progress of 0 hides the progress bar.
    setStatus(status, 0.0);
  }
  
  // Runs from the timer. It acts only if a status was set since the last reset, blanking the text
  // and hiding the bar.
  private void resetStatus() {
    if (statusSet) {
      statusField.setText(" ");
      statusSet = false;
      progressBar.setVisible(false);
      repaint();
    }
  }
  
  public void setStatus(String status, double progress) {
    boolean needsValidate;
    // Progress 0 hides the bar, a negative value shows it as indeterminate, and a positive
    // fraction is scaled to 0..1000. For example, 0.25 becomes a value of 250. `needsValidate` is
    // true only when the bar's visibility changes, because only then does the status layout need
    // redoing.
    if (progress == 0) {
      needsValidate = progressBar.isVisible();
      progressBar.setVisible(false);
    } else if (progress < 0) {
      needsValidate = !progressBar.isVisible(); 
      progressBar.setIndeterminate(true);
      progressBar.setVisible(true);
    } else {
      needsValidate = !progressBar.isVisible();
      // Leaving indeterminate mode resets the range to 0..1000 before a value is set.
      if (progressBar.isIndeterminate()) {
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(1000);
      }
      progressBar.setVisible(true);
      progressBar.setValue((int)Math.round(Math.abs(progress*1000.0)));
    }
    if (needsValidate) {
       System.err.println("setStatus("+status+", "+progress+")");
    }
    
    // Each call pushes the ten-second clear back, and marks the status for `resetStatus`.
    eventTimer.restart();
    statusSet = true;
    boolean isUIThread = SwingUtilities.isEventDispatchThread();
    // A null status keeps the current text but still restarts the timer. On the event thread the
    // text is painted immediately, so it appears even while long work holds that thread; other
    // threads only queue a repaint.
    if (status != null && !status.equals(statusField.getText())) {
      statusField.setText(status);
      if (isUIThread) {
        statusField.paintImmediately(0, 0, statusField.getWidth(), statusField.getHeight());
      } else {
        statusField.repaint();
      }
    }
    // Layout must run on the UI thread, so callers on other threads have it posted there.
    if (needsValidate) {
      if (isUIThread) {
        statusPanel.validate();
      } else {
        UiUtil.runOnUIThread(new Runnable() {
          public void run() {
            statusPanel.validate();
          }
        });
      }
    }
    if (isUIThread) {
      progressBar.paintImmediately(0,0,progressBar.getWidth(),progressBar.getHeight());
    } else {
      progressBar.repaint();
    }
  }
  
  // Only account panels supply a balance string. A null or blank string hides the balance button
  // and takes it out of focus. The popover contents are rebuilt either way.
  public void updateBalanceLabel() {
    String label = null;
    if (detailPanel instanceof AccountDetailPanel) {
      label = ((AccountDetailPanel)detailPanel).getBalanceString();
    }
    if (label != null && label.trim().length() > 0) {
      balanceButton.setVisible(true);
      balanceButton.setFocusable(true);
      balanceButton.setText(label);
    } else {
      balanceButton.setVisible(false);
      balanceButton.setFocusable(false);      
    }
    balancePane.reloadInfo();
  }
  
  /**
   * AccountListener interface methods
   */
  
  public void accountModified(Account account) {
  }
  
  public void accountBalanceChanged(Account acct) {
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    // Returns at once if there is no root account.
    if (rootAccount == null) {
      return;
    }
    // If the displayed account was deleted, the selector falls back to its default account and the
    // panel switches to it.
    if (accountSelector.getSelectedAccount() == deletedAccount) {
      selectAccount(accountSelector.selectDefaultAccount());
    }
  }

  public void accountAdded(Account parentAccount, Account newAccount) {
  }

  /**
   * Select the specified account.
   *@return false if the current panel refused to be replaced.
   */
  public boolean selectAccount(Account account) {
    // A null account is a no-op that counts as success. Reselecting the account already shown also
    // returns true without rebuilding anything.
    if (account == null) {
      return true;
    }
    if (detailPanel != null) {
      if (detailPanel instanceof AccountDetailPanel) {
        if (((AccountDetailPanel)detailPanel).getAccount().equals(account)) {
          return true;
        }
      }
    }
   
    AccountDetailPanel xpanel;
    // Investment and security accounts share the investment panel, root uses the prebuilt root
    // panel, and loan accounts use the loan panel. Any other type goes to the bank panel.
    switch(account.getAccountType()) {
      case Account.ACCOUNT_TYPE_INVESTMENT:
      case Account.ACCOUNT_TYPE_SECURITY:
        xpanel = getInvestPanel();
        break;
      case Account.ACCOUNT_TYPE_ROOT:
        xpanel = rootAcctPanel;
        break;
      case Account.ACCOUNT_TYPE_LOAN:
        xpanel = getLoanPanel();
        break;
        
      default:
        xpanel = getBankPanel();
        break;
    }
    final AccountDetailPanel newPanel = xpanel;
    // `setMainPanel` runs this after the panel is added but before `activate`. It points the panel
    // at the account and syncs the selector to the account the panel reports.
    final Runnable beforeShow = new Runnable() {
      public void run() {
        if (newPanel != null) {
          newPanel.setAccount(account);
          accountSelector.setSelectedAccount(newPanel.getAccount());
        } else {
          accountSelector.setSelectedAccount(account);
        }
      }
    };

    // The online and bill-pay actions start disabled on every selection, before the swap is
    // attempted.
    mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(false);
    mainFrame.mainMenu.openWebsiteAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.downloadTxnsAction.setEnabled(false);
    mainFrame.mainMenu.showOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.forgetPasswdsAction.setEnabled(false);
    mainFrame.mainMenu.sendOnlineBPAction.setEnabled(false);
    
    // The current panel may veto being replaced. In that case the old panel stays and false is
    // returned.
    if (!setMainPanel(newPanel, beforeShow)) {
      return false;
    }

    // A per-account `balances_expanded` parameter decides whether the balance popover opens with
    // the account.
    if (account.getBooleanParameter("balances_expanded", false)) {
      balancePane.showYourself();
    } else {
      balancePane.hideYourself();
    }
    
    String eventID;
    if (account.getAccountType() == Account.ACCOUNT_TYPE_ROOT) {
      eventID="md:account:root";
    } else {
      eventID="md:account:select";
    }
    mdGUI.getMain().fireAppEvent(eventID);
    
    sourceList.selectedDetailChanged();
    // Queues `run`, which refreshes menu actions, the account filter and the title once the
    // already queued events have been processed.
    SwingUtilities.invokeLater(this);
    updateBalanceLabel();
    return true;
  }
  
  /**
   * Shows an embedded report
   *@param userTitle custom title for the report
   *@param memorizedName the name of the memorized report
   *@param reportURL the URL describing the report
   */
  public void showEmbeddedReport(String userTitle, String memorizedName, String reportURL) {
    // If the report panel is already showing, it is reused without `setMainPanel`. That means no
    // veto check and no search reset; only the new report is loaded.
    if (!(detailPanel instanceof GraphReportDetailPanel)) {
      if (!setMainPanel(getGraphReportPanel(), null)) {
        return;
      }
    }
    getGraphReportPanel().showGraphOrReport(
      userTitle, 
      memorizedName,
      GraphReportGenerator.getReportGenerator(reportURL, rootAccount, mdGUI),
      reportURL
    );
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:graphreport");
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
 }
  
  /**
   * Shows an embedded budget.
   *@param budgetKey the key of the budget
   */
  public void showEmbeddedBudget(String budgetKey) {
    // An unknown key beeps and logs the key.
    Budget budget = rootAccount.getBudgetList().getBudgetWithKey(budgetKey);
    if (budget == null) {
      this.getToolkit().beep();
      System.err.println("Invalid budget selected for display: "+budgetKey);
    }
    // As with reports, an already visible budget panel is reused directly.
    if (!(detailPanel instanceof BudgetDetailPanel)) {
      if (!setMainPanel(getBudgetPanel(), null)) {
        return;
      }
    }
    getBudgetPanel().showBudget(budget);

    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewbudget");
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);

  }
  
  /**
   * Shows a list of reminders.
   */
  public void showEmbeddedReminders() {
    // Only swaps the panel in; nothing else is loaded here.
    if (!(detailPanel instanceof RemindersDetailPanel)) {
      if (!setMainPanel(getRemindersPanel(), null)) {
        return;
      }
    }
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewreminders");
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
  }

  private boolean setMainPanel(DisposablePanel newDetailPanel, Runnable beforeShow) {
    // The veto is checked before anything changes, so a refusal leaves the view untouched.
    if (detailPanel != null) {
      if (!detailPanel.goingAway()) {
        return false;
      }
    }
    // The old panel is removed and told it is gone before the search field is cleared and
    // disabled. Passing an empty string with `false` blanks the text whatever is passed.
    mainPanel.removeAll();
    if (detailPanel != null) {
      detailPanel.goneAway();
    }
    resetSearchField("", false);
    
    // update the menu actions
    updateBalanceLabel();
    // Callbacks are cleared so these menu actions no longer drive the old panel.
    mainFrame.mainMenu.newTxnAction.setCallback(null);
    mainFrame.mainMenu.reconcileAction.setCallback(null);
    mainFrame.mainMenu.printChecksAction.setCallback(null);
    mainFrame.mainMenu.printTxnsAction.setCallback(null);

    mainFrame.mainMenu.setupOnlineAction.setCallback(null);
    mainFrame.mainMenu.setupOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.showOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.sendOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.downloadTxnsAction.setCallback(null);
    mainFrame.mainMenu.forgetPasswdsAction.setCallback(null);

    // Clears the status bar slot that the previous panel may have filled through
    // `getRegisterPanel`.
    registerPanel.removeAll();

    if (newDetailPanel != null) {
      detailPanel = newDetailPanel;
      detailPanel.setOpaque(false);
      mainPanel.add(detailPanel, BorderLayout.CENTER);
      
      if (beforeShow != null) {
        beforeShow.run();
      }
      
      // `activate` runs after `beforeShow`, so the new panel is activated with its account already
      // set.
      detailPanel.activate();
      detailPanel.repaint();
    }

    return true;
  }
  
  // The status bar slot that detail panels may fill. It is emptied on every panel switch.
  public JPanel getRegisterPanel() {
    return registerPanel;
  }
  
  /**
   * Refreshes the panel and the account menu items once the other queued
   * events have run.
   */
  public void run() {
    mainPanel.validate();
    System.gc();
    
    preferencesUpdated();
    updateBalanceLabel();
    

    // Edit and New are enabled only while an account panel is showing. Delete is also disabled for
    // the root account.
    Account acct = getSelectedAccount();
    mainFrame.mainMenu.acctEditAction.setEnabled(acct != null);
    mainFrame.mainMenu.acctDeleteAction.setEnabled(acct != null && acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT);
    mainFrame.mainMenu.acctNewAction.setEnabled(acct != null);
    mainFrame.setTitleBar();
  }
  
  // Returns null while a report, budget or reminders panel is showing.
  public Account getSelectedAccount() {
    DisposablePanel pnl = detailPanel;
    if (pnl instanceof AccountDetailPanel) {
      return ((AccountDetailPanel)pnl).getAccount();
    }
    return null;
  }
  
  /**
   * Update the search to reflect a new search or filter.
   */
  private void searchUpdated() {
    // Only account panels receive search text, trimmed of surrounding spaces.
    DisposablePanel currentPanel = getVisiblePanel();
    if (currentPanel instanceof AccountDetailPanel) {
      ((AccountDetailPanel)currentPanel).updateSearch(searchField.getText().trim());
    }
  }
  
  /**
   * Get the text in the search field.
   */
  public String getSearchText() {
    return searchField.getText().trim();
  }
  
  /**
   * Get the search field
   */
  public JTextField getSearchField() {
    return searchField;
  }

  /**
   * Reset the search field.
   */
  public void resetSearchField(String searchText, boolean enabled) {
    // Disabling always blanks the text, whatever is passed. Either way the document listener fires
    // and reruns the search.
    searchField.setText(enabled ? searchText : "");
    searchField.setEnabled(enabled);
  }

  public DisposablePanel getVisiblePanel() {
    return detailPanel;
  }

  // Passes on the current detail panel's veto; with no panel, closing is always allowed.
  public boolean goingAway() {
    if (detailPanel != null && !detailPanel.goingAway()) {
      return false;
    }
    return true;
  }

  public void goneAway() {
    // Removes the preference and account listeners and stops the timer. Then it cleans the root
    // panel, any bank, investment, loan or report panel built so far, and the sidebar, and finally
    // tells the current panel it has gone.
    mdGUI.getPreferences().removeListener(this);
    eventTimer.stop();
    
    rootAccount.removeAccountListener(this);
    rootAcctPanel.cleanUp();
    if (bankAcctPanel != null) {
      bankAcctPanel.cleanUp();
    }
    if (invstAcctPanel != null) {
      invstAcctPanel.cleanUp();
    }
    if (loanAcctPanel != null) {
      loanAcctPanel.cleanUp();
    }
    if (graphReportPanel != null) {
      graphReportPanel.cleanUp();
    }
    sourceList.cleanUp();
    if (detailPanel != null) {
      detailPanel.goneAway();
    }
  }
  
  public void actionPerformed(ActionEvent evt) {
    // Timer ticks clear the status. Any other event is a menu command, and only Home is handled,
    // by selecting the root account.
    if (evt.getSource() == eventTimer) {
      resetStatus();
    } else {
      // a menu action
      if (mainFrame.mainMenu.viewHomeAction.matchesCommand(evt)) {
        selectAccount(rootAccount);
        
      }
    }
  }
  
  // Popover placed in the frame's layered pane above the balance button. `isShowing` tracks
  // whether it is open. `balanceLock` guards rebuilding its rows. A click on the popover closes
  // it.
  private class BalancePane extends JPanel {
    private boolean isShowing = false;
    private Object balanceLock = new Object();

    BalancePane() {
      super(new GridBagLayout());
      setOpaque(false);
      setBorder(new PopoverBorder(mdGUI));
      loadInfo();
      addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent evt) {
          hideYourself();
          evt.consume();
        }
      });
    }
    
    public void toggleVisibility() {
      if (isShowing) {
        hideYourself();
      } else {
        showYourself();
      }
    }
    
    public void hideYourself() {
      // Does nothing until the button is inside a frame. Otherwise it removes the popover if
      // present and clears the button's selected state.
      JFrame f = (JFrame)AwtUtil.getFrame(balanceButton);
      if (f == null) {
        return;
      }
      JLayeredPane lp = f.getLayeredPane();
      if (lp != null) {
        if (lp.isAncestorOf(this)) {
          lp.remove(this);
        }
      }
      isShowing = false;  
      balanceButton.setSelected(false);
      lp.repaint();
    }
    
    public void showYourself() {
      JFrame f = (JFrame)AwtUtil.getFrame(balanceButton);
      if (f == null) {
        return;
      }
      // The rows are rebuilt first, so `updateLocation` sizes the popover from current content. It
      // is added to the modal layer only once, and a missing layered pane is created.
      reloadInfo();
      JLayeredPane lp = f.getLayeredPane();
      if (lp == null) {
        f.setLayeredPane(lp = new JLayeredPane());
      }
      if (!lp.isAncestorOf(this)) {
        lp.add(this, JLayeredPane.MODAL_LAYER);
      }      

      isShowing = true;
      updateLocation();      
      balanceButton.setSelected(true);
    }
    
    public void updateLocation() {
      Dimension myDim = getPreferredSize();
      // The button's location is relative to `statusPanel`, so it is converted to layered-pane
      // coordinates. The popover's right edge sits 10 pixels left of the button's right edge, and
      // its bottom rests on the button's top. Example: button at (800, 600) with width 120 and a
      // 200x150 popover gives bounds (710, 450, 200, 150).
      Point balP = balanceButton.getLocation();
      Point adjBalP = SwingUtilities.convertPoint(statusPanel, balP, ((JFrame)AwtUtil.getFrame(balanceButton)).getLayeredPane());
      Dimension balDim = balanceButton.getSize();
      setBounds(adjBalP.x + balDim.width - myDim.width - 10, adjBalP.y - myDim.height, myDim.width, myDim.height);
      validate();
    }
    
    void reloadInfo() {
      // Locking again in `loadInfo` on the same thread is allowed, since Java monitors are
      // reentrant.
      synchronized(balanceLock) {
        loadInfo();
      }
    }
    
    private void loadInfo() {
      // The old rows are removed before the lock is taken. With no account selected the popover
      // stays empty.
      removeAll();
      synchronized(balanceLock) {
        Account acct = getSelectedAccount();
        if (acct == null) {
          return;
        }
        CurrencyType curr = acct.getCurrencyType(); 
        char dec = prefs.getDecimalChar();

        // Negated accounts display with the sign flipped, so a raw -5000 shows as 5000.
        int mult = acct.balanceIsNegated() ? -1 : 1;
        
        boolean hasOLLedgerBal = acct.hasOnlineLedgerBalance();
        boolean hasOLAvailBal = acct.hasOnlineAvailBalance();
        boolean hasUnconfirmedBalance = acct.getBalance() != acct.getConfirmedBalance();

        // `y` advances only on the last cell of each row. Balance, cleared and current rows always
        // appear.
        int y = 0;
        
        add(new JLabel(UiUtil.getLabelText(mdGUI, BalanceType.BALANCE.getResourceKey())), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult*acct.getBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());

        add(new JLabel(UiUtil.getLabelText(mdGUI, BalanceType.CLEARED_BALANCE.getResourceKey())), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult*acct.getClearedBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        
        add(new JLabel(UiUtil.getLabelText(mdGUI, BalanceType.CURRENT_BALANCE.getResourceKey())), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult*acct.getCurrentBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());

        // The confirmed and unconfirmed rows appear only when the balance differs from the
        // confirmed balance. For example, a balance of 1500 with 1200 confirmed shows an
        // unconfirmed total of 300.
        if (hasUnconfirmedBalance) {
          add(new JLabel(UiUtil.getLabelText(mdGUI, BalanceType.CONFIRMED_BALANCE.getResourceKey())), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult*acct.getConfirmedBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
          
          add(new JLabel(UiUtil.getLabelText(mdGUI, BalanceType.UNCONFIRMED_TOTAL.getResourceKey())), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult*(acct.getBalance()-acct.getConfirmedBalance()), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        }

        // Online ledger and available balances add a third column holding the date of that
        // balance, formatted with the short date format.
        if (hasOLLedgerBal) {
          add(new JLabel(UiUtil.getLabelText(mdGUI, "ol_ledger_bal")), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult*acct.getOnlineLedgerBalance(), dec), JLabel.RIGHT), GridC.getc(1, y).field());
          add(new JLabel(" "+prefs.getShortDateFormatter().format(new Date(acct.getOnlineLedgerBalanceDate()))), GridC.getc(2, y++).field());
        }
        if (hasOLAvailBal) {
          add(new JLabel(UiUtil.getLabelText(mdGUI, "ol_avail_bal")), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult*acct.getOnlineAvailBalance(), dec), JLabel.RIGHT), GridC.getc(1, y).field());
          add(new JLabel(" "+prefs.getShortDateFormatter().format(new Date(acct.getOnlineAvailBalanceDate()))), GridC.getc(2, y++).field());
        }
      }
      // Marks the layout stale so the new rows are laid out on the next validate.
      invalidate();
    }
  }  

}
