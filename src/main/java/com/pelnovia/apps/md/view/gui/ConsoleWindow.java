/*
 * Shows the application's log file in a read-only text pane and follows it as it grows. A daemon
 * reader thread polls the file about once a second, appends new text to the pane's document and
 * advances a byte offset. If the file is missing it waits, and if it becomes shorter than that
 * offset it is reopened and read again from the start. showConsoleWindow keeps one shared window,
 * and showing or hiding it switches debug output on or off.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/** 
 * A seperate window to track console messages
 *
 */
public class ConsoleWindow extends SecondaryFrame {

  private static ConsoleWindow sharedInstance;
  private static final Object singletonLock = new Object();

  private JTextPane logField;
  private JScrollPane logScroll;
  private Document doc;

  private File logFile;
  private InputStreamReader file;
  /**
   * Count of UTF-8 bytes of the log already shown, used to skip past them when the file is
   * reopened.
   */
  private long logPosition = 0;


  ConsoleWindow(PelnoviaGUI mdGUI) {
    // Without an explicit file, the window follows the main log file.
    this(mdGUI, mdGUI.getMain().getLogFile());
  }

  ConsoleWindow(PelnoviaGUI mdGUI, File logFile) {
    super(mdGUI, mdGUI.getStr("console_window_title"));
    this.logFile = logFile;
    logField = new JTextPane();
    logField.setContentType("text/plain");
    logField.setEditable(false);
    doc = logField.getDocument();
    logScroll = new JScrollPane(logField);

    JPanel p = new JPanel(new GridBagLayout());
    p.add(logScroll, GridC.getc(0,0).wxy(1,1).colspan(5).fillboth());
    p.add(Box.createVerticalStrut(200), GridC.getc(1,0));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "copy_to_clipboard", "copy_to_clipboard", null) {
      public void actionPerformed(ActionEvent evt) {
        StringSelection ss = new StringSelection(logField.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
      }
    }), GridC.getc(0,1));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "clear", "clear", null) {
      public void actionPerformed(ActionEvent evt) {
        try {
          // Clearing only empties the pane; the offset is kept, so earlier text is not read again
          // and new lines keep appending.
          doc.remove(0, doc.getLength());
        } catch (Throwable t) {
          // do nothing
        }
      }
    }), GridC.getc(1,1));
    p.add(Box.createHorizontalStrut(200), GridC.getc(4,1).wx(1));

    setContentPane(p);
    pack();

    // Started from the constructor; as a daemon thread it does not keep the JVM running on exit.
    Thread readerThread = new Thread(new LogReader());
    readerThread.setDaemon(true);
    readerThread.setPriority(Thread.MIN_PRIORITY);
    readerThread.start();
  }

  public void setVisible(boolean vis) {
    // Showing the console turns on OFX debug messages and the pelnovia.debug property; hiding it
    // turns both off.
    OFXConnection.DEBUG_MESSAGES = vis;
    if (vis)
      System.setProperty("pelnovia.debug", "true");
    else
      System.clearProperty("pelnovia.debug");
    super.setVisible(vis);
  }

  public boolean goingAway() {
    // Saves window settings under the same "console" key that showConsoleWindow passes to
    // adjustWindow.
    mdGUI.storeWindowSettings(this, "console");
    return super.goingAway();
  }

  public static final void showConsoleWindow(PelnoviaGUI mdGUI) {
    // The lock makes concurrent calls create at most one window; later calls only show the
    // existing one again.
    synchronized(singletonLock) {
      if (sharedInstance!=null) {
        sharedInstance.setVisible(true);
        return;
      }
      sharedInstance = new ConsoleWindow(mdGUI);
      mdGUI.adjustWindow(sharedInstance, null, new Dimension(600, 450), "console", new Dimension(1000, 1000));
      sharedInstance.setVisible(true);
    }
  }

  private class LogReader implements Runnable {
    public void run() {
      char buf[] = new char[2048];
      while (true) {
        // grab the file if not done
        if (file == null) {
          try {
            // A missing log file is polled every five seconds rather than treated as an error.
            if (!logFile.exists()) {
              Thread.sleep(5000);
              continue;
            }
            FileInputStream fin = new FileInputStream(logFile);
            // A file shorter than the saved offset was truncated or replaced, so the pane is
            // cleared and reading starts from zero.
            if (logFile.length()<logPosition) {
              // old position no longer exists
              reset();
            }
            if (logPosition>0) {
              try {
                // Skipping by bytes matches logPosition being counted in UTF-8 bytes.
                fin.skip(logPosition);
              } catch (Exception e) {
                fin.close();
                throw e;
              }
            }
            file = new InputStreamReader(fin, "UTF8");
          } catch( Exception e ) {
            System.err.println( "Error loading log file: " + e );
            e.printStackTrace( System.err );
            try {
              Thread.sleep(2000);
            } catch (Throwable t) {
              // do nothing
            }
            continue;
          }
        }

        try {
          try {
            if (logFile.length()<logPosition) {
              // the file was truncated or replaced; reopen it so the position is checked again
              InputStreamReader old = file;
              file = null;
              old.close();
              continue;
            }
            int r = file.read(buf);
            // At end of file read returns -1 and nothing is added; the reader stays open, so text
            // written later is picked up on a following pass.
            if( r > 0 ) {
              String s = new String( buf, 0, r );
              addString( s );
              // Advancing by encoded length rather than char count keeps the offset in bytes:
              // reading "aé" adds 3, since é takes two bytes in UTF-8.
              logPosition += s.getBytes("UTF8").length;
            }
          } catch( Exception e )
          {
            System.err.println( "Error reading log file: " + e );
            e.printStackTrace( System.err );
          }
        } finally {
          // The one-second pause after every attempt, successful or not, sets the polling rate.
          try { Thread.sleep(1000); } catch (Throwable t) { }
        }
      }
    }
  }

  /**
   * Called from the reader thread; a bad insert position is only printed.
   */
  private void addString( String str ) {
    try {
      doc.insertString(doc.getLength(), str, null);
    } catch( BadLocationException ble ) {
      ble.printStackTrace();
    }
  }

  private void reset() {
    try {
      doc.remove(0, doc.getLength());
      logPosition = 0;
    } catch( Exception e ) {
      System.err.println( "unable to reset log reader: " + e );
    }
  }

}
