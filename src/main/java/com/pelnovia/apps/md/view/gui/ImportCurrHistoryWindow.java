/*
 * Fills a currency's price history either from the security accounts that trade in that currency
 * or from a file the user picks, inside a modal dialog. The OK button (answer code 0) calls
 * doImport, which suspends GUI refresh and balance recalculation for the whole run and restores
 * both in a finally block. The file route is chooseFile, then checkFile, which runs format
 * detection, reports error codes and records the row count, then importData. The transaction route
 * walks every account and turns non-zero split rates into dated snapshots. The dialog closes
 * itself only when _success ends up true, which callers read through getImportSuccess.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.SnapshotImporter;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal window for importing the price history of a currency, either from
 * a file or from existing transactions.
 */
public class ImportCurrHistoryWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  private final CurrencyType _currencyType;
  private final OKButtonPanel _okButtonPanel;
  private final RootAccount _rootAccount;
  private final Frame _parentFrame;
  /**
   * Reset at the start of each doImport and read by callers after the dialog closes.
   */
  private boolean _success = false;     // default to false, just in case
  /**
   * Set by checkFile from the positive result of format detection and used as the total in the
   * success or partial message.
   */
  private int _recordCount = 0;         // how many records our import file contains

  private JRadioButton fromFileRadio, fromTxnsRadio;

  public ImportCurrHistoryWindow(CurrencyType currencyType, Frame parentFrame, RootAccount rootAccount, PelnoviaGUI mdGUI) {
    super(mdGUI, parentFrame, mdGUI.getStr("import_price_hist"), true);
    _parentFrame = parentFrame;

    _currencyType = currencyType;
    _rootAccount = rootAccount;

    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

    getContentPane().add(mainPanel);

    fromFileRadio = new JRadioButton(mdGUI.getStr("import_hist_from_file"));
    fromTxnsRadio = new JRadioButton(mdGUI.getStr("import_from_txns"));
    ButtonGroup sourceBG = new ButtonGroup();
    sourceBG.add(fromFileRadio);
    sourceBG.add(fromTxnsRadio);
    // The transaction source is preselected, so pressing OK right away imports from transactions.
    fromTxnsRadio.setSelected(true);

    // Both description labels turn on antialiasing hints before delegating to the normal label
    // painting.
    JLabel fromTxnsLabel = new JLabel(mdGUI.getStr("import_hist_from_txns_desc")) {
      public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
        super.paint(g);
      }
    };

    JLabel fromFileLabel = new JLabel(mdGUI.getStr("import_hist_desc")) {
      public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
        super.paint(g);
      }
    };

    _okButtonPanel = new OKButtonPanel(mdGUI, this, 3);
    _okButtonPanel.getOKButton().setText(mdGUI.getStr("import"));

    int y = 0;
    mainPanel.add(fromTxnsRadio, GridC.getc(0, y++).west());
    mainPanel.add(fromTxnsLabel, GridC.getc(0, y++).insets(10, 16, 20, 0).fillboth().northWest());
    mainPanel.add(fromFileRadio, GridC.getc(0, y++).west());
    // Shares its grid cell with the file description label, which keeps the column at least 400
    // pixels wide.
    mainPanel.add(Box.createHorizontalStrut(400), GridC.getc(0, y));
    mainPanel.add(fromFileLabel, GridC.getc(0, y++).insets(10, 16, 20, 0).fillboth().northWest());
    // Takes all extra vertical space (weight 1) so the button panel stays pinned to the bottom.
    mainPanel.add(Box.createVerticalStrut(8), GridC.getc(0, y++).wy(1));
    mainPanel.add(_okButtonPanel, GridC.getc(0, y).wx(1).colspan(3).fillx());

    // Any exception from pack is swallowed; the window is still sized from its preferred size
    // below.
    try {
      pack();
    } catch (Exception ignored) {
    }

    Dimension prefSz = getPreferredSize();
    // Widens the preferred size by 20 pixels and centres the window over the parent frame.
    AwtUtil.setupWindow(this, (int)prefSz.getWidth() + 20, (int)prefSz.getHeight(), parentFrame);
    setResizable(false);
  }

  public boolean getImportSuccess() {
    return _success;
  }

  public void buttonPressed(int answerCode) {
    // Code 0 runs the import and code 2 closes the dialog; any other code does nothing.
    if (answerCode == 0) {
      doImport();
    } else if (answerCode == 2) {
      goAway();
    }
  }

  private SnapshotImporter checkFile(File f) {
    // Uses the user's short date format and decimal character so dates and numbers in the file are
    // parsed the way the user writes them.
    SnapshotImporter importer = new SnapshotImporter(f, _currencyType, prefs.getShortDateFormatter(), prefs.getDecimalChar());
    // Returns the number of records when positive, otherwise an error code.
    int result = importer.detectFormat();

    // a non-positive result is an error code
    if (result <= 0) {
      String msg = null;
      if (result == -2) {
        msg = mdGUI.getStr("file_not_found");
      } else if (result == -3) {
        msg = mdGUI.getStr("error_opening_file");
      } else if ((result == -4) ||
         (result == -7) ||
         (result == -9)) {
        msg = mdGUI.getStr("bad_format_file");
      } else if (result == -5) {
        msg = mdGUI.getStr("unable_to_read_file");
      } else if ((result == -1) ||
         (result == -6)) {
        msg = mdGUI.getStr("import_csv_error_nodata");
      } else if (result == -8) {
        msg = mdGUI.getStr("import_csv_error_columns");
      } else {
        msg = mdGUI.getStr("file_read_error");
      }

      mdGUI.showErrorMessage(this, msg);
      return null;
    } else {
      // just save how many total we encountered
      _recordCount = result;
    }

    return importer;
  }

  private File chooseFile() {
    FileDialog fwin = new FileDialog(_parentFrame, mdGUI.getStr("choose_file"), FileDialog.LOAD);

    // Shows any file whose name is not blank.
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return !StringUtils.isBlank(name);
      }
    });

    // Set up a default directory.
    String defaultDir = prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", System.getProperty("user.home", null)));
    if (defaultDir != null) fwin.setDirectory(defaultDir);

    // Let the user select a file
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // A null file or directory means the user cancelled; on a real choice the directory is
    // remembered as the next default.
    if ((fileName != null) && (dirName != null)) {
      prefs.setSetting("gen.import_dir", dirName);
      return new File(dirName, fileName);
    }

    // the user hit cancel
    return null;
  }

  private void doImport() {
    _success = false;   // default to false, just in case
    try {
      // Disabling OK and suspending refresh and recalculation last for the whole import; the
      // finally block undoes all three, even on an early return or an exception.
      _okButtonPanel.getOKButton().setEnabled(false);
      mdGUI.setSuspendRefresh(true);
      _rootAccount.setRecalcBalances(false);

      // The transaction route always counts as success, even when the currency type check makes it
      // add nothing.
      if (fromTxnsRadio.isSelected()) {
        importFromTxns();
        _success = true;
      } else {
        File f = chooseFile();
        // Returning here leaves _success false, so the dialog stays open for another try.
        if (f == null) return;

        SnapshotImporter importer = checkFile(f);
        if (importer == null) return;

        // otherwise, lets go!
        int result = importer.importData();
        if (result >= 0) {
          if (result >= 0) {
            String notice = null;
            // A result of 0 reports all _recordCount records; a positive result is shown next to
            // that total in the partial message, e.g. 3 and 10.
            if (result == 0) {
              notice = MessageFormat.format(mdGUI.getStr("import_success_fmt"), _recordCount);
            } else {
              notice =
                MessageFormat.format(mdGUI.getStr("import_partial_fmt"), result, _recordCount);
            }
            mdGUI.showInfoMessage(notice);
          }
          _success = true;
        } else {
          // a negative result means we got an error
          mdGUI.showErrorMessage(this, mdGUI.getStr("import_price_hist_error"));
        }
      }
    } finally {
      _okButtonPanel.getOKButton().setEnabled(true);
      mdGUI.setSuspendRefresh(false);
      _rootAccount.setRecalcBalances(true);
    }

    // only close the window once the import went through
    if (_success) goAway();

  }

  private void importFromTxns() {
    // Only currencies whose type value is 1 are processed; for any other type nothing is imported.
    if (_currencyType.getCurrencyType() != 1) return;

    Iterator<Account> iter = AccountUtil.getAccountIterator(_rootAccount);
    while (iter.hasNext()) {
      Account acct = iter.next();
      // Only security accounts that use this currency supply rates.
      if (acct instanceof SecurityAccount && acct.getCurrencyType().equals(_currencyType)) {
        importFromSecurityTxns((SecurityAccount)acct);
      }
    }

  }

  private void importFromSecurityTxns(SecurityAccount secAcct) {
    TxnSet txnSet = _rootAccount.getTransactionSet().getTransactionsForAccount(secAcct);
    // Sorting first means snapshots are written in sorted order, so if two splits fall on the same
    // date the later-sorted one is applied last.
    AccountUtil.sortTransactions(txnSet, 0);
    // Rates are taken relative to the currency of the security account's parent account.
    CurrencyType investCurr = secAcct.getParentAccount().getCurrencyType();
    for (int i = 0; i < txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if (txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn)txn;
        // Splits with a zero value are skipped and produce no snapshot.
        if (split.getValue() != 0) {
          // calculate the implied exchange rate
          double rate = CurrencyUtil.getUserRate(investCurr, _currencyType, split.getRate());
          SnapshotImporter.addOrUpdateSnapshot(_currencyType, split.getDateInt(), rate);
        }
      }
    }
  }



}
