/*
 * A modal dialog that collects a cutoff date, an archive file path and two options, then archives
 * transactions through Main.archiveTxns. OK runs doArchive, which confirms overwriting an existing
 * file, closes the account details, dismisses the dialog and queues the archive on the event
 * thread with refresh suspended. The browse button only fills the path field.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ArchiveWindow extends SecondaryDialog implements ActionListener, OKButtonListener {
    private JTextField fileField;
    private JButton fileBrowseButton;
    private JDateField cutoffDateField;
    private JCheckBox keepTxnsCheckbox;
    private JCheckBox onlyClearedTxnsCheckbox;
    private RootAccount rootAccount;
    private PelnoviaGUI mdGUI;
    private boolean wasCancelled = true;
    /**
     * Set by doArchive and read later by the queued Runnable, after the dialog has been dismissed.
     */
    private File archiveFile;

    public ArchiveWindow(PelnoviaGUI mdGUI, RootAccount rootAccount, Frame parent) {
        super(mdGUI, parent, mdGUI.getStr("archive_txns"), true);
        this.rootAccount = rootAccount;
        this.mdGUI = mdGUI;

        cutoffDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
        // Default cutoff is the last day of the year two years back: run in year N, it gives the
        // last day of year N-2.
        Date dt = Util.lastDayInYear(Util.decrementYear(Util.decrementYear(new Date())));
        cutoffDateField.setDate(Util.stripTimeFromDate(dt));
        
        keepTxnsCheckbox = new JCheckBox(mdGUI.getStr("keep_old_txns"), true);
        onlyClearedTxnsCheckbox = new JCheckBox(mdGUI.getStr("archive_only_clrd"), true);

        fileField = new JTextField(mdGUI.getStr("default_archive_file"), 12);
        fileBrowseButton = new JButton(mdGUI.getStr("browse_files"));
        
        JPanel p = new JPanel(new GridBagLayout());
        int y = 0;
        // Labels sit in column 0 and fields span columns 1 and 2; y advances after the last cell
        // of each row.
        p.add(new JLabel(mdGUI.getStr("cutoff_date") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
        p.add(cutoffDateField, AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
        p.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
        p.add(new JLabel(mdGUI.getStr("archive_file") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
        p.add(fileField, AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, true));
        p.add(fileBrowseButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(new JLabel(" "), AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
        p.add(onlyClearedTxnsCheckbox, AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
        p.add(keepTxnsCheckbox, AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
        p.add(new JLabel(" "), AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
        // The OK/Cancel panel spans all three columns and reports its button through
        // buttonPressed.
        p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), AwtUtil.getConstraints(0, y++, 1, 0, 3, 1, true, true));
        
        p.setBorder(new EmptyBorder(15, 15, 15, 15));                         
        getContentPane().add(p);

        fileBrowseButton.addActionListener(this);
        AwtUtil.setupWindow(this, parent);
    }
    
    @Override
    public String getWindowName() {
        return mdGUI.getStr("archive_txns");
    }
    
    private void doArchive() {
        // check if file exists: if so, ask to overwrite
        try {
            // Any failure while checking the path is reported and leaves the dialog open;
            // declining the overwrite question also returns without archiving.
            archiveFile = new File(fileField.getText());
            if (archiveFile.exists()) {
                if (!mdGUI.askQuestion(mdGUI.getStr("file_exists_q"))) {
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            mdGUI.showErrorMessage(mdGUI.getStr("archive_error") + ": " + e);
            return;
        }
        // If the account details cannot be closed, archiving stops and the dialog stays open.
        if (!mdGUI.closeAccountDetails()) {
            return;
        }
        
        goAway();
        
        // Deferring the work lets the current event finish, so the dialog is gone before archiving
        // starts.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Main main = mdGUI.getMain();
                try {
                    mdGUI.setSuspendRefresh(true);
                    // The cutoff date is passed as milliseconds, together with the two checkbox
                    // flags.
                    main.archiveTxns(archiveFile, rootAccount, cutoffDateField.getDate().getTime(), onlyClearedTxnsCheckbox.isSelected(), keepTxnsCheckbox.isSelected());
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                    mdGUI.showErrorMessage(mdGUI.getStr("archive_error") + ": " + e);
                } finally {
                    // Refresh is resumed even when archiving fails, and the root account is then
                    // selected in both cases.
                    mdGUI.setSuspendRefresh(false);
                }
                mdGUI.selectAccount(rootAccount);
            }
        });
    }
    
    public void buttonPressed(int answerNum) {
        // OK archives and Cancel cancels. Any other answer leaves the dialog open.
        if (answerNum == OKButtonPanel.ANSWER_OK) {
            doArchive();
            
        } else if (answerNum == OKButtonPanel.ANSWER_CANCEL) {
            goAway();
        }
    }
    
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == fileBrowseButton) {
            // A null result means no file was chosen, so the current path is kept.
            File f = mdGUI.getFileToSave((Frame)getParent(), mdGUI.getStr("choose_archive_file_title"), fileField.getText(), false);
            if (f != null) {
                fileField.setText(f.getAbsolutePath());
            }
        }
    }
}
