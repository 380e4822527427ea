/*
 * Imports a local OFC file. The user types a path, or picks one in a native file chooser limited
 * to names ending in .OFC, and the chooser remembers the folder in the gen.data_dir preference. OK
 * hands a stream of the file to an OFCConnection for processing. After every import attempt,
 * whether it succeeds or fails, the root account is marked modified. The dialog hides only on
 * success; after an error it stays open so the path can be corrected.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Serves as its own listener for both the choose-file button and the OK/Cancel panel, so all user
 * actions route back into this instance.
 */
public class ImportOFCWindow extends SecondaryDialog implements java.awt.event.ActionListener, OKButtonListener {
    private JTextField       fileNameField;
    private JButton          chooseFileButton;
    /**
     * Used only to send accountModified after each import attempt.
     */
    private RootAccount      rootAccount;

    public ImportOFCWindow(JFrame parentFrame, RootAccount rootAccount, PelnoviaGUI mdGUI) {
      super(mdGUI, parentFrame, mdGUI.getStr("import_ofc_header"));
      this.rootAccount = rootAccount;
      chooseFileButton = new JButton(mdGUI.getStr("choose_file"));
      fileNameField = new JTextField(25);

      GridBagLayout gridbag = new GridBagLayout();
      JPanel panel = new JPanel(gridbag);
      panel.setBorder(new EmptyBorder(10,10,10,10));
      getContentPane().add(panel);

      // The header uses row 0, the file row uses row 1 and the button panel uses row 2; each row's
      // last add post-increments the counter.
      int currentRow = 0;

      /** Display the header text */
      panel.add(new JLabel(mdGUI.getStr("import_ofc_header")+": ", JLabel.CENTER),
                    GridC.getc().xy(0,currentRow++).wx(1).colspan(3).fillx().insets(20,10,20,10));

      panel.add(new JLabel(mdGUI.getStr("from_file")+": ",JLabel.RIGHT), GridC.getc().xy(0,currentRow));
      // Only the text field gets horizontal weight, so it takes any extra width while the label
      // and button keep their preferred sizes.
      panel.add(fileNameField, GridC.getc().xy(1,currentRow).wx(1.0f).fillx());
      panel.add( chooseFileButton, GridC.getc().xy(2,currentRow++));

      /** Display the OK/Cancel buttons */
      panel.add(new OKButtonPanel(mdGUI, this,3), GridC.getc().xy(0,currentRow++).wx(1).colspan(3).fillx().insets(20,0,0,0));

      chooseFileButton.addActionListener(this);

      // A failure in pack is ignored; the preferred size is then padded by 20 each way, so 300x120
      // is passed on as 320x140.
      try { pack(); } catch(Exception e) {}
      Dimension prefSz = getPreferredSize();
      AwtUtil.setupWindow(this, prefSz.width+20, prefSz.height+20, parentFrame);

    }

    /** Open a file chooser to select the file to load */
    protected void chooseFileButtonPressed() {
      FileDialog fwin = new FileDialog(AwtUtil.getFrame(this), mdGUI.getStr("choose_file"), FileDialog.LOAD);
      // The name is upper-cased and trimmed before the check, so "a.ofc" and "b.OFC " both pass.
      fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name==null) return false;
          return name.toUpperCase().trim().endsWith(".OFC");
        }
      });

      // Starts in the saved folder, falls back to user.home, and keeps the dialog's own default if
      // both are absent.
      String defaultDir = prefs.getSetting("gen.data_dir", System.getProperty("user.home", null));
      if (defaultDir!=null)
        fwin.setDirectory(defaultDir);

      // The load dialog blocks until the user chooses or cancels; on cancel getFile is null, so
      // neither the preference nor the field changes.
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if (fileName!=null && dirName!=null) {
        prefs.setSetting("gen.data_dir", dirName);
        fileNameField.setText(dirName+fileName);
      }

    }

    public void setFile(String newFile) { fileNameField.setText(newFile); }

    @Override
    public void goneAway() {
       super.goneAway();
    }


    /** Performs the import operation */
    private boolean doImport() {
       try {
          // Surrounding spaces in the field are ignored; an empty field names no existing file and
          // takes the error branch.
          File f = new File(fileNameField.getText().trim());
          if (!f.exists() || !f.canRead()) {
            // Returning here still runs the outer finally, so the modification notice goes out
            // even though nothing was read.
            mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file")+": "+fileNameField.getText());
            return false;
          }
          OFCConnection ofcConnection = new OFCConnection(mdGUI.getOnlineManager().getDefaultUIProxy());
          // The inner finally closes the stream whether or not processing throws; any exception
          // then reaches the outer catch.
          FileInputStream in = new FileInputStream(f);
          try {
            ofcConnection.processDownloadedOFC(in);
          } finally {
            in.close();
          }
       } catch (Exception e) {
          // The message appends the exception's toString, and a stack trace goes to stderr only
          // when Main.DEBUG is set.
          mdGUI.showErrorMessage(mdGUI.getStr("file_read_error")+": "+e);
          if (Main.DEBUG) { System.err.println("OFC Import error: "+e); e.printStackTrace(System.err); }
          return false;
       } finally {
          rootAccount.accountModified(rootAccount); // regardless of errors, we force a broadcast
       }
       // Reached only when processing finished without an exception.
       setVisible(false);
       return true;
    }


    /** Called when a button of the OK button panel is pressed (0: import, 2: cancel) */
    public void buttonPressed(int answerCode) {
      // The boolean from doImport is ignored because failures have already been reported; codes
      // other than 0 and 2 do nothing.
      if (answerCode==0) {
        doImport();
      } else if (answerCode==2) {
        goAwayNow();
      }
    }


    public void actionPerformed(ActionEvent evt) {
      // Events from any other source are ignored, so only the choose-file button opens the
      // chooser.
      if (evt.getSource()==chooseFileButton)
        chooseFileButtonPressed();
    }


}
