/*
 * A non-modal dialog that shows the license text, read from the resource path that the source
 * information supplies. The text is loaded once at construction into a read-only, slightly
 * smaller-font text area. Any button press disposes the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/** Provides a display of the license agreement.
 */

public class LicenseWindow extends SecondaryDialog implements OKButtonListener  {

  public LicenseWindow(PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("license"), false);
    JTextArea txtArea = new JTextArea();

    txtArea.setEditable(false);
    // The text area is read-only and does not take focus.
    txtArea.setRequestFocusEnabled(false);

    // set the font size small-ish
    try {
      Font f = txtArea.getFont();
      // The font is shrunk by two points, and any failure keeps the default font.
      if (f != null)
        txtArea.setFont(new Font(f.getName(), f.getStyle(),f.getSize()-2));
    } catch (Throwable t) {}

    txtArea.setText(getLicenseTxt());
    txtArea.setCaretPosition(0);

    // setup the window
    getContentPane().setLayout(new BorderLayout());

    JPanel mainPanel = new JPanel();
    mainPanel.setBorder(new EmptyBorder(10,10,10,10));
    mainPanel.setLayout(new GridBagLayout());
    mainPanel.add(new JScrollPane(txtArea), AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
    mainPanel.add(new OKButtonPanel(mdGUI, this, 0),
                          AwtUtil.getConstraints(0,1,1,0,1,1,true,true));

    getContentPane().add(mainPanel, BorderLayout.CENTER);
    // The window opens at a fixed size of 520 by 500.
    AwtUtil.setupWindow(this, 520, 500, 4);
  }

  public void buttonPressed(int buttonNum) {
     // Every button number disposes the dialog.
     dispose();
  }

  private String getLicenseTxt() {
    StringBuffer sb = new StringBuffer(500);
    try {

      String licenseResource = mdGUI.getMain().getSourceInformation().getLicenseResource();
      // If the path names no resource, the null stream makes the reader constructor throw. The
      // catch below handles this, and the text comes back empty.
      InputStream in = getClass().getResourceAsStream(licenseResource);

      BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF8"));
      String line;
      while ( (line=rdr.readLine())!=null) {
        // Lines are copied without padding, unlike the agreement window.
        sb.append(line);
        sb.append("\n");
      }
    } catch (Exception e) {
      System.err.println("Unable to access license info: " + e);
      e.printStackTrace(System.err);
    }
    return sb.toString();
  }

}
