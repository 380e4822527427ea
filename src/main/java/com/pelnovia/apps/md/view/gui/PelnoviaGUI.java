/*
 * Runs the desktop Swing front end: it applies fonts and the look and feel from user preferences,
 * opens, imports and saves account books, and creates or refocuses the program's windows. Every
 * window it manages registers in one shared list, and most show methods search that list or a
 * single-instance field before building a new window. Closing the last main window through
 * secondaryWindowFinished saves and exits, unless the switchingFiles flag shows that windows are
 * being closed for a file switch or during startup. Startup goes through go(), which runs run() on
 * the Swing event thread; preference changes come back through preferencesUpdated.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.EditTransactionTags;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.MDXMLDataWriter;
import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.sync.SyncManager;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionListView;
import com.pelnovia.apps.md.view.gui.help.HelpFrame;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.apps.md.view.gui.vat.VATConfigWindow;
import com.pelnovia.apps.md.view.gui.vat.VATTxnsWindow;
import com.pelnovia.apps.md.view.gui.web.FXWebView;
import com.pelnovia.apps.md.view.gui.web.WebView;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.IOUtils;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Implements PelnoviaUI for the desktop. As a PreferencesListener it re-reads resources and
 * re-applies the look and feel whenever settings change. As a Runnable its run() holds the startup
 * sequence, which go() runs on the event thread. It keeps a registry of SecondaryWindow objects,
 * so a second request for a single-instance tool brings the open window to the front instead of
 * opening a duplicate.
 */
public class 
  PelnoviaGUI
  extends PelnoviaUI
  implements PreferencesListener, Runnable
{

  /**
   * Replaced by updateResources on every preferences change, so getStr always reads from the
   * current string table.
   */
  private Resources resources;
  private MDColors colors;
  private MDImages images;
  private MDSounds sounds;
  /**
   * Only unshowHelp reads this field; it hides the frame and clears the reference when one is set.
   */
  private HelpFrame helpFrame=null;
  private UserPreferences prefs;
  /**
   * Same object as this; anonymous Runnables use it because inside them this would mean the inner
   * object.
   */
  private PelnoviaGUI thisObj;
  private SyncManager syncManager;

  /**
   * Raw Vector of MDWindowListener; windowAdded and windowRemoved notify each entry in the order
   * it was added.
   */
  private Vector windowListeners = new Vector();
  /**
   * Kept in registration order, so getFirstMainFrame and getTopLevelFrame both return the earliest
   * registered MainFrame still open. Entries leave only through secondaryWindowFinished, and
   * closeSecondaryWindows depends on that removal to advance its loop.
   */
  private Vector<SecondaryWindow> secondaryWindows = new Vector<SecondaryWindow>();
  /**
   * Single-instance window references. Each is non-null while its window is open and is reset by
   * secondaryWindowFinished, so the matching show method either brings the window to the front or
   * creates a new one.
   */
  private BudgetListWindow budgetTool=null;
  private GraphReportWindow reportTool=null;
  private COAWindow coaWin=null;
  private COAWindow catWin=null;
  private EditRemindersWindow remindersWin=null;
  private ShowUpcomingRemindersWindow upcomingRemindersWin=null;
  private VATTxnsWindow vatTxnsWindow=null;
  private VATConfigWindow vatConfigWindow=null;
  private EditStringListDialog txnTagsWindow=null;
  private MDUndoManager undoManager;
  /**
   * Created lazily by getOnlineManager and set back to null by dataFileOpened, so each newly
   * opened file gets a fresh manager.
   */
  private OnlineManager olMgr;
  /**
   * Set once by the static initializer from the os.name system property; isMacOSX is true only
   * when isMac is also true.
   */
  public static boolean isLinux=false, isWindows=false, isMac=false, isMacOSX=false, isOS2=false;
  /**
   * When true, updateResources gives the oval border fixed grey colours instead of colours derived
   * from the header background.
   */
  public static boolean drawMacNative = false;
  /**
   * Nine-digit code built by the static initializer from java.version; showInternetURL compares it
   * against 100600000 before trying the Desktop API.
   */
  public static int javaVersion = 0;

  /**
   * Ctrl by default; the static initializer switches it to META on Mac and changes
   * ACCELERATOR_MASK_STR to match.
   */
  public static int ACCELERATOR_MASK = InputEvent.CTRL_MASK;
  public static String ACCELERATOR_MASK_STR = "Ctrl";
  /**
   * When true, showInternetURL opens pages in an FXWebView instead of handing them to the system
   * browser.
   */
  public static boolean INTERNAL_BROWSER = false;

  /**
   * Order matters: colors has to exist before updateResources reads colors.headerBG. The look and
   * feel is applied with showErrors false, so a bad saved setting is silent at startup. The
   * listener is registered last, so preferencesUpdated cannot run before every field is set.
   */
  public PelnoviaGUI(Main main) {
    super(main);
    thisObj = this;
    
    prefs=main.getPreferences();
    colors=new MDColors(main);
    colors.setPreferences(prefs);
    sounds=new MDSounds();
    images=new MDImages();
    undoManager=new MDUndoManager(this);
    syncManager = new SyncManager(this);

    updateResources();
    updateLookAndFeel(false);
    updateOpenFilesMenus();
    
    prefs.addListener(this);
  }
    
  public UserPreferences getPreferences() { return prefs; }
  public MDUndoManager getUndoManager() { return undoManager; }
  public MDColors getColors() { return colors; }
  public MDImages getImages() { return images; }
  public MDSounds getSounds() { return sounds; }

  // convert the native metal and motif themes to
  // swing variants so I can set the theme
  private final String getLAFClassFromID(String lafID) {
    // Unknown or null ids give null; for example "motif" maps to the Motif class name and "gtk"
    // maps to null.
    if (lafID==null) return null;
    if (lafID.equals("metal"))   return "javax.swing.plaf.metal.MetalLookAndFeel";
    if (lafID.equals("motif"))   return "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
    if (lafID.equals("windows")) return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    return null;
  }
  
  public RootAccount getCurrentAccount() {
    return getMain().getCurrentAccount();
  }
  
  /**
   * Maps each UIManager font key to its size when first seen. Later increments are added to this
   * base, so they never stack across repeated preference updates.
   */
  private Hashtable<String,Integer> origFontSizeTable = new Hashtable<String,Integer>();

  /**
   * UIManager keys that updateLookAndFeel resizes; a key whose current value is not a Font is
   * skipped by updateFontSize.
   */
  private static final String FONT_PROPERTIES[] = {
    "Panel.font",  "Button.font", "ToggleButton.font", "RadioButton.font",
    "MenuBar.font", "Menu.font", "MenuItem.font", "MenuItem.acceleratorFont", 
    "PopupMenu.font", "Label.font", "List.font", "ComboBox.font", "CheckBox.font",
    "TextField.font", "PasswordField.font", "TextArea.font", "TextPane.font", 
    "EditorPane.font", "ScrollPane.font", "TabbedPane.font", "Table.font",
    "TableHeader.font", "TitledBorder.font", "ToolBar.font", "ToolTip.font",
    "Tree.font", "ProgressBar.font", "OptionPane.font", "ColorChooser.font",
    "InternalFrame.titleFont",
  };
  /**
   * Resizes one UIManager font to its remembered original size plus fontIncrement. For example,
   * Label.font at 12 with an increment of 2 becomes 14; a later increment of 3 gives 15, not 17,
   * because the base stays 12. Keys whose value is missing or not a Font are left alone.
   */
  private void updateFontSize(final String fontID,
                              final int fontIncrement, 
                              final String fontName)
  {
    Object obj = UIManager.get( fontID );
    if( obj instanceof Font )
    {
      Font f = (Font)obj;
      Integer origSize=origFontSizeTable.get( fontID );
      if( origSize==null )
      {
        origSize=new Integer( f.getSize() );
        origFontSizeTable.put( fontID, origSize );
      }
      // On Windows the style is forced to plain; elsewhere the existing style is kept. Wrapping
      // the font in FontUIResource marks it as coming from the look and feel, so
      // updateComponentTreeUI re-applies it to existing components.
      Font newF = new FontUIResource( fontName, (isWindows) ? java.awt.Font.PLAIN : f.getStyle(),
                                      origSize.intValue() + fontIncrement);
      UIManager.put( fontID, newF );
    }
  }

  /** PreferencesListener */
  public void preferencesUpdated() {
    // Resources are refreshed first because the error path of updateLookAndFeel reads resources.
    // Errors are reported here, unlike the silent call made during construction.
    updateResources();
    updateLookAndFeel( true );
  }

  /**
   * Applies the font increment and font family to every key in FONT_PROPERTIES, then switches the
   * look and feel and any Metal theme named by the look_and_feel_class preference. Open frames are
   * refreshed only when something actually changed. Any failure is caught and, when showErrors is
   * set, printed and shown to the user.
   */
  void updateLookAndFeel(boolean showErrors) {
    int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
    String fontFamilyName;
    String newLAF, newTheme;
    fontFamilyName = "Dialog";
    
    // Fonts are updated on every platform, before the OS X early return, so the font-size
    // preference works there too.
    for( final String propName : FONT_PROPERTIES )
    {
      updateFontSize( propName, fontIncrement, fontFamilyName );
    }
    
    if (Platform.isOSX()) {
      // on OS X, we aren't going to attempt to change the LAF,
      // we'll just stick with the default
      return;
    }

    // on other platforms, we'll allow the user to change the LAF
    try {
      String oldLAF=UIManager.getLookAndFeel().getClass().getName();
      String defaultLAF = oldLAF;

      // Defaults to the class already installed, so an absent preference leaves the look and feel
      // unchanged.
      newLAF=prefs.getSetting("look_and_feel_class", defaultLAF);
      newTheme=null;

      // special handling if the metal theme is being used
      if (newLAF.endsWith("Theme")) {
        // A name ending in "Theme" is taken to be a MetalTheme class, such as the Steel entry the
        // static initializer registers. The look and feel becomes Metal, and the stored name is
        // used as the theme to apply.
        newTheme=newLAF;
        newLAF="javax.swing.plaf.metal.MetalLookAndFeel";
      }
      
      LookAndFeel lnf = null;
      
      boolean lafChanged = false;
      // Skips reinstalling when the requested class is already active, so no frames need
      // refreshing in that case.
      if (!newLAF.equals(oldLAF)) {
        UIManager.setLookAndFeel(newLAF);
        lafChanged = true;
      }
      lnf = UIManager.getLookAndFeel();
      if (newTheme!=null && lnf!=null) {
        // The theme is created by reflection, so it needs a public no-argument constructor. A
        // class that is not a MetalTheme, or an installed look and feel that is not Metal, throws
        // a ClassCastException, which the catch below handles.
        MetalTheme metalTheme=(MetalTheme)Class.forName(newTheme).newInstance();
        MetalLookAndFeel feel=(MetalLookAndFeel)lnf;
        MetalLookAndFeel.setCurrentTheme(metalTheme);
        // the theme is read when the look and feel is installed
        UIManager.setLookAndFeel(feel);
        lafChanged = true;
      }
      Frame[] allFrames = Frame.getFrames();
      // Every Frame in the JVM is refreshed, including frames not registered in secondaryWindows,
      // but only after a change.
      for (int i=0; lafChanged && allFrames!=null && i<allFrames.length; i++) {
        SwingUtilities.updateComponentTreeUI(allFrames[i]);
      }
    }
    catch(Exception e) {
      if (showErrors) {
        e.printStackTrace(System.err);
        showErrorMessage(resources.getString("unable_to_set_laf"));
      }
    }
    
  }
  
  /**
   * Reloads the string resources from preferences and recolours the shared oval border. The
   * headerBG colour is used as the light shade and a darker version of it as the dark shade,
   * unless drawMacNative selects fixed greys.
   */
  private void updateResources() {
    resources=prefs.getResources();
    if( drawMacNative )
      PelnoviaLAF.ovalBorder.setOvalColor( Color.gray, Color.lightGray );
    else
      PelnoviaLAF.ovalBorder.setOvalColor( colors.headerBG.darker(), colors.headerBG );
  }

  /**
   * While true, account and currency change notifications are meant to be held back;
   * setSuspendRefresh flips it.
   */
  private boolean suspendRefreshes=false;

  public boolean getSuspendRefreshes() { return suspendRefreshes; }

  /**
   * Acts only on a real change of state. When refreshes resume it fires one account-modified event
   * on the root and one currency-table-modified event, so views catch up with everything that
   * changed while suspended. With no file open, only the flag changes.
   */
  public void setSuspendRefresh(boolean suspend) {
    if (suspendRefreshes!=suspend) {
      suspendRefreshes=suspend;
      if (!suspendRefreshes) {
        // force a refresh on the accounts and currencies
        RootAccount rootAccount=getCurrentAccount();
        if (rootAccount!=null) {
          rootAccount.accountModified(rootAccount);
          rootAccount.getCurrencyTable().fireCurrencyTableModified();
        }
      }
    }
  }
    
  public Resources getResources() { return resources; }

  /**
   * Any Throwable from the toolkit, such as one raised when no display is available, is swallowed
   * so a beep can never interrupt its caller.
   */
  public void beep() {
    try {
      Toolkit.getDefaultToolkit().beep();
    } catch (Throwable t) {}
  }

  /*----------------------------------------*/

  @Override
  public void go() {
    // Runs run() on the Swing event thread and blocks until it finishes. Failures are only
    // printed. The applet starts the program from its login button, on that thread already.
    try {
      if (SwingUtilities.isEventDispatchThread()) run(); else
      SwingUtilities.invokeAndWait(this);
    } catch (Throwable t) {
      t.printStackTrace(System.err);
    }
  }

  /**
   * Startup sequence: license agreement, optional registration prompt, the first window, then
   * restoring the account and category lists that were open at the last shutdown. Iconified frames
   * are also un-minimized.
   */
  public void run() {

    // While true, closing the last main frame in secondaryWindowFinished does not exit, so closing
    // the license or registration windows cannot trigger a shutdown.
    switchingFiles=true;

    AppSource sourceInfo=getMain().getSourceInformation();
    // The license window appears only if the source enables it and the user has not accepted
    // before; acceptance is stored as gen.has_accpt_license.
    if (sourceInfo.getLicenseWindowEnabled() && !prefs.getBoolSetting("gen.has_accpt_license", false)) {
      LicenseAgreementWindow law=new LicenseAgreementWindow(this, null);
      law.setVisible(true);
      if (law.didUserAgree()) {
        prefs.setSetting("gen.has_accpt_license", true);
      } else {
        System.err.println("User did not agree with license.");
        // Declining shuts the program down through Main.shutdown.
        exit();
      }
    }

    // The registration prompt is skipped once the user has registered or has asked not to be
    // prompted again.
    if (sourceInfo.getRegistrationEnabled() 
        && !prefs.getBoolSetting("gen.dont_bother_register", false) 
        && !prefs.getBoolSetting("gen.has_registered", false)) {
      RegistrationNotificationWindow rw=new RegistrationNotificationWindow(this, prefs);
      rw.setVisible(true);
    }

    switchingFiles=false;

    // With no main frame yet, the open root account is shown if there is one; otherwise the
    // startup window lets the user pick or create a book.
    int numMainFrames = getMainFrameCount();
    if (numMainFrames<=0) {
      // no frames, so show right away
      RootAccount root=getCurrentAccount();
      if (root!=null) {
        selectAccount(root);
      }
      else {
        StartupWindow startWin=new StartupWindow(thisObj);
        startWin.setVisible(true);
      }
    }
    
    // toggle open the COA window if it was open when we last shutdown
    if (prefs.getBoolSetting("gui.coa_window_isopen", false)) {
      showCOA();
    }

    if (prefs.getBoolSetting("gui.category_window_isopen", false)) {
      showCategories();
    }

    // Secondary windows restored in the minimized state are set back to normal, so they are not
    // hidden at startup.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof JFrame) {
        JFrame secFrame = (JFrame) secWin;
        if ((secFrame.getExtendedState() & JFrame.ICONIFIED)!=0) {
          System.err.println("un-minimizing iconified frame on startup");
          secFrame.setExtendedState(JFrame.NORMAL);
        }
      }
    }
  }
  /*----------------------------------------*/

  public void updateUndoMenus() {
    // Only SecondaryFrame windows have a main menu; dialogs in the registry are skipped.
    for (SecondaryWindow secWin : secondaryWindows) {
      if(secWin instanceof SecondaryFrame)
        ((SecondaryFrame)secWin).mainMenu.updateUndoMenu();
    }
  }

  public void updateOpenFilesMenus() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if(secWin instanceof SecondaryFrame) {
        ((SecondaryFrame)secWin).mainMenu.updateOpenFilesMenu();
      }
    }
  }

  @Override
  public void showAbout() {
    new AboutWindow(this, null).setVisible(true);
  }

  /**
   * Asks each registered window whether it may go away; the first refusal vetoes the close. An
   * empty registry gives true.
   */
  private boolean isOKToCloseFile() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (!secWin.goingAway()) return false;
    }
    return true;
  }

  /**
   * Copies an outside data file into internal storage as a new account book named after the file
   * without its extension. For example, "Home.md" becomes "Home.pelnovia" in the documents
   * directory. Returns the book's root account file, or null when the user cancels, the book
   * already exists or the import fails.
   */
  private File maybeImportFileToInternalStorage(final File fileToImport) {
    File newFile = fileToImport;
    String accountBookName = StringUtils.stripExtension(fileToImport.getName()) + ".pelnovia";
    File containerFile = new File(Common.getDocumentsDirectory(), accountBookName);
    // A book with that name already in the documents directory is never overwritten; the user gets
    // an error and null is returned.
    if (!containerFile.exists()) {
      String message = getStr("move_internal_storage_message");
      int result = JOptionPane.showOptionDialog(getFirstMainFrame(), 
        message, getStr("new_file_from_import"),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
        getIcon(getMain().getSourceInformation().getIconResource()),
        null, null);
      // Only an explicit cancel stops the import here; any other answer continues.
      if (result == JOptionPane.CANCEL_OPTION) return null;
      try {
        String bookName = StringUtils.stripExtension(fileToImport.getName());
        AccountBook book = new AccountBook(bookName);
        book.importRootAccount(fileToImport);
        // The returned file is the new book's root account file; openFile opens its parent
        // directory as the book.
        newFile = book.getRootAccountFile();
        // now that the import was successful, move the original import to the archive directory as a safety backup
        File archivedFile = new File(Common.getArchiveDirectory(), fileToImport.getName());
        // The original is copied into the archive directory before anything is deleted. The delete
        // below happens only if the container, the new root file and the archive copy all exist.
        IOUtils.copy(fileToImport, archivedFile);
        // now check the results
        if (containerFile.exists() && newFile.exists() && archivedFile.exists()) {
          // most likely we succeeded. delete the original
          IOUtils.delete(fileToImport);
        }
      } catch (Exception ex) {
        // After a failure, null is returned so nothing is opened.
        newFile = null;
        JOptionPane.showMessageDialog(getFirstMainFrame(), 
          getStr("move_internal_storage_failed"), 
          getStr("new_file_from_import"), JOptionPane.ERROR_MESSAGE);
      }
    } else {
      JOptionPane.showMessageDialog(getFirstMainFrame(), 
        getStr("account_book_already_exists"), 
        getStr("try_again"), JOptionPane.ERROR_MESSAGE);
      newFile = null;
    }
    return newFile;
  }

  /**
   * Opens a book directory after every registered window agrees to close; null or a refusal gives
   * false without touching the current book.
   */
  public boolean openAccountBook(File bookDir) {
    if (bookDir==null) return false;
    if (!isOKToCloseFile()) return false;
    return getMain().openAccountBook(bookDir);
  }

  /**
   * Like openAccountBook, but first moves the file into internal storage. On success the
   * recent-files menus are rebuilt.
   */
  public boolean openFile(File fileToOpen) {
    if (fileToOpen==null) return false;
    if (!isOKToCloseFile()) return false;

    // From here on the file is the imported root account file, or null if the import did not
    // happen.
    fileToOpen = maybeImportFileToInternalStorage(fileToOpen);
    boolean result = false;
    if (fileToOpen != null) {
      result = getMain().openAccountBook(fileToOpen.getParentFile());
      if (result) updateOpenFilesMenus();
    }
    return result;
  }

  /*----------------------------------------*/

  public boolean newFile(Frame parent) {
    // An open book with unsaved data is saved first; if that save fails, no new file is created.
    if (getMain().getCurrentAccountBook()!=null) {
      if (!saveCurrentAccount()) return false;      
    }
    CreateFileWindow createWin=new CreateFileWindow(parent, this);
    createWin.setVisible(true);
    if (!createWin.wasCancelled()) {
      getMain().setCurrentBook(createWin.getNewAccountBook());
      // The new book is saved right away, so it exists on disk before the user starts editing.
      saveCurrentAccount();
      return true;
    }
    return false;
  }
  
  /*----------------------------------------*/

  public void archiveFile(Frame parent) {
    // Does nothing when no file is open.
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    ArchiveWindow aw=new ArchiveWindow(this, rootAccount, parent);
    aw.setVisible(true);
  }
  /*----------------------------------------*/

  public void setWaitCursor(Frame parent) {
    // Cursor failures are only printed in debug mode, so callers can wrap long tasks without extra
    // handling.
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    } catch (Exception e) {
      if (Main.DEBUG) e.printStackTrace(System.err);
    }
  }

  public void setDefaultCursor(Frame parent) {
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } catch (Exception e) {
      if (Main.DEBUG) e.printStackTrace(System.err);
    }
  }

  /*----------------------------------------*/

  public boolean saveCurrentAccount() {
    // Returns true when no file is open or there is nothing unsaved; otherwise returns the result
    // of Main's save.
    if(getCurrentAccount()!=null && getCurrentAccount().isUnsavedData())
      return getMain().saveCurrentAccount();
    return true;
  }

  /*----------------------------------------*/

  public boolean saveCurrentAccountAs() {
    return getMain().saveCurrentAccountAs();
  }

  /*----------------------------------------*/

  public void exit() {
    getMain().shutdown();
  }

  @Override
  public void showPreferences() {
    editPreferences();
  }

  /**
   * Guards against a second PreferencesWindow. It is set before the window is scheduled and
   * cleared in a finally block after the window is shown.
   */
  private boolean editingPreferences = false;

  /**
   * Synchronized so two callers cannot both see the flag as false and each schedule a window.
   */
  public synchronized void editPreferences() {
    // we only allow one instance of PreferencesWindow... 
    if (editingPreferences) {
      return; // if there is one present, we return
    }

    // toggle the flag
    editingPreferences=true;
    
    // we invoke later to allow the button that invoked us, to complete its action
    // otherwise our modal dialog can cause that invoker to continue repeating itself
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          PreferencesWindow prefWin=new PreferencesWindow(thisObj);
          prefWin.setVisible(true);
        } finally {
          // and un-toggle the flag
          editingPreferences=false;
        }
      }
    });
  }

  @Override
  public void showInternetURL(final String url) {
    // Tries the internal web view when enabled; otherwise the Java Desktop browser, then the
    // platform helper, then the program's own WebView window, stopping at the first that succeeds.
    if (INTERNAL_BROWSER) {
      FXWebView wv = new FXWebView();
      wv.run();
      wv.loadURL(url);
    } else {
      // 100600000 is the code the static initializer builds for a 1.6.0 runtime. Older runtimes
      // skip the Desktop API, and a failure here falls through to the next method.
      if (javaVersion >= 100600000) {
        try {
          Desktop.getDesktop().browse(new URI(url));
          return;
        } catch (Exception e) {
          System.err.println("unable to open URL using java 6 API: " + e);
        }
      }
      if (getMain().getPlatformHelper().openURL(url)) return;
      WebView wv=new WebView(this);
      wv.openURL(url);
      wv.setVisible(true);
    }
  }

  public void showTxnSearch() {
    new TxnSearchWindow(this).setVisible(true);
  }

  public synchronized void showAccountWebsite(AccountDetailPanel acctPanel) {
    String url=acctPanel.getAccount().getParameter("account_url", "https://");
    if (url==null || url.trim().length()<=0 || url.equalsIgnoreCase("https://")) {
      String result=JOptionPane.showInputDialog(acctPanel, getStr("new_account_url_text"), getStr("new_account_url_title"), JOptionPane.QUESTION_MESSAGE);
      // Cancelling the input dialog or entering only spaces stores nothing and opens nothing.
      if (result==null || result.trim().length()<=0) return;
      acctPanel.getAccount().setParameter("account_url", result);
      showInternetURL(result);
    } else {
      showInternetURL(url);
    }
  }

  public synchronized void showHelp() {
    // Help opens the user-guide URL through Main.showURL, while support goes through
    // Main.showWebsite.
    getMain().showURL(getMain().getSourceInformation().getUserGuideURL());
  }

  public synchronized void showSupport() {
    getMain().showWebsite(getMain().getSourceInformation().getSupportURL());
  }

  public synchronized void unshowHelp() {
    // Hiding errors are only printed in debug mode; the reference is cleared either way.
    if(helpFrame!=null) {
      try {
        helpFrame.setVisible(false);
      } catch(Exception e) {
        if(Main.DEBUG) {System.err.println("Got exception: "+e); e.printStackTrace(System.err);}
      }
      helpFrame=null;
    }
  }

  /*----------------------------------------*/

  public MainFrame getFirstMainFrame() {
    // Returns the earliest registered MainFrame, or null when only non-main windows or no windows
    // are open.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) return (MainFrame)secWin;
    }
    return null;
  }

  /**
   * True when showAccount found or created a panel, which is false only for null or all-security
   * chains.
   */
  public boolean selectAccount(Account account) {
    return showAccount(account)!=null;
  }

  /** The account selected in the (first) main window, or null when none is open. */
  public Account getSelectedAccount() {
    MainFrame mainFrame = getFirstMainFrame();
    return mainFrame==null ? null : mainFrame.getSelectedAccount();
  }

  @Override
  public void showTxnFromURI(String txnURI) {
    // Reads the transaction id from the URI's "txnid" parameter, or from "tid" when that is
    // absent. Nothing happens without an open file or an id.
    if (txnURI==null) return;
    RootAccount root=getCurrentAccount();
    if (root==null) return;
    StreamTable params=MDURLUtil.parseParams(txnURI);
    String txnIDStr=params.getStr("txnid", params.getStr("tid", null));
    if (txnIDStr==null) return;
    try {
      // A malformed number or any failure while looking up and showing the transaction is logged
      // to System.err, not shown to the user.
      long txnID = Long.parseLong(txnIDStr.trim());
      showTxn(root.getTransactionSet().getTxnByID(txnID));
    } catch (Exception e) {
      System.err.println("Invalid transaction ID parameter in showTxnFromURI(): "+txnIDStr);
    }
  }


  public void showSyncSettings() { syncManager.showSyncSettings(); }
  
  /**
   * Shows an account by trying, in order: a main frame already showing it, a main frame showing
   * the root account that agrees to switch, and finally a new MainFrame. Security accounts are
   * replaced by their nearest non-security ancestor first.
   */
  public AccountDetailPanel showAccount(Account account) {

    // move up the tree past accounts of type 4000
    while(account!=null && account.getAccountType()==Account.ACCOUNT_TYPE_SECURITY)
      account=account.getParentAccount();
    // A chain made only of security accounts ends at null, and nothing is shown.
    if(account==null) return null;    
    
    // look for a window that already shows this account
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw=(MainFrame)secWin;
        // equals is used here, while deleteAccount compares the selected account with ==.
        if (account.equals(adw.getSelectedAccount())) {
          adw.toFront();
          AccountDetailPanel accountPanel = adw.getAccountPanel();
          accountPanel.requestFocusInWindow();
          return accountPanel;
        }
      }
    }
    // else look for a window with a root account selected
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw =  (MainFrame)secWin;
        Account selAcct = adw.getSelectedAccount();
        // Only frames whose selection is the root account are reused, so frames the user has
        // pointed at a specific account keep their view.
        if (selAcct!=null && (selAcct instanceof RootAccount)) {
          if (adw.selectAccount(account)) {
            adw.toFront();
            AccountDetailPanel accountPanel = adw.getAccountPanel();
            accountPanel.requestFocusInWindow();
            return accountPanel;
          }
        }
      }
    }
    
    // else create a new one
    MainFrame newWin = new MainFrame(this, account.getRootAccount());
    newWin.selectAccount(account);
    newWin.setVisible(true);
    return newWin.getAccountPanel();
  }

  /**
   * Always opens a new window, even when an existing one already shows the account.
   */
  public void selectAccountNewWindow(Account account) {
    MainFrame newWin = new MainFrame(this, account.getRootAccount());
    newWin.selectAccount(account);
    newWin.setVisible(true);
  }

  /**
   * Opens a new window on the transaction's own account and selects the transaction there.
   */
  public void showTxnInNewWindow(AbstractTxn txn) {
    Account acct = txn.getAccount();
    MainFrame newWin = new MainFrame(this, acct.getRootAccount());
    newWin.selectAccount(acct);
    newWin.setVisible(true);
    newWin.getAccountPanel().setCurrentTransaction(txn);
  }

  public void editAccount(Account account) { editAccount(account, null); }
  
  public void editAccount(Account account, Component caller){
    if(account==null) return;
    (new AccountInfoWindow(this, account, AwtUtil.getFrame(caller))).setVisible(true);
  }
  
  /*----------------------------------------*/

  public synchronized SecondaryWindow[] getSecondaryWindows() {
    // Returns a snapshot array, so callers can iterate while windows register or close.
    return secondaryWindows.toArray(new SecondaryWindow[secondaryWindows.size()]);
  }

  /**
   * Closes every registered window that uses the data file and leaves the others open. Returns
   * false as soon as one window refuses. The exit flag tells the shutdown check whether this is a
   * real exit or a file switch.
   */
  synchronized boolean closeSecondaryWindows(boolean exit) {
    int winPrefIdx=0;
    StreamVector mainFrameWinPrefs=new StreamVector();
    try {
      // For a file switch (exit false) switchingFiles stays true while windows close, so losing
      // the last main frame does not end the program; the finally block always resets it.
      switchingFiles=!exit;
      int winIdx=0;
      while(winIdx<secondaryWindows.size()) {
        // Each pass takes the window at winIdx, so a window that closes has to be removed from
        // secondaryWindows for the loop to move on. secondaryWindowFinished does that removal.
        // Windows that stay open are stepped over. One refusing goAway aborts the whole close and
        // returns false.
        SecondaryWindow secWin=secondaryWindows.get(winIdx);
        // close if it's not a window that stays open
        // and if it closes properly...
        if(secWin.getUsesDataFile()) {
          if(!secWin.goAway()) return false;
        } else {
          winIdx++;
        }
      }
    }
    finally {
      switchingFiles=false;
    }
    return true;
  }

  /**
   * Closes the data-file windows, then shows the root account again if a file is still open.
   */
  boolean closeAccountDetails() {
    if (!closeSecondaryWindows(false)) return false;
    // select the root, show what the user has selected
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount!=null) {
      selectAccount(rootAccount);
    }
    return true;
  }


  /**
   * Deletes the current account book after a typed confirmation. Afterwards the first main frame's
   * title is cleared, or, with no main frame, the startup window is shown. A failed delete shows
   * an error and keeps the book.
   */
  void deleteAccountBook() {
    AccountBook book = getMain().getCurrentAccountBook();
    if (book!=null) {
      ConfirmDeleteDialog cdaWin=new ConfirmDeleteDialog(this, getFirstMainFrame(), book.getName(), getStr("confirm_del_acct_book_q"));
      cdaWin.setVisible(true);
      if (cdaWin.didUserConfirm()) {
        if (getMain().deleteAccountBook()){
          JOptionPane.showMessageDialog(getFirstMainFrame(), 
                                        getStr("acct_book_delete_confirmation"), getStr("information"),
                                        JOptionPane.INFORMATION_MESSAGE,
                                        getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
          if (getFirstMainFrame() != null) {
            getFirstMainFrame().setTitle("");
          } else {
            StartupWindow startWin=new StartupWindow(thisObj);
            startWin.setVisible(true);
          }
        }
        else {
          JOptionPane.showMessageDialog(getFirstMainFrame(), 
                                        resources.getString("acct_book_delete_failed"),
                                        resources.getString("try_again"),
                                        JOptionPane.ERROR_MESSAGE,
                                        getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
        }
      }
    }
  }

  /**
   * Deletes an account after confirmation. Any window showing it is first moved to the root
   * account. An account with no transactions and no reminders pointing at it gets a simple yes/no
   * question; otherwise the stronger ConfirmDeleteDialog is used. Budget items that name it are
   * removed before the account and all its references are deleted.
   */
  public boolean deleteAccount(Account account, Frame parent) {

    // The root account type is refused with an error message.
    if (account==null) return false;

    // the root account (type 0) can't be deleted
    if (account.getAccountType()==Account.ACCOUNT_TYPE_ROOT) {
      showErrorMessage(getStr("cant_delete_root_acct"));
      return false;
    }

    // if there's any window showing this account, select the root
    int numMainFrames=0;
    // Windows showing the account switch to the root; if one cannot switch, nothing is deleted.
    // numMainFrames counts only the main frames that were showing something else.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame win=(MainFrame)secWin;
        if (win.getSelectedAccount()==account) {
          if (!win.selectAccount(account.getRootAccount())) return false;
        } else {
          numMainFrames++;
        }
      }
    }

    boolean emptyAccount = true;

    // check that the account is empty...
    TransactionSet txns=account.getRootAccount().getTransactionSet();
    account.getAccountNum();
    // The account counts as non-empty as soon as one transaction belongs to it, or to an account
    // for which isDescendantOf reports true.
    for(Enumeration en=txns.getAllTransactions();en.hasMoreElements();) {
      AbstractTxn txn=(AbstractTxn)en.nextElement();
      if (txn.getAccount() == account) {
        emptyAccount = false;
        break;
      }
      if( txn.getAccount().isDescendantOf( account ) ){
        emptyAccount = false;
        break;
      }
    }
    
    for( final Enumeration en=txns.getAllTransactions(); en.hasMoreElements(); )
    {
      final AbstractTxn txn=(AbstractTxn)en.nextElement();
      if( txn.getAccount()==account ){
        emptyAccount = false;
        break;
      }
      if( txn.getAccount().isDescendantOf( account ) ){
        emptyAccount = false;
        break;
      }
    }

    if( emptyAccount )
    {
      // Transaction reminders also make the account non-empty when their parent transaction or any
      // of their splits has an account that isDescendantOf reports under it.
      final ReminderSet reminderSet = account.getRootAccount().getReminderSet();
      for( final Enumeration allRmdrs = reminderSet.getAllReminders(); allRmdrs.hasMoreElements(); )
      {
        final Reminder rmdr = (Reminder)allRmdrs.nextElement();
        if( rmdr instanceof TransactionReminder )
        {
          final TransactionReminder txnRmdr = (TransactionReminder)rmdr;
          final ParentTxn txn = txnRmdr.getTransaction();
          if( txn.getAccount().isDescendantOf( account ) )
          {
            emptyAccount = false;
            break;
          }
          
          for( int i = 0; i < txn.getSplitCount(); i++ ){
            if( txn.getSplit( i ).getAccount().isDescendantOf( account ) )
            {
              emptyAccount = false;
              break;
            }
          }
        }
      }
    }
    
    if (emptyAccount) {
      // The question includes the full account name on its own indented line; anything but Yes
      // cancels.
      String question=getStr("confirm_delete_acct")+"\n  "+account.getFullAccountName();
      int result=JOptionPane.showConfirmDialog(null, question,
                           getStr("delete") + ": " + account,
                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                           getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
      if (result!=JOptionPane.YES_OPTION) return false;
    } else {
      ConfirmDeleteDialog cdaWin=new ConfirmDeleteDialog(this, parent, account.getFullAccountName(), getStr("confirm_del_acct_q"));
      cdaWin.setVisible(true);
      if (!cdaWin.didUserConfirm()) return false;
    }

    // delete any budget items that reference the account
    RootAccount root = account.getRootAccount();
    BudgetList budgets = root.getBudgetList();
    // Both loops run from the end, so removeItem does not shift the indexes still to be visited.
    for (int b = budgets.getBudgetCount()-1; b >= 0; b--) {
      Budget budget = budgets.getBudget(b);
      for (int bi = budget.getItemCount()-1; bi >= 0; bi--) {
        BudgetItem item = budget.getItem(bi);
        if (   item.getAccount() == account
               || item.getTransferAccount() == account) {
          budget.removeItem(item);
        }
      }
    }

    // When every main frame had been showing the deleted account, the root is shown explicitly
    // before the deletion.
    if (numMainFrames<=0) {
      showAccount(root);
    }

    // delete the account and everything that references it
    account.getRootAccount().deleteAccountAndAllReferences(account);

    return true;
  }

  public void createAccount(Account defaultParent, Component caller) { createAccount(defaultParent, null, caller); }
    
  /**
   * The short overload passes null for newAccountTypes; the wizard receives the list unchanged.
   */
  public void createAccount(Account defaultParent, int[] newAccountTypes, Component caller){
    CreateAccountWizard caw = new CreateAccountWizard(AwtUtil.getFrame(caller), defaultParent, this, newAccountTypes);
    caw.setVisible(true);
  }
  
  /*----------------------------------------*/

  public void registerSecondaryWindow(SecondaryWindow secondaryWin) {
    // Registering the same window twice is ignored, so listeners hear about each window only once.
    if (!secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.addElement(secondaryWin);
      windowAdded(secondaryWin);
    }
  }

  private boolean switchingFiles = false;

  /**
   * Unregisters a closed window and clears the single-instance field that pointed at it. When the
   * last MainFrame is gone, the unsaved data is saved and the program exits, but only if the
   * closing window was a MainFrame or the COA window and no file switch is in progress.
   */
  public void secondaryWindowFinished(SecondaryWindow secondaryWin) {

    // shut down if they're closing out an acct detail win
    boolean possibleShutdown = (secondaryWin instanceof MainFrame)
                            || (secondaryWin instanceof COAWindow);

    if (secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.removeElement(secondaryWin);
      windowRemoved(secondaryWin);
    }
    
    // Clearing these references makes the next show call build a new window instead of fronting a
    // disposed one.
    if (secondaryWin == budgetTool) {
      budgetTool=null;
    }
    
    if (secondaryWin == coaWin) {
      coaWin=null;
    }
    
    if (secondaryWin == catWin) {
      catWin=null;
    }
    
    if (secondaryWin == remindersWin) {
      remindersWin=null;
    }

    if (secondaryWin == upcomingRemindersWin) {
      upcomingRemindersWin=null;
    }

    if (secondaryWin == reportTool) {
      reportTool=null;
    }

    if (secondaryWin == vatConfigWindow) {
      vatConfigWindow=null;
    }
    
    if (secondaryWin == vatTxnsWindow) {
      vatTxnsWindow=null;
    }

    if (secondaryWin == txnTagsWindow) {
      txnTagsWindow = null;
    }
    
    int numMainFrames = getMainFrameCount();

    // For example, closing the last MainFrame during closeSecondaryWindows(false) does not exit,
    // because switchingFiles is true then; closing it by hand does.
    if (numMainFrames<=0
         && !switchingFiles && possibleShutdown) {
      // no main window left, so save and exit the app
      saveCurrentAccount();
      System.err.println("Exiting Pelnovia normally.");
      exit();
    }

  }

  /**
   * Counts only MainFrame entries; secondary tools such as the budget list do not keep the program
   * alive.
   */
  public int getMainFrameCount() {
    int numMainFrames=0;
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) numMainFrames++;
    }
    return numMainFrames;
  }

  /**
   * Same search as getFirstMainFrame, typed as JFrame for callers that need a dialog owner.
   */
  public JFrame getTopLevelFrame() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) return (MainFrame)secWin;
    }
    return null;
  }

  @Override
  public void showBudgetTool(final String restOfURI) {
    showBudgetTool();
  }

  @Override
  public void showBudget(String budgetKey) {
    RootAccount root=getCurrentAccount();
    if (root==null) return;
    // Each call opens a new MainFrame that embeds the budget identified by budgetKey.
    MainFrame newWin=new MainFrame(this, root);
    newWin.showEmbeddedBudget(budgetKey);
    newWin.setVisible(true);
  }

  /**
   * Shows the budget list window, or brings the existing one forward. An error appears when no
   * file is open.
   */
  public synchronized void showBudgetTool() {
    
    RootAccount rootAccount=getCurrentAccount();

    if (rootAccount==null){
      showErrorMessage(getStr("no_file_opened_error"));
      return;
    }
    
    if (budgetTool!=null) {
      budgetTool.toFront();
      budgetTool.requestFocus();
      return;
    }
    
    budgetTool=new BudgetListWindow(this, null, rootAccount);
    budgetTool.setVisible(true);
    
  }

  @Override
  public void showMainView() {
    RootAccount root=getCurrentAccount();
    if (root!=null) selectAccount(root);
  }

  @Override
  public void showGraphs() { showReports(); }

  @Override
  public void showGraph(String userTitle, String memorizedName, String graphURI) {
    showReport(userTitle, memorizedName, graphURI);
  }

  @Override
  public void showCOA(String coaURI) { showCOA(); }

  @Override
  public synchronized void showReports() { showReports(null); }
  
  /**
   * Opens a single report window. A file with no sub-accounts reports that there is nothing to
   * show instead of opening an empty tool.
   */
  public synchronized void showReports(Frame parent) {

    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null || rootAccount.getSubAccountCount()<=0) {
      showErrorMessage(getStr("nothing_to_report"));
      return;
    }

    if (reportTool==null) {
      reportTool=new GraphReportWindow(rootAccount, this, parent);
      reportTool.setVisible(true);
    } else {
      reportTool.toFront();
      reportTool.requestFocus();
    }
    
  }

  @Override
  public void showReport(String userTitle, String memorizedName, String reportURI) {
    // Delegates to GraphReportGenerator; the user title is not passed on.
    GraphReportGenerator.showReport(reportURI, memorizedName, getCurrentAccount(), this);
  }

  /**
   * Shows the counterpart of a transaction while skipping splits into security accounts. For a
   * split, the next qualifying split after it is shown, or else the parent. For a parent, the
   * first qualifying split is shown, and nothing happens if none qualifies. Null transactions and
   * parents whose id is zero or negative are ignored.
   */
  public void showOtherSideOfTxn(AbstractTxn txn) {
    if (txn==null) return;
    if (txn.getParentTxn().getTxnId()<=0) return;
    ParentTxn parent = txn.getParentTxn();
    if (txn instanceof SplitTxn) {
      // find this txn
      int thisTxnIdx = -1;
      for (int i=0; i<parent.getSplitCount(); i++) {
        if (parent.getSplit(i)==txn) {
          thisTxnIdx = i; break;
        }
      }
      // If the split is not found, the index stays -1 and the search starts at split 0.
      int idx = thisTxnIdx+1;
      AbstractTxn txnToShow;
      while (idx<parent.getSplitCount()) {
        txnToShow = parent.getSplit(idx++);
        if (!(txnToShow.getAccount() instanceof SecurityAccount)) {
          showTxn(txnToShow);
          return;
        }
      }
      showTxn(parent);
      return;
    } else {
      SplitTxn txnToShow;
      int idx = 0;
      while (idx<parent.getSplitCount()) {
        txnToShow = parent.getSplit(idx++);
        if (!(txnToShow.getAccount() instanceof SecurityAccount)) {
          showTxn(txnToShow);
          return;
        }
      }
    }
  }
  
  /**
   * Opens whatever a reference points at: a transaction through its parent, an account in a new
   * window, or a currency in the editor. Any other object is ignored.
   */
  public void displayReferenceObject(Object reference){
    if( reference instanceof AbstractTxn )
      showTxn(((AbstractTxn)reference).getParentTxn());
    else if( reference instanceof Account )
      selectAccountNewWindow((Account)reference);
    else if( reference instanceof CurrencyType )
      editCurrency( (CurrencyType)reference );    
  }
  
  public void editCurrency(CurrencyType curr) { editCurrency(curr, null); }
  
  /**
   * Currencies other than the table's base type open their history window. Only the base type is
   * edited in the modal CurrInfoPanel dialog, and it is saved only when the dialog is not
   * cancelled.
   */
  public void editCurrency(CurrencyType curr, Component parent) {
    if( curr.getTable().getBaseType()!=curr ){
      new CurrHistoryWindow(curr.getTable(), curr, this, AwtUtil.getFrame(parent)).setVisible(true);
      return;
    }
    CurrInfoPanel cip=new CurrInfoPanel(getMain(), curr);
    String winTitleKey="edit_currency_win_title";
    // Securities share the same panel but get their own window title key.
    if (curr.getCurrencyType()!=CurrencyType.CURRTYPE_CURRENCY) winTitleKey="sec_edit_security";
    if (GenericDialog.ANSWER_CANCEL==GenericDialog.showDialog(getStr(winTitleKey), cip, GenericDialog.QUESTION_OK_CANCEL, AwtUtil.getFrame(parent), resources)) return;
    cip.saveCurrency();
  }

  // display the specified transaction in a non-modal window to the user
  @Override
  public void showTxn(AbstractTxn txn) {
    // Reveals the transaction's account through showAccount, then selects the transaction in the
    // returned panel.
    if (txn==null) return;
    AccountDetailPanel acctPanel=showAccount(txn.getAccount());
    acctPanel.setCurrentTransaction(txn);
  }
  
  public void moveTransaction(AbstractTxn txn, Component callingUI) {
  }
  
  @Override
  public void showImportUI(String importURI, Account contextAccount) {
    // Only the "file" parameter of the import URI is used; a blank or missing value is logged and
    // ignored.
    StreamTable params=MDURLUtil.parseParams(importURI);
    String file=params.getStr("file", null);
    if (file==null || file.trim().length()<=0) {
      System.err.println("no file specified in 'file' parameter of import file URI");
      return;
    }
    importFile(new File(file));
  }
  
  @Override
  public void importFile(String fileURI) {
    importFile(new File(fileURI));
  }
  
  /*----------------------------------------*/

  @Override
  public boolean dataFileOpened(final RootAccount account) {
    // The old online manager belongs to the previous file and is dropped; getOnlineManager builds
    // a new one on demand.
    olMgr = null;
    if (!closeSecondaryWindows(false)) return false;
    // Files last saved by a build number below 700 have their old downloaded transactions merged
    // once, then are stamped 825 so the merge is not repeated.
    if( account!=null && account.getIntParameter("internal.last_build_num", 0) < 700 ){
      getOnlineManager().mergeOldDownloadedTxns( account );
      account.setParameter( "internal.last_build_num", 825 );
    }
    if (account==null) return false;
    // open a new account detail window
    MainFrame mf=new MainFrame(this, account.getRootAccount());
    if (!mf.selectAccount(account)) return false;
    mf.setVisible(true);
    return true;
  }

  @Override
  public boolean doShutdown(boolean saveWorkspace) {

    // Records whether the account and category lists are open, so run() can reopen them at the
    // next startup.
    if (saveWorkspace) {
      prefs.setSetting("gui.coa_window_isopen", coaWin!=null);
      prefs.setSetting("gui.category_window_isopen", catWin!=null);
    }

    if (!closeSecondaryWindows(true)) return false;

    return true;
  }

  /**
   * Opens the currency editor on the current file's table, or shows an error when no file is open.
   */
  public void editCurrencies(Frame parent) {
    RootAccount currentAccount=getCurrentAccount();
    if (currentAccount!=null) {
      EditCurrencyWindow editCWin=new EditCurrencyWindow(parent, currentAccount.getCurrencyTable(), resources, getMain(), this);
      editCWin.setVisible(true);
    } else {
      showErrorMessage(getStr("no_file_opened_error"));
    }
  }

  public void editSecurities(Frame parent) {
    RootAccount currentAccount=getCurrentAccount();
    if (currentAccount!=null) {
      EditSecuritiesWindow editWin=new EditSecuritiesWindow(parent, currentAccount.getCurrencyTable(), resources, getMain(), this);
      editWin.setVisible(true);
    } else {
      showErrorMessage(resources.getString("no_file_opened_error"));
    }
  }

  @Override
  public void showReminders() { showReminders(null); }
  
  /**
   * Single-instance: a second call brings the open reminders editor forward. Nothing happens
   * without a file.
   */
  public void showReminders(Frame parent) {
    RootAccount currentAccount=getCurrentAccount();
    if (currentAccount==null) return;
    if (remindersWin!=null) {
      remindersWin.toFront();
      remindersWin.requestFocus();
    } else {
      remindersWin=new EditRemindersWindow(parent, currentAccount, this);
      remindersWin.setVisible(true);
    }
  }

  public void showTxnTags(final Frame parent) {
    RootAccount rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    if (txnTagsWindow != null) {
      txnTagsWindow.toFront();
      txnTagsWindow.requestFocus();
    } else {
      // The dialog is stored before it is shown, so a repeated call while it is open only fronts
      // it. Edited tags are applied to the root account only when the user answers OK.
      txnTagsWindow = EditTransactionTags.buildTagEditor(this, parent, rootAccount);
      EditStringListDialog dialog = txnTagsWindow;
      dialog.setVisible(true);
      if (dialog.getResult() == OKButtonPanel.ANSWER_OK) {
        EditTransactionTags.processEditedTags(dialog.getEditedList(), rootAccount);
      }
    }
  }
  
  @Override
  public void showUpcomingReminders() { showUpcomingReminders(null); }
  
  /**
   * Unlike the other tools, this creates a new window on every call; the field keeps only the
   * latest one.
   */
  public void showUpcomingReminders(Frame parent) {
    RootAccount currentAccount=getCurrentAccount();
    if (currentAccount==null) return;
    upcomingRemindersWin=new ShowUpcomingRemindersWindow(parent, currentAccount, this);
    upcomingRemindersWin.setVisible(true);
  }
    
  /**
   * Shows the account list, or brings it forward if it is already open. The filter hides the root
   * and the income and expense categories. New-account creation there offers bank, credit card,
   * investment, asset, liability and loan types.
   */
  public void showCOA() {
    if (coaWin!=null) {
      coaWin.toFront();
      coaWin.requestFocus();
    } else {
      RootAccount currentAccount=getCurrentAccount();
      if (currentAccount==null) return;
      AcctFilter coaAcctSearch=new AcctFilter() {
          public boolean matches(Account acct) {
            if (acct==null) return false;
            // exclude the root and category accounts
            switch (acct.getAccountType()) {
              case Account.ACCOUNT_TYPE_ROOT:
              case Account.ACCOUNT_TYPE_EXPENSE:
              case Account.ACCOUNT_TYPE_INCOME:
              return false;
              default:
              return true;
            }
          }
        
          public String format(Account acct) {
            return acct.getIndentedName();
          }
        };
  
      int[] newAcctTypes=new int[] {
        Account.ACCOUNT_TYPE_BANK, Account.ACCOUNT_TYPE_CREDIT_CARD, Account.ACCOUNT_TYPE_INVESTMENT,
        Account.ACCOUNT_TYPE_ASSET, Account.ACCOUNT_TYPE_LIABILITY, Account.ACCOUNT_TYPE_LOAN
      };
      
      // The "gui.coa_window_" prefix keeps this window's stored settings apart from the category
      // window, which uses "gui.cat_window_".
      coaWin=new COAWindow(this, currentAccount, coaAcctSearch, newAcctTypes, "gui.coa_window_", true);
      coaWin.setTitle(getStr("acct_list"));
      coaWin.setVisible(true);
    }    
  }
  
  @Override
  public void showCategories(String categoriesURI) {
    showCategories();
  }

  /**
   * Mirror of showCOA that lists only income and expense accounts and creates only those types.
   */
  public void showCategories() {
    if (catWin!=null) {
      catWin.toFront();
      catWin.requestFocus();
    } else {
      RootAccount currentAccount=getCurrentAccount();
      if (currentAccount==null) return;
      AcctFilter catAcctSearch=new AcctFilter() {
          public boolean matches(Account acct) {
            if (acct==null) return false;
            // only the category accounts
            switch (acct.getAccountType()) {
              case Account.ACCOUNT_TYPE_EXPENSE:
              case Account.ACCOUNT_TYPE_INCOME:
              return true;
              default:
              return false;
            }
          }
        
          public String format(Account acct) {
            return acct.getIndentedName();
          }
        };
  
      int[] newAcctTypes=new int[] { Account.ACCOUNT_TYPE_EXPENSE, Account.ACCOUNT_TYPE_INCOME };
      catWin=new COAWindow(this, currentAccount, catAcctSearch, newAcctTypes, "gui.cat_window_", true);
      catWin.setTitle(getStr("category_list"));
      catWin.setVisible(true);
    }    
  }

  public void translateCurrencies(Frame parent) {
    RootAccount currentAccount=getCurrentAccount();
    if (currentAccount!=null) {
      new TranslateCurrencyWindow(parent, currentAccount.getCurrencyTable(), this).setVisible(true);
    } else {
      showErrorMessage(getStr("no_file_opened_error"));
    }
  }

  // import a file of any supported type
  public void importFile(Frame parent) {
    // when sandboxed on OS X, open the dialog box in "choose folder" mode
    boolean selectFoldersHack = Platform.isOSX() &&
                              this.getMain().getPlatformHelper().isSandboxed();
    // In a sandboxed OS X build the AWT dialog is switched to folder selection while it is open,
    // and the property is set back to false right after.
    if (selectFoldersHack) {
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
    }
    String winTitle = getStr("choose_file") + " (MD/QEM/QIF/OFC/OFX/QFX)";
    FileDialog fwin = new FileDialog(parent, winTitle, FileDialog.LOAD);
    // The filter accepts OFC, MD, OFX, QFX and QIF names in any case; QUICKENDATA bundles are
    // accepted only on Mac.
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        if (name==null) return false;
        name=name.toUpperCase().trim();
        return name.endsWith(".OFC") || name.endsWith(".MD") 
              || name.endsWith(".OFX") || name.endsWith(".QFX")
              || name.endsWith(".QIF") 
              || (name.endsWith(".QUICKENDATA") && isMac);
      }
    });
    // set the directory to the last import directory, or (if one
    // is not already set) to the regular data directory
    String defaultDir=prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", System.getProperty("user.home", null)));
    // The start folder is the last import folder, then the data folder, then the user's home
    // directory.
    if(defaultDir!=null) fwin.setDirectory(defaultDir);
    fwin.setVisible(true);
    if (selectFoldersHack) {
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
    }

    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName==null || dirName==null) return;
    
    // getDirectory is joined directly with getFile, so the directory string has to end with a
    // separator.
    File fileToImport = new File(dirName+fileName);
    if ((!fileToImport.exists()) || (!fileToImport.canRead())) {
      showErrorMessage(getStr("unable_to_read_file")+": "+fileToImport.getAbsolutePath());
      return;
    }

    importFile(fileToImport);
    
  }

  /**
   * Import the specified file
   * 
   * @param fileToImport The file to import
   */
  public void importFile(File fileToImport) {          
    // Extension is the text after the last dot, trimmed and upper-cased. For example, "report.qif"
    // gives "QIF", while a name with no dot or a leading dot only, such as ".hidden", gives an
    // empty extension.
    String filename = fileToImport.getName();
    int lastDot     = filename.lastIndexOf('.');
    String extension = (lastDot>0?filename.substring(lastDot+1) : "" ).trim().toUpperCase();
        
    // determine whether the selected file is an extension 
    boolean isExtension = false;
    // Extensions named in ModuleLoader.FEATURE_MODULE_EXTENSIONS are installed as feature modules
    // instead of being imported as data.
    for (String knownExt : ModuleLoader.FEATURE_MODULE_EXTENSIONS) {
      if (knownExt.equalsIgnoreCase(extension)) {
        isExtension = true;
      }
    }
    
    // if the selected file was an extension... install it.
    if (isExtension) {
      ExtensionListView extList = new ExtensionListView(this);
      ModuleLoader.guessModuleIDFromFile(fileToImport);
      extList.installFromFile(fileToImport, ModuleLoader.guessModuleIDFromFile(fileToImport));  
      return;
    }
    
    //if we don't have an open file, create a dummy with just a currency table...
    //this will get disregarded later, but so long as we have a currency table
    //all other elements will initialize without null pointers
    RootAccount root=getCurrentAccount();
    final RootAccount oldRoot=root;
    // With no file open, a temporary root holding only a default currency table stands in, so
    // later code that expects a currency table has one.
    if(root==null) {
      CurrencyTable currencyTable = CurrencyTable.createDefaultTable(getStr("default_currency"));
      root = new RootAccount(currencyTable.getBaseType(),currencyTable);
    }
    
    // Stays true unless the QIF window reports failure, so the finally block also fires the
    // refresh after an exception.
    boolean importWasSuccesful = true;
    
    String dirName = fileToImport.getParent();
    try {
      String fPath = fileToImport.getAbsolutePath();            
      fPath=fPath.toUpperCase().trim();
      
      // QIF imports
      if (extension.equals("QIF")) {
        // The QIF folder is remembered as gen.import_dir; the other formats store their folder as
        // gen.data_dir.
        prefs.setSetting("gen.import_dir", dirName);
        ImportWindow importWindow = new ImportWindow(getFirstMainFrame(), oldRoot, this);
        importWindow.setFile( fileToImport.getAbsolutePath() );
        importWindow.setVisible(true);
        // The return still runs the finally block, which then sees the QIF window's result.
        importWasSuccesful = importWindow.importSuccesful();   
        return;
      }
      
      // OFX and QFX go through the same OFX parser, and the stream is closed even when processing
      // throws.
      if (extension.equals("OFX") || extension.equals("QFX")) {
        prefs.setSetting("gen.data_dir", dirName);
        FileInputStream in = new FileInputStream(fileToImport);
        try {
          (new OFXConnection(null, getOnlineManager().getDefaultUIProxy())).processDownloadedOFX(in);
        } finally {
          in.close();
        }
        return;
      }
      
      if (extension.equals("OFC")) {
        prefs.setSetting("gen.data_dir", dirName);
        FileInputStream in = new FileInputStream(fileToImport);
        try {
          (new OFCConnection(getOnlineManager().getDefaultUIProxy())).processDownloadedOFC(in);
        } finally {
          in.close();
        }
        return;
      }
      
      // QuickenData is converted only on Mac and only after the current book saves. The result
      // becomes a new current book named after the file and is saved at once.
      if (extension.equals("QUICKENDATA") && isMac) {
        prefs.setSetting("gen.data_dir", dirName);
        if (saveCurrentAccount()) {
          RootAccount newFile = Qem2MdConvert.importQEMData(this, fileToImport);
          AccountBook book = new AccountBook(fileToImport.getName());
          book.setRootAccount(newFile);
          getMain().setCurrentBook(book);
          getMain().saveCurrentAccount();
        }
        return;
      }

      // An MD file is not imported but opened, so it goes through openFile and its move into
      // internal storage.
      if ( fPath.endsWith( ".MD" ) ){
        openFile( fileToImport );
        return;
      }

    } catch (Exception e) {
      // Read and parse errors reach the user as a message; the stack trace is printed only in
      // debug mode.
      showErrorMessage(getStr("file_read_error")+": "+e);
      if (Main.DEBUG) {
        System.err.println("Import error: "+e);
        e.printStackTrace(System.err);
      }
    } finally {
      //tell the tree view the file was modified externally so it can 
      //update the currency types
      if(importWasSuccesful) root.accountModified(root);
    }
	}

  /**
   * Requires an open file; without one the user only hears a beep. The chosen folder is saved as
   * gen.data_dir before the file is read, and the root is always marked modified afterwards, even
   * when the file turns out unreadable.
   */
  public void importOFXFile(Frame parent) {
    RootAccount root=getCurrentAccount();
    if (root==null) { beep(); return; }
    
    FileDialog fwin = new FileDialog(parent, getStr("choose_ofx_file_title"), FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name==null) return false;
          name=name.toUpperCase().trim();
          return name.endsWith(".OFX") || name.endsWith(".QFX");
        }
      });
    // start in the regular data directory
    String defaultDir=prefs.getSetting("gen.data_dir", System.getProperty("user.home", null));
    if(defaultDir!=null) fwin.setDirectory(defaultDir);
    fwin.setVisible(true);

    String fileName=fwin.getFile();
    String dirName=fwin.getDirectory();

    if(fileName==null || dirName==null) return;
    
    prefs.setSetting("gen.data_dir", dirName);
    try {
      File f=new File(dirName+fileName);
      
      if ((!f.exists()) || (!f.canRead())) {
        showErrorMessage(getStr("unable_to_read_file")+": "+f.getAbsolutePath());
        return;
      }
      FileInputStream in = new FileInputStream(f);
      try {
        (new OFXConnection(null, getOnlineManager().getDefaultUIProxy())).processDownloadedOFX(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      showErrorMessage(getStr("file_read_error")+": "+e);
      if (Main.DEBUG) {
        System.err.println("OFX Import error: "+e);
        e.printStackTrace(System.err);
      }
    } finally {
      //tell the tree view the file was modified externally so it can 
      //update the currency types
      root.accountModified(root);
    }
  }

  /**
   * Same flow as importOFXFile, for OFC files and the OFC parser.
   */
  public void importOFCFile(Frame parent) {
    RootAccount root=getCurrentAccount();
    if (root==null) { beep(); return; }

    FileDialog fwin = new FileDialog(parent, getStr("choose_file"), FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name==null) return false;
          return name.toUpperCase().trim().endsWith(".OFC");
        }
      });
    // start in the regular data directory
    String defaultDir=prefs.getSetting("gen.data_dir", System.getProperty("user.home", null));
    if(defaultDir!=null) fwin.setDirectory(defaultDir);
    fwin.setVisible(true);

    String fileName=fwin.getFile();
    String dirName=fwin.getDirectory();

    if(fileName==null || dirName==null) return;
    
    prefs.setSetting("gen.data_dir", dirName);
    try {
      File f=new File(dirName+fileName);
      
      if ((!f.exists()) || (!f.canRead())) {
        showErrorMessage(getStr("unable_to_read_file")+": "+f.getAbsolutePath());
        return;
      }
      FileInputStream in = new FileInputStream(f);
      try {
        (new OFCConnection(getOnlineManager().getDefaultUIProxy())).processDownloadedOFC(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      showErrorMessage(getStr("file_read_error")+": "+e);
      if (Main.DEBUG) {
        System.err.println("OFC Import error: "+e);
        e.printStackTrace(System.err);
      }
    } finally {
      //tell the tree view the file was modified externally so it can 
      //update the currency types
      root.accountModified(root);
    }
  }

  /**
   * Opens the export window for the current file; does nothing when none is open.
   */
  public void exportFile(Frame parent) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    ExportWindow exportWindow=new ExportWindow(parent, rootAccount, this);
    exportWindow.setVisible(true);
  }

  /*----------------------------------------*/

  public boolean askQuestion(String title, String question) {
    return askQuestion(null, title, question);
  }

  /**
   * Wraps the question at about 40 characters per line and returns true only for Yes; closing the
   * dialog counts as No.
   */
  public boolean askQuestion(Component parent, String title, String question) {
    question=wrapLines(question);
    int result=JOptionPane.showConfirmDialog(parent,
                                             question,
                                             title,
                                             JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                             getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
    return result==JOptionPane.YES_OPTION;
  }

  @Override
  public boolean askQuestion(String question) {
    // The cast picks the JComponent overload, which shows the question with an empty title.
    return askQuestion((JComponent)null, question);
  }

  public boolean askQuestion(JComponent parent, String question) {
    question=wrapLines(question);
    int result=JOptionPane.showConfirmDialog(parent,
                                             question,
                                             "",
                                             JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                             getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
    return result==JOptionPane.YES_OPTION;
  }
  
  @Override
  public void setStatus(String status, double progress) {
    // Status and progress go to every open main frame, not just the first.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        ((MainFrame)secWin).setStatus(status, progress);
      }
    }
  }
  
  /*----------------------------------------*/
  /*----------------------------------------*/
  @Override
  public void showErrorMessage(String message) { showErrorMessage(null, message); }
  
  /**
   * MDException supplies its own localized description. Other errors show their message, or, when
   * the message is empty, the error's string form, after the localized "error" label.
   */
  public void showErrorMessage(Throwable error) {
    if (Main.DEBUG && error!=null) {
      error.printStackTrace(System.err);
    }
    if (error instanceof MDException) {
      showErrorMessage(null, ((MDException)error).getDescription(resources));
    } else {
      String message = error.getMessage();
      if (message!=null && message.length()>0) {
        showErrorMessage(null, getStr("error") + ": " + message);
      } else {
        showErrorMessage(null, getStr("error")+": "+error);
      }
    }
  }

  /** Shows the message over the parent; the error itself goes to the log in debug mode. */
  public void showErrorMessage(Component parent, String message, Throwable error) {
    if (Main.DEBUG && error!=null) {
      error.printStackTrace(System.err);
    }
    showErrorMessage(parent, message);
  }

  public void reportError(Throwable t) { reportError(getStr("general_error_msg"), t); }
  
  /**
   * A null message falls back to the general error text; the error's string form is always
   * appended after a colon.
   */
  public void reportError(String message, Throwable error) {
    if (Main.DEBUG) {
      System.err.println("Error: "+error);
      error.printStackTrace(System.err);
    }
    if (message==null) message = getStr("general_error_msg");
    showErrorMessage(null, message+": "+error);
  }
  
  private String wrapLines(String message) { return wrapLines(message, 40); }
  
  /**
   * Inserts a line break after the first whitespace character once more than numChars characters
   * have been counted on the current line; existing CR or LF characters reset the count. With the
   * default of 40, a long sentence breaks at the first space after its 41st character, and the
   * space stays at the end of the line.
   */
  private String wrapLines(String message, int numChars) {
    StringBuffer msg=new StringBuffer(message);
    int charCount=0;
    for (int idx=0; idx<msg.length(); idx++) {
      char ch=msg.charAt(idx);
      if (ch=='\n' || ch=='\r') {
        charCount=0;
      } else if (charCount>numChars && Character.isWhitespace(ch)) {
        msg.insert(idx+1, '\n');
        charCount=0;
      } else {
        charCount++;
      }
    }
    return msg.toString();
  }

  /**
   * JTextPanel carries the message, so long text is laid out by that panel, not by JOptionPane's
   * single label.
   */
  public void showErrorMessage(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, new JTextPanel(message), getStr("error"), JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showInfoMessage(String message) { showInfoMessage(null, message); }
  
  public void showInfoMessage(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, new JTextPanel(message), getStr("info"), JOptionPane.INFORMATION_MESSAGE);
  }
  
  /*----------------------------------------*/

  public void showCalculator(Frame parent) {
    // A new calculator is created on every call and brought to the front with focus.
    FieldCalculator fc = new FieldCalculator(this, parent);
    fc.setVisible(true);
    fc.toFront();
    fc.requestFocus();
  }

  public void showLoanTools() {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    LoanToolsWin loanWin=new LoanToolsWin(this, rootAccount);
    loanWin.setVisible(true);    
  }

  public void showAddressBook(Frame parent) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    new AddressBookWin(this, rootAccount, parent).setVisible(true);
  }

  public void showVATConfig(Frame parent) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    // Single-instance, like the VAT transactions window below: an open window is only brought
    // forward.
    if (vatConfigWindow==null) {
      vatConfigWindow=new VATConfigWindow(this, parent, rootAccount);
      vatConfigWindow.setVisible(true);
    } else {
      vatConfigWindow.toFront();
      vatConfigWindow.requestFocus();
    }
  }

  public void showVATTxns(Frame parent) {
    RootAccount root=getCurrentAccount();
    if (root==null) return;
    if (vatTxnsWindow==null) {
      vatTxnsWindow=new VATTxnsWindow(this, parent, root);
      vatTxnsWindow.setVisible(true);
    } else {
      vatTxnsWindow.toFront();
      vatTxnsWindow.requestFocus();
    }
  }

  /**
   * Asks for a file to save: a SaveFileChooser limited to md and pelnovia names everywhere except
   * Mac, where the AWT FileDialog is used. A cancelled chooser leaves f null, which ends as a null
   * return either way. With checkExists, an existing file needs one more yes/no confirmation.
   */
  public File getFileToSave(Frame parent, String title, String defaultFile, boolean checkExists) {
    File f=null;
    if (!isMac) {
      JFileChooser fwin;
      if (!StringUtils.isBlank(defaultFile)) {
        fwin=new SaveFileChooser(defaultFile);
      } else {
        fwin=new SaveFileChooser();
      }
      fwin.setFileFilter(new FileFilter() {
          public boolean accept(File f) {
            String name=f.getName().toLowerCase();
            return f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia");
          }
          public String getDescription() { return getStr("md_files"); }
        });
      if (fwin.showSaveDialog(parent)==JFileChooser.APPROVE_OPTION) {
        f=fwin.getSelectedFile();
        try {
          // Only the chooser path stores the chosen folder as gen.data_dir; the Mac path leaves it
          // unchanged.
          prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
        } catch (Exception e) {
          // ignore
        }
      }
    } else {
      FileDialog fwin=new FileDialog(parent, title, FileDialog.SAVE);
      if (defaultFile!=null && defaultFile.trim().length()>0) fwin.setFile(defaultFile);
      fwin.setVisible(true);
      String fileName=fwin.getFile();
      String dirName=fwin.getDirectory();
      if (fileName==null || dirName==null) return null;
      f=new File(dirName, fileName);
    }

    // confirm overwriting an existing file if requested
    try {
      if (!checkExists || !f.exists() || askQuestion(getStr("file_exists_q"))) return f;
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * File chooser that checks the ".md" form of the selection before accepting it. For example,
   * choosing "Home" when "Home.md" exists asks before overwriting, and answering No keeps the
   * chooser open.
   */
  @SuppressWarnings("serial")
  private class SaveFileChooser extends JFileChooser{
    SaveFileChooser() { super(); }
    SaveFileChooser(String defaultFolder) { super(defaultFolder); }    
    @Override
    public void approveSelection(){
      // check if the file exists in MD file format
      File file = getFileWithMDExtension(getSelectedFile());
      // ask for confirmation
      if(file!=null && file.exists()){
        if(!askQuestion(this, getStr("question"), getStr("file_exists_q")))
          return;
      }
      super.approveSelection();
    }
  }

  @Override
  public File askForAccountBookNameToSave() { return askForAccountBookNameToSave(null); }

  public File askForAccountBookNameToSave(Frame parent) {
    // A new invisible Frame serves as owner when no parent is given.
    final Frame dialogParent = parent==null ? new Frame() : parent;    
    AccountBookSaveDialog dialog = new AccountBookSaveDialog(dialogParent, resources, getIcon(getMain().getSourceInformation().getIconResource()));
    dialog.setVisible(true);
    File bookFile = dialog.getBookFile();
    // An existing book file needs a Yes before it is returned; otherwise the result is null.
    if (bookFile!=null && bookFile.exists()) {
      if (!askQuestion(dialogParent, getStr("question"), getStr("file_exists_q"))) return null;
    }
    return bookFile;
  }

  public File askForAccountFileToSave() {
    return askForAccountFileToSave(null);
  }
  
  /**
   * Picks an account file to save and always returns it with the ".md" extension, storing its
   * folder as gen.data_dir. For example, "Home" becomes "Home.md". Cancelling returns null.
   */
  public File askForAccountFileToSave(Frame parent) {
    String defaultDir=prefs.getSetting("gen.data_dir", null);
    final Frame dialogParent = parent==null ? new Frame() : parent;
    File f;
    if (!isMac) {
      SaveFileChooser fwin;
      if (defaultDir!=null) {
        fwin=new SaveFileChooser(defaultDir);
      } else {
        fwin=new SaveFileChooser();
      }
      fwin.setFileFilter(new FileFilter() {
          public boolean accept(File f) {
            String name=f.getName().toLowerCase();
            return f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia") || name.endsWith(".xml");
          }
          public String getDescription() { return getStr("md_files"); }
        });
      if (fwin.showSaveDialog(dialogParent)!=JFileChooser.APPROVE_OPTION) return null;
      f=fwin.getSelectedFile();
    } else {
      FileDialog fwin=new FileDialog(dialogParent, resources.getString("choose_acct_file_title"), FileDialog.SAVE);
      if (defaultDir!=null) fwin.setDirectory(defaultDir);
      fwin.setVisible(true);
      String fileName=fwin.getFile();
      String dirName=fwin.getDirectory();
      if (fileName==null || dirName==null) return null;

      f=new File(dirName, fileName);
      // if the file already exists, confirm whether the user wants to overwrite
      File modified = getFileWithMDExtension(f);
      // On Mac the question appears only when appending ".md" changed the path and that .md file
      // already exists.
      if (    !f.getAbsolutePath().equalsIgnoreCase(modified.getAbsolutePath())
           && modified.exists()
           && !askQuestion(dialogParent, getStr("question"), getStr("file_exists_q")))
      {
        return null;
      }
    }

    prefs.setSetting("gen.data_dir", f.getParent());
    f = getFileWithMDExtension(f);
    return f;
  }

  /**
   * Appends ".md" unless the path already ends in it, ignoring case. "books/Home" becomes
   * "books/Home.md", "Home.MD" is unchanged, and "Home.pelnovia" becomes "Home.pelnovia.md". A
   * null file gives null.
   */
  public static File getFileWithMDExtension(File file) {
    if (file == null) {
      return null;
    }
    String ext = "md";
    if(!file.getAbsolutePath().toUpperCase().endsWith("."+ext.toUpperCase())) {
      return new File(file.getParentFile(), file.getName()+"."+ext);
    }
    return file;
  }
  
  /**
   * Picks an account file to load, accepting md, pelnovia and xml names, and stores its folder as
   * gen.data_dir. OS X uses the AWT FileDialog, other platforms JFileChooser; cancelling gives
   * null.
   */
  public File askForAccountFileToLoad(Frame parent) {
    String defaultDir=prefs.getSetting("gen.data_dir", null);

    // on OS X use AWT file load dialog
    if (isMacOSX) {
      FileDialog fwin = new FileDialog(parent, resources.getString("choose_acct_file_title"), FileDialog.LOAD);
      fwin.setFilenameFilter(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name!=null && (name.toLowerCase().endsWith(".md") || name.toLowerCase().endsWith(".pelnovia") || name.toLowerCase().endsWith(".xml"));
          }
        });
      if (defaultDir!=null) fwin.setDirectory(defaultDir);
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if(fileName!=null && dirName!=null) {
        prefs.setSetting("gen.data_dir", dirName);
        return new File(dirName, fileName);
      }
      return null;
    }

    JFileChooser fwin;
    if (defaultDir!=null) {
      fwin=new JFileChooser(defaultDir);
    } else {
      fwin=new JFileChooser();
    }
    fwin.setFileFilter(new FileFilter() {
        public boolean accept(File f) {
          String name=f.getName().toLowerCase();
          return f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia") || name.endsWith(".xml");
        }
        public String getDescription() { return getStr("md_files"); }
      });
    
    if (fwin.showOpenDialog(parent)==JFileChooser.APPROVE_OPTION) {
      File f=fwin.getSelectedFile();
      try {
        prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
      } catch (Exception e) {
        // ignore
      }
      return f;
    }
    return null;
  }

  @Override
  public byte[] getPassphrase(String filename, String hint) {
    // The dialog's passphrase comes back as bytes; the filename may be null, as in the hint-only
    // overload.
    PasswordDialog pd=new PasswordDialog(this, null, filename, hint);
    pd.setVisible(true);
    return pd.getPassphrase();
  }
  
  @Override
  public byte[] getPassphrase(String hint) {
    return getPassphrase(null, hint);
  }

  /*----------------------------------------*/

  public void setupOnlineBanking(final AccountDetailPanel acctPanel) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    Account account = acctPanel.getAccount();
    OnlineService fi = account.getBankingFI();
    // With no banking institution set, the signup wizard starts; otherwise the institution's info
    // window opens. The last argument is 0 here, where setupOnlineBillpay passes 1.
    if (fi==null) {
      (new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, rootAccount.getOnlineInfo(), account, 0)).doIt();
    } else {
      (new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), rootAccount.getOnlineInfo(), account, 0)).setVisible(true);
    }
  }

  public void showOnlineBills(final AccountDetailPanel acctPanel) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showBillsOnline(account);
  }

  public void showOnlineMail(OnlineService svc, final Account account) {
    if (account==null) return;
    getOnlineManager().showOnlineMail(svc, account);
  }

  public void showOnlinePayees(final AccountDetailPanel acctPanel) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showPayeesOnline(account);
  }
  
  /**
   * Synchronized lazy creation, so concurrent callers share one manager per opened file.
   */
  public synchronized OnlineManager getOnlineManager() {
    if (olMgr==null) olMgr=new OnlineManager(this);
    return olMgr;
  }

  public void setupOnlineBillpay(final AccountDetailPanel acctPanel) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    Account account = acctPanel.getAccount();
    OnlineService fi = account.getBillPayFI();
    if (fi==null) {
      (new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, rootAccount.getOnlineInfo(), account, 1)).doIt();
    } else {
      (new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), rootAccount.getOnlineInfo(), account, 1)).setVisible(true);
    }
  }

  public void showPrintChecksWindow(Frame parent, Account account) {
    RootAccount rootAccount=getCurrentAccount();
    if (rootAccount==null) return;
    
    // Nothing is printed without an open file; a null account only beeps.
    if (account==null) { beep(); return; }
    
    // if a print window for this account is already open, bring it to front
    for (SecondaryWindow secWin : secondaryWindows) {
      // A print window already open for the same account is brought forward instead of opening a
      // second one.
      if (secWin instanceof PrintChecksWindow) {
        PrintChecksWindow pcWin=(PrintChecksWindow)secWin;
        if (pcWin.getAccount()==account) {
          secWin.getWindow().toFront();
          return;
        }
      }
    }

    TxnSet toBePrinted=new TxnSet();
    AbstractTxn txn=null;
    for(Enumeration txns=rootAccount.getTransactionSet().getAllTransactions(); txns.hasMoreElements(); ) {
      txn=(AbstractTxn)txns.nextElement();
      // Collects only this account's transactions flagged as needing printing; with none, the user
      // is told so and no window opens.
      if(txn.getAccount()==account && txn.needsToBePrinted()) {
        toBePrinted.addTxn(txn);
      }
    }
    
    if(toBePrinted.getSize()<=0) {
      showInfoMessage(getStr("no_checks_to_print"));
      return;
    }
    
    AccountUtil.sortTransactions(toBePrinted, 0);
    PrintChecksWindow printChecksWin=new PrintChecksWindow(this, parent, account, toBePrinted);
    printChecksWin.setVisible(true);
  }

  public void payBillsOnline(final AccountDetailPanel acctPanel) {
    Account account = acctPanel.getAccount();
    // Bill payment uses the main frame that owns the account panel as its window context.
    getOnlineManager().payBillsOnline(account, acctPanel.getMainPanel().mainFrame);
  }

  public void updateOnline(final AccountDetailPanel acctPanel) {
    getOnlineManager().downloadTransactions(acctPanel.getAccount());
  }

  public void showDownloadedTxns(final Account account) {
    getOnlineManager().processDownloadedTxns(account);
  }

  @Override
  public void doNetSync() {
    RootAccount root = getCurrentAccount();
    if (root==null) return;
    // Downloads transactions for every online account of the current file; nothing happens without
    // a file.
    getOnlineManager().downloadAllTxns(null, root);
  }

  @Override
  public void showSearch() {
    TxnSearchWindow findWin=new TxnSearchWindow(this);
    findWin.setVisible(true);
  }

  public void showDebugOFXWindow() {
    DebugWindow dw=new DebugWindow(null, this);
    // The debug window is sized 500 by 500 before it is shown.
    AwtUtil.setupWindow(dw, 500, 500, 4);
    dw.setVisible(true);
  }

  /*----------------------------------------*/
  /*----------------------------------------*/

  public void addWindowListener(MDWindowListener l) {
    windowListeners.addElement(l);
  }
  
  public void removeWindowListener(MDWindowListener l) {
    windowListeners.removeElement(l);
  }

  /**
   * A listener that throws is skipped, with a stack trace only in debug mode, so the remaining
   * listeners are still notified; windowRemoved works the same way.
   */
  private void windowAdded(SecondaryWindow win) {
    Enumeration en=windowListeners.elements();
    while (en.hasMoreElements()) {
      try {
        MDWindowListener winList = (MDWindowListener)en.nextElement();
        winList.windowAdded(win);
      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
      }
    }
  }
  
  private void windowRemoved(SecondaryWindow win) {
    Enumeration en=windowListeners.elements();
    while (en.hasMoreElements()) {
      try {
        MDWindowListener winList = (MDWindowListener)en.nextElement();
        winList.windowRemoved(win);
      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
      }
    }
  }

  /**
   * Builds an HTML table for the transaction's parent. The first row holds date, check number,
   * description, category (shown only for a single split), status and amount; the second holds the
   * tax date when it differs, memo, tags and any exchange rate. Multi-split transactions add one
   * indented row per split. A null transaction gives an empty string.
   */
  public String getHTMLForTxn(AbstractTxn txn) {
    if (txn==null) return "";
    ParentTxn ptxn = txn.getParentTxn();
    Account pacct = ptxn.getAccount();
    TxnTagSet tagSet = pacct.getRootAccount().getTxnTagSet();
    CurrencyType pcurr = pacct.getCurrencyType();
    // Exactly one split means the category and rate can sit on the parent's own rows; any other
    // count lists the splits separately.
    SplitTxn singleSplit = (ptxn.getSplitCount()==1)
               ? ptxn.getSplit(0)
               : null;
    StringBuffer sb = new StringBuffer();
    sb.append("<html><body>");
    
    // account indicator
    sb.append("<b>").append(pacct.getFullAccountName()).append("</b><br>\n");

    // build a table to format the parent txn
    CustomDateFormat dateFmt = prefs.getShortDateFormatter();
    sb.append("<table width=\"100%\" border=0><tr><td>");
    sb.append(dateFmt.format(ptxn.getDateInt())).append("</td><td>");
    sb.append(ptxn.getCheckNumber()).append("</td><td>");
    sb.append(ptxn.getDescription()).append("</td><td>");
    if (singleSplit!=null) {
      sb.append(singleSplit.getAccount().getFullAccountName()).append("</td><td>");
    } else {
      sb.append("&nbsp;</td><td>");
    }
    sb.append(ptxn.getStatusChar()).append("</td><td align=RIGHT>");
    long val = ptxn.getValue();
    String valStr = pcurr.formatFancy(Math.abs(val), prefs.getDecimalChar());
    // The absolute value is formatted, and the sign picks the column. For example, a value of
    // -2500 shows formatFancy(2500) in the first amount column, while +2500 leaves that cell blank
    // and fills the second.
    if (val<=0) {
      sb.append(valStr).append("</td><td>&nbsp;</td>");
    } else {
      sb.append("&nbsp;</td><td>").append(valStr).append("</td>");
    }
    sb.append("</tr><tr><td>");
    
    // display the tax date if it is different from the date
    int taxdate = ptxn.getTaxDateInt();
    // The tax date appears only when it differs from the transaction date; otherwise the cell
    // holds a non-breaking space.
    if (taxdate!=ptxn.getDateInt()) {
      sb.append(dateFmt.format(taxdate)).append("</td><td>");
    } else {
      sb.append("&nbsp;").append("</td><td>");
    }
    
    // display the memo and tags
    sb.append("&nbsp;</td><td>");
    sb.append(ptxn.getMemo()).append("</td><td>");
    sb.append(tagSet.getTagStringForTxn(ptxn)).append("</td><td>");
    sb.append("&nbsp;</td><td align=RIGHT>");
    // A rate other than 1.0 is shown in the user's rate format between the parent's currency and
    // the split account's currency.
    if (singleSplit!=null && singleSplit.getRate()!=1.0) {
      sb.append(CurrencyUtil.getUserRate(pcurr, singleSplit.getAccount().getCurrencyType(), singleSplit.getRate()));
    }
    sb.append("</td></tr>");

    if (singleSplit==null) {
      // display the splits
      for (int i = 0; i<ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        if (split!=null) {
          Account sacct = split.getAccount();
          sb.append("<tr><td></td><td></td><td>&nbsp;&nbsp;&nbsp;");
          sb.append(split.getDescription()).append("</td><td>");
          sb.append(sacct.getFullAccountName()).append("</td><td>");
          sb.append(tagSet.getTagStringForTxn(split)).append("</td><td align=RIGHT>");

          long sval = split.getParentAmount();
          String svalStr = pcurr.formatFancy(Math.abs(sval), prefs.getDecimalChar());
          if (sval<=0) {
            sb.append(svalStr).append("</td><td>&nbsp;</td>");
          } else {
            sb.append("&nbsp;</td><td align=RIGHT>").append(svalStr).append("</td>");
          }

          if (split.getRate()!=1.0) {
            sb.append(CurrencyUtil.getUserRate(pcurr, sacct.getCurrencyType(), split.getRate()));
          }          
          sb.append("</tr>\n");
        }
      }
    }
    
    sb.append("</table></body></html>");
    return sb.toString();
  }
  
  public void showTxnXML(AbstractTxn txn, Component parent) {
    String strVal = null;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      MDXMLDataWriter xmlWriter = new MDXMLDataWriter(bout);
      xmlWriter.writeParentTxn(txn.getParentTxn());
      xmlWriter.flush();
      // The whole parent transaction is written to XML in memory and decoded as UTF-8; any failure
      // is shown as an error and no dialog opens.
      strVal = new String(bout.toByteArray(), "UTF8");
    } catch (Exception e) {
      showErrorMessage(e);
      return;
    }

    // build a dialog to display the transaction XML
    JTextArea xmlField = new JTextArea(10,70);
    xmlField.setText(strVal+"\n");
    // An empty anonymous subclass, so the SecondaryDialog constructor can be called directly; its
    // content is a scrollable 10-by-70 text area.
    SecondaryDialog d = new SecondaryDialog(this, null, "") {};

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(xmlField), GridC.getc(0,0).wxy(1.0f,1.0f).fillboth());
    d.getContentPane().add(p);
    AwtUtil.setupWindow(d, parent);
    d.show();
  }

  /*----------------------------------------*/

  /**
   * Tells the user that a newer version (newVersion) is out, with the message and the list of its
   * new features, next to the version that is running.
   */
  @Override
  public void showNeedToUpgradeAlert(String message, String newVersion, String[] newFeatures) {
    // The running version is shown as the version followed by the build number in parentheses.
    new com.pelnovia.awt.NeedToUpgradeWindow(getTopLevelFrame(), message,
                                             getMain().getVersion() + " (" + getMain().getBuild() + ")",
                                             newVersion, newFeatures).setVisible(true);
  }

  /*----------------------------------------*/

  @Override
  public File selectBackup(File theFile, File[] backups) {
    // Returns whichever backup the user picked in the restore window; the window's own result
    // decides null.
    RestoreBackupWindow rbw=new RestoreBackupWindow(this, theFile, backups);
    rbw.setVisible(true);
    return rbw.getSelectedFile();
  }

  /*----------------------------------------*/
  /* Localize and resource methods */
  /*----------------------------------------*/

  public String getStr(String resourceKey) {
    // Looks up the key in the table that updateResources loaded last.
    return resources.getString(resourceKey);
  }

  /** The program's text table, one field per key (MDStrings). */
  public MDStrings strings() {
    return MDStrings.getSingleton();
  }

  public Image getImage(String imagePath) {
    return getImages().getImage(imagePath);
  }

  public Icon getIcon(String iconPath) {
    return getImages().getIcon(iconPath);
  }

  /*----------------------------------------*/
  /*----------------------------------------*/
  
  public void storeWindowSettings(Window win, String prefKey) {
    // Saves a window's maximized flag, size and screen position under prefKey. A maximized or
    // iconified frame stores only the flag, so its last normal bounds are kept. A null key or
    // window stores nothing.
    if (prefKey==null) return;
    if (win==null) return;
    if (win instanceof Frame) {
      Frame f=(Frame)win;
      boolean isIconified=((f.getExtendedState()&Frame.ICONIFIED)!=0);
      boolean isMax=((f.getExtendedState()&Frame.MAXIMIZED_BOTH)!=0);
      if (isMax) {
        prefs.setSetting("gui.is_maximized-"+prefKey, "y");
      } else {
        prefs.setSetting("gui.is_maximized-"+prefKey, "n");
      }
      if (isMax | isIconified) return;
    }
    Dimension dim = win.getSize();
    // Sizes of 10 pixels or less in either direction are not saved, so a collapsed window cannot
    // shrink the next layout.
    if (dim.getWidth()>10 && dim.getHeight()>10) {
      prefs.setSizeSetting("gui.winsize-"+prefKey, dim);
    }

    // attempt to store the location
    try {
      // The location is read only from a visible window; any failure just prints a warning.
      if (win.isVisible()){
        prefs.setXYSetting("gui.winloc-"+prefKey, win.getLocationOnScreen());
      }
    }
    catch ( Exception e ){
      System.err.println("warning: attempted to get window location for non-visible window");
    }
    
  }

  /**
   * Packs and places a window. Size precedence, lowest first: packed preferred size capped at
   * maxSize, the size stored under prefKey, then an explicit prefSize, all capped to the screen.
   * Position is centred on the screen or on the parent; a stored location applies only without a
   * parent. The result is kept from running past the right or bottom screen edge.
   */
  @SuppressWarnings("deprecation")
  public void adjustWindow(Window win, Component parent, Dimension prefSize, String prefKey, Dimension maxSize) {
    //first do standard window sizing and locating...
    win.pack();
    Dimension prefSz = win.getPreferredSize();
    Dimension minSz=win.getMinimumSize();
    Point p = win.getLocation();

    if(maxSize!=null) {
      prefSz.width = Math.min(prefSz.width, maxSize.width);
      prefSz.height = Math.min(prefSz.height, maxSize.height);
    }
    
    if (prefKey!=null) {
      prefSz=prefs.getSizeSetting("gui.winsize-"+prefKey, prefSz.width, prefSz.height);
    }
    if(prefSize!=null) {
      prefSz.width=prefSize.width;
      prefSz.height=prefSize.height;
    }
    
    // Example: a 1280 by 800 screen and a 600 by 400 window give (340, 200). A parent at (100,
    // 100) sized 800 by 600 moves it to (200, 200).
    p=new Point(10,10);
    Toolkit tk=Toolkit.getDefaultToolkit();
    if (tk!=null) {
      Dimension ssz=tk.getScreenSize();
      prefSz.width=Math.min(ssz.width, prefSz.width);
      prefSz.height=Math.min(ssz.height, prefSz.height);
      p.x=(ssz.width-prefSz.width)/2;
      p.y=(ssz.height-prefSz.height)/2;
      if (parent!=null) {
        try {
          Point parentLoc=parent.getLocationOnScreen();
          Dimension parentSz=parent.getSize();
          if (parentLoc!=null && parentSz!=null) {
            p.x=parentLoc.x+parentSz.width/2-prefSz.width/2;
            p.y=parentLoc.y+parentSz.height/2-prefSz.height/2;
          }
        }
        catch ( Exception e ){
          e.printStackTrace( System.err );
        }
      }
      if (prefKey!=null && parent == null) {
        p=prefs.getXYSetting("gui.winloc-"+prefKey, p.x, p.y);
      }
      p.x=Math.min(p.x, ssz.width-prefSz.width);
      p.y=Math.min(p.y, ssz.height-prefSz.height);
    } else {
      // Without a toolkit, only the stored location (default 10,10) is used and the size is not
      // capped.
      p=prefs.getXYSetting("gui.winloc-"+prefKey, 10, 10);
    }
    

    win.setSize(new Dimension(prefSz.width, prefSz.height));
    win.setLocation(p);
  }
  
  /*----------------------------------------*/

  public JButton makeToolbarButton(MDAction action) {
    JButton button=new JButton(action);
    applyToolbarButtonProperties(button);
    return button;
  }
  
  public JButton makeButtonBarButton(AbstractAction action) {
    JButton button=new JButton(action);
    applyButtonBarProperties(button);
    return button;
  }
  
  /**
   * Buttons without text get an empty border and no fill, so only the icon shows; buttons with
   * text get the rounded look used by toolbar and button-bar buttons.
   */
  public void applyFilterBarProperties(AbstractButton button) {
    if( StringUtils.isBlank( button.getText() ) ){
      button.setBorder( PelnoviaLAF.emptyBorder );      
      button.setContentAreaFilled(false);    
    }else{
      button.setUI(new RoundedButtonUI( getColors() ));
    }
  }
  
  public void applyButtonBarProperties(AbstractButton button) {
    button.setUI(new RoundedButtonUI( getColors() ));
  }
  
  public void applyToolbarButtonProperties(AbstractButton button) {
    applyButtonBarProperties( button );
  }

  /*----------------------------------------*/
  /*----------------------------------------*/

  static {
    // Classifies the platform from os.name once per class load. Windows matches "XP" or "WINDOWS",
    // and isMacOSX needs the full "MAC OS X" text. Mac systems also switch the shortcut mask to
    // META.
    String osName=System.getProperty("os.name", "");

    // lets determine what platform we're on...
    isWindows=((osName.indexOf("XP")>=0) 
              || (osName.toUpperCase().indexOf("WINDOWS")>=0));
    isMac    =(osName.toUpperCase().indexOf("MAC")>=0);
    isLinux  =osName.toUpperCase().indexOf("LINUX")>=0;
    isMacOSX =osName.toUpperCase().indexOf("MAC OS X")>=0;
    isOS2    =osName.toUpperCase().indexOf("OS/2")>=0;
    
    if (isMac) {
      ACCELERATOR_MASK = InputEvent.META_MASK;
      ACCELERATOR_MASK_STR = "\u2318";
    }
    
    try {
      // parse the java version in case we have to check it later...
      String thisVersion=System.getProperty("java.version", "1.1.1");
      // Takes the first three dot fields of java.version, strips non-digits from each, pads or
      // cuts each to three characters and joins them. For example, "1.6.0" becomes 100600000. A
      // parse failure is only logged and leaves javaVersion at 0.
      String majorVer = StringUtils.fieldIndex(thisVersion, '.', 0);
      majorVer = StringUtils.stripNonNumbers(majorVer, '$');
      String minorVer = StringUtils.fieldIndex(thisVersion, '.', 1);
      minorVer = StringUtils.stripNonNumbers(minorVer, '$');
      String microVer = StringUtils.fieldIndex(thisVersion, '.', 2);
      microVer = StringUtils.stripNonNumbers(microVer, '$');

      String versionStr = StringUtils.fillRight(majorVer, 3, '0').substring(0,3)
                   + StringUtils.fillRight(minorVer, 3, '0').substring(0,3)
                   + StringUtils.fillRight(microVer, 3, '0').substring(0,3);
      javaVersion = Integer.parseInt(versionStr);
    }
    catch ( Exception e ){
      System.err.println( "Unable to parse java version string: " + e );
    }
    
    // install the metal steel theme if available
    if( !Platform.isOSX() ){
      try{
        if (Class.forName("javax.swing.plaf.metal.DefaultMetalTheme")!=null) {
          // Registers the default Metal theme class as a look-and-feel entry named Steel;
          // updateLookAndFeel recognises the "Theme" suffix and installs it as a Metal theme.
          // Errors are ignored when Metal is missing.
          UIManager.installLookAndFeel( "Steel", "javax.swing.plaf.metal.DefaultMetalTheme" );
        }
      }
      catch(Throwable t){ } //thrown if no metal L&F
    }
  }

}
