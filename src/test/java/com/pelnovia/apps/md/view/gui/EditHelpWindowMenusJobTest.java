/*
 * Starts the program and drives the main window's menus in one pass. A transaction added through
 * the undo manager is undone and then redone, with the transaction count checked after each step.
 * The About window must show the unregistered label, and its credits ticker must keep moving after
 * a click. Last, Window > minimize must iconify the frame. Waits poll with short sleeps instead of
 * relying only on fixed delays.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import javax.swing.JLabel;

import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;

/**
 * Edit > undo / redo of a recorded transaction, Help > about (shows the unregistered state) and
 * Window > minimize, each from the main window's menus.
 */
public class EditHelpWindowMenusJobTest {

  @Test
  public void undoRedoAboutAndMinimize() throws Exception {
    MainFrame frame = start();
    RootAccount root = gui().getCurrentAccount();
    Account checking = root.getAccountByName("Checking");
    Account cat = root.getAccountByName("Groceries");
    long before = root.getTransactionSet().getTransactionCount();

    // Adding through the undo manager, rather than the transaction set, is what puts the add on
    // the undo stack.
    ParentTxn added = onEdt(() -> {
      ParentTxn p = new ParentTxn(20260110, 20260110, 0L, "", checking, "Corner Shop", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      p.addSplit(new SplitTxn(p, -700, -700, 1.0, cat, "Corner Shop", -1L, AbstractTxn.STATUS_UNRECONCILED));
      return gui().getUndoManager().addTxn(p);
    });
    // One parent with one split raises the count by two.
    assertEquals(before + 2, root.getTransactionSet().getTransactionCount());
    assertTrue(onEdt(() -> frame.mainMenu.undoAction.isEnabled()));
    pick(frame, frame.mainMenu.undoAction);
    // waitCount only waits; the assert after it reports the failure if the count never arrives.
    waitCount(root, before);
    assertEquals(before, root.getTransactionSet().getTransactionCount());
    pick(frame, frame.mainMenu.redoAction);
    waitCount(root, before + 2);
    assertEquals(before + 2, root.getTransactionSet().getTransactionCount());
    assertNotNull(added);

    pick(frame, frame.mainMenu.helpAboutAction);
    AboutWindow about = window(AboutWindow.class);
    String unregistered = gui().getStr("unregistered");
    assertNotNull("About tells that the copy is unregistered", onEdt(() -> label(about, unregistered)));
    // The ticker, and then its itemLocation, are read through field by member name.
    com.pelnovia.awt.ticker.JTicker ticker = field(about, "ticker");
    // A full press, release and click at (5, 5), each dispatched on the event thread.
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
      onEdt(() -> { ticker.dispatchEvent(new MouseEvent(ticker, id, 0L, 0, 5, 5, 1, false)); return null; });
    }
    int at = field(ticker, "itemLocation");
    Thread.sleep(500);
    // Half a second later, the location must differ from the one read just after the click.
    assertNotEquals("the credits scroll on after a click", at, (int) field(ticker, "itemLocation"));
    onEdt(() -> { about.setVisible(false); return null; });

    pick(frame, frame.mainMenu.minimizeWindowAction);
    // Iconifying happens asynchronously, so the state is polled for up to about 5 seconds.
    for (int i = 0; i < 50 && frame.getState() != Frame.ICONIFIED; i++) Thread.sleep(100);
    assertEquals(Frame.ICONIFIED, frame.getState());
  }

  private static void waitCount(RootAccount root, long n) throws InterruptedException {
    // Up to 50 tries at 100 ms; it returns quietly on timeout.
    for (int i = 0; i < 50 && root.getTransactionSet().getTransactionCount() != n; i++) Thread.sleep(100);
  }

  private static JLabel label(java.awt.Container c, String text) {
    // Searches depth-first through nested containers and returns null when no label has exactly
    // this text.
    for (java.awt.Component child : c.getComponents()) {
      if (child instanceof JLabel && text.equals(((JLabel) child).getText())) return (JLabel) child;
      if (child instanceof java.awt.Container) {
        JLabel l = label((java.awt.Container) child, text);
        if (l != null) return l;
      }
    }
    return null;
  }
}
