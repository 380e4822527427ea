/*
 * Receives launch parameters from the install4j launcher on Windows, splits them into file paths
 * and routes each one by extension. Document files are opened on the Swing event thread, and
 * import files are shown through an import-prompt URL. Until the application reports itself
 * initialized, each matching file is handed to setInitialFile instead. The listener is registered
 * in the constructor, before init supplies mainApp, so a notification arriving before then is
 * dropped.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.install4j.api.launcher.StartupNotification;
import com.pelnovia.apps.md.controller.URLUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class WinHelper extends PlatformHelper implements  StartupNotification.Listener {

  private boolean initialized = false;
  private String SYNCLOCK = "WinHelper";
  
  public WinHelper() {
    StartupNotification.registerStartupListener(this);
  }
  
  public void initHelper() {
    
  }
  
  public boolean isSandboxed() {
    return false;
  }

  /**
   * Splits on double quotes only, not on spaces, and text between quoted sections becomes its own
   * argument. For example, "C:\a.md" "D:\b.qif" yields C:\a.md, a single space, and D:\b.qif. A
   * backslash keeps the character after it, a backslash before a quote emits just the quote
   * without ending the section, and a lone trailing backslash is dropped.
   */
  private static final String[] parseArgs(String cmdline) {
    Vector args = new Vector();
    StringBuffer arg = new StringBuffer(cmdline.length());
    int len = cmdline.length();
    boolean readingQuotedFile = false;
    for(int i=0; i<len; i++) {
      char ch = cmdline.charAt(i);
      switch(ch) {
      case '\\':
        // take next character as a literal
        if(++i<len) {
          char ch2 = cmdline.charAt(i);
          // don't write out backslashes that are followed by quotes
          if(ch2 == '"') {
            arg.append(ch2);
          } else {
            arg.append(ch);
            arg.append(ch2);
          }
        }
        continue;
      case '"':
        if(readingQuotedFile) {
          // we hit end of quoted input
          args.addElement(arg.toString());
          arg.setLength(0);
          readingQuotedFile = false;
        } else {
          // we're starting a quoted section
          if(arg.length()>0) {
            args.addElement(arg.toString());
            arg.setLength(0);
          }
          readingQuotedFile = true;
        }
        continue;
      }
      arg.append(ch);
    }
    if(arg.length()>0) {
      args.addElement(arg.toString());
    }
    
    String[] results = new String[args.size()];
    args.copyInto(results);
    return results;
  }
  
  public void startupPerformed(String parameters) {
    if(mainApp==null) {
      return;
    }
    // called through install4j's startup notification with the launch parameters;
    // data files are opened, importable files are offered for import
    String[] args = parseArgs(parameters);
    for(int i=0; i<args.length; i++) {
      String filename = args[i];
      System.err.println("opening: "+filename);
      File file = new File(filename);
      // Only the copy used for extension matching is lower-cased, and the File keeps the original
      // case. Arguments with none of the listed extensions, such as the lone space parseArgs can
      // produce, are skipped.
      filename = filename.toLowerCase();
      if(filename.endsWith(".md") ||
         filename.endsWith(".pelnovia") ||
         filename.endsWith(".xml")) {
        if(mainApp.isInitialized()) {
          SwingUtilities.invokeLater(new FileOpener(file));
        } else {
          mainApp.setInitialFile(file);
        }
      } else if(filename.endsWith(".qif") ||
                filename.endsWith(".ofx") ||
                filename.endsWith(".ofc") ||
                filename.endsWith(".qfx")
                ) {
        if(mainApp.isInitialized()) {
          Hashtable params = new Hashtable();
          params.put("file", file.getAbsolutePath());
          mainApp.showURL(URLUtil.getPelnoviaURL("importprompt", params));
        } else {
          mainApp.setInitialFile(file);
        }
      }
    }
  }
  
  private class FileOpener implements Runnable {
    private File file;
    FileOpener(File file) {
      this.file = file;
    }
    public void run() {
      mainApp.openAccountFile(file);
    }
  }
}
