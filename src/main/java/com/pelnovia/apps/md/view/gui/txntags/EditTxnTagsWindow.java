/*
 * A dialog that lists the transaction tags of a root account's tag set and lets the user create,
 * rename and delete them. The constructor builds the list and buttons, registers the dialog as a
 * listener on the tag set and fills the list once. Button clicks and double-clicks go to handlers
 * that change the tag set; the list itself is refreshed only by the tag-set callbacks at the end
 * of the file. goneAway must run when the dialog closes so the tag set stops calling back into it.
 */
package com.pelnovia.apps.md.view.gui.txntags;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagListener;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class EditTxnTagsWindow extends SecondaryDialog implements TxnTagListener, ActionListener {
  
  /**
   * Holds the tags in the order returned by getSortedTags; updateList rebuilds it wholesale rather
   * than patching single entries.
   */
  private DefaultListModel tagModel;
  private JList tagList;
  private TxnTagSet tags;
  private JButton doneButton, editButton, newButton, delButton;

  
  public EditTxnTagsWindow(PelnoviaGUI mdGUI, JFrame parent, RootAccount root) {
    // No parent is passed to the superclass; the parent frame is used only to position the window
    // in setupWindow below.
    super(mdGUI, null, mdGUI.getStr("edit_txn_tags"), true);
    
    tags = root.getTxnTagSet();
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    editButton = new JButton(mdGUI.getStr("edit..."));
    delButton = new JButton(mdGUI.getStr("delete"));
    newButton = new JButton(mdGUI.getStr("new..."));
    doneButton = new JButton(mdGUI.getStr("done"));
    
    tagModel = new DefaultListModel();
    tagList = new JList(tagModel);
    tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    // The scrolling list sits in column 0, the buttons are stacked in column 2, and the strut in
    // column 1 keeps a 10 pixel gap between them.
    p.add(new JScrollPane(tagList), AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 10, true, true));
    
    int y=1;
    p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, 0, 0, 1, 1, false, false));
    p.add(newButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    p.add(editButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    p.add(delButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    // The blank label is the one button-column cell with a nonzero fourth argument, and it
    // separates Done from the editing buttons.
    p.add(new JLabel(" "), AwtUtil.getConstraints(2, y++, 0, 1, 1, 1, true, true));
    p.add(doneButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    
    getContentPane().add(p);
    
    // listen for double-click from users
    tagList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Only a double-click opens the rename prompt; a single click just selects.
        if(e.getClickCount()==2)
          editButtonPressed();
      }
    });
    
    doneButton.addActionListener(this);
    editButton.addActionListener(this);
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    
    // and register as a listener for tag changes
    tags.addListener(this);
    
    // Registration comes first, so tag changes made after this initial fill also reach the list.
    updateList();
    
    try {
      // A failure from pack is ignored and sizing falls back to whatever getPreferredSize reports.
      pack();
    } catch(Exception e){}
    
    Dimension prefsz = getPreferredSize();
    // Width is at least 300 and height gets 40 extra; a preferred size of 220x180 gives a 300x220
    // window.
    AwtUtil.setupWindow(this, Math.max(300, prefsz.width), prefsz.height+40, parent);
    
  }
  
  /**
   * Rebuilds the whole list, so the current selection is not kept; a null tag array leaves the
   * list empty.
   */
  public void updateList() {
    TxnTag[] allTags = tags.getSortedTags();
    tagModel.clear();
    for(int i=0; allTags!=null && i<allTags.length; i++) {
      tagModel.addElement(allTags[i]);
    }
  }

  public void goneAway() {
    super.goneAway();
    
    // remove registration as a listener for tag changes
    tags.removeListener(this);
  }
  
  /**
   * With no selection it only beeps. Cancel returns null and leaves the name as it was; any other
   * text, even empty, becomes the new name, and the list is redrawn through tagModified.
   */
  private void editButtonPressed() {
    TxnTag tag = getSelectedTag();
    if(tag==null) {
      getToolkit().beep();
      return;
    }
    
    JTextField field = new JTextField(tag.getName());
    
    String newTagName = (String)JOptionPane.showInputDialog(this, mdGUI.getStr("edit_txn_tag_msg"), mdGUI.getStr("edit_txn_tag"), JOptionPane.QUESTION_MESSAGE, null, null, tag.getName());
    
    if(newTagName==null) return; // pressed cancel
    
    // set new name
    tag.setName(newTagName);
  }

  private void newButtonPressed() {
    System.err.println("creating new tag");
    String newTagName = (String)JOptionPane.showInputDialog(this, mdGUI.getStr("create_txn_tag_msg"), mdGUI.getStr("create_txn_tag"), JOptionPane.QUESTION_MESSAGE, null, null, "");
    
    if(newTagName==null) return; // pressed cancel
    // Empty names are refused with a beep, but names made only of spaces pass.
    if(newTagName.length()<=0) {
      mdGUI.beep();
      return;
    }
    TxnTag tag = tags.makeNewTag(newTagName);
    
    // select the new tag
    tagList.setSelectedValue(tag, true);
  }
  
  public TxnTag getSelectedTag() {
    return (TxnTag)tagList.getSelectedValue();
  }
  
  private void delButtonPressed() {
    TxnTag tag = (TxnTag)tagList.getSelectedValue();
    if(tag==null) {
      getToolkit().beep();
      return;
    }
    
    if(!mdGUI.askQuestion(mdGUI.getStr("confirm_del_tag")+tag.getName()))
      // user said no, thanks
      return;
    
    // removeTag returning false means the tag was not removed, and the user is told it is in use.
    if(!tags.removeTag(tag))
      mdGUI.showErrorMessage(mdGUI.getStr("tag_in_use_msg"));
  }

  
  private boolean accountHasCurrency(Account acct, CurrencyType curr) {
    if(acct==null) return false;
    
    // check all subaccounts of this account
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      
      // does this subaccount have the requested currency?
      if(subAcct.getCurrencyType()==curr) return true;

      // or one of its subaccounts?
      boolean val = accountHasCurrency(subAcct, curr);
      if(val) return true; // yes!
    }
    
    return false;
  }
    
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src==doneButton) goAway();
    else if(src==editButton) editButtonPressed();
    else if(src==newButton) newButtonPressed();
    else if(src==delButton) delButtonPressed();
    
  }
  
  /**
   * Adding or removing a tag rebuilds the list, while a modified tag is the same object and only
   * needs a repaint.
   */
  public void tagRemoved(TxnTag t) {
    updateList();
  }
  public void tagAdded(TxnTag t) {
    updateList();
  }
  public void tagModified(TxnTag t) {
    tagList.repaint();
  }

}
