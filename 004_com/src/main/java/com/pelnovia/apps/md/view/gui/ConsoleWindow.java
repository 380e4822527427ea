/*
 * Shows the application's log file in a text area and keeps appending new text to it, as a single
 * shared window. A background LogReader polls the log file and appends what it reads to the
 * window's document. It counts the UTF-8 bytes consumed so that Clear and truncation handling can
 * record a byte offset to skip when the file is opened later. Showing or hiding the window turns
 * on or off debug output across the online banking and sync code. Popup actions copy or print
 * diagnostic information for the open book.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.tiksync.Syncer;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Window that displays the Pelnovia console and allows the user
 * toggle a property that turns on addition trace output to the console.
 */

public class ConsoleWindow
  extends SecondaryFrame
{
  /**
   * The single shared window, guarded by singletonLock; it is created and reused only through
   * showConsoleWindow.
   */
  private static ConsoleWindow sharedInstance = null;
  private static final Object singletonLock = new Object();

  private JTextArea logField;
  private JScrollPane logScroll;
  private Document doc;
  private File logFile;
  private JButton showMenuButton;

  private InputStreamReader file;
  /**
   * Byte offset in the log file to skip when the file is opened. It is static, so a window created
   * later skips text an earlier one cleared.
   */
  private static long logPosition = 0;
  /**
   * UTF-8 bytes consumed from the log file so far, starting from logPosition once the file is
   * opened.
   */
  private long bytesRead = 0;

  private MDAction copyLogAction;
  private MDAction clearLogAction;
  private MDAction copyMDPlusAction;
  private MDAction logMDPlusAction;
  private MDAction saveLogAction;

  /**
   * The reader loop runs only while this is true; goneAway clears it, so the thread ends and
   * closes the file.
   */
  private boolean windowIsVisible = true;

  ConsoleWindow(final PelnoviaGUI mdGUI) {
    this(mdGUI, mdGUI.getMain().getLogFile());
  }

  ConsoleWindow(final PelnoviaGUI mdGUI, final File logFile) {
    super(mdGUI, mdGUI.getStr("console_window_title"));
    this.logFile = logFile;

    MDStrings strings = mdGUI.getStrings();
    copyLogAction = MDAction.make(strings.copy_to_clipboard).callback(evt -> {
          StringSelection ss = new StringSelection(logField.getText());
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    });
    clearLogAction = MDAction.make(strings.clear).callback(evt -> {
      // Recording the current byte count lets a later opening of the file skip the cleared text,
      // not just the displayed copy.
      logPosition = bytesRead;
      try {doc.remove(0, doc.getLength()); } catch (Throwable t) {}
    });
    saveLogAction = MDAction.make(strings.save).callback(evt -> saveConsole());

    copyMDPlusAction = MDAction.make(strings.copy_mdplus_settings).callback(evt -> captureMDPlusInfo(InfoDestination.clipboard));
    logMDPlusAction = MDAction.make(strings.log_mdplus_settings).callback(evt -> captureMDPlusInfo(InfoDestination.stderr));

    final JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(copyLogAction);
    popupMenu.add(copyMDPlusAction);
    popupMenu.add(logMDPlusAction);
    // The popup opens just below the button, at a y offset equal to the button's height.
    MDAction showMenuAction = MDAction.make(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png")).callback(evt -> {
      Dimension menuButtonSize = showMenuButton.getSize();
      popupMenu.show(showMenuButton, 0, menuButtonSize.height);
    });
    showMenuButton = PelnoviaLAF.makePlainButton(showMenuAction);

    logField = new JTextArea();
    logField.setEditable(false);
    logField.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    logField.setFont(mdGUI.getFonts().code);
    doc = logField.getDocument();

    logScroll = new JScrollPane(logField);

    super.setUsesDataFile(false);

    JPanel p = new JPanel(new GridBagLayout());
    // Row 0 holds the log, spanning all five columns and taking all extra space. The strut in
    // column 1 keeps that row at least 200 pixels tall.
    p.add(logScroll, GridC.getc(0, 0).wxy(1, 1).colspan(5).fillboth());
    p.add(Box.createVerticalStrut(200), GridC.getc(1, 0));

    p.add(showMenuButton, GridC.getc(0, 1).insets(2, 12, 2, 4));
    // This weighted strut takes the spare width, pushing Clear and Save to the right edge of row
    // 1.
    p.add(Box.createHorizontalStrut(200), GridC.getc(1,1).wx(1));
    p.add(makeButton(clearLogAction), GridC.getc(2, 1).insets(2, 4, 2, 4));
    p.add(makeButton(saveLogAction), GridC.getc(3, 1).insets(2, 4, 2, 12));

    setContentPane(p);
    pack();

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        scrollToEnd();
      }
    });

    // A daemon thread does not keep the JVM running on exit, and minimum priority keeps polling
    // from competing with the UI.
    final Thread readerThread = new Thread(new LogReader());
    readerThread.setDaemon(true);
    readerThread.setPriority(Thread.MIN_PRIORITY);
    readerThread.start();
  }

  enum InfoDestination {
    stderr,
    clipboard;
  }

  private void captureMDPlusInfo(InfoDestination destination) {
    if (destination == InfoDestination.clipboard) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // For the clipboard, the text is built in memory as UTF-8 and decoded with the same charset,
      // so no characters change on the way.
      PrintStream printStream = new PrintStream(bout, true, StandardCharsets.UTF_8);
      writeMDPlusInfo(printStream);
      printStream.flush();
      StringSelection contents = new StringSelection(new String(bout.toByteArray(), StandardCharsets.UTF_8));
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
    } else if (destination == InfoDestination.stderr) {
      writeMDPlusInfo(System.err);
    }
  }

  private void writeMDPlusInfo(PrintStream out) {
    AccountBook book = mdGUI.getCurrentBook();
    // With no book open, only a message and a beep are produced.
    if(book == null) {
      out.println("No files open, so no MD+ debugging information is available");
      mdGUI.beep();
      return;
    }
    PlaidConnection connection = new PlaidConnection(book, new DefaultOnlineUIProxy(mdGUI, book, null));
    connection.printDebuggingInfo(out);
    OnlineAccountMapping mapper = new OnlineAccountMapping(book, null);
    mapper.dumpMappingInfo(out);
  }

  private void saveConsole() {
    String fileName, dirName;
    // The chooser is given the directory preference keys "_save_console_dir" then "gen.data_dir";
    // the key set below feeds the first one.
    java.awt.FileDialog chooser = mdGUI.getFileChooser(this,
            mdGUI.strings().choose_file, java.awt.FileDialog.SAVE,
            new PelnoviaGUI.FileExtensionFilter(Arrays.asList(".txt", ".log")),
            Arrays.asList("_save_console_dir", "gen.data_dir"));
    chooser.setVisible(true);
    fileName = chooser.getFile();
    dirName = chooser.getDirectory();
    // A null name or directory means the dialog was cancelled.
    if (fileName == null || dirName == null)
      return;

    // remember this directory for next time
    prefs.setSetting("_save_console_dir", dirName);

    Path copyTo = new File(dirName, fileName).toPath();
    try {
      // Copies the whole log file, including text removed from the view by Clear, and overwrites
      // an existing target.
      Files.copy(logFile.toPath(), copyTo, StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      JOptionPane.showMessageDialog(this, String.valueOf(e), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }

  private void scrollToEnd() {
    logField.setCaretPosition(logField.getDocument().getLength());
  }

  private JButton makeButton(MDAction callback) {
    JButton button = new JButton(callback);
    button.putClientProperty("JButton.buttonType", "roundRect");
    return button;

  }

  /**
   * One switch for every debug flag, so opening the console turns on extra tracing and closing it
   * turns it off.
   */
  private void toggleDebugFlags(boolean debug) {
    OFXConnection.DEBUG_MESSAGES = debug;
    System.setProperty("pelnovia.debug", (debug ? "true" : "false"));
    Main.DEBUG = debug;
    PlaidConnection.DEBUG = debug;
    OnlineTxnMerger.DEBUG = debug;
    Syncer.DEBUG = debug;
  }

  public void setVisible(boolean vis) {
    toggleDebugFlags(vis);
    super.setVisible(vis);
  }

  public boolean goingAway() {
    mdGUI.storeWindowSettings(this, "console");

    // make sure we turn off all extra debugging flags
    toggleDebugFlags(false);
    boolean result = super.goingAway();
    // Only a real shutdown releases the singleton. The identity check stops a window closing late
    // from clearing a newer instance.
    if(result) {
      // if super returns true, we've shut down for good
      synchronized (singletonLock) {
        if (sharedInstance == this) sharedInstance = null;
      }
    }
    return result;
  }

  public void goneAway() {
    windowIsVisible = false;
    super.goneAway();
  }

  public static final void showConsoleWindow(final PelnoviaGUI mdGUI) {
    synchronized(singletonLock) {
      if(sharedInstance != null) {
        // An existing window is shown again instead of building a second reader.
        sharedInstance.setVisible(true);
      } else {
        sharedInstance = new ConsoleWindow(mdGUI);
        // A new window is sized through adjustWindow with a 600x450 default under the "console"
        // settings key.
        mdGUI.adjustWindow(sharedInstance, null, new Dimension(600, 450), "console", new Dimension(1000, 1000));
        sharedInstance.setVisible(true);
      }
    }
  }

  private void addString(String str) {
    try {
      // Appending at getLength() keeps log text in file order at the end of the document.
      doc.insertString(doc.getLength(), str, null);
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }

  private class LogReader implements Runnable {
    public void run() {
      // Each read takes at most 2048 chars; the loop sleeps 250 ms between reads, so large logs
      // load in steps.
      char []buf = new char[2048];
      boolean firstRun = true;

      while(windowIsVisible) {
        if(file == null) {
          try {
            // A missing log file is checked again every 5 seconds instead of being treated as an
            // error.
            if(!logFile.exists()) {
              Thread.sleep(5000);
              continue;
            }
            FileInputStream fin = new FileInputStream(logFile);
            // If the file is now shorter than the saved offset, the display is emptied and
            // logPosition is set to bytesRead, which is still 0 here for a new window.
            if(logFile.length() < logPosition) {
              // the log has been truncated.  reset.
              reset();
            }
            if(logPosition > 0) {
              bytesRead = logPosition;
              // logPosition counts bytes, so it is skipped on the raw stream before the UTF-8
              // reader is wrapped around it.
              fin.skip(logPosition);
            }
            file = new InputStreamReader(fin, StandardCharsets.UTF_8);
          } catch(Exception e) {
            System.err.println("Error loading log file: " + e);
            e.printStackTrace(System.err);
            try { Thread.sleep(2000); } catch (Throwable t) {}
            continue;
          }
        }
        try {
          int r = file.read(buf);
          if(r>0) {
            if(windowIsVisible) {
              addString(new String(buf, 0, r));
              // Bytes are counted from the decoded chars because the reader returns chars, while
              // skip needs a byte offset.
              bytesRead += utf8Length(buf, r);
            }
          } else {
            // The first read that returns nothing marks the end of the existing text, so the view
            // scrolls to the bottom once, on the event thread.
            if (firstRun) {
              try {
                SwingUtilities.invokeAndWait(ConsoleWindow.this::scrollToEnd);
              } catch (InterruptedException e) {}
            }
            firstRun = false;
          }
        } catch(Exception e) {
          System.err.println("Error reading log file: " + e);
          e.printStackTrace(System.err);
        } finally {
          // Sleeping in finally paces every pass, including passes that failed.
          try { Thread.sleep(250); } catch (Throwable t) {}
        }
      }
      if(file != null) {
        try { file.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Re-encodes the char count to UTF-8 byte length: chars below 0x80 are 1 byte, below 0x800 are
   * 2, and others are 3. Each half of a surrogate pair counts 2, so the pair totals 4; for example
   * "aé€" gives 1+2+3 = 6.
   */
  private static long utf8Length(char[] buf, int len) {
    long n = 0;
    for (int i = 0; i < len; i++) {
      char c = buf[i];
      if (c < 0x80) n += 1;
      else if (c < 0x800 || Character.isSurrogate(c)) n += 2;
      else n += 3;
    }
    return n;
  }

  /**
   * Empties the display and sets logPosition to the bytes read so far; a failure is only reported
   * on stderr.
   */
  private void reset() {
    try {
      doc.remove(0, doc.getLength());
      logPosition = bytesRead;
    } catch(Exception e) {
      System.err.println("unable to reset log reader: "+e);
    }
  };

}
