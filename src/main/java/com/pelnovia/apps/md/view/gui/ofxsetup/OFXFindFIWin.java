package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class OFXFindFIWin extends JDialog implements OKButtonListener {
  // true if the sign-up was cancelled
  private boolean wasCancelled = true;

  // used for accessing Pelnovia resources
  private PelnoviaGUI mdGUI;

  // the OK/Cancel buttons
  private OKButtonPanel okButtonPanel;

  // displays title message
  private JLabel messageField;

  // user type-in for searches
  private JTextField searchBox;

  // model for the fi table
  private FITableModel fiTableModel, fullfiTableModel;

  // table listing the available financial institutions
  private JTable fiTable;
  private JScrollPane fiTableScroller;

  // the currently-selected FI definition
  private StreamTable selectedFi = null;

  // cached vector of available matches
  private StreamVector matches = null;

  /**
   * Creates a new window for choosing a financial institution.
   */
  public OFXFindFIWin(PelnoviaGUI mdGUI, Frame parent) {
    super(parent, mdGUI.getStr("dling_fi_list"), true);

    this.mdGUI = mdGUI;

    // create the contents panel
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(new EmptyBorder(20, 20, 20, 20));

    // set up our contents
    getContentPane().add(panel);

    // instantiate swing fields
    if (PelnoviaGUI.javaVersion >= 100500000 && PelnoviaGUI.isMac) {
      // on newer Mac systems use the native search field style
      searchBox = new JTextField("", 30);
      searchBox.putClientProperty("JTextField.variant", "search");
    } else {
      searchBox = new QuickSearchField(getBackground());
    }

    messageField = new JLabel(mdGUI.getStr("dling_fi_list"));

    fiTableModel = new FITableModel();
    fiTableModel.addColumn(mdGUI.getStr("olb_fitable_finame"));
    fullfiTableModel = new FITableModel();
    fullfiTableModel.addColumn(mdGUI.getStr("olb_fitable_finame"));
    fullfiTableModel.addColumn("fi_info");
    fiTable = new JTable(fiTableModel);
    fiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // connect the enter key of our table to the wizard button
    fiTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "okButtonPressed");

    // now layout the fields & labels
    panel.add(messageField, GridC.getc(0, 1).wx(1.0F).fillboth().colspan(3).insets(0, 0, 16, 0));
    panel.add(searchBox,   GridC.getc(0, 2).wx(1.0F).fillx().colspan(3));
    panel.add(fiTableScroller = new JScrollPane(fiTable),
                           GridC.getc(0, 3).wxy(1.0F, 1.0F).colspan(3).fillboth());
    panel.add(okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
                           GridC.getc(0, 4).wx(1.0F).colspan(3).fillboth());

    // update the state of the table when something changes in it
    fiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        itemSelected();
      }
    });

    AwtUtil.setupWindow(this, 490, 450, parent);

    // re-filter the list as the user types
    searchBox.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent evt) {
        sortTable();
      }

      @Override
      public void removeUpdate(DocumentEvent evt) {
        sortTable();
      }

      @Override
      public void insertUpdate(DocumentEvent evt) {
        sortTable();
      }
    });

    itemSelected();

  }

  /**
   * Defines our callback that is called when the we are made visible.
   */
  @Override
  public void setVisible(boolean vis) {
    if (vis && !isVisible()) {
      // when we first start up, we want to kick off a fi list request.
      // when that is done, we will modify this window to show additional
      // configuration options that may be necessary
      new Thread(new FIRetriever()).start();
    }
    super.setVisible(vis);
  }

  /**
   * Downloads the current list of service providers.
   */
  private class FIRetriever implements Runnable {
    @Override
    public void run() {
      doLookup();

      // process results back on the Swing thread
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setTitle(mdGUI.getStr("olb_new_connection"));

          itemSelected();
        }
      });

    }
  }


  /**
   * Called when an item is selected in the list.
   */
  private void itemSelected() {
    int selRow = fiTable.getSelectedRow();
    if (selRow >= 0) {
      this.okButtonPanel.getOKButton().setEnabled(true);
    } else {
      this.okButtonPanel.getOKButton().setEnabled(false);
    }
  }

  private void sortTable() {
    String matchText = searchBox.getText();
    if (matchText == null) {
      return;
    }
    matches = new StreamVector();

    while (fiTableModel.getRowCount() > 0) {
      fiTableModel.removeRow(0);
    }
    itemSelected();

    for (int i=0; i<fullfiTableModel.getRowCount(); i++) {
      String name = fullfiTableModel.getValueAt(i, 0).toString();
      if (name.toUpperCase().startsWith(matchText.toUpperCase())) {
        fiTableModel.addRow(new Object[] {name});
        matches.addElement((StreamTable) fullfiTableModel.getValueAt(i, 1));
      }
    }

    if (fiTableModel.getRowCount() > 0) {
      fiTable.getSelectionModel().setSelectionInterval(0, 0);
    }

    itemSelected();
  }

    /**
     * Reads the raw list, verifies its signature, and updates the list UI.
     */
    private void doLookup() {
      try {
        // we reinitialize this every time, because if the user reruns the lookup,
        // we want to reset it
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            matches = new StreamVector();

            while (fiTableModel.getRowCount() > 0) {
              fiTableModel.removeRow(0);
            }
            while (fullfiTableModel.getRowCount() > 0) {
              fullfiTableModel.removeRow(0);
            }
            itemSelected();
          }
        });

        String urlStr = Main.DEBUG ? "http://updates.example/synch/app/debug/fi2004.dict" :
                                     "http://updates.example/synch/app/fi2004.dict";
        String sigURLStr = Main.DEBUG ? "http://updates.example/synch/app/debug/fi2004.sig" :
                                     "http://updates.example/synch/app/fi2004.sig";

        // read the signature file first
        StreamTable sigInfo = new StreamTable();
        URLConnection sigConn = new URL(sigURLStr).openConnection();
        InputStream sigInfoIn = sigConn.getInputStream();
        try {
          sigInfo.readFrom(sigInfoIn);
        } finally {
          sigInfoIn.close();
        }

        // set up the digest stream
        MessageDigest digest = null;
        String digestType = sigInfo.getStr("digest_alg", "sha1");
        if (digestType.equals("sha1")) {
          digest = MessageDigest.getInstance("SHA-1");
        } else if (digestType.equals("md5")) {
          digest = MessageDigest.getInstance("MD5");
        } else {
          throw new Exception("Security error: Unknown digest type: " + digestType);
        }

        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();

        DigestInputStream digestIn = new DigestInputStream(conn.getInputStream(), digest);
        digestIn.on(true);
        StreamTable response = new StreamTable();
        try {
          response.readFrom(digestIn);

          // read the rest of the stream if anything is left
          while (digestIn.read() >= 0);
        } finally {
          digestIn.close();
        }

        // get the digest result
        byte [] digestBytes = digest.digest();

        // check it
        if (!MessageDigest.isEqual(digestBytes, StringUtils.decodeHex(sigInfo.getStr("digest_bytes", "")))) {
          throw new Exception("Security error: content check failed");
        }

        int keyVersion = sigInfo.getInt("key_version", 0);
        PublicKey pubKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+keyVersion+".dict");

        // now check the signature
        byte [] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
        Signature sig = Signature.getInstance(pubKey.getAlgorithm());
        sig.initVerify(pubKey);
        sig.update(digestBytes);
        if (!sig.verify(signatureBytes)) {
          throw new Exception("Security error: invalid signature");
        }

        SwingUtilities.invokeLater(new FIInfoDisplayer(response));

      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
        this.mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
      }
    }

  private class FIInfoDisplayer implements Runnable {
    private StreamTable response;

    FIInfoDisplayer(StreamTable aResponse) {
      response = aResponse;
    }

    @Override
    public void run() {
      String overrideMessage = response.getStr("override_msg", null);
      String ifNoneAvailableMessage = response.getStr("no_fis_msg", null);
      String infoMessage = response.getStr("extra_msg", null);

      if (overrideMessage != null) {
        // they have returned an override message, we should show it.
        messageField.setText(overrideMessage);
        messageField.setVisible(true);
        fiTableScroller.setVisible(false);
      } else {
        // look through the list of matches and see if anything is potentially
        // useful
        matches = (StreamVector)response.get("matches");
        int matchCount = 0;
        for (int i=0; matches != null && i<matches.size(); i++) {
          StreamTable match = (StreamTable) matches.elementAt(i);
          int minVersion = match.getInt("min_version", 0);
          int maxVersion = match.getInt("max_version", 99999999);
          if (825<minVersion || 825>maxVersion) {
            matches.removeElementAt(i);
            i--;
          } else {
            matchCount++;
            Object tempMatch = match.get("fi_name", "?");
            fiTableModel.addRow(new Object[] {tempMatch});
            fullfiTableModel.addRow(new Object[] {tempMatch, match});
          }
        }
        if (fiTableModel.getRowCount()>0) {
          fiTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        itemSelected();

        if (matchCount == 0 && ifNoneAvailableMessage != null) {
          // if no matches were returned, we should display the message
          messageField.setText(ifNoneAvailableMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(false);
        } else if (infoMessage != null) {
          // also, if there's an informative message, we'll show that
          messageField.setText(infoMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(true);
        }

      }
    }
  }

  /**
   * Returns the selected fi.
   */
  public OnlineService getSelectedFI() {
    if (wasCancelled) {
      return null;
    }

    return new OnlineService(null, selectedFi);

  }

  /**
   * Called when the OK button has been pressed.
   */
  public void okButtonPressed() {
    if (matches != null) {
      int i = fiTable.getSelectedRow();
      if (i >= 0) {
        selectedFi = (StreamTable)matches.elementAt(i);
        wasCancelled = false;
      }
    }
    setVisible(false);
  }

  /**
   * When one of our buttons is clicked, we need to know if it was OK or Cancel
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      okButtonPressed();
    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      wasCancelled = true;
      setVisible(false);
    }
  }

  /**
   * Our table model that doesn't allow edits.
   */
  private class FITableModel extends DefaultTableModel {
    @Override
    public boolean isCellEditable(int row, int col) {
      return false;
    }
  }
}
