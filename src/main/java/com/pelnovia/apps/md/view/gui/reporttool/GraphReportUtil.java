/*
 * Static helpers shared by the report and graph tools: they turn comma-separated account ID
 * strings into list or filter selections and back, print, save, copy and memorize report and graph
 * viewers, export reports as delimited text, and format values for report cells. copyReport reuses
 * exportDelimited with a tab delimiter and puts the text on the system clipboard. saveGraph picks
 * a native or Swing file dialog by platform and then lets the viewer write the PNG data. Both
 * memorize methods strip the localized memorized suffix from the current name, ask for a new name,
 * and store a URL built from the viewer's URI.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

/**
 * Contains common utility and helper methods used by the graph and
 * reports used with the report and graph tool
 */
public abstract class GraphReportUtil {
	/**
	 * Sentinel text that formatBalance returns for a balance of Long.MIN_VALUE; formatShares
	 * compares against it so it never tries to fix decimals on this placeholder.
	 */
	static final String NO_BALANCE = "--";

	/**
	 * Clears the list first, so the final selection holds only the IDs in acctStr. Each token is
	 * parsed as an account ID, looked up from the model's root and mapped to a list index. Tokens
	 * that fail to parse, IDs with no account, and accounts not shown in the list are all skipped
	 * silently. For example, "3,x,7" where account 7 is not listed selects only the row of account
	 * 3.
	 */
	public static void selectIndices(String acctStr, JList list, AccountListModel model) {
		list.clearSelection();
		String[] acctsArray = StringUtils.split(acctStr, ',');
		ArrayList<Integer> accts = new ArrayList<>();
		for (int i = 0; i < acctsArray.length; i++) {
			try {
				int acctID = Integer.parseInt(acctsArray[i]);
				Account acct = model.getRoot().getAccountById(acctID);
				if (acct != null) {
					int idx = model.getIndexForAccount(acct);
					if (idx >= 0) {
						accts.add(idx);
					}
				}
			} catch (Exception ex) {
				/* ignore this item, it was invalid */
			}
		}
		// Unboxes the collected indices because setSelectedIndices needs an int array.
		int[] selIdxs = new int[accts.size()];
		for (int i = 0; i < selIdxs.length; i++) {
			selIdxs[i] = (accts.get(i)).intValue();
		}
		list.setSelectedIndices(selIdxs);
	}
	/**
	 * Replaces whatever the selector already had selected, because reset is passed as true.
	 */
	public static void selectIndices(String acctStr, IAccountSelector selector) {
		selectIndices(acctStr, selector, true);
	}
	/**
	 * A blank string returns before the filter is read, so the current selection stays even when
	 * reset is true. A negative token means an account type rather than an account: "-5" includes
	 * every account of type 5, while "5" includes account 5. Tokens that are not numbers are
	 * reported on stderr and skipped.
	 */
	public static void selectIndices(String acctStr, IAccountSelector selector, boolean reset) {
		if (StringUtils.isBlank(acctStr)) {
			return;
		}
		AccountFilter filter = selector.getAccountFilter();
		if (reset) {
			filter.reset();
		}
		String[] acctsArray = StringUtils.split(acctStr, ',');
		for (String accountId : acctsArray) {
			try {
				int accountOrTypeId = Integer.parseInt(accountId);
				if (accountOrTypeId < 0) {
					filter.includeAllOfType(-accountOrTypeId);
				} else {
					filter.includeId(accountOrTypeId);
				}
			} catch (NumberFormatException nfex) {
				System.err.println("Invalid account ID selecting accounts: " + accountId);
			}
		}
		// Hands the changed filter back to the selector so the new inclusions take effect there.
		selector.setAccountFilter(filter);
	}

	/**
	 * Convert a comma separated list of account names to a comma separated
	 * set of account IDs.
	 *
	 * @param rootAccount The root used to lookup the account IDs
	 * @param acctStr     The set of names of accounts to convert
	 * @return a comma separated list of account IDs
	 */
	public static String convertLegacyAccountListURL(final RootAccount rootAccount, final String acctStr) {
		// A blank input gives an empty string, not null.
		StringBuilder result = new StringBuilder();
		if (StringUtils.isBlank(acctStr)) {
			return result.toString();
		}
		String[] acctsArray = StringUtils.split(acctStr, ',');
		for (String accountName : acctsArray) {
			Account account = rootAccount.getAccountByName(accountName);
			// A name with no matching account is logged and dropped, so the result can have fewer
			// entries than the input; "Cash,Nope,Visa" gives two IDs.
			if (account == null) {
				System.err.println("Unable to find account processing an account URL. Account name not found: " + accountName);
				continue;
			}
			// Adds a comma only between entries, so there is never a leading or trailing comma.
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(Integer.toString(account.getAccountNum()));
		}

		return result.toString();
	}

	/**
	 * Access the selection in a list as a map
	 *
	 * @param list The list whose selection is to be mapped
	 * @return the map of selections
	 */
	public static HashMap<Account, String> getAccountsMap(JList list) {
		// Each selected Account becomes a key with an empty-string value; the null check means no
		// selection gives an empty map.
		HashMap<Account, String> map = new HashMap<>();
		Object[] sel = list.getSelectedValues();
		for (int i = 0; sel != null && i < sel.length; i++) {
			map.put((Account) sel[i], "");
		}
		return map;
	}

	/**
	 * Joins the account numbers with commas in the collection's iteration order; an empty
	 * collection gives "".
	 */
	public static String encodeAcctList(Collection<Account> coll) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Account> it = coll.iterator(); it.hasNext(); ) {
			Account acct = it.next();
			if (sb.length() > 0) sb.append(",");
			sb.append(acct.getAccountNum());
		}
		return sb.toString();
	}
	/**
	 * The IDs can include negative type IDs, in the same form that selectIndices(String,
	 * IAccountSelector) reads back.
	 */
	public static String encodeAcctList(IAccountSelector selector) {
		StringBuilder result = new StringBuilder();
		for (Integer acctOrTypeId : selector.getSelectedAccountIds()) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(acctOrTypeId);
		}
		return result.toString();
	}
	/**
	 * Writes the same comma format, so the result can be passed back to selectIndices to rebuild
	 * the selection.
	 */
	public static String encodeAcctList(AccountFilter filter) {
		StringBuilder result = new StringBuilder();
		for (Integer acctOrTypeId : filter.getAllIncludedCollapsed()) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(acctOrTypeId);
		}
		return result.toString();
	}
	/**
	 * Builds a filter limited to the given account types, gives it a full account list built from
	 * the root under those types, and then includes the accounts that mainFilter currently
	 * includes. The included list is read from mainFilter before newFilter is reset, and the reset
	 * clears any inclusions left from the setup steps.
	 */
	public static AccountFilter deriveAccountFilter(RootAccount rootAccount, AccountFilter mainFilter, int[] accountTypes) {
		AccountFilter newFilter = new AccountFilter(mainFilter.getAllDisplayResourceKey());
		for (int accountType : accountTypes) {
			newFilter.addAllowedType(accountType);
		}
		FullAccountList fullAccountList = new FullAccountList(rootAccount, newFilter, true);
		newFilter.setFullList(fullAccountList);
		final List<Account> accountSet;
		accountSet = mainFilter.buildIncludedAccountList(rootAccount);
		newFilter.reset();
		for (Account account : accountSet) {
			newFilter.include(account);
		}
		return newFilter;
	}

	/* ------------------------ Printing ---------------------- */

	public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
		// Keeps the orientation the viewer is currently set to.
		printReport(mdGUI, viewer, viewer.isLandscape());
	}

	public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape) {
		printReport(mdGUI, viewer, isLandscape, false);
	}

	/**
	 * The parent frame falls back to the first main frame when the viewer is not inside a frame,
	 * so the print dialog always has an owner.
	 */
	public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape, boolean usePreferred) {
		MDPrinter printer = MDPrinter.createPrinter(mdGUI);
		Frame parent = AwtUtil.getFrame(viewer);
		if (parent == null) {
			parent = mdGUI.getFirstMainFrame();
		}
		// Passes the viewer's current column order and widths so the printout matches what is on
		// screen.
		printer.print(new ReportPrinter(mdGUI, viewer.getReport(), viewer.getColumnOrder(), viewer.getColumnWidths(usePreferred), isLandscape), parent);
	}

	/* ------------------------ Copying ---------------------- */

	public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
		// The save window gets the current column order so saved columns appear as arranged in the
		// viewer.
		SaveReportWindow saveWin = new SaveReportWindow(mdGUI, AwtUtil.getFrame(viewer), viewer.getReport(), viewer.getColumnOrder());
		saveWin.setVisible(true);
	}

	/**
	 * Copies the report as tab-delimited text, in the same layout as the export. Any export
	 * failure, or empty output, leaves the clipboard untouched. baos.toString decodes the bytes
	 * with the platform default charset.
	 */
	public static void copyReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
		int[] columnOrder = viewer.getColumnOrder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result;
		try {
			exportDelimited(baos, '\t', viewer.getReport(), columnOrder);
			result = baos.toString();
		} catch (Exception ignore) {
			result = null;
		}
		if (result != null && result.length() > 0) {
			// The StringSelection serves as both the clipboard contents and its owner.
			StringSelection stringSelect = new StringSelection(result);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
		}
	}

	/**
	 * Copy helper to transfer an image.
	 */
	private static class ImageSelection implements Transferable, ClipboardOwner {
		/**
		 * Holds the image for paste requests until lostOwnership clears it.
		 */
		private Image _image;

		ImageSelection(Image image) {
			_image = image;
		}

		// Returns supported flavors
		public DataFlavor[] getTransferDataFlavors() {
			// Only the image flavor is offered, so targets that accept only text get nothing.
			return new DataFlavor[]{DataFlavor.imageFlavor};
		}

		// Returns true if flavor is supported
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		// Returns image
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// Any other flavor is rejected as the Transferable contract requires.
			if (!DataFlavor.imageFlavor.equals(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return _image;
		}

		// Releases the image once the clipboard no longer holds it
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			_image = null;
		}
	}

	public static void copyGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
		// A null image means nothing is copied and the clipboard keeps its old contents.
		BufferedImage image = viewer.getGraphAsImage();
		if (image != null) {
			ImageSelection imageSelect = new ImageSelection(image);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelect, imageSelect);
		}
	}

	/* ------------------------ Memorizing ---------------------- */

	public static String memorizeReport(PelnoviaGUI mdGUI, ReportViewer viewer, Component parent, String currentName) {
		// The dialog opens with the current name minus its memorized suffix, so memorizing again
		// does not stack suffixes.
		MemorizeDialog dialog = new MemorizeDialog(mdGUI, parent, "report_memorize_title", "enter_rpt_name", GraphReportUtil.getStrippedMemorizedName(mdGUI, currentName), false);
		dialog.setVisible(true);
		String name = dialog.getNewMemorizedName();
		// A blank or cancelled name returns null and stores nothing.
		if (StringUtils.isBlank(name)) {
			return null;
		}
		// The report URI gets the "showreport:" prefix, is wrapped as an app URL, and is stored
		// under the name in the current account's memorized items.
		String rptURI = URLUtil.getPelnoviaURL("showreport:" + viewer.getReport().getURI());
		mdGUI.getMain().getCurrentAccount().getMemorizedItemManager().memorizeReport(name, rptURI);
		return name;
	}
	/**
	 * Removes the last occurrence of the space-plus-parenthesized localized "Memorized" string and
	 * everything after it. If that string is "Memorized", "Spending (Memorized)" becomes
	 * "Spending". Blank input, including null, is returned unchanged.
	 */
	public static String getStrippedMemorizedName(MDResourceProvider resources, String currentName) {
		if (StringUtils.isBlank(currentName)) {
			return currentName;
		}
		String suffix = String.format(" (%s)", resources.getStr("Memorized"));
		int suffixLoc = currentName.lastIndexOf(suffix);
		String result;
		if (suffixLoc >= 0) {
			result = currentName.substring(0, suffixLoc);
		} else {
			result = currentName;
		}
		return result;
	}

	/* ------------------------ Handle Image ---------------------- */

	public static void printGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
		// The viewer itself is printed; its frame serves as the dialog parent.
		MDPrinter.createPrinter(mdGUI).print(viewer, AwtUtil.getFrame(viewer));
	}

	public static void saveGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
		UserPreferences prefs = mdGUI.getPreferences();
		// The default directory comes from gen.graph_dir, then gen.data_dir, and is null if
		// neither is set.
		String defaultDir = prefs.getSetting("gen.graph_dir", prefs.getSetting("gen.data_dir", (String) null));

		File outputFile;
		// Mac and Linux use the native AWT dialog; other platforms use the Swing chooser.
		if (PelnoviaGUI.isMac || PelnoviaGUI.isLinux) {
			outputFile = GraphReportUtil.getFileFromFileDialog(defaultDir, mdGUI);
		} else {
			outputFile = GraphReportUtil.getFileFromJFileChooser(defaultDir, mdGUI);
		}
		if (outputFile == null) {
			return;
		}
		try {
			// An existing file is overwritten only after the user confirms; declining returns
			// before the directory preference is updated.
			if (outputFile.exists() && !mdGUI.askQuestion(mdGUI.getStr("file_exists_q"))) {
				return;
			}
			// Stores the chosen directory before writing, so the next save starts there even if
			// the write fails.
			prefs.setSetting("gen.graph_dir", outputFile.getAbsoluteFile().getParent());

			// try-with-resources closes the stream whether or not saveGraph throws.
			try (FileOutputStream fout = new FileOutputStream(outputFile)) {
				viewer.saveGraph(fout);
			}
		} catch (Throwable e) {
			// Any Throwable, including failures from the viewer, ends as an error message instead
			// of propagating.
			mdGUI.showErrorMessage(mdGUI.getStr("err_save_graph") + ": " + e);
		}
	}

	/**
	 * Matches ".png" in any letter case; only the AWT file dialog uses it.
	 */
	private static class PngFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename != null && filename.toUpperCase().endsWith(".PNG"));
		}
	}

	private static File getFileFromFileDialog(String defaultDir, PelnoviaGUI mdGUI) {
		// The dialog has no owner frame.
		FileDialog fwin = new FileDialog((Frame) null, mdGUI.getStr("choose_png_file"), FileDialog.SAVE);
		if (defaultDir != null) {
			fwin.setDirectory(defaultDir);
		}
		fwin.setFilenameFilter(new GraphReportUtil.PngFilenameFilter());
		fwin.setVisible(true);

		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// A null file or directory means the dialog was dismissed without a choice.
		if (fileName == null || dirName == null) {
			// they cancelled
			return null;
		}
		// Outside macOS the ".png" extension is added when missing; on macOS the name is kept as
		// typed.
		if (!Platform.isMac()) {
			if (!fileName.toUpperCase().endsWith(".PNG")) {
				fileName += ".png";
			}
		}

		return new File(dirName, fileName);
	}

	/**
	 * Builds a Swing save dialog with a PNG filter. Directories are accepted by the filter so the
	 * user can still move through folders.
	 */
	private static File getFileFromJFileChooser(String defaultDir, final PelnoviaGUI mdGUI) {
		JFileChooser chooser = new JFileChooser();

		chooser.setDialogTitle(mdGUI.getStr("choose_png_file"));
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return (f.getName().toUpperCase().endsWith(".PNG"));
			}

			@Override
			public String getDescription() {
				return mdGUI.getStr("png_files");
			}
		});
		if (defaultDir != null) {
			chooser.setCurrentDirectory(new File(defaultDir));
		}
		// Any result other than approval, such as cancel or an error, returns null.
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File selectedFile = chooser.getSelectedFile();
		String fileName = selectedFile.getName();
		// Adds the extension when it is missing in any letter case: "chart" becomes "chart.png",
		// while "chart.PNG" is kept.
		if (!fileName.toUpperCase().endsWith(".PNG")) {
			fileName += ".png";
		}
		return new File(selectedFile.getParent(), fileName);
	}

	/**
	 * Works like memorizeReport, but stores the graph set's URI under the "showgraph:" prefix.
	 */
	public static String memorizeGraph(PelnoviaGUI mdGUI, GraphViewer viewer, Component parent, String currentName) {
		MemorizeDialog dialog = new MemorizeDialog(mdGUI, parent, "graph_memorize_title", "enter_graph_name", GraphReportUtil.getStrippedMemorizedName(mdGUI, currentName), true);
		dialog.setVisible(true);
		String name = dialog.getNewMemorizedName();
		if (StringUtils.isBlank(name)) {
			return null;
		}
		String grfURI = URLUtil.getPelnoviaURL("showgraph:" + viewer.getGraphSet().getURI());
		mdGUI.getMain().getCurrentAccount().getMemorizedItemManager().memorizeGraph(name, grfURI);
		return name;
	}

	/* ------------------------ Export ---------------------- */

	/**
	 * Special encoding which replaces the specified delimeter in the
	 * supplied string with a blank, and any newlines or carraiges
	 * returns with \n and \r strings (respectively).
	 *
	 * @param str   the string to be escaped
	 * @param delim the delimter to be escaped
	 */
	private static String escape(String str, char delim) {
		// Fast path: with no delimiter, newline or carriage return, the original string is
		// returned without copying.
		if (str.indexOf(delim) < 0 && str.indexOf('\n') < 0 && str.indexOf('\r') < 0) {
			return str; /* simple case */
		}
		StringBuilder sb = new StringBuilder(str);
		// Delimiters become spaces. Each newline or carriage return becomes a backslash followed
		// by n or r, and i skips the inserted letter. With a tab delimiter, "a<TAB>b<LF>c" becomes
		// "a b\nc" with a literal backslash.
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

	public static void exportDelimited(
			OutputStream outStream,
			char delim,
			Report reportToExport,
			int[] columnOrder) throws Exception {
		// PrintStream does not throw on write errors; they are checked once at the end.
		PrintStream out = new PrintStream(outStream);
		/* Headers */
		out.println(reportToExport.getTitle() != null ? reportToExport.getTitle() : "");
		out.println(reportToExport.getSubTitle() != null ? reportToExport.getSubTitle() : "");
		out.println("");
		// columnOrder holds report column indices in display order, so hidden or moved columns are
		// written as the viewer shows them.
		for (int ii = 0; ii < columnOrder.length; ii++) {
			if (ii != 0) {
				out.print(delim);
			}
			String tmp = reportToExport.getColumnName(columnOrder[ii]);
			if (tmp == null) {
				tmp = "";
			}
			String headerResult = tmp;
			// Collapses a multi-line header using only its first two lines. "Total\nBalance" gives
			// "Total_Balance", "\nBalance" gives "Balance", and two blank lines give their text
			// joined by "_". If the split gives only one element, the newline is kept and escape
			// writes it as backslash-n.
			if (tmp.contains("\n")) {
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

		/* Data */
		for (int r = 0; r < reportToExport.getRowCount(); r++) {
			// Each row's label for each column is written in columnOrder, with null labels written
			// as empty fields.
			RecordRow row = reportToExport.getRow(r);
			for (int c = 0; c < columnOrder.length; c++) {
				if (c != 0) {
					out.print(delim);
				}
				String tmp = row.getLabel(columnOrder[c]);
				if (tmp == null) {
					tmp = "";
				}
				out.print(escape(tmp, delim));
			}
			out.println("");
		}
		// checkError flushes and reports whether any earlier write failed, so the caller sees the
		// failure as an IOException.
		if (out.checkError()) {
			throw new IOException("Error writing delimited output");
		}
	}

	/**
	 * Null or empty tags accept every transaction; null entries are skipped, and one matching tag
	 * is enough.
	 */
	public static boolean txnHasTagFromSet(Txn txn, TxnTag[] tags) {
		if (tags == null || tags.length == 0) {
			return true; // no tag restriction
		}
		for (TxnTag tag : tags) {
			if (tag != null && TxnTagSet.txnContainsTag(txn, tag)) {
				return true;
			}
		}
		return false;
	}

	static double roundPercent(double percent) {
		// Rounds to four decimal places, for example 0.123456 becomes 0.1235.
		return Math.round(percent * 10000.0) / 10000.0;
	}

	static String formatBalance(long balance, CurrencyType currency, char dec, boolean fancy) {
		// Long.MIN_VALUE marks a missing balance; otherwise the fancy flag picks fancy or
		// semi-fancy currency formatting.
		if (balance == Long.MIN_VALUE) {
			return NO_BALANCE;
		}
		if (fancy) {
			return currency.formatFancy(balance, dec);
		}
		return currency.formatSemiFancy(balance, dec);
	}

	static String formatROI(MDResourceProvider resources, char dec, double roi) {
		// NaN means no ROI could be computed and shows the localized "none" text.
		if (Double.isNaN(roi)) {
			return resources.getStr("none");
		}
		return StringUtils.formatPercentage(roi, dec, true);
	}

	static boolean isCategoryType(int acctType, boolean includeLiabilities) {
		// Income and expense are always category types; loan and liability count only when
		// includeLiabilities is true.
		return acctType == Account.ACCOUNT_TYPE_INCOME ||
				acctType == Account.ACCOUNT_TYPE_EXPENSE ||
				(includeLiabilities && (acctType == Account.ACCOUNT_TYPE_LOAN ||
						acctType == Account.ACCOUNT_TYPE_LIABILITY));
	}

	static boolean isTaxRelated(Account account) {
		// Only income and expense accounts carry a tax flag; every other account gives false.
		if (account instanceof IncomeAccount) {
			return ((IncomeAccount) account).isTaxRelated();
		} else if (account instanceof ExpenseAccount) {
			return ((ExpenseAccount) account).isTaxRelated();
		} else {
			return false;
		}
	}

	/**
	 * If the supplied Txn is a split, then return the split description
	 * or the parent transaction description as appropriate.
	 */
	static String getTxnDescription(Txn txn) {
		// A split whose parent has at most one split uses the parent's description. Otherwise the
		// transaction's own description is used, falling back to the parent's when it is blank.
		if (txn instanceof SplitTxn) {
			if (txn.getParentTxn().getSplitCount() <= 1) {
				return txn.getParentTxn().getDescription();
			}
		}
		String result = txn.getDescription();
		if (!StringUtils.isBlank(result)) {
			return result;
		}
		return txn.getParentTxn().getDescription();
	}

	static String formatShares(long shares, int decimals, CurrencyType secCurr, char dec) {
		// Formats with semi-fancy currency formatting and then pads or trims to the given number
		// of decimals; the NO_BALANCE placeholder passes through as it is.
		String shareText = GraphReportUtil.formatBalance(shares, secCurr, dec, false);
		final String shareDisplay;
		if (GraphReportUtil.NO_BALANCE.equals(shareText)) {
			shareDisplay = shareText;
		} else {
			shareDisplay = StringUtils.formatFixedDecimals(shareText, dec, decimals);
		}
		return shareDisplay;
	}
	public static boolean saveCommonReportSettings(ReportViewer viewer, ReportGenerator reportGenerator, boolean override) {
		// Stores the viewer's actual column widths, not the preferred ones, along with the column
		// order and orientation on the generator. This happens before the URI check, so it happens
		// even when the method returns false.
		reportGenerator.setColumnWidths(viewer.getColumnWidths(false), viewer.getColumnOrder());
		reportGenerator.setLandscape(viewer.isLandscape());
		Report report = viewer.getReport();
		String currentUri = report.getURI();
		if (currentUri == null) {
			return false;
		}
		String newUri = reportGenerator.updateCommonReportSettingsInUri(currentUri, override);
		report.setURI(newUri);

		// Returns true only when rewriting the settings changed the report URI.
		return !currentUri.equals(newUri);
	}
}
