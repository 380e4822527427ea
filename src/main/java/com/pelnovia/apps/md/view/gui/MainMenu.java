/*
 * Builds and keeps up to date the menu bar of one frame. The constructor creates a set of MDAction
 * objects, places most of them in the File, Edit, View, Account, Online, Tools, modules, Window
 * and Help menus, fills in localized labels, and refreshes the parts that change. It then attaches
 * the bar and two root-pane key bindings to the frame. Every action reports to actionPerformed,
 * which hands the event to ActionEventHandler on the Swing event thread, where a chain of
 * matchesCommand tests picks the command to run. Preference and module listeners registered by the
 * constructor keep labels, enabled states and the module menu current until goneAway removes them.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureInvoker;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.AccountBookModel;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionListView;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

/**
 * One instance serves the frame passed to its constructor and is the listener for every MDAction
 * it creates. The public action fields let other classes reach individual actions, for example to
 * enable them or fire them.
 */
public class MainMenu
  implements ActionListener, PreferencesListener, ModuleListener
{
  /**
   * Source of localized strings, preferences, the undo manager and the Main object used
   * throughout; it is dereferenced without null checks, so it must be non-null.
   */
  private PelnoviaGUI mdGUI;
  /**
   * The frame that owns this menu bar; the constructor calls setJMenuBar and getRootPane on it
   * unconditionally, so a null frame fails during construction.
   */
  private SecondaryFrame attachedToFrame = null;

  /**
   * Fixed once in the constructor; updateEnabledMenus uses it to keep New, Archive, Save As and
   * Export limited while running as an applet.
   */
  private boolean appletMode = false;

  private JMenuBar menuBar;
  private JMenu fileMenu, fileOpenMenu;
  private JMenu editMenu;
  private JMenu viewMenu;
  private JMenu onlineMenu;
  private JMenu acctMenu;
  private JMenu toolsMenu;
  private JMenu moduleMenu;
  private JMenu helpMenu;

  private JMenu debugMenu;

  public JMenuItem viewSourceListItem;

  public MDAction undoAction;
  public MDAction redoAction;

  public MDAction fileNewAction;
  public MDAction fileEncryptionAction;
  public MDAction fileSyncingAction;
  public MDAction fileArchiveAction;
  public MDAction fileSaveAction;
  public MDAction fileSaveAsAction;
  public MDAction filePreferencesAction;
  public MDAction fileQuitAction;
  public MDAction fileDeleteAction;
  public MDAction clearRecentFilesAction;

  public Action editCutAction;
  public Action editCopyAction;
  public Action editPasteAction;
  public Action editSelectAllAction;
  public MDAction editFindAction;
  public MDAction editAdvancedFindAction;

  public MDAction viewDBBudget;
  public MDAction viewDBNetWorth;
  public MDAction viewDBNothing;

  public MDAction viewHomeAction;
  public MDAction viewShowSourceListAction;

  public MDAction acctNewAction;
  public MDAction acctEditAction;
  public MDAction acctDeleteAction;
  public MDAction newTxnAction;
  public MDAction reconcileAction;
  public MDAction printChecksAction;
  public MDAction printTxnsAction;

  public MDAction setupOnlineAction;
  public MDAction setupOnlineBPAction;
  public MDAction showOnlineBPAction;
  public MDAction sendOnlineBPAction;
  public MDAction downloadTxnsAction;
  public MDAction confirmSelectedTxnsAction;
  public MDAction downloadAllAction;

  public MDAction openWebsiteAction;

  public MDAction forgetPasswdsAction;

  public MDAction fileImportMDAction;
  public MDAction fileExportAction;

  public MDAction toolsCurrencyAction;
  public MDAction toolsSecuritiesAction;
  public MDAction toolsTranslateCurrencyAction;
  public MDAction toolsRemindersAction;
  public MDAction toolsBudgetAction;
  public MDAction toolsCOAAction;
  public MDAction toolsCategoriesAction;
  public MDAction toolsNormalCalcAction;
  public MDAction toolsLoanCalcAction;
  public MDAction toolsAddressBookAction;
  public MDAction toolsReportsAction;
  public MDAction toolsTxnTagsAction;
  public MDAction toolsExpensesVATEditorAction;
  public MDAction toolsVATTxnsAction;

  public MDAction manageExtsAction;

  private JMenu windowMenu;
  public MDAction closeWindowAction;
  public MDAction minimizeWindowAction;

  public MDAction helpAboutAction;
  public MDAction helpLicenseAction;
  public MDAction helpRegisterAction;
  public MDAction helpConsoleAction;
  public MDAction helpSupportAction;
  public MDAction helpShowArchiveAction;
  public MDAction helpShowDocsFolderAction;

  private JMenu debugOFXMenu;
  public MDAction debugResetMenu;

  private Hashtable windowTable = new Hashtable();


  /**
   * Order matters here: every action field must be assigned before setLabels runs, because
   * setLabels calls a method on each field and any null would throw. Listeners are registered only
   * after the menus exist, and the bar is attached to the frame last.
   */
  public MainMenu(PelnoviaGUI mdGUI, SecondaryFrame attachedToWindow) {
    this.mdGUI = mdGUI;
    this.attachedToFrame = attachedToWindow;
    this.appletMode = (mdGUI.getMain().getExecutionMode() == Main.EXEC_MODE_APPLET);

    // These two actions are created without the GUI object. They share the Z key and differ only
    // in the boolean passed to create; print checks and print transactions share P in the same
    // way.
    undoAction = MDAction.create(null, "undo", "undo", false, KeyEvent.VK_Z, this);
    redoAction = MDAction.create(null, "redo", "redo", true, KeyEvent.VK_Z, this);

    menuBar = new JMenuBar();


    // File
    menuBar.add(fileMenu = new JMenu(""));
      // Menus start with empty text; setLabels fills in the real labels from the string table.
      fileMenu.add(fileNewAction = MDAction.create(mdGUI, "new...",       this));
      fileMenu.add(newTxnAction  = MDAction.create(mdGUI, "new_transaction", false, KeyEvent.VK_N, this));
      // This submenu stays empty here; updateOpenFilesMenu fills it with one entry per open
      // account book.
      fileMenu.add(fileOpenMenu = new JMenu(""));
      fileMenu.addSeparator();
      // Created but never added to a menu, so the root-pane binding at the end of the constructor
      // is the only way a user reaches it; that binding needs this field to be set already.
      fileSaveAction    = MDAction.create(mdGUI, "save", false, KeyEvent.VK_S, this);
      fileMenu.add(fileSaveAsAction  = MDAction.create(mdGUI, "save_as...", this));
      fileMenu.addSeparator();

        fileMenu.add(fileImportMDAction = MDAction.create(mdGUI, "import", "import_data", this));
        fileMenu.add(fileExportAction   = MDAction.create(mdGUI, "export_data...", this));

        fileMenu.addSeparator();
        fileMenu.add(fileDeleteAction   = MDAction.create(mdGUI, "delete_book...", this));

      fileMenu.addSeparator();

      fileMenu.add(fileEncryptionAction = MDAction.create(mdGUI, "encryption...", this));
      fileMenu.add(fileSyncingAction    = MDAction.create(mdGUI, "syncing...", this));
      fileMenu.add(fileArchiveAction    = MDAction.create(mdGUI, "archive...", this));
      fileMenu.addSeparator();
      // Same P key as the next action; the boolean passed to create is what distinguishes the two
      // shortcuts.
      fileMenu.add(printChecksAction = MDAction.create(mdGUI, "print_checks", true, KeyEvent.VK_P, this));
      fileMenu.add(printTxnsAction   = MDAction.create(mdGUI, "print_transactions", false, KeyEvent.VK_P, this));

    // Edit
    menuBar.add(editMenu = new JMenu(""));
      editMenu.add(undoAction);
      editMenu.add(redoAction);
      editMenu.addSeparator();

      // Returns null and adds no item when the text field has no action under that name, so these
      // Edit fields can be null.
      editCutAction  = addMenuItemForAction(editMenu, "cut-to-clipboard", "edit_cut");
      editCopyAction = addMenuItemForAction(editMenu, "copy-to-clipboard", "edit_copy");
      editPasteAction = addMenuItemForAction(editMenu, "paste-from-clipboard", "edit_paste");

      editMenu.addSeparator();
      editSelectAllAction = addMenuItemForAction(editMenu, "select-all", "edit_select_all");

      editMenu.addSeparator();
      editMenu.add(editFindAction = MDAction.create(mdGUI, "find...", false, KeyEvent.VK_F, this));
        editMenu.add(editAdvancedFindAction = MDAction.create(mdGUI, "advanced_search", true, KeyEvent.VK_F, this));

// View (dashboards)
    menuBar.add(viewMenu = new JMenu(""));
      // The group makes the three dashboard radio items mutually exclusive, so selecting one
      // clears the others.
      ButtonGroup dashboards = new ButtonGroup();
      JRadioButtonMenuItem rbMenuItem;
      // The stored dashboard choice defaults to "budget". A null result is treated as "none", and
      // the comparisons below ignore case: a stored "NetWorth" selects the net worth item, while a
      // value matching none of the three leaves every item unselected.
      String dashItem = mdGUI.getPreferences().getSetting("gui.dashboard.item","budget");
      if (dashItem==null) {
        dashItem = "none";
      }
      // Each radio item wraps its action, so clicking one goes through actionPerformed to the
      // matching Dashboard call in ActionEventHandler.
      rbMenuItem = new JRadioButtonMenuItem(viewDBBudget = MDAction.create(mdGUI, "db_budget_status",this));     dashboards.add(rbMenuItem); viewMenu.add(rbMenuItem);
        if (dashItem.equalsIgnoreCase("budget")) {
          rbMenuItem.setSelected(true);
        }

      rbMenuItem = new JRadioButtonMenuItem(viewDBNetWorth = MDAction.create(mdGUI, "db_networth",this));       dashboards.add(rbMenuItem); viewMenu.add(rbMenuItem);
        if (dashItem.equalsIgnoreCase("networth")) {
          rbMenuItem.setSelected(true);
        }

      rbMenuItem = new JRadioButtonMenuItem(viewDBNothing = MDAction.create(mdGUI, "db_blank",this));         dashboards.add(rbMenuItem); viewMenu.add(rbMenuItem);
        if (dashItem.equalsIgnoreCase("none")) {
          rbMenuItem.setSelected(true);
        }

      viewMenu.addSeparator();
        // The returned JMenuItem is kept in a public field so other classes can reach this item
        // directly.
        viewSourceListItem = viewMenu.add(viewShowSourceListAction = MDAction.create(mdGUI,"show_source_list",true,KeyEvent.VK_S,this));   // same key as "save", but with a different meaning
      viewMenu.addSeparator();
      viewMenu.add(viewHomeAction = MDAction.create(mdGUI,"summary_page",true,KeyEvent.VK_H,this));


      // Account
    menuBar.add(acctMenu = new JMenu(""));
      acctMenu.add(acctNewAction = MDAction.create(mdGUI, "new_acct...", this));
      acctMenu.add(acctEditAction  = MDAction.create(mdGUI, "edit_acct...", this));
      acctMenu.add(acctDeleteAction  = MDAction.create(mdGUI, "delete_acct...", this));
      acctMenu.addSeparator();
      acctMenu.add(reconcileAction  = MDAction.create(mdGUI, "reconcile", false, KeyEvent.VK_B, this));

      // Online Services
    menuBar.add(onlineMenu = new JMenu(""));
      onlineMenu.add(downloadAllAction = MDAction.create(mdGUI, "online_update_all", true, KeyEvent.VK_D, this));
      onlineMenu.addSeparator();

      onlineMenu.add(openWebsiteAction = MDAction.create(mdGUI, "open_website", true, KeyEvent.VK_O, this));
      onlineMenu.add(setupOnlineAction = MDAction.create(mdGUI, "olb_setup", this));
      onlineMenu.add(setupOnlineBPAction = MDAction.create(mdGUI, "olbp_setup", this));
      onlineMenu.addSeparator();

      onlineMenu.add(showOnlineBPAction = MDAction.create(mdGUI, "show_onlbs", this));
      onlineMenu.add(sendOnlineBPAction = MDAction.create(mdGUI, "send_online_pmt", this));
      onlineMenu.addSeparator();

      onlineMenu.add(downloadTxnsAction = MDAction.create(mdGUI, "online_update", false, KeyEvent.VK_D, this));
      onlineMenu.add(confirmSelectedTxnsAction = MDAction.create(mdGUI, "online_confirm_sel_txns", false, KeyEvent.VK_ENTER, this));
      onlineMenu.addSeparator();
      onlineMenu.add(forgetPasswdsAction = MDAction.create(mdGUI, "clear_all_auth", this));

    // Tools
    menuBar.add(toolsMenu = new JMenu(""));
      toolsMenu.add(toolsCOAAction   = MDAction.create(mdGUI, "accounts", true, KeyEvent.VK_A, this));
      toolsMenu.add(toolsCategoriesAction   = MDAction.create(mdGUI, "categories", true, KeyEvent.VK_C, this));
      // The action is always created, even when it is not added to the menu, because setLabels and
      // updateEnabledMenus call it unconditionally and would throw on null.
      toolsCurrencyAction   = MDAction.create(mdGUI, "currencies",       this);
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        toolsMenu.add(toolsCurrencyAction);
      }
      toolsMenu.add(toolsSecuritiesAction = MDAction.create(mdGUI, "securities",  this));
      toolsMenu.addSeparator();
      toolsMenu.add(toolsRemindersAction  = MDAction.create(mdGUI, "reminders...", true, KeyEvent.VK_R, this));
      toolsMenu.add(toolsBudgetAction = MDAction.create(mdGUI, "budgets...", true, KeyEvent.VK_B, this));
      toolsMenu.add(toolsAddressBookAction = MDAction.create(mdGUI, "tools_address_book", this));
      toolsMenu.add(toolsReportsAction    = MDAction.create(mdGUI, "graphs_and_reports", true, KeyEvent.VK_G, this));
      toolsMenu.add(toolsTxnTagsAction    = MDAction.create(mdGUI, "edit_txn_tags", false, KeyEvent.VK_T, this));
      toolsMenu.addSeparator();
      toolsMenu.add(toolsTranslateCurrencyAction = MDAction.create(mdGUI, "translate_currencies...", false, KeyEvent.VK_U, this));
      toolsMenu.add(toolsNormalCalcAction  = MDAction.create(mdGUI, "tools_normal_calc", true, KeyEvent.VK_L, this));
      toolsMenu.add(toolsLoanCalcAction    = MDAction.create(mdGUI, "tools_loan_calc", this));
      toolsMenu.add(toolsExpensesVATEditorAction = MDAction.create(mdGUI, "tools_exp_vat_editor", this));
      toolsMenu.add(toolsVATTxnsAction = MDAction.create(mdGUI, "vat_txns_editor", this));

      // The " modules " text is replaced by setLabels with the "xtnsns" string.
      menuBar.add(moduleMenu = new JMenu(" modules "));
      // This item is temporary: updateModuleMenus clears the menu and decides again whether and
      // where the manage item appears.
      moduleMenu.add(manageExtsAction = MDAction.create(mdGUI, "manage_extensions", "manage_extensions", this));


      // Window
    menuBar.add(windowMenu = new JMenu(""));
      windowMenu.add(closeWindowAction = MDAction.create(mdGUI, "close_window", false, KeyEvent.VK_W, this));
      windowMenu.add(minimizeWindowAction = MDAction.create(mdGUI, "minimize_window", false, KeyEvent.VK_M, this));

      // Help
    menuBar.add(helpMenu = new JMenu(""));


      // Created even when the license window is disabled, for the same reason as the currencies
      // action: later calls need the field to be non-null.
      helpLicenseAction    = MDAction.create(mdGUI, "license",  this);
      if (getMDGUI().getMain().getSourceInformation().getLicenseWindowEnabled()) {
        helpMenu.add(helpLicenseAction);
      }
      helpMenu.add(helpSupportAction  = MDAction.create(mdGUI, "help_support_site",  this));
      // The register item appears only when the license info reports the copy as unregistered, and
      // the check runs once, at construction.
      helpRegisterAction    = MDAction.create(mdGUI, "help_reg",  this);
      if (!getMDGUI().getMain().getLicenseInfo().isRegistered()) {
        helpMenu.add(helpRegisterAction);
      }

      helpMenu.addSeparator();
      helpMenu.add(helpConsoleAction = MDAction.create(mdGUI, "console_window",         this));
      helpMenu.add(helpShowArchiveAction = MDAction.create(mdGUI, "show_archive", this));
      helpMenu.add(helpShowDocsFolderAction = MDAction.create(mdGUI, "show_docs_folder", this));
      // Not added yet; it goes into Help only if the quit menu is not hidden.
      helpAboutAction = MDAction.create(mdGUI, "about_pelnovia", this);

    // Only the exact property value "true" hides the items; "TRUE" or "yes" leave them visible.
    boolean hideQuitMenu = false;
    // System.getProperty can throw SecurityException under a security manager; the catch keeps the
    // default of showing the items.
    try {
      hideQuitMenu = System.getProperty("pelnovia.hide_quit_menu", "false").equals("true");
    } catch (Throwable e) {}

    // Preferences and Quit are always created so that setLabels and the handler can use them, even
    // when they never enter a menu.
    filePreferencesAction = MDAction.create(mdGUI, "preferences...", false, KeyEvent.VK_COMMA, this);
    fileQuitAction = MDAction.create(mdGUI, "quit", false, KeyEvent.VK_Q, this);

    // When hidden, Preferences, Quit and About are left out of every menu, but their actions still
    // exist and receive label updates.
    if (!hideQuitMenu) {
        fileMenu.add(filePreferencesAction);
        fileMenu.add(fileQuitAction);
        helpMenu.addSeparator();
        helpMenu.add(helpAboutAction);
    }


    // menu mnemonics
    fileMenu.setMnemonic(KeyEvent.VK_F);
      // Only the top-level menus get mnemonics; the Window menu gets none.
      editMenu.setMnemonic(KeyEvent.VK_E);
      viewMenu.setMnemonic(KeyEvent.VK_V);
      onlineMenu.setMnemonic(KeyEvent.VK_O);
      acctMenu.setMnemonic(KeyEvent.VK_A);
      toolsMenu.setMnemonic(KeyEvent.VK_T);
      moduleMenu.setMnemonic(KeyEvent.VK_X);
      helpMenu.setMnemonic(KeyEvent.VK_H);


    // Must run after all actions exist; it is called again from preferencesUpdated.
    setLabels();

    // Registering here lets moduleListUpdated rebuild the module menu whenever the module list
    // changes, and preferencesUpdated follow a preference change.
    mdGUI.getMain().addModuleListener(this);
    mdGUI.getPreferences().addListener(this);

    // Bundled features are added to Tools only here, once. Non-bundled ones are handled by
    // updateModuleMenus, which also reruns on each module list change.
    loadBundledExtensions();
    updateModuleMenus();
    // Reads the frame's search field and preferences, so the frame must already be set up enough
    // to provide them.
    updateEnabledMenus();
    updateWindows();
    updateOpenFilesMenu();

    // attach the menu bar...
    attachedToFrame.setJMenuBar(menuBar);




    // hook up the minimize key!
    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_M, PelnoviaGUI.ACCELERATOR_MASK), "minimize_window");

    // The string key is what links the input-map entry to the action-map entry; binding on the
    // root pane with WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever focus sits inside the
    // frame.
    attachedToFrame.getRootPane().getActionMap().put("minimize_window", minimizeWindowAction);

    // the save action has no menu item: its key (Ctrl/Cmd-S) is hooked up the same way
    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK), "save");
    // Same pattern as the minimize binding; here it is the only route to the save action, since
    // save has no menu item.
    attachedToFrame.getRootPane().getActionMap().put("save", fileSaveAction);
  }
  
  // source of the standard text editing actions and their key bindings
  private JTextField textField = new JTextField(" ");
  /**
   * Looks up a standard editing action by its Swing action name, scans the field's input map for
   * the first keystroke bound to that name and installs it as the accelerator, then adds a menu
   * item with the localized label. If the platform binds copy to two keys, whichever one allKeys
   * returns first becomes the accelerator. The editor-kit actions act on the focused text
   * component, not on this hidden field.
   */
  private Action addMenuItemForAction(JMenu menu, String actionKey, String key) {
    Action action = textField.getActionMap().get(actionKey);
    if (action==null) {
      return null;
    }
    InputMap inMap = textField.getInputMap();
    KeyStroke[] keys = inMap.allKeys();
    for (int i=0; keys!=null && i<keys.length; i++) {
      Object binding = inMap.get(keys[i]);
      if (binding!=null && binding.equals(actionKey)) {
        action.putValue(Action.ACCELERATOR_KEY, keys[i]);
        break;
      }
    }
    menu.add(action).setText(mdGUI.getStr(key));
    return action;
  }
  
  /**
   * Relabels first, then refreshes enabled states, undo/redo names and the open-files list, so a
   * changed preference shows in all of them at once.
   */
  public void preferencesUpdated() {
    setLabels();
    updateEnabledMenus();
    updateUndoMenu();
    updateOpenFilesMenu();
  }


  /**
   * Dispatches on runtime type: JMenu and JMenuItem get their label set, an Action gets its NAME
   * value, and anything else is cast to AWT MenuItem, which throws ClassCastException for other
   * types. Null is ignored.
   */
  private void setLabel(Object menu, String key) {
    if (menu==null) return;
    if (menu instanceof JMenuItem) {
      ((JMenuItem) menu).setLabel(mdGUI.getStr(key));
    }
    else if (menu instanceof Action) {
      ((Action) menu).putValue(Action.NAME, mdGUI.getStr(key));
    }
    else { // old AWT menus
      ((MenuItem) menu).setLabel(mdGUI.getStr(key));
    }
  }

  /**
   * Top-level menus get their text directly, while each action refreshes itself through
   * preferencesUpdated. Undo and redo are not handled here; their names come from updateUndoMenu.
   */
  private void setLabels() {
    setLabel(fileMenu,   "file");
    setLabel(editMenu,   "edit");
    setLabel(viewMenu,   "view");

    setLabel(onlineMenu, "online_menu");
    setLabel(acctMenu,   "account");
    setLabel(toolsMenu,  "tools");
    setLabel(helpMenu,   "help");
    setLabel(windowMenu, "window_menu");

    fileNewAction.preferencesUpdated();
    setLabel(fileOpenMenu, "open");

    fileEncryptionAction.preferencesUpdated();
    fileSyncingAction.preferencesUpdated();
    fileArchiveAction.preferencesUpdated();

    fileSaveAction.preferencesUpdated();
    fileDeleteAction.preferencesUpdated();
    fileSaveAsAction.preferencesUpdated();
    filePreferencesAction.preferencesUpdated();

    fileQuitAction.preferencesUpdated();

      viewDBBudget.getTargetObject();
      viewDBBudget.preferencesUpdated();
      viewDBNetWorth.preferencesUpdated();
      viewDBNothing.preferencesUpdated();

    viewHomeAction.preferencesUpdated();
    viewShowSourceListAction.preferencesUpdated();

    acctNewAction.preferencesUpdated();
    acctEditAction.preferencesUpdated();
    acctDeleteAction.preferencesUpdated();
    // The import action is relabeled with the "import_data..." key instead of refreshing itself
    // like its neighbours.
    setLabel(fileImportMDAction, "import_data...");
    fileExportAction.preferencesUpdated();

    toolsCurrencyAction.preferencesUpdated();
    toolsSecuritiesAction.preferencesUpdated();
    toolsTranslateCurrencyAction.preferencesUpdated();
    toolsRemindersAction.preferencesUpdated();
    toolsBudgetAction.preferencesUpdated();
    toolsCOAAction.preferencesUpdated();
    toolsCategoriesAction.preferencesUpdated();
    toolsNormalCalcAction.preferencesUpdated();
    toolsLoanCalcAction.preferencesUpdated();
    toolsAddressBookAction.preferencesUpdated();
    toolsTxnTagsAction.preferencesUpdated();
    toolsExpensesVATEditorAction.preferencesUpdated();
    toolsVATTxnsAction.preferencesUpdated();

    helpAboutAction.preferencesUpdated();
    helpLicenseAction.preferencesUpdated();
    helpSupportAction.preferencesUpdated();
    helpRegisterAction.preferencesUpdated();
    helpConsoleAction.preferencesUpdated();
    helpShowArchiveAction.preferencesUpdated();
    helpShowDocsFolderAction.preferencesUpdated();

    setLabel(moduleMenu, "xtnsns");
    manageExtsAction.preferencesUpdated();

    newTxnAction.preferencesUpdated();
    reconcileAction.preferencesUpdated();
    printChecksAction.preferencesUpdated();
    printTxnsAction.preferencesUpdated();

    openWebsiteAction.preferencesUpdated();

    setupOnlineAction.preferencesUpdated();
    setupOnlineBPAction.preferencesUpdated();
    showOnlineBPAction.preferencesUpdated();
    sendOnlineBPAction.preferencesUpdated();
    downloadTxnsAction.preferencesUpdated();
    confirmSelectedTxnsAction.preferencesUpdated();
    forgetPasswdsAction.preferencesUpdated();
    closeWindowAction.preferencesUpdated();
    minimizeWindowAction.preferencesUpdated();
  }

  /**
   * Enabled flags and names both come from the undo manager. When nothing can be undone, canUndo
   * is false and the presentation name is the generic undo text, so the item shows disabled with
   * that label. Called after each undo or redo and on preference changes.
   */
  void updateUndoMenu()
  {
    UndoManager um = mdGUI.getUndoManager();
    undoAction.setEnabled(um.canUndo());
    redoAction.setEnabled(um.canRedo());

    undoAction.putValue(Action.NAME, um.getUndoPresentationName());
    redoAction.putValue(Action.NAME, um.getRedoPresentationName());
  }

  /** Dispatches a menu action event to the matching command. */
  class ActionEventHandler implements Runnable {
    /**
     * The event is captured at construction and read later, when the handler runs on the event
     * thread.
     */
    ActionEvent evt;
    ActionEventHandler(ActionEvent evt) {
      this.evt = evt;
    }

    /**
     * Tests run top to bottom and the first action whose matchesCommand accepts the event wins; an
     * event that matches nothing does nothing, and an event with no source is ignored.
     */
    public void run() {
      Object src = evt.getSource();
      if (src == null)
        return;
      // Minimizing is skipped when no frame is attached.
      if (minimizeWindowAction.matchesCommand(evt)) {
        if (attachedToFrame != null) {
          attachedToFrame.setState(Frame.ICONIFIED);
        }
      }
      else if (fileNewAction.matchesCommand(evt)) 
        mdGUI.newFile(attachedToFrame);
      else if (fileEncryptionAction.matchesCommand(evt)) 
        new EncryptInfoWin(mdGUI, mdGUI.getCurrentAccount()).setVisible(true);
      else if (fileSyncingAction.matchesCommand(evt)) 
        mdGUI.showSyncSettings();
      else if (fileArchiveAction.matchesCommand(evt)) 
        mdGUI.archiveFile(attachedToFrame);
      else if (fileSaveAction.matchesCommand(evt)) {
        // Writes a trace line to standard error before delegating the save.
        System.err.println("Command-S received, saving file");
        mdGUI.saveCurrentAccount();
      }
      else if (fileSaveAsAction.matchesCommand(evt)) {
        mdGUI.saveCurrentAccountAs();
        // The list is rebuilt so the File > Open submenu reflects the books as they stand after
        // the save.
        updateOpenFilesMenu();
      }
      else if (fileDeleteAction.matchesCommand(evt)) 
        mdGUI.deleteAccountBook();
      else if ((filePreferencesAction != null) && filePreferencesAction.matchesCommand(evt)) 
        mdGUI.editPreferences();
      else if (editFindAction.matchesCommand(evt)) {
        // Uses the same test as updateEnabledMenus: focus moves to the search field and its text
        // is selected only if the field exists, is enabled and is editable; otherwise the GUI
        // beeps.
        JTextField searchField = attachedToFrame.getSearchField();
        if (searchField != null && searchField.isEnabled() && searchField.isEditable()) {
          searchField.requestFocus();
          searchField.selectAll();
        } else
          mdGUI.beep();
      } else if (editAdvancedFindAction.matchesCommand(evt)) 
        mdGUI.showSearch();
      else if (acctNewAction.matchesCommand(evt))
        createAccount();
      else if (acctEditAction.matchesCommand(evt))
        editAccount();
      else if (acctDeleteAction.matchesCommand(evt))
        deleteAccount();
      else if (fileImportMDAction.matchesCommand(evt)) {
        mdGUI.importFile(attachedToFrame);
        // The open-files list is refreshed after an import, as after Save As.
        updateOpenFilesMenu();
      } else if (fileExportAction.matchesCommand(evt)) 
        mdGUI.exportFile(attachedToFrame);
      else if (toolsCurrencyAction.matchesCommand(evt)) 
        mdGUI.editCurrencies(attachedToFrame);
      else if (toolsSecuritiesAction.matchesCommand(evt)) 
        mdGUI.editSecurities(attachedToFrame);
      else if (toolsTranslateCurrencyAction.matchesCommand(evt)) 
        mdGUI.translateCurrencies(attachedToFrame);
      else if (toolsRemindersAction.matchesCommand(evt))
        mdGUI.showReminders(attachedToFrame);
      else if (toolsBudgetAction.matchesCommand(evt))
        mdGUI.showBudgetTool();
      else if (toolsCOAAction.matchesCommand(evt)) 
        mdGUI.showCOA();
      else if (toolsCategoriesAction.matchesCommand(evt)) 
        mdGUI.showCategories();
      else if (toolsLoanCalcAction.matchesCommand(evt)) 
        mdGUI.showLoanTools();
      else if (toolsAddressBookAction.matchesCommand(evt))
        mdGUI.showAddressBook(attachedToFrame);
      else if (toolsReportsAction.matchesCommand(evt))
        mdGUI.showReports(attachedToFrame);
      else if (toolsTxnTagsAction.matchesCommand(evt))
        mdGUI.showTxnTags(attachedToFrame);
      else if (toolsExpensesVATEditorAction.matchesCommand(evt))
        mdGUI.showVATConfig(attachedToFrame);
      else if (toolsVATTxnsAction.matchesCommand(evt))
        mdGUI.showVATTxns(attachedToFrame);
      else if (toolsNormalCalcAction.matchesCommand(evt))
        mdGUI.showCalculator(attachedToFrame);
      else if (fileQuitAction.matchesCommand(evt))
        mdGUI.exit();
      else if (helpAboutAction.matchesCommand(evt))
        new AboutWindow(mdGUI, attachedToFrame).setVisible(true);
      else if (helpLicenseAction.matchesCommand(evt))
        new LicenseWindow(mdGUI, attachedToFrame).setVisible(true);
      else if (helpSupportAction.matchesCommand(evt))
        mdGUI.showSupport();
      else if (helpRegisterAction.matchesCommand(evt))
        new LicenseKeyWindow(mdGUI, attachedToFrame).setVisible(true);
      else if (helpConsoleAction.matchesCommand(evt))
        ConsoleWindow.showConsoleWindow(mdGUI);
      else if (helpShowArchiveAction.matchesCommand(evt)) {
        // The platform helper opens the archive directory in the system's file browser.
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getArchiveDirectory());
      } else if (helpShowDocsFolderAction.matchesCommand(evt)) {
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getDocumentsDirectory());
      } else if (manageExtsAction.matchesCommand(evt)) {
        // The dialog is sized to its content's preferred size before it is centered, so centering
        // uses the final size; the trailing {} creates an anonymous subclass.
        SecondaryDialog secDialog = new SecondaryDialog(mdGUI, attachedToFrame, mdGUI.getStr("manage_extensions")) {};
        secDialog.setContentPane(new ExtensionListView(mdGUI));
        secDialog.setSize(secDialog.getPreferredSize());
        AwtUtil.centerWindow(secDialog);
        secDialog.setVisible(true);
      } else if (downloadAllAction.matchesCommand(evt)) {
        // Only schedules the network sync on the background thread, so the menu event returns
        // immediately.
        mdGUI.getMain().getBackgroundThread().scheduleNetSync();
      }
      else if (viewDBNothing.matchesCommand(evt)) {
        // When the frame has no dashboard, the choice has no effect.
        Dashboard d = attachedToFrame.getDashboard();
        if (d!=null) d.showNothing();
      }
      else if (viewDBNetWorth.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if (d!=null) d.showNetWorth();
      }
      else if (viewDBBudget.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if (d!=null) d.showBudget();
      }
      else if (undoAction.matchesCommand(evt)) {
        // The undo action is disabled whenever canUndo is false, since UndoManager.undo would
        // throw CannotUndoException in that state; the menu is refreshed afterwards so names and
        // enabled flags follow the new state.
        mdGUI.getUndoManager().undo();
        updateUndoMenu();
      }
      else if (redoAction.matchesCommand(evt)) {
        mdGUI.getUndoManager().redo();
        updateUndoMenu();
      }
      else if (closeWindowAction.matchesCommand(evt)) {
        // Closes the frame through its own goAway method.
        attachedToFrame.goAway();
      }
      else if (viewHomeAction.matchesCommand(evt)) {
        // Selects the current account again through the GUI.
        mdGUI.selectAccount(mdGUI.getCurrentAccount());
      }
      else if (minimizeWindowAction.matchesCommand(evt)) {
        attachedToFrame.setState(Frame.ICONIFIED);
      }

    }

  } // ActionEventHandler

  /**
   * Defers the work with invokeLater, so the command runs on the event thread after the current
   * event finishes; both menu clicks and the root-pane key bindings arrive here.
   */
  public void actionPerformed(ActionEvent evt) {
    SwingUtilities.invokeLater(new ActionEventHandler(evt));
  }

  /**
   * Undoes the two registrations made in the constructor; until this is called, the preferences
   * and the module list keep this menu referenced and keep updating it.
   */
  public void goneAway()
  {
    mdGUI.getPreferences().removeListener(this);
    mdGUI.getMain().removeModuleListener(this);
  }

/**
 * Updates the module menus when the module list has changed.
 */
  public void moduleListUpdated ()
  {
    // Only the modules menu depends on the module list, so nothing else is rebuilt.
    updateModuleMenus();
  }

  /** recreate the list of open files based on the open books */
  public void updateOpenFilesMenu() {
    // Clearing first makes each call replace the whole list rather than append to it.
    fileOpenMenu.removeAll();
    // With no open books, the submenu is left empty.
    List<AccountBook> books = AccountBookModel.getAccountBooks();
    if (books.size() > 0) {
      for (AccountBook book: books) {
        // Each entry opens the file at the book's location, while its text comes from the book's
        // toString.
        File bookFile = new File(book.getLocation());
        JMenuItem menuItem = new JMenuItem(new OpenFileAction(bookFile, mdGUI));
        menuItem.setText(book.toString());
        fileOpenMenu.add(menuItem);
      }
    }
  }

  /**
   * Menu action labelled with the module's name; firing it opens a ModuleInfoWindow for that
   * module over this frame.
   */
  private class ExtInfoAction extends MDAction
  {
    private FeatureModule ext;

    ExtInfoAction (FeatureModule ext)
    {
      super (null, ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt)
    {
      new ModuleInfoWindow (getMDGUI(), attachedToFrame, ext).setVisible(true);
    }
  }

  private PelnoviaGUI getMDGUI() {
    return mdGUI;
  }

  /**
   * Menu action labelled with the module's name; firing it asks Main to uninstall that module.
   */
  private class DelExtAction extends MDAction
  {
    private FeatureModule ext;

    DelExtAction (FeatureModule ext)
    {
      super (null, ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt)
    {
      try {
        getMDGUI().getMain().uninstallModule(ext);
      }
      catch (Exception e) {
        // Any failure is reported to the user as the localized "error" text followed by the
        // exception's string; the stack trace goes to standard error only when Main.DEBUG is set.
        if (Main.DEBUG) e.printStackTrace(System.err);
        mdGUI.showErrorMessage(
          attachedToFrame, 
               getMDGUI().getStr("error")+": "+e);
      }
    }
  }

  /**
   * Appends each bundled feature to Tools as a URIAction, with one separator before the first. For
   * example, two bundled features give a separator, A, B; with none, Tools is unchanged.
   */
  private void loadBundledExtensions() {
    boolean hasFeatures = false;
    for (Iterator it = mdGUI.getMain().getFeatureInvokers(); it.hasNext(); ) {
      FeatureInvoker feature = (FeatureInvoker)it.next();
      if (feature.getModule().isBundled()) {
        URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
        if (!hasFeatures) {
          toolsMenu.addSeparator();
        }
        toolsMenu.add(action);
        hasFeatures = true;
      }

    }
  }
  
  /**
   * Rebuilds the modules menu from the non-bundled features. The manage item and a separator go
   * before the first feature. With no such features, only the manage item is shown, and only if
   * extensions are enabled; otherwise the menu is hidden. For example, features X and Y give
   * Manage, separator, X, Y.
   */
  private void updateModuleMenus() {
    if (moduleMenu==null) {
      return;
    }
    moduleMenu.removeAll();
    
    boolean hasFeatures = false;
    for (Iterator it = mdGUI.getMain().getFeatureInvokers(); it.hasNext(); ) {
      FeatureInvoker feature = (FeatureInvoker)it.next();
      if (!feature.getModule().isBundled()) {
        URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
        if (!hasFeatures) {
          moduleMenu.add(manageExtsAction);
          moduleMenu.addSeparator();
        }
        moduleMenu.add(action);
        hasFeatures = true;
      }

    }
    if (!hasFeatures && mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
      moduleMenu.add(manageExtsAction);
      hasFeatures = true;
    }
    moduleMenu.setVisible(hasFeatures);
  }

  /**
   * Menu action that shows a feature's URI through Main.showURL; its label is also used as its
   * tooltip.
   */
  private class URIAction extends AbstractAction {

    String uri;
    URIAction(String uri, String label, Icon icon) {
      super(label, icon);
      this.uri = uri;
      putValue(SHORT_DESCRIPTION, label);
    }

    public void actionPerformed(ActionEvent evt) {
      getMDGUI().getMain().showURL(uri);
    }
  }

  /**
   * Most items simply follow whether a file is open, which is determined by Main having a current
   * account; rerun this whenever that or the search field changes.
   */
  void updateEnabledMenus() {
    boolean fileIsOpen = mdGUI.getMain().getCurrentAccount() != null;
    JTextField searchField = attachedToFrame.getSearchField();
    // Equivalent to !appletMode || !fileIsOpen: outside applet mode New is always enabled, while
    // in applet mode it is enabled only until a file is open.
    fileNewAction.setEnabled(!appletMode || (appletMode && !fileIsOpen));
    fileEncryptionAction.setEnabled(fileIsOpen);
    fileSyncingAction.setEnabled(fileIsOpen);
    fileArchiveAction.setEnabled(!appletMode && fileIsOpen);
    fileSaveAsAction.setEnabled(!appletMode && fileIsOpen);
    // Save stays enabled even with no file open, so its key binding always reaches the handler.
    fileSaveAction.setEnabled(true);
    editFindAction.setEnabled(searchField != null && searchField.isEnabled() && searchField.isEditable());
    viewDBBudget.setEnabled(fileIsOpen);
    viewDBNothing.setEnabled(fileIsOpen);
    viewDBNetWorth.setEnabled(fileIsOpen);

    viewHomeAction.setEnabled(fileIsOpen);
    viewShowSourceListAction.setEnabled(fileIsOpen);

    acctNewAction.setEnabled(fileIsOpen);
    acctEditAction.setEnabled(fileIsOpen);
    acctDeleteAction.setEnabled(fileIsOpen);

    downloadAllAction.setEnabled(fileIsOpen);

    fileExportAction.setEnabled(!appletMode && fileIsOpen);    
    toolsLoanCalcAction.setEnabled(true);
    toolsNormalCalcAction.setEnabled(true);
    toolsRemindersAction.setEnabled(fileIsOpen);
    toolsBudgetAction.setEnabled(fileIsOpen);
    toolsTranslateCurrencyAction.setEnabled(fileIsOpen);
    toolsCurrencyAction.setEnabled(fileIsOpen);
    toolsSecuritiesAction.setEnabled(fileIsOpen);
    toolsCOAAction.setEnabled(fileIsOpen);
    toolsCategoriesAction.setEnabled(fileIsOpen);
    toolsAddressBookAction.setEnabled(fileIsOpen);
    toolsReportsAction.setEnabled(fileIsOpen);
    // Both VAT tools need an open file and the frame's gen.use_vat preference, which defaults to
    // false when unset.
    toolsExpensesVATEditorAction.setEnabled(fileIsOpen && attachedToFrame.prefs.getBoolSetting("gen.use_vat", false));
    toolsVATTxnsAction.setEnabled(fileIsOpen && attachedToFrame.prefs.getBoolSetting("gen.use_vat", false));
    toolsTxnTagsAction.setEnabled(fileIsOpen);
  }


  /**
   * Does nothing when the frame has no selected account.
   */
  public void editAccount()
  {
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null)
      return;
    mdGUI.editAccount(acct, attachedToFrame);
  }

  /**
   * Passes the frame's current selection through without a null check, unlike edit and delete.
   */
  public void createAccount()
  {
    mdGUI.createAccount(attachedToFrame.getSelectedAccount(), attachedToFrame);
  }

  public void deleteAccount()
  {
    // Like editAccount, this silently returns when nothing is selected.
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null)
      return;
    mdGUI.deleteAccount(acct, attachedToFrame);
  }

  
  /**
   * Window menu entry for one frame; its label is the frame title as read at construction, so a
   * later title change shows only after updateWindows rebuilds the menu.
   */
  private class WindowHighlighter extends MDAction
  {
    private Frame win;

    WindowHighlighter (Frame win) {
      super (null, win.getTitle(), null);
      this.win = win;
    }


    /** 
     * Display the window and bring it to the front.
     */

    public void actionPerformed(ActionEvent evt) {
      // Shows a hidden frame first, then raises it and asks for focus, so a window that was hidden
      // still comes forward.
      if (!win.isVisible()) win.setVisible(true);
      win.toFront();
      win.requestFocusInWindow();
    }

  }

  /** Rebuild the "Window" menu to list each currently open frame */
  public synchronized void updateWindows() {
    // Close and minimize always come first, followed by one separator and then one entry per
    // Frame; null entries and non-Frame windows are skipped. For example, [frameA, null, dialogB,
    // frameC] yields close, minimize, separator, A, C when dialogB is not a Frame.
    SecondaryWindow wins[] = mdGUI.getSecondaryWindows();
    windowMenu.removeAll();
    windowTable.clear();

    windowMenu.add(closeWindowAction);
    windowMenu.add(minimizeWindowAction);

    boolean foundWindow = false;
    for (int i=0; i<wins.length; i++) {
      if (wins[i]==null || !(wins[i] instanceof Frame)) continue;
      if (!foundWindow) {
        windowMenu.addSeparator();
      }
      foundWindow = true;
      windowMenu.add(new WindowHighlighter((Frame)wins[i]));
    }
  }


  /**
   * Rebuilds the whole Window menu from the GUI's current window list.
   */
  public void windowAdded(SecondaryWindow win) {
    updateWindows();
  }
  
  /**
   * As with additions, the whole list is rebuilt, so the removed window disappears with everything
   * else reread.
   */
  public void windowRemoved(SecondaryWindow win) {
    updateWindows();
  }

}
