package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the OFX debug log: the newest ofx_debug*.log that the online manager writes beside the
 * program's log file (when the ofx.debug.console property is set), else the log file itself.
 * Refresh reads it again.
 */
public class DebugWindow extends SecondaryDialog {
  private final PelnoviaGUI mdGUI;
  private final JTextArea logArea;

  public DebugWindow(Frame parent, PelnoviaGUI mdGUI) {
    super(mdGUI, parent != null ? parent : mdGUI.getTopLevelFrame(),
          mdGUI.getStr("console_window_title"));
    this.mdGUI = mdGUI;

    logArea = new JTextArea();
    logArea.setEditable(false);
    logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

    JButton refreshButton = new JButton(mdGUI.getStr("refresh"));
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        loadLog();
      }
    });

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(logArea), GridC.getc(0, 0).wxy(1, 1).fillboth());
    p.add(refreshButton, GridC.getc(0, 1).east());
    getContentPane().add(p);

    loadLog();
  }

  /** The newest OFX debug log beside the program's log file, or the log file if there is none. */
  private File findLogFile() {
    File logFile = mdGUI.getMain().getLogFile();
    File dir = logFile.getParentFile();
    File newest = null;
    File[] files = (dir == null) ? null : dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.getName().startsWith("ofx_debug") && f.getName().endsWith(".log")
            && (newest == null || f.lastModified() > newest.lastModified())) {
          newest = f;
        }
      }
    }
    return newest != null ? newest : logFile;
  }

  private void loadLog() {
    File f = findLogFile();
    try {
      logArea.setText(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      logArea.setCaretPosition(logArea.getDocument().getLength());
    } catch (IOException e) {
      logArea.setText(f.getPath() + ": " + e);
    }
  }
}
