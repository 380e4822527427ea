/*
 * Shows a dialog that exports the root account's data to a file in one of five formats picked from
 * formatChoice. The constructor builds the form and calls formatUpdated, which enables or disables
 * the account, date and currency controls for the chosen format; itemStateChanged repeats this
 * whenever the format changes. Pressing button 0 runs doExport, which asks for a target file,
 * builds an optional date filter and an account filter, and sends the data to a Main export method
 * or to a DataWriter. The dialog then closes, whether the export succeeded or failed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.io.DataWriter;
import com.pelnovia.apps.md.controller.io.MDV7DataWriter;
import com.pelnovia.apps.md.controller.io.MDV8DataWriter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.DateTxnFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnFilter;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog to pop up when the user wants to export accounts to a file
 * in one of the supported formats.
 */
public class ExportWindow extends SecondaryDialog
implements ItemListener, OKButtonListener
{

  /**
   * Item order is relied on: formatUpdated and doExport pick behaviour by index (0 QIF, 1
   * tab-delimited, 2 XML, 3 and 4 the two Pelnovia formats), so reordering these entries changes
   * what each choice does.
   */
  private JComboBox            formatChoice;

  /**
   * Read only for QIF (index 0); formatUpdated disables it for every other format.
   */
  private JComboBox         currencyTypeChoice;

  private JComboBox            dateChoice;
  private DateRangeChooser dateRanger;

  /**
   * Taken from rootAccount in the constructor; supplies the currency list and the default base
   * type.
   */
  private CurrencyTable currencyTable;

  private AccountSelector accountChoice;

  /**
   * doExport closes the dialog without exporting when this is null.
   */
  private RootAccount rootAccount;

  private Frame parentFrame;

  public ExportWindow(Frame parentFrame, RootAccount rootAccount, PelnoviaGUI theGUI) {
    super(theGUI, parentFrame, theGUI.getStr("export_qif_header"));

    this.rootAccount = rootAccount;
    this.parentFrame = parentFrame;

    currencyTable = rootAccount.getCurrencyTable();

    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
    getContentPane().add(mainPanel);

    // No selection is set, so index 0 (QIF) is selected at first and the formatUpdated call below
    // enables controls for QIF.
    formatChoice = new JComboBox<String>(new String[] {
      mdGUI.getStr("format_qif"),
      mdGUI.getStr("format_tabdel"),
      mdGUI.getStr("format_xml"),
      mdGUI.getStr("format_md2008"),
      mdGUI.getStr("format_md2010")
    });

    AcctFilter exportableAccounts = new AcctFilter() {
      // A null account is the selector's "all accounts" entry, so it gets that label instead of an
      // account name.
      public String format(Account acct) {
        if (acct == null) {
          return mdGUI.getStr("all_accounts");
        }
        else {
          return acct.getFullAccountName();
        }
      }

      // Only these six account types return true; accounts of any other type are not offered in
      // the selector.
      public boolean matches(Account acct) {
        // account type codes that can be exported
        switch(acct.getAccountType()) {
        case Account.ACCOUNT_TYPE_BANK:
        case Account.ACCOUNT_TYPE_CREDIT_CARD:
        case Account.ACCOUNT_TYPE_INVESTMENT:
        case Account.ACCOUNT_TYPE_ASSET:
        case Account.ACCOUNT_TYPE_LIABILITY:
        case Account.ACCOUNT_TYPE_LOAN:
          return true;
        default:
          return false;
        }
      }
    };

    accountChoice = new AccountSelector(mdGUI, rootAccount, exportableAccounts, null);
    accountChoice.setNullEntryLabel(mdGUI.getStr("all_accounts"));
    // A null selection means "all accounts"; getAccountFilter turns it into ALL_ACCOUNTS_FILTER.
    accountChoice.setNullSelectionAllowed(true);
    accountChoice.setTypeable(false);
    accountChoice.setExtraActions(new MDAction[] {
        new MDAction(mdGUI, "all_accounts") {
        public void actionPerformed(ActionEvent evt) {
          accountChoice.setSelectedAccount(null);
        }
      }
    });


    dateRanger = new DateRangeChooser(mdGUI);
    // With all dates selected, doExport passes a null TxnFilter, so no date restriction applies
    // unless the user narrows the range.
    dateRanger.selectAllDates();

    currencyTypeChoice = new JComboBox<CurrencyType>(new CurrencyModel(currencyTable, 0));
    currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

    int y = 0;
    mainPanel.add(new JLabel(mdGUI.getStr("export_qif_header"),
                             JLabel.CENTER),
                  GridC.getc(0, y++).wx(1).colspan(3).fillboth());
    mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0, y++));

    mainPanel.add(new JLabel(mdGUI.getStr("export_format") + ": "), GridC.getc(0, y).label());
    mainPanel.add(formatChoice, GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(new JLabel(mdGUI.getStr("account") + ": "), GridC.getc(0, y).label());
    // Sits in the same cell as the account selector and holds that column at least 400 pixels
    // wide.
    mainPanel.add(Box.createHorizontalStrut(400), GridC.getc(1, y));
    mainPanel.add(accountChoice, GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
    dateChoice = (JComboBox)dateRanger.getChoice();
    mainPanel.add(dateChoice, GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(dateRanger.getStartLabel(), GridC.getc(0, y).label());
    mainPanel.add(dateRanger.getStartField(), GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(dateRanger.getEndLabel(), GridC.getc(0, y).label());
    mainPanel.add(dateRanger.getEndField(), GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(new JLabel(mdGUI.getStr("currency") + ": "), GridC.getc(0, y).label());
    mainPanel.add(currencyTypeChoice, GridC.getc(1, y++).colspan(2).field());

    mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0, y++).wy(1));

    mainPanel.add(
            new OKButtonPanel(mdGUI, this, 3),
            GridC.getc(0, y++).wx(1).colspan(3).fillx()
    );

    formatChoice.addItemListener(this);

    // Without this first call, the controls would stay enabled for formats that ignore them until
    // the user changed the format.
    formatUpdated();

    // Any exception from pack is ignored, so the window is still sized and shown below.
    try {
      pack();
    } catch(Exception ex) {
    }

    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 20, parentFrame);
  }

  private void formatUpdated() {
    int fmt = formatChoice.getSelectedIndex();
    // QIF (0) uses dates, currency and account; tab-delimited (1) uses dates and account; XML and
    // the two Pelnovia formats use none of them.
    boolean enableDates = (fmt == 0 || fmt == 1);
    boolean enableCurrencies = (fmt == 0);
    boolean enableAccountChoice = (fmt == 0 || fmt == 1);
    if (!enableAccountChoice) {
      // Resets to "all accounts" so a disabled selector never holds a single-account choice.
      accountChoice.setSelectedAccount(null);
    }

    accountChoice.setEnabled(enableAccountChoice);
    currencyTypeChoice.setEnabled(enableCurrencies);
    dateRanger.setEnabled(enableDates);
  }

  public void itemStateChanged(ItemEvent evt) {
    // A combo box reports both the deselected and the newly selected item, so this can run twice
    // per change; that is harmless because formatUpdated only reads the current index.
    if (evt.getSource() == formatChoice) {
      formatUpdated();
    }
  }

  private AcctFilter getAccountFilter() {
    final Account selAcct = accountChoice.getSelectedAccount();
    if (selAcct == null) {
      return AcctFilter.ALL_ACCOUNTS_FILTER;
    }

    // Matches by object identity, so only the selected Account instance passes, not accounts with
    // the same name.
    return new AcctFilter() {
      public String format(Account acct) {
        return acct.getFullAccountName();
      }

      public boolean matches(Account acct) {
        return (acct == selAcct);
      }
    };
  }


  private void doExport() {
    if(rootAccount==null) {
      goAwayNow();
      return;
    }

    int formatIdx = formatChoice.getSelectedIndex();

		FileDialog fwin = new FileDialog(parentFrame,
                                 mdGUI.getStr("choose_exp_file_title"),
                                 FileDialog.SAVE);

    String fileExtension = "";
    // Index 1 (tab-delimited) has no case and gets ".txt" from the default branch.
    switch(formatIdx) {
    case 0:
      fileExtension = ".qif";
      break;
    case 2:
      fileExtension = ".xml";
      break;
    case 3:
    case 4:
      fileExtension = ".md";
      break;
    default:
      fileExtension = ".txt";
      break;
    }

		String filename = "";
    String dataFileName = mdGUI.getCurrentAccount().getDataFile().getName();
    if (dataFileName != null) {
      // Format 3 always suggests "ExportedFinances.md". Every other format suggests the current
      // data file's name passed through stripExtension with the new extension added; for example,
      // a file "home.md" exported as QIF would be "home.qif" if stripExtension drops ".md".
      if(formatIdx == 3) {
        filename = "ExportedFinances" + fileExtension;
      } else {
        filename = StringUtils.stripExtension(dataFileName) + fileExtension;
      }
    }
		fwin.setFile(filename);

    final String fileExt = fileExtension;
    // The dialog lists only names ending in the extension chosen above.
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(fileExt);
      }
    });

    // The dialog opens in the saved data directory when one is set; otherwise the FileDialog
    // default directory is used.
    String defaultDir = prefs.getSetting("gen.data_dir", null);
    if(defaultDir!=null) {
      fwin.setDirectory(defaultDir);
    }

    fwin.setVisible(true);
    filename = fwin.getFile();
    String dirName = fwin.getDirectory();

		// FileDialog returns a null file when the user cancels, so nothing is exported and this
		// dialog stays open.
		if (filename != null && dirName != null) {
			File f = new File(dirName, filename);
			try {
        Main main = mdGUI.getMain();

        TxnFilter filter = null;
        // The filter stays null when all dates are selected. It is then passed unchanged to the
        // QIF, tab-delimited and XML exports.
        if(!dateRanger.getAllDatesSelected()) {
          filter = new DateTxnFilter(dateRanger.getDateRange());
        }

        if(formatIdx==0) {
          main.exportAllAccountsIntoQIF(rootAccount, f, 
                                        (CurrencyType)currencyTypeChoice.getSelectedItem(),
                                        filter,
                                        getAccountFilter());
        } else if(formatIdx==1) {
          main.exportAllAccountsIntoTD(rootAccount, f, filter,
                                        getAccountFilter());
        } else if(formatIdx==2) {
          main.exportFile(rootAccount, f, 1, filter);
        } else if(formatIdx==3) {
          // The Pelnovia formats write the whole root account and take neither the date filter nor
          // the account filter.
          DataWriter md2008Writer =
            new MDV7DataWriter(new BufferedOutputStream(new FileOutputStream(f)));
          md2008Writer.writeAccounts(rootAccount, new ExportStatusMonitor(mdGUI));
        } else if(formatIdx==4) {
          DataWriter md2010Writer =
            new MDV8DataWriter(new BufferedOutputStream(new FileOutputStream(f)));
          md2010Writer.writeAccounts(rootAccount, new ExportStatusMonitor(mdGUI));
        }

      } catch(Exception e) {
        // Any failure in any format is shown to the user and logged with its stack trace; the
        // dialog still closes afterwards.
        mdGUI.showErrorMessage(mdGUI.getStr("qif_export_error")+": "+e.getMessage());
        System.err.println("Export error: "+e);
        e.printStackTrace(System.err);
      }

      goAwayNow();
		}

  }

  public void buttonPressed(int buttonNum) {
    // Button 0 runs the export and button 2 closes the dialog; any other button number is ignored.
    if(buttonNum==0) {
      doExport();
    } else if(buttonNum==2) {
      goAwayNow();
    }
  }
    
  /**
   * Forwards the writer's progress text and percentage to the UI status display. Both values are
   * cached so that each update sends the pair together.
   */
  private class ExportStatusMonitor implements StatusMonitor {

    private final PelnoviaUI _mdUI;
    private String _text;
    /**
     * Starts just above zero rather than at zero, so the status display receives a non-zero
     * progress value from the first update.
     */
    private double _percent = 0.001;

    ExportStatusMonitor(PelnoviaUI mdUI) {
      _mdUI = mdUI;
      _text = (_mdUI!=null) ? _mdUI.getStr("exporting_file") : "";
      // Called here so the "exporting" status appears before the writer reports any progress.
      update();
    }

    @Override
    public void setPercentComplete(float percentComplete) {
      _percent = percentComplete;
      update();
    }

    @Override
    public void setStatus(String descriptiveText) {
      _text = descriptiveText;
      update();
    }

    private void update() {
      if (_mdUI!=null) { _mdUI.setStatus(_text,_percent); }
    }

  }
}
