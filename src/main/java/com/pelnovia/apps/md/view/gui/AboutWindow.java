/*
 * Builds an about dialog containing a bold title, an optional unregistered notice, and a label
 * that cycles through Java runtime facts on click. It also shows a vertical ticker of credits
 * parsed from a resource string, plus an OK button. The dialog is its own OKButtonListener, so
 * pressing the button closes it, and goneAway stops the ticker.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ticker.JTicker;
import com.pelnovia.awt.ticker.TextTickerItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AboutWindow extends SecondaryDialog implements OKButtonListener
{
  private JTicker ticker;
  /**
   * Three lines, version, vendor and Java home, each prefixed with a localized label. clickIndex
   * points at the one on screen.
   */
  String[] clickInfo;
  int clickIndex = 0;
  JLabel javaInfo;
  




  public AboutWindow(PelnoviaGUI mdGUI, Frame parent)
  {
    // Falls back to the GUI's top-level frame when no parent is given.
    super(mdGUI, parent != null ? parent : mdGUI.getTopLevelFrame(), "Pelnovia 2006r4 (529)", true);
    
    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBackground(Color.white);
    this.ticker = new JTicker();
    this.ticker.setVertical();
    
    this.clickInfo = new String[] {
      mdGUI.getStr("java_version") + ":  " + System.getProperty("java.version"), 
      mdGUI.getStr("java_vendor") + ":  " + System.getProperty("java.vendor"), 
      mdGUI.getStr("java_loc") + ":  " + System.getProperty("java.home") };
    this.clickIndex = 0;
    this.javaInfo = new JLabel(this.clickInfo[this.clickIndex], SwingConstants.CENTER);
    
    String credits = mdGUI.getStr("about_html");
    boolean moreCredits = true;
    

    // idx is the position of the last line break consumed; starting at -1 makes the first line
    // begin at index 0.
    int idx = -1;
    do
    {
      // Lines are split on newline. A carriage return is tried only when no newline remains, so in
      // text that uses both, a carriage return stays at the end of each line before its newline.
      int newIdx = credits.indexOf('\n', idx + 1);
      if (newIdx < 0) {
        newIdx = credits.indexOf('\r', idx + 1);
      }
      String credit = " ";
      // With no break left, this is the last line and the loop ends. For A, tab, B, newline, C,
      // the first pass takes A-tab-B (newline at index 3) and the second takes C from index 4. A
      // trailing newline yields one final empty item.
      if (newIdx < 0) {
        moreCredits = false;
        credit = credits.substring(idx + 1);
      } else {
        credit = credits.substring(idx + 1, newIdx);
      }
      
      // A tab splits a credit into two parts for a two-part ticker item; without a tab the whole
      // line becomes one item.
      int tabIdx = credit.indexOf('\t');
      if (tabIdx >= 0) {
        this.ticker.addTickerItem(new TextTickerItem(credit.substring(0, tabIdx), credit.substring(tabIdx + 1)));
      } else {
        this.ticker.addTickerItem(new TextTickerItem(credit));
      }
      idx = newIdx;
    } while (moreCredits);
    
    for (int i = 0; i < 5; i++) {
      this.ticker.addTickerItem(new TextTickerItem(" "));
    }
    


    Image img = null;
    try { AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/banner1.gif"); } catch (Throwable t) {}
    JLabel titleLabel = new JLabel("Pelnovia 2006r4 (529)", SwingConstants.CENTER);
    try
    {
      Font f = titleLabel.getFont();
      // If this fails, the label keeps its default font.
      titleLabel.setFont(new Font(f.getName(), 
        Font.BOLD, 18));
    }
    catch (Exception e) {}
    
    int y = 0;
    // y counts grid rows. The unregistered label is added only when Main reports no registration,
    // so when it is absent each later row moves up by one.
    mainPanel.add(titleLabel, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 1, 1, true, true));
    
    if (!mdGUI.getMain().isRegistered()) {
      mainPanel.add(new JLabel(mdGUI.getStr("unregistered"), SwingConstants.CENTER), AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 1, 1, true, true));
    }
    mainPanel.add(this.javaInfo, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 1, 1, true, true));
    mainPanel.add(Box.createVerticalStrut(16), AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, false, false));
    mainPanel.add(this.ticker, AwtUtil.getConstraints(0, y++, 1.0F, 1.0F, 1, 1, true, true));
    mainPanel.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 1, 1, true, true));
    
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    // clicking the Java info label cycles through version, vendor and location
    this.javaInfo.addMouseListener(new MouseAdapter()
    {

      public void mouseClicked(MouseEvent evt)
      {
        AboutWindow.this.clickIndex += 1;
        // Wraps after the last entry: a click from index 2 moves to 3, which equals the length, so
        // it returns to 0.
        if (AboutWindow.this.clickIndex >= AboutWindow.this.clickInfo.length) {
          AboutWindow.this.clickIndex = 0;
        }
        AboutWindow.this.javaInfo.setText(AboutWindow.this.clickInfo[AboutWindow.this.clickIndex]);
        AboutWindow.this.javaInfo.repaint();
      }
    });
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    
    AwtUtil.setupWindow(this, 500, 500, mdGUI.getTopLevelFrame());
  }
  
  public void goneAway()
  {
    // Stops the ticker's animation when the dialog is dismissed.
    this.ticker.stopTicking();
  }
  

  /**
   * Any button number closes the dialog.
   */
  public void buttonPressed(int buttonNum)
  {
    goAway();
  }
}
