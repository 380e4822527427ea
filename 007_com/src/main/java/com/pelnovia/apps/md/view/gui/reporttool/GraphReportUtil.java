/*
 * Static helpers shared by the report and graph views. They convert between comma-separated
 * account-number strings and list or selector selections, build derived account filters, and hand
 * print, save and copy requests to the printing, saving and clipboard code. They also memorize
 * report specs by name, export reports as delimited text, and format balances, rates, shares, tags
 * and memos for report cells. Several formatters treat Long.MIN_VALUE as "no value" and take a
 * dataExport flag that picks a plain export form over the display form. Saving a graph goes
 * through a file dialog helper and stores the chosen path under the "gen.graph_dir" preference.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class GraphReportUtil {
  // Returned by formatBalance for the Long.MIN_VALUE sentinel; formatShares writes the same
  // literal itself.
  public static final String NO_BALANCE = "--";


  // Clears the selection, then parses each comma-separated entry as an account number, looks it up
  // in the model's book and selects that account's row. Entries that don't parse, match no account
  // or are not in the model (index below zero) are dropped silently. For example, "12,x,40" with
  // account 40 not listed selects only the row of account 12.
  public static void selectIndices(String acctStr, JList list, AccountListModel model) {
    list.clearSelection();

    String acctsArray[] = StringUtils.split(acctStr, ',');
    ArrayList<Integer> accts = new ArrayList<>();
    for (int i = 0; i < acctsArray.length; i++) {
      try {
        int acctID = Integer.parseInt(acctsArray[i]);
        Account acct;
        if ((acct = model.getRoot().getBook().getAccountByNum(acctID)) != null) {
          int idx = model.getIndexForAccount(acct);
          if (idx >= 0)
            accts.add(idx);
        }
      } catch (Exception e) {
        // Just ignore
      }
    }
    // setSelectedIndices needs a primitive array; an empty array leaves the list with nothing
    // selected.
    int[] selIdxs = new int[accts.size()];
    for (int i = 0; i < selIdxs.length; i++)
      selIdxs[i] = accts.get(i);
    list.setSelectedIndices(selIdxs);
  }

  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector) {
    // Always resets the selector's filter before adding the listed accounts.
    selectIndices(book, acctStr, selector, true);
  }

  @Deprecated
  public static void selectIndices(String acctStr, IAccountSelector selector, boolean reset) {
    // Takes the book from the global Main.mainObj rather than from the caller.
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector, reset);
  }

  @Deprecated
  public static void selectIndices(String acctStr, IAccountSelector selector) {
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector);
  }

  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector, boolean reset) {
    // A blank string returns before any reset, so the selector's filter is kept even when reset is
    // true.
    if (StringUtils.isBlank(acctStr)) {
      return;
    }
    AccountFilter filter = selector.getAccountFilter();
    if (reset) {
      filter.reset();
    }
    filter.addIncludedAccounts(book, StringUtils.split(acctStr, ','));
    // The filter is set back on the selector so the selector picks up the included accounts.
    selector.setAccountFilter(filter);
  }

  // based on older account encoding based on names rather than IDs
  public static String convertLegacyAccountListURL(AccountBook book, String acctStr) {
    // Resolves each name against the root account and appends the account numbers it finds, comma
    // separated. Unknown names go to stderr and are skipped, so "Cash,Nope,Food" becomes "3,7"
    // when Cash is number 3 and Food is number 7.
    StringBuilder result = new StringBuilder();
    if (StringUtils.isBlank(acctStr)) {
      return result.toString();
    }
    String[] acctsArray = StringUtils.split(acctStr, ',');

    for (String accountName : acctsArray) {
      Account account = book.getRootAccount().getAccountByName(accountName);
      if (account == null) {
        System.err.println("Unable to find account processing an account URL. Account name not found: "+
                           accountName);
      } else {
        if (result.length() > 0) {
          result.append(",");
        }
        result.append(account.getAccountNum());
      }
    }
    return result.toString();
  }

  public static HashMap<Account, String> getAccountsMap(JList list) {
    // The map works as a set of the selected accounts, each with an empty string value. The cast
    // needs the list to hold Account objects, or it throws ClassCastException.
    HashMap<Account, String> map = new HashMap<>();
    Object sel[] = list.getSelectedValues();
    for (int i = 0; sel != null && i < sel.length; i++)
      map.put((Account) sel[i], "");
    return map;
  }

  // Joins account numbers with commas in the collection's iteration order, with no trailing comma;
  // an empty collection gives "". This is the format the selectIndices overloads parse.
  public static String encodeAcctList(Collection<Account> coll) {
    StringBuilder sb = new StringBuilder();
    Iterator<Account> it = coll.iterator();
    while (it.hasNext()) {
      Account acct = it.next();
      if (sb.length() > 0)
        sb.append(",");
      sb.append(acct.getAccountNum());
    }
    return sb.toString();
  }

  public static String encodeAcctList( IAccountSelector selector ) {
    // Joins the selector's ids exactly as returned, with no lookup or checking.
    StringBuilder result = new StringBuilder();
    for ( String acctOrTypeId : selector.getSelectedAccountIds() ) {
      if ( result.length() > 0 ) {
        result.append( "," );
      }
      result.append( acctOrTypeId );
    }
    return result.toString();
  }

  public static String encodeAcctList( AccountFilter filter ) {
    StringBuilder result = new StringBuilder();
    for ( String acctOrTypeId : filter.getAllIncludedCollapsed() ) { // use the collapsed value for writing to stored settings
      if ( result.length() > 0 ) {
        result.append( "," );
      }
      result.append( acctOrTypeId );
    }
    return result.toString();
  }

  /****************************************************************
   ** Genrates a list of derived accounts from an original account and an
   ** account type.  We do this by creatig a completely new FullAccountList
   ** so that we can make modifications to the filter without worrying
   ** about the original.
   ****************************************************************/
  public static AccountFilter deriveAccountFilter( Account rootAccount, AccountFilter mainFilter,
          Account.AccountType[] accountTypes) {
    // The new filter takes only the display resource key from mainFilter, not its selections or
    // allowed types.
    AccountFilter newFilter = new AccountFilter(mainFilter.getAllDisplayResourceKey());
    for (Account.AccountType accountType : accountTypes) {
      newFilter.addAllowedType(accountType);
    }
    // The allowed types are added before the full list is built from this filter, and the list is
    // then attached back to the filter.
    FullAccountList fullAccountList = new FullAccountList(rootAccount.getBook(), newFilter, true);
    newFilter.setFullList(fullAccountList);
    // The included accounts are read from mainFilter before the new filter is reset, so the reset
    // does not affect them.
    List<Account> accountSet = mainFilter.buildIncludedAccountList(rootAccount.getBook());
    newFilter.reset(); // we simply want the types of the accounts preserved, so we don't got the default selection
    for (Account account : accountSet) {
      newFilter.include(account);
    }
    return newFilter;
  }

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    printReport(mdGUI, viewer, viewer.isLandscape());
  }

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape) {
    printReport(mdGUI, viewer, isLandscape, false);
  }

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape, boolean usePreferred) {
    // The dialog parent is the viewer's frame, or the first main frame when the viewer is not
    // inside a frame.
    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    Frame parent = AwtUtil.getFrame(viewer);
    if (parent == null) {
      parent = mdGUI.getFirstMainFrame();
    }
    printer.print(new ReportPrinter(mdGUI, viewer.getReport(), isLandscape), parent);
  }

  public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    // Passes the viewer itself as the source component.
    saveReport(mdGUI, viewer, viewer);
  }

  public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer, JComponent source) {
    SaveReportWindow.saveReport(mdGUI, AwtUtil.getFrame(viewer), viewer.getReport(), source);
  }

  public static void copyReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    // Passes a null source component.
    copyReport(mdGUI, viewer, null);
  }

  public static void copyReport(PelnoviaGUI mdGUI, ReportViewer viewer, JComponent source) {
    CopyReportWindow.copyReport(mdGUI, AwtUtil.getFrame(viewer), viewer.getReport(), source);
  }

  public static void copyGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    // A null image means nothing is copied. ImageSelection acts as both the contents and the
    // owner, so it drops its image when another owner takes the clipboard.
    BufferedImage image = viewer.getGraphAsImage();
    if (image != null) {
      ImageSelection imageSelect = new ImageSelection(image);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelect, imageSelect);
    }
  }

  public static String getStrippedMemorizedName(MDResourceProvider resources, String currentName) {
    // Null or blank names are returned unchanged.
    if (StringUtils.isBlank(currentName)) {
      return currentName;
    }
    // Removes the last occurrence of " (" plus the localized memorized word plus ")", and
    // everything after it. If that word were "Memorized", "Sales (Memorized)" would become
    // "Sales".
    String suffix = ' ' + "(" + resources.strings().memorized + ")";
    int suffixLoc = currentName.lastIndexOf(suffix);
    String result;
    if (suffixLoc >= 0) {
      result = currentName.substring(0, suffixLoc);
    } else {
      result = currentName;
    }
    return result;
  }

  public static void printGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    // Unlike printReport, there is no fallback frame when the viewer has none.
    MDPrinter.createPrinter(mdGUI).print(viewer, AwtUtil.getFrame(viewer));
  }

  public static void saveGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    File outputFile = getFileFromFileDialog(AwtUtil.getFrame(viewer), mdGUI, viewer.getTitle(), "png");
    // A cancelled dialog returns null, so nothing is written.
    if (outputFile == null) {
      return;
    }
    try {
      // The preference is stored before the file is written, so a failed write still changes the
      // remembered directory.
      mdGUI.getPreferences().setSetting("gen.graph_dir", outputFile.getAbsolutePath());
      try (FileOutputStream fout = new FileOutputStream(outputFile)) {
        viewer.saveGraph(fout);
      }
    } catch (Throwable e) {
      mdGUI.showErrorMessage(mdGUI.getStr("err_save_graph") + ": " + e);
    }
  }

  public static @NotNull String nullResultMessage(@NotNull PelnoviaGUI mdGUI, @Nullable GraphReportGenerator repgen) {
    // A null generator gives the not-available text. TEXT gives nothing_to_report, GRAPH gives
    // nothing_to_graph, and any other type gives the not-available text.
    if(repgen == null) return mdGUI.getStrings().nothing_to_graph_report_not_available;
    String nothing_to_report;
    switch (repgen.getType()) {
      case TEXT: nothing_to_report = mdGUI.getStrings().nothing_to_report;
      break;
      case GRAPH: nothing_to_report = mdGUI.getStrings().nothing_to_graph;
      break;
      default: nothing_to_report = mdGUI.getStrings().nothing_to_graph_report_not_available;
      break;
    }
    return nothing_to_report;
  }

  private static File getFileFromFileDialog(Frame parentFrame, PelnoviaGUI mdGUI,
                                            String defaultBaseFilename, String defaultFileExtension) {
    // Opens a save dialog filtered to PNG names; its starting directory comes from the two
    // preference keys in the order listed.
    MDFileDialog fwin = mdGUI
            .getFileChooser(
                    parentFrame,
                    mdGUI.getStr("choose_png_file"),
                    FileDialog.SAVE,
                    new PngFilenameFilter(),
                    Arrays.asList("gen.graph_dir", "gen.data_dir")
            );
    File f = fwin.showAndReturnFile(defaultBaseFilename, defaultFileExtension);
    if (f == null) {
      return null;
    }
    // Inside the sandbox the chosen name is kept as is. Otherwise ".png" is added when missing,
    // checked case-insensitively with Locale.ROOT, so "chart.PNG" is kept and "chart" becomes
    // "chart.png".
    if (!mdGUI
            .getMain()
            .getPlatformHelper()
            .isConstrainedToSandbox()) {
      // make sure the .png is there
      if (!f.getName().toUpperCase(Locale.ROOT).endsWith(".PNG")) {
        f = new File(f.getParentFile(), f.getName() + ".png");
      }
    }
    return f;
  }

  private static File getFileFromJFileChooser(String defaultDir, PelnoviaGUI mdGUI) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(mdGUI.getStr("choose_png_file"));
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory())
          return true;
        return f.getName().toUpperCase().endsWith(".PNG");
      }

      public String getDescription() {
        return mdGUI.getStr("png_files");
      }
    });
    if (defaultDir != null)
      chooser.setCurrentDirectory(new File(defaultDir));
    int returnVal = chooser.showSaveDialog(null);
    if (returnVal != JFileChooser.APPROVE_OPTION)
      return null;
    File selectedFile = chooser.getSelectedFile();
    String fileName = selectedFile.getName();
    if (!mdGUI
            .getMain()
            .getPlatformHelper()
            .isConstrainedToSandbox()) {
      // make sure the .png is there
      if (!fileName.toUpperCase().endsWith(".PNG"))
        fileName = fileName + ".png";
    }
    return new File(selectedFile.getParent(), fileName);
  }

  /****************************************************************
   ** Displays a dialog prompting for a memorized name, returns null
   ** if cancelled.
   ****************************************************************/
  public static ReportSpec memorize(PelnoviaGUI mdGUI, Component parent, ReportSpec info) {
    // Returns null without showing the dialog when there is no spec or the spec has no generator.
    if(info == null || info.getReportGenerator() == null) return null;
    String oldName = getStrippedMemorizedName(mdGUI, info.getName());
    // The report type picks the resource keys for the dialog's title and prompt.
    boolean isGraph = (info.getReportType() == ReportSpec.Type.GRAPH);
    String title = isGraph ? "graph_memorize_title" : "report_memorize_title";
    String text = isGraph ? "enter_graph_name" : "enter_rpt_name";
    MemorizeDialog dialog = new MemorizeDialog(mdGUI, parent, title, text, oldName, isGraph);
    dialog.setVisible(true);
    String name = dialog.getNewMemorizedName();
    // A blank or null name counts as cancel, and no spec is changed.
    if (StringUtils.isBlank(name)) {
      return null;
    }
    ReportSpec newSpec;
    // An already memorized spec kept under the same name is reused and synced in place.
    if (info.isMemorized() && name.equals(oldName)) { // the name hasn't changed, so just memorize the info
      newSpec = info;
    } else {
      // Otherwise an existing memorized spec of the same type with that name (case-insensitive) is
      // overwritten with this generator and these parameters, so the name is not duplicated. If
      // none exists, a memorized copy is made.
      newSpec = getReportSpecWithName(info.getBook(), name, info.getReportType(), true);
      if (newSpec != null) {
        newSpec.setReportGenerator(info.getReportGenerator());
        newSpec.setReportParameters(info.getReportParameters());
      } else {
        newSpec = info.getMemorizedCopy();
      }
      newSpec.setName(name);
    }
    // Every path that reaches here syncs the chosen spec once before returning it.
    newSpec.syncItem();
    return newSpec;
  }

  /****************************************************************
   ** Returns the memorized item with the matching name
   ****************************************************************/
  public static ReportSpec getReportSpecWithName(AccountBook book, String name, ReportSpec.Type reportType, boolean memorizedOnly) {
    Stream<ReportSpec> stream = book.getMemorizedItems().streamItems(true);
    // A null reportType matches any type. TEXT also matches specs whose type is null, so untyped
    // specs count as text.
    if (reportType != null) {
      stream = stream.filter((inf) ->
              ((inf.getReportType() == reportType) || ((inf.getReportType() == null) && (reportType == ReportSpec.Type.TEXT)))
      );
    }
    if (memorizedOnly) {
      stream = stream.filter(ReportSpec::isMemorized);
    }
    // Blank names never match. The comparison ignores case, so "sales" finds "Sales".
    stream = stream.filter((inf) -> {
      if (StringUtils.isBlank(inf.getName())) {
        return false;
      }
      return inf.getName().equalsIgnoreCase(name);
    });
    // Returns the first match in stream order, or null if there is none.
    return stream.findFirst().orElse(null);
  }

  private static String escape(String str, char delim) {
    // A string without the delimiter is returned unchanged, even if it has line breaks.
    if (str.indexOf(delim) < 0) {
      return str;
    }
    // Each delimiter becomes a space, and CR and LF become a backslash plus "r" or "n". With ','
    // as the delimiter, "a,b" then LF then "c" becomes "a b\nc" written as five literal
    // characters. Moving i past the inserted letter keeps it from being examined again.
    StringBuilder sb = new StringBuilder(str);
    for (int i = 0; i < sb.length(); i++) {
      char ch = sb.charAt(i);
      if (ch == delim) {
        sb.setCharAt(i, ' ');
      } else if (ch == '\n') {
        sb.setCharAt(i, '\\');
        sb.insert(i + 1, "n");
        i += "n".length();
      } else if (ch == '\r') {
        sb.setCharAt(i, '\\');
        sb.insert(i + 1, "r");
        i += "r".length();
      }
    }
    return sb.toString();
  }

  @Deprecated
  public static void exportDelimited(OutputStream outStream,
                                     char delim,
                                     Report reportToExport) throws Exception {
    // Writes the title, the subtitle, a blank line, a header row and then one line per row,
    // escaping every cell and writing null as "".
    PrintStream out = new PrintStream(outStream);
    out.println((reportToExport.getTitle() == null ? "" : reportToExport.getTitle()));
    out.println((reportToExport.getSubTitle() == null ? "" : reportToExport.getSubTitle()));
    out.println("");
    for (int ii = 0; ii < reportToExport.getColumnCount(); ii++) {
      if (ii != 0) {
        out.print(delim);
      }
      String tmp = reportToExport.getColumnName(ii);
      if (tmp == null) {
        tmp = "";
      }
      String headerResult = tmp;
      // do our best to put 2-line headers un a single line
      if (tmp.contains("\n")) {
        // When the split gives at least two lines, a blank first line yields the second, a blank
        // second line yields the first, and otherwise the two are joined with "_". "Net" and
        // "Worth" give "Net_Worth"; any lines after the second are ignored.
        String[] lines = tmp.split(ResizingTextArea.LINEEND_REGEX);
        if (lines.length > 1) {
          if (StringUtils.isBlank(lines[0]) && !StringUtils.isBlank(lines[1])) {
            headerResult = lines[1];
          } else if (!StringUtils.isBlank(lines[0]) && StringUtils.isBlank(lines[1])) {
            headerResult = lines[0];
          } else {
            headerResult = lines[0] + "_" + lines[1];
          }
        }
      }
      out.print(escape(headerResult, delim));
    }
    out.println("");
    for (int r = 0; r < reportToExport.getRowCount(); r++) {
      RecordRow row = reportToExport.getRow(r);
      // Every row writes getColumnCount cells, so rows line up with the header.
      for (int c = 0; c < reportToExport.getColumnCount(); c++) {
        if (c != 0) {
          out.print(delim);
        }
        String tmp = row.getLabel(c);
        if (tmp == null) {
          tmp = "";
        }
        out.print(escape(tmp, delim));
      }
      out.println("");
    }
  }

  // returns true if the txn contains a tag from the set passed in
  // if the set is empty or null, then it returns true
  public static boolean txnHasTagFromSet(Txn txn, List<String> tags) {
    if (tags == null || tags.size() == 0) {
      return true;
    }
    // Null entries are skipped. A match uses the keyword list's contains, so "Home" does not match
    // "home".
    for (String tag : tags) {
      if (tag == null) {
        continue;
      }
      if (txn.getKeywords().contains(tag)) {
        return true;
      }
    }
    return false;
  }

  static String formatBalance(long balance, CurrencyType currency, char dec, boolean fancy) {
    // For display only: fancy true uses formatFancy, false uses formatSemiFancy.
    return formatBalance(balance, currency, dec, fancy, false, null);
  }

  // returns "--" when balance == Long.MIN_VALUE
  static String formatBalance(long balance, CurrencyType currency, char dec, boolean fancy, boolean dataExport, @Nullable String exportNoneStr) {
    if (balance == Long.MIN_VALUE) {
      // In export mode a non-null exportNoneStr replaces the sentinel text.
      if ((dataExport) && (exportNoneStr != null)) {
        return exportNoneStr;
      }
      return NO_BALANCE;
    }
    // Export mode uses the plain format and ignores the fancy flag.
    if (dataExport) {
      return currency.format(balance, dec);
    }
    return fancy ? currency.formatFancy(balance, dec) : currency.formatSemiFancy(balance, dec);
  }

  @Deprecated
  static String formatROI(@NotNull MDResourceProvider resources, char dec, double roi) {
    // The double is boxed into a Double, so this path never sees null.
    return formatIRR(resources, dec, roi);
  }

  static String formatIRR(@NotNull MDResourceProvider resources, char dec, @Nullable Double irr) {
    // Display form with no percent sign.
    return formatIRR(resources, dec, irr, false, false, null);
  }

  static String formatIRR(@NotNull MDResourceProvider resources, char dec, @Nullable Double irr, boolean showPercent, boolean dataExport, @Nullable String exportNoneStr) {
    MDStrings strings = resources.strings();
    // Null and NaN are handled the same way. For display they give strings.none; for export they
    // give exportNoneStr, or the default export code when exportNoneStr is null.
    if (irr == null) {
      if (!dataExport) {
        return strings.none;
      }
      if (exportNoneStr == null) {
        return strings.data_export_code_none;
      }
      return exportNoneStr;
    }
    double r = irr;
    if (Double.isNaN(r)) {
      if (!dataExport) {
        return strings.none;
      }
      if (exportNoneStr == null) {
        return strings.data_export_code_none;
      }
      return exportNoneStr;
    }
    // Infinite values give the infinity text (the export code or the display symbol) followed by
    // "-" or "+" for the sign.
    if (Double.isInfinite(r)) {
      if (dataExport) {
        return strings.data_export_code_infinity +
                (r < 0.0 ? "-" : "+");
      }
      return strings.infinity_symbol +
              (r < 0.0 ? "-" : "+");
    }
    // Export formats the raw fraction. Display multiplies by 100 first, so 0.1234 is formatted as
    // 12.34, with " %" added when showPercent is set.
    if (dataExport) {
      return StringUtils.formatRate(r, dec, 4, true);
    }
    return StringUtils.formatRate(100 * r, dec, 2, true) + (showPercent ? " %" : "");
  }

  static boolean isCategoryType(Account.AccountType acctType, boolean includeLiabilities) {
    // Income and expense always count; loan and liability count only when includeLiabilities is
    // true.
    return (acctType == Account.AccountType.INCOME || acctType == Account.AccountType.EXPENSE ||
            (includeLiabilities && (acctType == Account.AccountType.LOAN
                                    || acctType == Account.AccountType.LIABILITY)));
  }

  static boolean isTaxRelated(Account account) {
    // For income and expense the result is the account's own tax-related flag.
    switch (account.getAccountType()) {
      case INCOME:
      case EXPENSE:
        return account.isTaxRelated();
      // non-categories are never tax related
    }
    return false;
  }

  static String getTxnDescription(Txn txn) {
    // Always the parent's description, so a split shows its parent's text.
    return txn.getParentTxn().getDescription();
  }

  static String getTxnMemo(Txn txn) {
    // For a split, a parent with exactly one split shows the parent's memo; otherwise the split's
    // own description is shown. The count needed rises to two when the parent's account is an
    // investment account or the first split's account has the "vat_acct" parameter. A non-split
    // shows the parent's memo.
    if(txn instanceof SplitTxn) {
      ParentTxn ptxn = txn.getParentTxn();

      if(  (ptxn.getAccount().getAccountType() != Account.AccountType.INVESTMENT)
              && (ptxn.getSplit(0).getAccount().getAccountParameter("vat_acct","vat_acct_id",null) == null)  ) {

        return (ptxn.getSplitCount() == 1) ? ptxn.getMemo() : txn.getDescription();
      } else {
        return (ptxn.getSplitCount() == 2) ? ptxn.getMemo() : txn.getDescription();
      }
    } else return txn.getParentTxn().getMemo();
  }

  static String formatShares(long shares, int decimals, CurrencyType secCurr, char dec) {
    return formatShares(shares, decimals, secCurr, dec, false, null);
  }

  static String formatShares(long shares, int decimals, CurrencyType secCurr, char dec, boolean dataExport, @Nullable String exportNoneStr) {
    // The sentinel gives exportNoneStr in export mode when that string is set, and "--" otherwise.
    if (shares == Long.MIN_VALUE) {
      if ((dataExport) && (exportNoneStr != null)) {
        return exportNoneStr;
      }
      return "--";
    }

    // Formats the shares as a non-fancy balance in the security currency, then adjusts the text to
    // the given number of decimals.
    String shareText = formatBalance(shares, secCurr, dec, false, dataExport, exportNoneStr);
    return StringUtils.formatFixedDecimals(shareText, dec, decimals);
  }

  public static boolean saveCommonReportSettings(ReportViewer viewer, ReportGenerator reportGenerator, boolean override) {
    // Returns false when there is no generator, when the report has no settings, or when the
    // generator returns no new settings; the report's settings change only on true.
    if (reportGenerator == null) {
      return false;
    }
    // The landscape flag is copied to the generator before any early return for missing settings.
    reportGenerator.setLandscape(viewer.isLandscape());
    Report2 report = viewer.getReport();
    SyncRecord currentSettings = report.getSettings();
    if (currentSettings == null) {
      return false;
    }
    SyncRecord newSettings = reportGenerator.updateCommonReportSettingsInUri(currentSettings, override);
    if (newSettings != null) {
      report.setSettings(newSettings);
      return true;
    }
    return false;
  }

  public static String getAccountName(Account account, boolean fullPath) {
    // A null account gives null instead of throwing.
    if (account == null) {
      return null;
    }
    return fullPath ? account.getFullAccountName() : account.getAccountName();
  }

  public static String getTagText(Txn txn) {
    // Own tags come first, then tags from the other sides, read from the last other transaction to
    // the first and wrapped in one pair of brackets. Duplicates are removed only among the other
    // sides, so own "rent" with other sides "rent" and "home" gives "rent, [rent, home]".
    List<String> tagList = txn.getKeywords();
    StringBuilder sb = new StringBuilder();

    for (String tag : tagList) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(tag);
    }


    boolean addedOtherSide = false;
    Set<String> includedTags = new HashSet<>();
    for (int i = txn.getOtherTxnCount() - 1; i >= 0; i--) {
      AbstractTxn otherTxn = txn.getOtherTxn(i);

      for (String tag : otherTxn.getKeywords()) {
        if (includedTags.contains(tag)) {
          continue;
        }
        includedTags.add(tag);
        if (sb.length() > 0) {
          sb.append(", ");
        }
        if (!addedOtherSide) {
          sb.append("[");
          addedOtherSide = true;
        }
        sb.append(tag);
      }
    }
    if (addedOtherSide) {
      sb.append("]");
    }

    return sb.toString();
  }

  protected static String formatRate(Txn txn, CurrencyType curr, char decimalPoint) {
    // Only a currency mismatch gives a rate. It uses the absolute values of this transaction and
    // of its first other side, passing this/other through getUserRate, so 200 against 100 passes
    // 2.0. Equal currencies or a zero on either side give null.
    CurrencyType otherCurr = txn.getAccount().getCurrencyType();
    if (otherCurr != curr) {
      // get absolute value as with a transfer, one is neg and one pos
      long otherValue = Math.abs(txn.getOtherTxn(0).getValue());
      long thisValue = Math.abs(txn.getValue());
      if (otherValue != 0 && thisValue != 0) {
        // here, we have double(fractional) values, so we need to use those, not long(minor units) values
        return StringUtils.formatRate(
                CurrencyTable.getUserRate( curr, otherCurr, ((double) thisValue) / ( (double) otherValue ) ),
                decimalPoint );
      }
    }
    return null;
  }

  private static class PngFilenameFilter implements FilenameFilter {
    /**
     * Rejects null names and matches ".png" in any case.
     */
    public boolean accept(File dir, String filename) {
      return (filename != null) && (filename.toUpperCase().endsWith(".PNG"));
    }
  }

  // Clipboard contents offering a single image flavor, and also the owner of that clipboard entry.
  private static class ImageSelection
          implements Transferable, ClipboardOwner {

    /**
     * Set to null when ownership is lost, after which getTransferData returns null.
     */
    private Image _image;

    ImageSelection(Image image) {
      _image = image;
    }

    // returns supported flavors
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{DataFlavor.imageFlavor};
    }

    // returns true if flavor is supported
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
    }

    // returns image
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // Any flavor other than imageFlavor throws UnsupportedFlavorException.
      if (!DataFlavor.imageFlavor.equals(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      return _image;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
      _image = null;
    }
  }
}
