/*
 * A modal license agreement dialog. It shows the bundled license text and records whether the user
 * pressed Agree or Disagree. Closing the window is blocked twice, once through DO_NOTHING_ON_CLOSE
 * and once by dropping WINDOW_CLOSING events in processEvent. Either button stores the answer,
 * then hides and disposes the dialog. The caller then reads didUserAgree, which defaults to false.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Provides a simple window to ask if the user agrees to the license.
 */

public class LicenseAgreementWindow extends JDialog implements ActionListener  {
  private PelnoviaGUI mdGUI;
  private JButton agreeButton;
  private JButton disagreeButton;
  private boolean haveAnswer = false;
  private boolean userAgreed = false;


  public LicenseAgreementWindow(PelnoviaGUI mdGUI, JFrame parent) {
    // The modal flag makes showing the dialog block until a button disposes it.
    super(parent, mdGUI.getStr("license_agree"), true);
    this.mdGUI = mdGUI;
    JTextArea txtArea = new JTextArea();

    try {
      // The font is shrunk by two points. Any failure is swallowed, leaving the default font in
      // place.
      Font f = txtArea.getFont();
      if (f != null) {
        // set the font size small-ish
        txtArea.setFont(new Font(f.getName(), f.getStyle(),f.getSize()-2));
      }
    } catch (Throwable t) {}

    txtArea.setEditable(false);
    txtArea.setText(getLicenseTxt());
    // Moving the caret to 0 makes the scroll pane start at the top of the text.
    txtArea.setCaretPosition(0);
    JScrollPane sp = new JScrollPane(txtArea);
    agreeButton = new JButton(mdGUI.getStr("agree"));
    disagreeButton = new JButton(mdGUI.getStr("disagree"));
    agreeButton.addActionListener(this);
    disagreeButton.addActionListener(this);
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    // The button row holds a strut, Agree, a strut and Disagree. Both buttons have weight 1, so
    // they split the extra width.
    buttonPanel.add(Box.createHorizontalStrut(8),
                    AwtUtil.getConstraints(0,2,0f,0f,1,1,false,false));
    buttonPanel.add(agreeButton,
                    AwtUtil.getConstraints(1,2,1f,0f,1,1,false,false));
    buttonPanel.add(Box.createHorizontalStrut(8),
                    AwtUtil.getConstraints(2,2,0f,0f,1,1,false,false));
    buttonPanel.add(disagreeButton,
                    AwtUtil.getConstraints(3,2,1f,0f,1,1,false,false));
    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(sp,
                         AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
    getContentPane().add(buttonPanel,
                         AwtUtil.getConstraints(0,1,1,0,1,1,true,false));
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // disable close by user
    enableEvents(201L);
    
    try {
      pack();
    } catch (Exception e) {
    }
    Dimension prefSz = getPreferredSize();
    // The width is the preferred width clamped to between 570 and 650. A preferred width of 800
    // gives 650, and 400 gives 570. The height is fixed at 500.
    AwtUtil.setupWindow(this, Math.max(570,Math.min(prefSz.width, 650)), 500,
                        4);
  }

  public final void processEvent(AWTEvent evt) {
    // Disable close by user
    int id = evt.getID();
    // Closing events are dropped before super sees them, so no window listener receives them.
    if (id == WindowEvent.WINDOW_CLOSING)
      return;
    super.processEvent(evt);
  }

  private String getLicenseTxt() {
    StringBuffer sb = new StringBuffer(500);
    try {
      // If the resource is missing, the null stream makes the reader constructor throw. The catch
      // below handles this, and the text comes back empty.
      InputStream in =
        getClass().getResourceAsStream("/com/pelnovia/apps/md/etc/license.txt");
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF8"));
      String line;
      while ((line = rdr.readLine())!=null) {
        // Each line is padded with two spaces on each side.
        sb.append("  ");
        sb.append(line);
        sb.append("  ");
        sb.append("\n");
      }
    } catch (Exception e) {
       System.err.println("Unable to access license info: "+e);
       e.printStackTrace(System.err);
    }
    // After a read failure, whatever text was collected so far is returned.
    return sb.toString();
  }

  public boolean didUserAgree() {
    return userAgreed;
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // The answer is recorded before dispose, so didUserAgree stays readable afterwards. Events
    // from any other source are ignored.
    if (src == agreeButton) {
      haveAnswer = true;
      userAgreed = true;
      setVisible(false);
      dispose();
    } else if (src == disagreeButton) {
      haveAnswer = true;
      userAgreed = false;
      setVisible(false);
      dispose();
    }

  }
}
