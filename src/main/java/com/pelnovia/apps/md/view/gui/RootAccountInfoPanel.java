/*
 * Builds an editing panel for a root account: a name field, an orderable list of check-number tags
 * with up, down, new and delete buttons, and a comments area, all placed with GridBagLayout. Edits
 * stay in the Swing components and the inner list model until saveEdits copies them back into the
 * account. The panel listens to its own four buttons, and actionPerformed passes each click to the
 * model along with the list's current selection. The model moves the selection along with a moved
 * item. New tags come from a NewCheckNumWindow, whose result is read after its setVisible call
 * returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RootAccountInfoPanel extends AccountInfoPanel implements ActionListener {

  private RootAccount account;
  private JTextField accountNameField;
  private JTextArea commentsField;
  private JList checkNumList;
  private JButton checkNumUpButton;
  private JButton checkNumDownButton;
  private JButton checkNumNewButton;
  private JButton checkNumDelButton;

  private CheckNumList checkNumModel;

  public RootAccountInfoPanel(RootAccount accountToEdit, PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    this.account = accountToEdit;
    this.setLayout(new GridBagLayout());

    int currentY = 0;

    accountNameField = new JTextField(account.getAccountName(), 15);

    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    // The tags are loaded through the account with a localized default list string, and the model
    // copies the returned array, so reordering or deleting here leaves the account's tags alone
    // until saveEdits.
    checkNumModel = new CheckNumList(account.getCheckNumTags(mdGUI.getStr("deflt_chknum_list")));
    checkNumList = new JList(checkNumModel);
    checkNumUpButton = new JButton(mdGUI.getStr("up"));
    checkNumDownButton = new JButton(mdGUI.getStr("down"));
    checkNumNewButton = new JButton(mdGUI.getStr("new"));
    checkNumDelButton = new JButton(mdGUI.getStr("delete"));

    // currentY is advanced only on the second add of each row, so the label in column 0 and its
    // field in column 1 share a row.
    this.add(new JLabel(mdGUI.getStr("account_name")+": ", JLabel.RIGHT), 
             AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, false, 2, 2, 2, 0));
    this.add(accountNameField, 
             AwtUtil.getConstraints(1, currentY++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));

    // Nested grid: the scrolling tag list sits in column 0 and the four buttons stack in column 1,
    // rows 0 to 3.
    JPanel checkNumPanel = new JPanel(new GridBagLayout());
    checkNumPanel.add(new JScrollPane(checkNumList), 
                      AwtUtil.getConstraints(0, 0, 1, 1, 1, 4, true, true, 
                                             2, 2, 2, 2));
    checkNumPanel.add(checkNumUpButton,
                      AwtUtil.getConstraints(1, 0, 0, 1, 1, 1, true, false,
                                             2, 2, 2, 2));
    checkNumPanel.add(checkNumDownButton,
                      AwtUtil.getConstraints(1, 1, 0, 1, 1, 1, true, false,
                                             2, 2, 2, 2));
    checkNumPanel.add(checkNumNewButton,
                      AwtUtil.getConstraints(1, 2, 0, 1, 1, 1, true, false,
                                             2, 2, 2, 2));
    checkNumPanel.add(checkNumDelButton,
                      AwtUtil.getConstraints(1, 3, 0, 1, 1, 1, true, false,
                                             2, 2, 2, 2));

    this.add(new JLabel(mdGUI.getStr("check_num_tags")+": ", JLabel.RIGHT), 
             AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, false, 2, 2, 2, 0));
    this.add(checkNumPanel, 
             AwtUtil.getConstraints(1, currentY++, 1, 1, 1, 1, true, true));

    // The label is anchored north-east so it lines up with the first line of the multi-line
    // comments area rather than its middle.
    this.add(new JLabel(mdGUI.getStr("sec_comments")+": ", JLabel.RIGHT), 
             GridC.getc().xy(0,currentY).northEast().insets(2,2,2,0));
    this.add(new JScrollPane(commentsField), 
             GridC.getc().xy(1,currentY++).wxy(1,1).fillboth().insets(2,0,2,2));

    checkNumUpButton.addActionListener(this);
    checkNumDownButton.addActionListener(this);
    checkNumDelButton.addActionListener(this);
    checkNumNewButton.addActionListener(this);
    // Runs after every component is added, so the preferred size covers all rows.
    this.setSize(this.getPreferredSize());
  }
  

  @Override
  public void requestFocus() {
    accountNameField.requestFocus();
  }

  @Override
  public boolean saveEdits() {
    // Name, comment and tags are written back in the order the user left the list; the method
    // always returns true.
    account.setAccountName(accountNameField.getText());
    account.setComment(commentsField.getText());
    String[] newTags = new String[checkNumModel.getSize()];
    for (int i = 0; i < newTags.length; i++) {
      // String.valueOf turns each Object from the model back into the String the account expects.
      newTags[i] = String.valueOf(checkNumModel.getElementAt(i));
    }
    account.setCheckNumTags(newTags);
    return true;
  }

  @Override
  public void goneAway() {}
  
  public void checkNumNew() {
    NewCheckNumWindow ncnw = new NewCheckNumWindow(mdGUI, this);
    ncnw.setVisible(true);
    String newCheckItem = ncnw.getResult();
    // A null result is treated as no new tag; only a non-null result is appended, at the end of
    // the list.
    if(null == newCheckItem)
      return;
    checkNumModel.addItem(newCheckItem);
  }

  /**
   * getSelectedIndex gives -1 when nothing is selected, and moveUp, moveDown and delete all return
   * early on a negative index.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == checkNumUpButton) 
      checkNumModel.moveUp(checkNumList.getSelectedIndex());
    else if(src == checkNumDownButton)
      checkNumModel.moveDown(checkNumList.getSelectedIndex());
    else if(src == checkNumNewButton)
      checkNumNew();
    else if(src == checkNumDelButton)
      checkNumModel.delete(checkNumList.getSelectedIndex());
  }
  
  /**
   * Array-backed list model: add and delete build a replacement array, while moves swap two slots
   * in place. Each change fires the matching add, change or remove event so the JList repaints.
   * Every mutator is synchronized on the model instance.
   */
  private class CheckNumList extends AbstractListModel {
    
    private String[] items;

    public CheckNumList(String[] items) {
      this.items = new String[items.length];
      System.arraycopy(items, 0, this.items, 0, items.length);
    }

    public synchronized void addItem(String newItem) {
      String[] newItems = new String[items.length+1];
      System.arraycopy(items, 0, newItems, 0, items.length);
      newItems[items.length] = newItem;
      this.items = newItems;
      // items is already the longer array here, so length-1 is the new slot; with 3 tags the new
      // array has 4 and the event covers index 3 only.
      this.fireIntervalAdded(this, items.length-1, items.length-1);
    }

    public Object getElementAt(int index) {
      return items[index];
    }
    
    public int getSize() {
      return items.length;
    }

    public synchronized void moveUp(int index) {
      if(index<0)
        return;   // can't move up nothing!
      // Index 0 is already at the top and stays put. For index 2, it swaps with slot 1, fires a
      // change for 1..2, and the selection follows to 1.
      if(index > 0) { // else you can't move up
        String tmp = items[index-1];
        items[index-1] = items[index];
        items[index] = tmp;
        this.fireContentsChanged(this, index-1, index);
        checkNumList.setSelectedIndex(index-1);
      }
    }

    public synchronized void moveDown(int index) {
      if(index<0)
        return;   // can't move down nothing!
      // The last item can't move down; for index 1 of 4 it swaps with slot 2 and the selection
      // moves to 2.
      if(index < items.length-1) { // else you can't move down
        String tmp = items[index+1];
        items[index+1] = items[index];
        items[index] = tmp;
        this.fireContentsChanged(this, index, index+1);
        checkNumList.setSelectedIndex(index+1);
      }
    }

    public synchronized void delete(int index) {
      System.err.println("should delete: "+index);
      // The upper bound also rejects an index that no longer exists after earlier changes.
      if(index<0 || index>=items.length)
        return;  // can't delete nothing!
      System.err.println("will delete: "+index);
      String[] newItems = new String[items.length-1];
      // Copies the slots before index, then shifts the tail left by one. For [a,b,c,d] and index 1
      // the result is [a,c,d]; for the last index, index equals newItems.length and the second
      // copy is skipped.
      System.arraycopy(items, 0, newItems, 0, index);
      if(index<newItems.length)
        System.arraycopy(items, index+1, newItems, index, newItems.length-index);
      this.items = newItems;
      this.fireIntervalRemoved(this, index, index);
    }
  }
}
