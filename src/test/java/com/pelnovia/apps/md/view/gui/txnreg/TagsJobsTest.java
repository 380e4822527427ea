/*
 * Manages transaction tags through the tag list dialog and the register, with one program started
 * for both tests, which run in name order. The first test adds Vacation through the dialog and
 * checks it reached a saved copy. The second relies on that tag: it tags a new Hotel payment with
 * it and checks where the tag is stored, in memory and in a saved copy. It then tries to remove
 * the tag through the same dialog.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;

/** Tools > Edit Transaction Tags, and the register's tags field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagsJobsTest {
  private static PelnoviaGUI gui;
  private static RootAccount root;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  /**
   * Returns the tag with exactly this name among the file's sorted tags, or null when none
   * matches.
   */
  private static TxnTag tag(RootAccount r, String name) {
    for (TxnTag t : r.getTxnTagSet().getSortedTags()) if (name.equals(t.getName())) return t;
    return null;
  }

  @Test
  public void a_tagEditorAddsATagToTheFile() throws Exception {
    MainFrame frame = mainFrame();
    // Queued with later because the dialog must be answered from this thread by the clicks below.
    later(() -> gui.showTxnTags(frame));
    click(button(EditStringListDialog.class, "+"));
    Thread.sleep(300);
    EditStringListDialog dlg = window(EditStringListDialog.class);
    onEdt(() -> { first(dlg, JTextField.class, null).setText("Vacation"); return null; });
    click(button(EditStringListDialog.class, "OK"));
    // Polls up to 5 seconds for the dialog's OK to reach the tag set.
    for (int i = 0; i < 50 && tag(root, "Vacation") == null; i++) Thread.sleep(100);
    assertNotNull(tag(root, "Vacation"));
    assertNotNull(tag(saveAndReadBack(), "Vacation"));
  }

  @Test
  public void b_registerTagsFieldTagsTheRecordedTransactionAndATagInUseStays() throws Exception {
    Account checking = find(root, "Checking");
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    TxnRegister reg = null;
    // Polls up to 10 seconds for the Checking register; r is a final copy of it for the lambdas.
    for (int i = 0; i < 100 && (reg = onEdt(() -> first(frame, TxnRegister.class, null))) == null; i++) Thread.sleep(100);
    TxnRegister r = reg;
    click(button(MainFrame.class, "New Transaction"));
    for (int i = 0; i < 50 && !onEdt(r::isEditingTxn); i++) Thread.sleep(100);
    TxnTag vacation = tag(root, "Vacation");
    onEdt(() -> {
      // Editor row 1, column 3 is the tags field; the 90.00 payment to Groceries is given the
      // Vacation tag.
      RegTxnEditor ed = r.getTxnEditor();
      ed.setPayee("Hotel");
      ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(find(root, "Groceries"));
      ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 9000);
      ((TxnTagsField) ed.getEditorField(1, 3)).setSelectedTags(new TxnTag[]{vacation});
      return null;
    });
    click(button(MainFrame.class, "Record"));
    for (int i = 0; i < 50 && onEdt(r::isEditingTxn); i++) Thread.sleep(100);
    Thread.sleep(200);
    ParentTxn hotel = hotel(root);
    assertNotNull(hotel);
    // a one-split transaction keeps its tags on the split (the category side)
    assertEquals(Arrays.asList(vacation), Arrays.asList(root.getTxnTagSet().getTagsForTxn(hotel.getSplit(0))));
    RootAccount saved = saveAndReadBack();
    assertEquals("Vacation", saved.getTxnTagSet().getTagsForTxn(hotel(saved).getSplit(0))[0].getName());

    // deleting the tag in the editor is refused while a transaction carries it
    later(() -> gui.showTxnTags(frame));
    EditStringListDialog dlg = window(EditStringListDialog.class);
    // Selects the first entry of the dialog's list, then asks to remove it.
    onEdt(() -> { first(dlg, JList.class, null).setSelectedIndex(0); return null; });
    click(button(EditStringListDialog.class, "-"));
    Thread.sleep(300);
    click(button(EditStringListDialog.class, "OK"));
    while (onEdt(dlg::isShowing)) Thread.sleep(100);
    // The tag is still in the file after OK, since the Hotel transaction carries it.
    assertNotNull(tag(root, "Vacation"));
  }

  /**
   * Returns the first parent transaction described as Hotel, or null; split entries are skipped.
   */
  private static ParentTxn hotel(RootAccount r) {
    for (Enumeration<?> e = r.getTransactionSet().getAllTransactions(); e.hasMoreElements();) {
      AbstractTxn t = (AbstractTxn) e.nextElement();
      if (t instanceof ParentTxn && "Hotel".equals(t.getDescription())) return (ParentTxn) t;
    }
    return null;
  }
}
