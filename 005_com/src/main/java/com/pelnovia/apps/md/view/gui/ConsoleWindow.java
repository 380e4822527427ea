/*
 * Shows the application log file in a read-only text area that keeps growing as the file grows,
 * with buttons to copy, clear and save the log. A daemon LogReader thread opens the file, skips to
 * the static logPosition, then polls every 250 ms, appending the decoded text and adding its UTF-8
 * size to bytesRead. Clearing the view, or finding the file shorter than logPosition, moves
 * logPosition to bytesRead, so a window opened later starts after that point. Showing the window
 * turns a set of static debug flags on, and hiding or closing it turns them off. showConsoleWindow
 * hands out one shared instance under singletonLock, goingAway drops it, and goneAway ends the
 * reader loop.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.tiksync.Syncer;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.MoneybotURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Window that shows the debugging console. Only one instance is shared, through showConsoleWindow.
 */
public class ConsoleWindow extends SecondaryFrame {

  /**
   * The one window handed out by showConsoleWindow; it is set and cleared only while singletonLock
   * is held.
   */
  private static ConsoleWindow sharedInstance = null;
  private static final Object singletonLock = new Object();

  private JTextArea logField;
  private JScrollPane logScroll;
  private Document doc;
  private File logFile;
  private InputStreamReader file;
  /**
   * Static, so it outlives each window: the byte offset in the log where the next opened reader
   * starts. Clear and reset both set it to bytesRead.
   */
  private static long logPosition = 0;
  /**
   * UTF-8 byte count measured from the start of the file, including any skipped prefix, so it can
   * be copied straight into logPosition as an absolute offset.
   */
  private long bytesRead = 0;
  /**
   * Volatile because the reader thread polls it while goneAway clears it from another thread; once
   * it is false the loop ends and the stream is closed.
   */
  private volatile boolean windowIsVisible = true;

  /**
   * Default constructor when no log file is provided.
   */
  ConsoleWindow(final PelnoviaGUI mdGUI) {
    // Reads the log file that Main reports.
    this(mdGUI, mdGUI.getMain().getLogFile());
  }

  /**
   * Constructor when a log file is provided.
   */
  ConsoleWindow(final PelnoviaGUI mdGUI, final File logFile) {
    super(mdGUI, mdGUI.getStr("console_window_title"));
    this.logFile = logFile;

    this.logField = new JTextArea();
    this.logField.setEditable(false);
    this.logField.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    this.doc = this.logField.getDocument();

    this.logScroll = new JScrollPane(this.logField);

    super.setUsesDataFile(false);

    final JPanel panel = new JPanel(new GridBagLayout());
    panel.add(this.logScroll, GridC.getc(0, 0).wxy(1.0f, 1.0f).colspan(5).fillboth());
    panel.add(Box.createVerticalStrut(200), GridC.getc(1, 0));
    // Copies only what the text area holds, which is the text read since the last clear.
    panel.add(this.makeButton(MDAction.make(mdGUI.strings().copy_to_clipboard).callback((evt) -> {
        StringSelection ss = new StringSelection(this.logField.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    })), GridC.getc(0, 1).insets(2, 12, 2, 4));
    panel.add(this.makeButton(MDAction.make(mdGUI.strings().clear).callback((evt) -> {
        // Moves the shared start offset past everything read so far, so windows opened later skip
        // the cleared text; the open stream keeps reading from where it is. Any failure to empty
        // the document is swallowed.
        logPosition = ConsoleWindow.this.bytesRead;
        try {
            doc.remove(0, doc.getLength());
        } catch (Throwable ignored) {
        }
    })), GridC.getc(1, 1).insets(2, 4, 2, 4));
    panel.add(this.makeButton(MDAction.make(mdGUI.strings().save).callback((evt) -> {
        // Offers a save dialog filtered to .txt and .log; the first settings key in the list is
        // the one stored below after a successful choice.
        FileDialog chooser = mdGUI.getFileChooser(this, mdGUI.strings().choose_file, FileDialog.SAVE, new PelnoviaGUI.FileExtensionFilter(Arrays.asList(".txt", ".log")), Arrays.asList("_save_console_dir", "gen.data_dir"));
        chooser.setVisible(true);
        final String fileName = chooser.getFile();
        final String dirName = chooser.getDirectory();
        // FileDialog gives null when the user cancels, and in that case nothing is saved.
        if (fileName == null || dirName == null) {
            return;
        }

        // Remembers the chosen folder under the same key passed to the chooser.
        prefs.setSetting("_save_console_dir", dirName);
        final Path copyTo = new File(dirName, fileName).toPath();

        try {
            // Copies the whole log file, including text cleared from the view, and overwrites an
            // existing target. Failures are reported to the user.
            Files.copy(logFile.toPath(), copyTo, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, String.valueOf(e), null, JOptionPane.ERROR_MESSAGE);
        }
    })), GridC.getc(2, 1).insets(2, 4, 2, 4));
    panel.add(Box.createHorizontalStrut(200), GridC.getc(4, 1).wx(1.0f));

    // set the content
    this.setContentPane(panel);
    this.pack();

    // Only windowOpened does any work: it dumps state info to System.err and moves the caret to
    // the end.
    this.addWindowListener(new WindowListener() {
        @Override
        public void windowOpened(final WindowEvent e) {
            ConsoleWindow.this.printStateInfo();
            ConsoleWindow.this.scrollToEnd();
        }

        @Override
        public void windowClosing(final WindowEvent e) {
        }

        @Override
        public void windowClosed(final WindowEvent e) {
        }

        @Override
        public void windowIconified(final WindowEvent e) {
        }

        @Override
        public void windowDeiconified(final WindowEvent e) {
        }

        @Override
        public void windowActivated(final WindowEvent e) {
        }

        @Override
        public void windowDeactivated(final WindowEvent e) {
        }
    });

    // A daemon thread at minimum priority never keeps the JVM alive; it stops once windowIsVisible
    // goes false.
    final Thread readerThread = new Thread(new LogReader());
    readerThread.setDaemon(true);
    readerThread.setPriority(Thread.MIN_PRIORITY);
    readerThread.start();
  }


  private class LogReader implements Runnable {
    public void run() {
      char[] buf = new char[2048];
      boolean firstRun = true;
      while (ConsoleWindow.this.windowIsVisible) {
        // if the file hasn't been opened then do so now
        if (ConsoleWindow.this.file == null) {
          try {
            // A missing log is not an error; it is checked again every 5 s.
            if (!logFile.exists()) {
              Thread.sleep(5000);
              continue;
            }
            final FileInputStream fin = new FileInputStream(logFile);
            // If the file is now shorter than the saved offset, skipping would land past its end.
            // reset clears the view and sets logPosition to bytesRead, which is 0 on a first open.
            // For example, an offset of 5000 against a 1200-byte file restarts reading at byte 0.
            if (logFile.length() < logPosition) {
              ConsoleWindow.this.reset();
            }
            // Skips the prefix that was already shown or cleared, and starts bytesRead there so
            // later clears still record an absolute offset.
            if (ConsoleWindow.logPosition > 0) {
              bytesRead = ConsoleWindow.logPosition;
              fin.skip(ConsoleWindow.logPosition);
            }
            // Decoding as UTF-8 matches how utf8Length turns characters back into bytes.
            ConsoleWindow.this.file = new InputStreamReader(fin, StandardCharsets.UTF_8);
          } catch (Exception e) {
            // Open failures leave file null, so the open is retried after 2 s.
            System.err.println("Error loading log file: " + e);
            e.printStackTrace(System.err);
            try {
              Thread.sleep(2000);
            } catch (Throwable t) {
              // std
            }
            continue;
          }
        }

        try {
          try {
            final int r = ConsoleWindow.this.file.read(buf);
            if (r > 0) {
              // Text that arrives after goneAway is dropped.
              if (ConsoleWindow.this.windowIsVisible) {
                ConsoleWindow.this.addString(new String(buf, 0, r));
                // Converts the chars back to a byte count so bytesRead keeps tracking a file
                // offset.
                ConsoleWindow.this.bytesRead += utf8Length(buf, r);
              }
            } else {
              // The first end-of-file means the backlog is fully loaded, so the caret is moved to
              // the end once, on the event thread; later idle reads do nothing.
              if (firstRun) {
                try {
                  final ConsoleWindow window = ConsoleWindow.this;
                  SwingUtilities.invokeAndWait(() -> window.scrollToEnd());
                } catch (java.lang.InterruptedException ie) {
                }
              }
              firstRun = false;
            }
          } catch (Exception e) {
            System.err.println("Error reading log file: " + e);
            e.printStackTrace(System.err);
          }
        } finally {
          try {
            // Sleeps 250 ms after every pass, whether it read data, hit end of file or failed, so
            // new lines appear within about a quarter second.
            Thread.sleep(250);
          } catch (Throwable t) {
            // std
          }
        }
      }
      // Runs once after the loop exits and closes the stream if one was opened.
      try {
        if (ConsoleWindow.this.file != null) {
          ConsoleWindow.this.file.close();
        }
      } catch (Exception e) {
        // std
      }
    }
  }


  /**
   * Estimates the UTF-8 size of count chars: 1 byte below 0x80, 2 below 0x800, otherwise 3. Each
   * surrogate counts 2, so a surrogate pair counts 4. For example, a, é and € give 1 + 2 + 3 = 6.
   */
  private static long utf8Length(final char[] chars, final int count) {
    long n = 0;
    for (int i = 0; i < count; i++) {
      final char c = chars[i];
      if (c < 0x80) {
        n += 1;
      } else if (c < 0x800 || Character.isSurrogate(c)) {
        n += 2;
      } else {
        n += 3;
      }
    }
    return n;
  }


  /**
   * With no book open it prints a notice; otherwise it builds a PlaidConnection for the current
   * book only to print its debugging info to System.err.
   */
  private void printStateInfo() {
    final AccountBook book = ConsoleWindow.this.mdGUI.getCurrentBook();
    if (book == null) {
      System.err.println("No file is currently open");
    } else {
      final PlaidConnection connection = new PlaidConnection(book, new DefaultOnlineUIProxy(mdGUI, book, null));
      connection.printDebuggingInfo(System.err);
    }
  }


  private void scrollToEnd() {
    // Putting the caret at the document length scrolls the text area to the last line.
    this.logField.setCaretPosition(this.logField.getDocument().getLength());
  }


  private JButton makeButton(final MDAction callback) {
    final JButton button = new JButton(callback);
    // A look-and-feel client property asking for rounded-rectangle buttons.
    button.putClientProperty("JButton.buttonType", "roundRect");
    return button;
  }


  private void toggleDebugFlags(boolean debug) {
    // Sets each listed static debug switch, and the pelnovia.debug system property, to the same
    // value.
    OFXConnection.DEBUG_MESSAGES = debug;
    System.setProperty("pelnovia.debug", debug ? "true" : "false");
    Main.DEBUG = debug;
    MoneybotURLStreamHandlerFactory.DEBUG = debug;
    OnlineTxnMerger.DEBUG = debug;
    Syncer.DEBUG = debug;
  }


  /**
   * Turns debugging on for all Tiksync things, for online/plaid banking, etc. while the
   * window is visible, and off when it is hidden.
   */
  @Override
  public void setVisible(final boolean vis) {
    // The flags are switched before the superclass shows or hides the window.
    this.toggleDebugFlags(vis);
    super.setVisible(vis);
  }

  public boolean goingAway() {
    // Saves the window geometry under "console", the same key adjustWindow uses when the window is
    // created.
    mdGUI.storeWindowSettings(this, "console");
    this.toggleDebugFlags(false);
    boolean result = super.goingAway();
    // The shared instance is dropped only when the superclass agrees to close and the instance is
    // still this window, so the next showConsoleWindow builds a new one.
    if (result) {
      synchronized (singletonLock) {
        if (ConsoleWindow.sharedInstance == this) {
          ConsoleWindow.sharedInstance = null;
        }
      }
    }
    return result;
  }

  public void goneAway() {
    // Ends the reader loop within about one poll interval.
    this.windowIsVisible = false;
    super.goneAway();
  }

  public static final void showConsoleWindow(PelnoviaGUI mdGUI) {
    // Holding the lock makes the check and the creation one step, so concurrent calls cannot build
    // two windows.
    synchronized (singletonLock) {
      if (ConsoleWindow.sharedInstance != null) {
        ConsoleWindow.sharedInstance.setVisible(true);
      } else {
        ConsoleWindow.sharedInstance = new ConsoleWindow(mdGUI);
        mdGUI.adjustWindow(
                ConsoleWindow.sharedInstance,
                null,
                new Dimension(600, 450),
                "console",
                new Dimension(1000, 1000));
        ConsoleWindow.sharedInstance.setVisible(true);
      }
    }
  }


  private void addString(final String str) {
    try {
      // Appends at the end of the document; a BadLocationException is only printed.
      this.doc.insertString(this.doc.getLength(), str, null);

    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }


  /**
   * Clears the view and moves the shared offset to what has been read; errors go to System.err
   * rather than being thrown.
   */
  private void reset() {
    try {
      this.doc.remove(0, this.doc.getLength());
      logPosition = this.bytesRead;
    } catch (Exception e) {
      System.err.println("unable to reset log reader: " + e);
    }
  }

}
