/*
 * Lists backup archives of the current book, newest first, so the user can choose one to restore.
 * At construction it scans the configured backup folder for files whose names end in the archive
 * extension and contain the book's name. Each match is wrapped with its name and formatted
 * modification time, and shown by a two-line renderer. The restore button is enabled only while a
 * row is selected; pressing it records the choice and closes the dialog, while cancel closes
 * without recording one. Callers can check backupsExist first and read the choice afterwards
 * through getSelectedFile, which yields null when nothing was chosen.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that lets the user pick a backup archive of the current account
 * book to restore from.
 */
public class RestoreBackupWindow extends SecondaryDialog {
    private MDAction cancel, ok;
    /**
     * Set only by the ok action and cleared in isNowVisible, so each showing starts with no
     * choice.
     */
    private BackupFileInfo selectedInfo = null;
    /**
     * Filled and sorted once in the constructor; the folder is not rescanned while the dialog
     * lives.
     */
    private ArrayList<BackupFileInfo> files = new ArrayList<BackupFileInfo>();
    private JList fileList;
    /**
     * Default-locale date and time format used for each row's second line.
     */
    private DateFormat dateFmt = DateFormat.getDateTimeInstance();
    private AccountBook accountBook;

    public RestoreBackupWindow(PelnoviaGUI mdGUI, AccountBook book) {
        super(mdGUI, null, mdGUI.getStr("r_b_title"), true);

        accountBook = book;
        for(File f : getArchiveFiles()) {
            files.add(new BackupFileInfo(f));
        }
        // Uses BackupFileInfo.compareTo, which puts the most recently modified archive first.
        Collections.sort(files);

        // set up panel
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(16, 16, 10, 16));

        fileList = new JList();
        // The list is given an array copy of the sorted entries.
        fileList.setListData(files.toArray());
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                updateRestoreAction();
            }
        });
        fileList.setCellRenderer(new RestoreOptionRenderer());

        // set up the cancel and ok actions
        cancel = new MDAction(mdGUI, "cancel_txn") {
            public void actionPerformed(ActionEvent evt) {
                goAwayNow();
            }
        };

        ok = new MDAction(mdGUI, "restore_button") {
            public void actionPerformed(ActionEvent evt) {
                // Non-null here, because updateRestoreAction enables ok only while a row is
                // selected.
                selectedInfo = (BackupFileInfo)fileList.getSelectedValue();
                goAway();
            }
        };

        // set up the button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(new JButton(cancel), GridC.getc(0, 0));
        buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(1, 0).wx(1.0f));
        buttonPanel.add(new JButton(ok), GridC.getc(2, 0));

        // assemble the overall panel
        String restoreMsg = StringUtils.replaceAll(mdGUI.getStr("restore_message"), "{acct_set_name}", accountBook.getName());
        p.add(new JTextPanel(restoreMsg), GridC.getc(0, 0).fillx().insets(0, 0, 10, 0));
        p.add(new JScrollPane(fileList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());
        // A 200 pixel strut in the same cell as the scroll pane gives the list a minimum height.
        p.add(Box.createVerticalStrut(200), GridC.getc(0, 1));
        p.add(buttonPanel, GridC.getc(0, 2).fillx().insets(10, 0, 0, 0));
        getContentPane().add(p);

        // set up proper dialog state
        updateRestoreAction();

        // position the dialog
        AwtUtil.setupWindow(this, 4);
    }

    private List<File> getArchiveFiles() {
        FileFilter archiveFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // A plain substring test: a book named Home also matches archives whose names
                // contain Home Office.
                if(file.getName().endsWith(".moneydancearchive") && file.getName().contains(accountBook.getName())) {
                    return true;
                }
                return false;
            }
        };

        // Reads the backup.location setting, falling back to the default backup folder's path.
        File backupDir = new File(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));

        ArrayList<File> files = new ArrayList<File>();
        File[] fileList = backupDir.listFiles(archiveFileFilter);
        // listFiles returns null when the folder does not exist or cannot be read; that case gives
        // an empty list.
        if(fileList != null) {
            for(File f : fileList) {
                files.add(f);
            }
        }

        return files;
    }

    public void isNowVisible() {
        super.isNowVisible();
        // Clears any choice left from an earlier showing.
        selectedInfo = null;
    }

    /**
     * Update restore action properties to reflect the current selection
     * visual state of the dialog.
     */
    private void updateRestoreAction() {
        Object selItem = fileList.getSelectedValue();
        ok.setEnabled(selItem != null);
    }

    public boolean backupsExist() {
        return !files.isEmpty();
    }

    /**
     * Keeps the file with its display name and formatted date, both computed once at construction.
     */
    class BackupFileInfo implements Comparable<BackupFileInfo> {
        File file;
        private String dateStr;
        private String descStr;

        BackupFileInfo(File f) {
            this.file = f;
            this.dateStr = dateFmt.format(new Date(f.lastModified()));
            this.descStr = f.getName();
        }

        @Override
        public int compareTo(BackupFileInfo backupFileInfo) {
            // The sign of the other file's time minus this one's sets the order: other at 2000 and
            // this at 1000 gives 1000, so this sorts after the newer file. Mapping to -1, 0 or 1
            // avoids narrowing the long difference to an int.
            long val = backupFileInfo.file.lastModified() - this.file.lastModified();
            if(val < 0) return -1;
            else if(val > 0) return 1;
            else return 0;
        }
    }

    /**
     * Returns the file chosen with the restore action, or null if the dialog was cancelled.
     */
    public File getSelectedFile() {
        // Reads the field once, so the null check and the return use the same value.
        BackupFileInfo info = selectedInfo;
        if(info == null) {
            return null;
        }
        return info.file;
    }

    private class RestoreOptionRenderer extends JPanel implements ListCellRenderer {
        private JLabel mainLabel;
        private JLabel secondaryLabel;

        RestoreOptionRenderer() {
            super(new GridBagLayout());
            // A single space gives the labels a text height before any row is rendered.
            mainLabel = new JLabel(" ");
            Font mainFont = mainLabel.getFont();
            mainLabel.setFont(mainFont.deriveFont(Font.BOLD));

            secondaryLabel = new JLabel(" ");
            // The date line uses a plain font one point smaller than the bold name line.
            secondaryLabel.setFont(mainFont.deriveFont(Font.PLAIN, mainFont.getSize2D() - 1.0f));

            add(mainLabel, GridC.getc(0, 0).wx(1.0f).fillboth().insets(2, 6, 2, 6));
            add(secondaryLabel, GridC.getc(0, 1).wx(1.0f).fillboth().insets(0, 10, 2, 6));
        }

        /**
         * @see ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent(JList jList, Object o, int i, boolean selected, boolean hasFocus) {
            // Values that are not backup entries are shown with a "??" prefix and an empty second
            // line.
            if(!(o instanceof BackupFileInfo)) {
                mainLabel.setText("??" + o);
                secondaryLabel.setText("");
                return this;
            }
            BackupFileInfo info = (BackupFileInfo)o;
            mainLabel.setText(info.descStr);
            secondaryLabel.setText(info.dateStr);
            MDColors colors = mdGUI.getColors();
            if(selected) {
            	// A selected row gets a different background depending on whether the list has
            	// focus.
            	setBackground(hasFocus ? colors.registerSelectedBG : colors.registerUnfocusedSelectedBG);
                mainLabel.setForeground(colors.registerSelectedFG);
                secondaryLabel.setForeground(colors.registerSelectedFG);
            } else {
            	setBackground(colors.defaultBackground);
            	mainLabel.setForeground(colors.defaultTextForeground);
            	secondaryLabel.setForeground(colors.secondaryTextFG);
            }
            return this;
        }
    }

}
