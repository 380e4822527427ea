/*
 * A getting-started frame that offers to create a new file, create one from an import, import
 * Quicken data bundles (Mac only) or open a known account book. The constructor builds one
 * gradient-painted GridBag panel row by row, using a running y counter, and wires each button to
 * an MDAction that calls into mdGUI. Closing the window exits the application unless
 * closingNormally is set. The window hides itself when a MainFrame is added, setting
 * closingNormally around that hide. QEM choices are QEMImportFile entries, and an entry with a
 * null file makes importFromQEM ask for a bundle with a FileDialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.AccountBookModel;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** The File window that is displayed on startup */

public class StartupWindow extends JFrame {
  private PelnoviaGUI mdGUI;
  /**
   * paintComponent reads these fields at paint time, so the source colours assigned later in the
   * constructor take effect.
   */
  private Color color1 = new Color(0x80a877);
  private Color color2 = new Color(0x80a877).brighter();
  private boolean closingNormally = false;
  private MDAction newFileAction, importFileAction, importQEMAction;
  private JTextPanel newFileExplanation;
  private JTextPanel newFileFromImportExplanation;
  private JTextPanel newFileFromQEMExplanation;
  private JComboBox qemFileChoice;
  /**
   * Used by the anonymous listeners to reach this frame.
   */
  private StartupWindow thisWindow;

  public StartupWindow(PelnoviaGUI gui) {
    super(gui.getStr("getting_started_win_title"));
    mdGUI = gui;
    thisWindow = this;

    AppSource source = mdGUI.getMain().getSourceInformation();

    JPanel p = new JPanel(new GridBagLayout()) {
      // Fills a diagonal gradient from color1 at top-left to color2 at bottom-right, then paints
      // the children; the panel is set non-opaque later, so super does not paint a background over
      // the gradient.
      public void paintComponent(Graphics g) {
        Graphics2D g2=(Graphics2D)g;
        GradientPaint titleGradient=new GradientPaint(0,0,color1,
            getWidth(),getHeight(),color2);
        g2.setPaint(titleGradient);
        g2.fillRect(0,0,getWidth(),getHeight());
        super.paintComponent(g);
      }
    };
    p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    ArrayList<QEMImportFile> qemList = new ArrayList<QEMImportFile>();
    // this code should operate only for the Mac
    if (PelnoviaGUI.isMac) {
      try {
        File docsFolder = new File(System.getProperty("user.home"), "Documents");
        // Keeps only directories whose names end in .quickendata, ignoring case. If the folder is
        // missing, list returns null, and the loop's exception lands in the catch below.
        String[] qemFiles = docsFolder.list(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".quickendata") &&
                new File(dir, name).isDirectory();
          }
        });
        for (String qemFileName : qemFiles) {
          qemList.add(new QEMImportFile(new File(docsFolder, qemFileName)));
        }
      } catch (Exception e) {
        System.err.println("Error trying to locate QEM files:"+e);
        e.printStackTrace(System.err);
      }
      // The null entry is appended on Mac even when the scan fails, so the combo is empty only on
      // other platforms, which disables the QEM action.
      qemList.add(new QEMImportFile(null));
    }
    qemFileChoice = new JComboBox(qemList.toArray());

    newFileAction = MDAction.makeKeyedAction(mdGUI, "create_new_file",
        "create_new_file", new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
                mdGUI.newFile(AwtUtil.getFrame(thisWindow));
          }
    });
    importFileAction = MDAction.makeKeyedAction(mdGUI, "new_file_from_import",
        "new_file_from_import", new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            mdGUI.importFile(AwtUtil.getFrame(thisWindow));
          }
    });

    importQEMAction = MDAction.makeKeyedAction(mdGUI, "import_from_qem",
        "import_from_qem", new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            importFromQEM((QEMImportFile) qemFileChoice.getSelectedItem());
          }
    });
    if (qemFileChoice.getItemCount() <= 0)
      importQEMAction.setEnabled(false);

    newFileExplanation = new JTextPanel(" ");
    newFileFromImportExplanation = new JTextPanel(" ");
    newFileFromQEMExplanation = new JTextPanel(" ");

    color1 = new Color(source.getStartPageColor());
    color2 = color1.brighter();
    
    // create the layout
    int y = 0;
    p.setBorder( new EmptyBorder( 0, 0, 20, 20 ) );
    JLabel headerImg = new JLabel(mdGUI.getIcon(mdGUI.getMain().getSourceInformation().getStartPageGraphicResource()));
    headerImg.setHorizontalAlignment(JLabel.LEFT);
    // The header image spans all five columns.
    p.add(headerImg, GridC.getc(0, y++).colspan(5).fillx().northWest());

    p.add(Box.createVerticalStrut(24), GridC.getc(0, y++).filly());

    // row of buttons and text
    p.add(new JButton(newFileAction),
          GridC.getc(1, y).fillx().northEast().insets(0, 36, 0, 0));
    // Column 2 is a fixed 16-pixel gap between the buttons and their explanation text.
    p.add(Box.createHorizontalStrut(16), GridC.getc(2, y));
    p.add(newFileExplanation, GridC.getc(3, y++).fillboth());

    p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));

    p.add(new JButton(importFileAction),
        GridC.getc(1, y).fillx().northEast().insets(0, 36, 0, 0));
    p.add(newFileFromImportExplanation, GridC.getc(3, y++).fillboth());
    
    p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));

    // The QEM rows, including the bundle chooser below the explanation, appear only when the
    // action is enabled, i.e. on Mac.
    if (importQEMAction.isEnabled()) {
    p.add(new JButton(importQEMAction),
        GridC.getc(1, y).fillx().northEast().insets(0, 36, 0, 0));
    p.add(newFileFromQEMExplanation, GridC.getc(3, y++).fillboth());
    p.add(Box.createVerticalStrut(10), GridC.getc(0, y++));
      p.add(qemFileChoice, GridC.getc(3, y++).west());

    p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));
    }

    // Add open existing book
    if (AccountBookModel.getAccountBooksCount() > 0) {
      // Shown only when at least one account book is known.
      final JList bookList = new JList(AccountBookModel.getAccountBooks().toArray());
      bookList.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {

          if (e.getClickCount() == 2) {
            bookList.locationToIndex(e.getPoint());
            // Opens the list's selected value, which the first click of the double-click sets.
            AccountBook book = (AccountBook) bookList.getSelectedValue();
            // open the action
            File bookFile = new File(book.getLocation());
            new OpenFileAction(bookFile, mdGUI).execute();
          }
        }
      });
      JTextPanel panel = new JTextPanel(mdGUI.getStr("open_existing_book"));
      p.add(bookList, GridC.getc(1, y).fillx().northEast().insets(0,36,0,0));
      p.add(panel, GridC.getc(3, y++).fillboth());

      p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));
    }

    // Keeps the explanation column at least 300 pixels wide.
    p.add(Box.createHorizontalStrut(300), GridC.getc(3, y++));

    // a vertical filler
    p.add(Box.createVerticalStrut(24), GridC.getc(4, y++).wxy(1,1));

    p.setOpaque(false);
    getContentPane().add(p);
    newFileExplanation.setOpaque(false);
    newFileFromImportExplanation.setOpaque(false);
    newFileFromQEMExplanation.setOpaque(false);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // A user close exits the whole application unless the hide below is in progress.
        if (!closingNormally)
          thisWindow.mdGUI.exit();
      }
    });

    // hide ourselves when a MainFrame gets added
    mdGUI.addWindowListener(new MDWindowListener() {
      public void windowRemoved(SecondaryWindow win) { }
      public void windowAdded(SecondaryWindow win) {
        // Only a MainFrame being added hides this window; other secondary windows leave it shown.
        if (win instanceof MainFrame) {
          closingNormally = true;
          thisWindow.setVisible(false);
          closingNormally = false;
        }
      }
    });

    // Fills the explanation texts, which were created holding a single space.
    preferencesUpdated();

    AwtUtil.setupWindow(this, 4);
  }


  private void importFromQEM(QEMImportFile selectedItem) {
    UserPreferences prefs = mdGUI.getPreferences();
    File f = selectedItem.qemFile;

    // OK now let's present the file dialog for the user

    if (f == null) {
      // Reached for the null "choose file" entry: the dialog lists only names ending in
      // .quickendata.
      String winTitle = mdGUI.getStr("choose_file") + " (QIF/OFC/OFX/QFX)";
      FileDialog fwin = new FileDialog(thisWindow, winTitle, FileDialog.LOAD);
      fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name != null && name.toLowerCase().endsWith(".quickendata");
        }
      });

      // The start folder comes from gen.import_dir, else gen.data_dir, else the user's home.
      String defaultDir = prefs.getSetting("gen.import_dir",
          prefs.getSetting("gen.data_dir",
          System.getProperty("user.home", null)));
      if (defaultDir != null) fwin.setDirectory(defaultDir);

      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      // A cancelled dialog returns with the preferences left unchanged.
      if (fileName == null || dirName == null) return;
      f = new File(dirName, fileName);
    }

    // Remembers the bundle's parent folder as the data directory for later dialogs.
    prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());

    // create a new file from the QEM data
    RootAccount newFile = Qem2MdConvert.importQEMData(mdGUI, f);
    // The converted data becomes the application's current account.
    mdGUI.getMain().setCurrentAccount(newFile);
  }

  public void preferencesUpdated() {
    this.newFileExplanation.setText(this.mdGUI.getStr("create_new_file_expl"));
    this.newFileFromImportExplanation.setText(this.mdGUI.getStr("new_file_from_import_expl"));
    this.newFileFromQEMExplanation.setText(this.mdGUI.getStr("import_from_qem_expl"));
    validate();
  }

  /**
   * Combo item whose text is the bundle's name, or the "choose file" string for the null entry.
   */
  private class QEMImportFile {
    File qemFile;
    QEMImportFile(File f) { qemFile = f; }
    public String toString() {
      return (qemFile!=null) ? qemFile.getName() : mdGUI.getStr("choose_file");
    }
  }
}
