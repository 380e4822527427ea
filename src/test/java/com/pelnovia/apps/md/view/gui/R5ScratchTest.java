package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.R5Program.*;
import java.awt.*;
import javax.swing.AbstractButton;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.*;

public class R5ScratchTest {
  static void shot(String n) throws Exception {
    Thread.sleep(1500);
    BufferedImage img = new Robot().createScreenCapture(new Rectangle(0, 0, 1280, 900));
    ImageIO.write(img, "png", new File("/tmp/r5-" + n + ".png"));
  }
  static void tree(Account a, String ind) {
    System.out.println(ind + a.getAccountName() + " t=" + a.getAccountType() + " bal=" + a.getBalance());
    for (int i = 0; i < a.getSubAccountCount(); i++) tree(a.getSubAccount(i), ind + "  ");
  }
  static MainFrame mainFrame() throws Exception { return window(MainFrame.class); }
  static void clickLink(Component c, String text) {
    javax.swing.JLabel l = findLabel(c, text);
    System.out.println("link " + text + " -> " + l);
    if (l == null) return;
    l.dispatchEvent(new java.awt.event.MouseEvent(l, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
    l.dispatchEvent(new java.awt.event.MouseEvent(l, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
  }
  static javax.swing.JLabel findLabel(Component c, String text) {
    if (c instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) c).getText())) return (javax.swing.JLabel) c;
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) { javax.swing.JLabel l = findLabel(ch, text); if (l != null) return l; }
    return null;
  }
  static class BudgetListWindowHolder {
    static void run() throws Exception {
      com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow w = window(com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow.class);
      javax.swing.JList l = first(w, javax.swing.JList.class, null);
      onEdt(() -> { l.setSelectedIndex(0); return null; });
      click(button(com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow.class, "Edit..."));
    }
  }
  static void diag(Component c, String ind) {
    if (c instanceof javax.swing.JLabel) System.out.println(ind + "L '" + ((javax.swing.JLabel) c).getText() + "' vis=" + c.isVisible() + " " + c.getWidth() + "x" + c.getHeight());
    else System.out.println(ind + c.getClass().getSimpleName() + " vis=" + c.isVisible() + " " + c.getWidth() + "x" + c.getHeight());
    if (c instanceof Container && ind.length() < 30) for (Component ch : ((Container) c).getComponents()) diag(ch, ind + " ");
  }
  static void collectLists(Component c, javax.swing.JList[] out, int[] n) {
    if (c instanceof javax.swing.JList && n[0] < 3) out[n[0]++] = (javax.swing.JList) c;
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) collectLists(ch, out, n);
  }
  static java.util.List<AbstractButton> buttons(Component c) {
    java.util.List<AbstractButton> r = new java.util.ArrayList<>();
    if (c instanceof AbstractButton) r.add((AbstractButton) c);
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) r.addAll(buttons(ch));
    return r;
  }
  static AbstractButton firstButton(Component c, String t) { for (AbstractButton b : buttons(c)) if (t.equals(b.getText())) return b; return null; }
  @Test public void explore() throws Exception {
    RootAccount root = start();
    tree(root, "");
    int today = Util.getStrippedDateInt();
    Account chk = find(root, "Checking");
    Account groc = find(root, "Groceries");
    System.out.println("chk=" + chk + " groc=" + groc);
    onEdt(() -> { add(root, chk, groc, today, "Shop", 12345); return null; });
    onEdt(() -> {
      BudgetList bl = root.getBudgetList();
      Budget b = new Budget(bl, root);
      b.setName("Household");
      BudgetItem it = b.createItem();
      it.setTransferAccount(groc);
      it.setAmount(40000);
      it.setInterval(BudgetItem.INTERVAL_MONTHLY);
      it.setIntervalStartDate(today / 100 * 100 + 1);
      bl.addBudget(b);
      ParentTxn p = new ParentTxn(today, today, 0L, "", chk, "Rent", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      p.addSplit(new SplitTxn(p, -50000, -50000, 1.0, find(root, "Rent"), "Rent", -1L, AbstractTxn.STATUS_UNRECONCILED));
      TransactionReminder tr = new TransactionReminder(-1, "Rent", today - 1, 0, 0, null, 0, new int[]{today % 100}, 0, false, p);
      tr.setAutoCommitDays(-1);
      root.getReminderSet().addReminder(tr);
      BasicReminder br = new BasicReminder(-1, "Call bank", today + 1, 0, 0, null, 0, null, 7, false, "memo");
      root.getReminderSet().addReminder(br);
      return null;
    });
    command("gohome"); Thread.sleep(1500);
    RootAccountDetailPanel rp = first(mainFrame(), RootAccountDetailPanel.class, null);
    System.out.println("rootpanel " + rp);
    diag(rp, "");
    command("showprefs");
    PreferencesWindow pw = window(PreferencesWindow.class);
    javax.swing.JTabbedPane tp = first(pw, javax.swing.JTabbedPane.class, null);
    onEdt(() -> { tp.setSelectedIndex(tp.getTabCount() - 1); return null; });
    HomeViewSettings hv = first(pw, HomeViewSettings.class, null);
    shot("homeprefs");
    javax.swing.JList[] lists = new javax.swing.JList[3]; int[] n = {0};
    collectLists(hv, lists, n);
    onEdt(() -> { for (javax.swing.JList l : lists) if (l != null) { System.out.println("list: " + l.getModel().getSize()); for (int i=0;i<l.getModel().getSize();i++) System.out.println("   " + l.getModel().getElementAt(i)); } return null; });
    onEdt(() -> { lists[1].setSelectedIndex(0); return null; });
    for (AbstractButton b : buttons(hv)) System.out.println("btn " + b.getText());
    click(firstButton(hv, "Remove"));
    Thread.sleep(500);
    click(button(PreferencesWindow.class, "OK"));
    Thread.sleep(1500);
    diag(first(mainFrame(), RootAccountDetailPanel.class, null), "");
    shot("homeafter");
    // dashboard
    com.pelnovia.apps.md.view.gui.dashboard.BudgetDashboardItem bdi = null;
    System.out.println("dash: " + first(mainFrame(), com.pelnovia.apps.md.view.gui.dashboard.Dashboard.class, null));
    System.out.println("ERRLOG:\n" + new String(java.nio.file.Files.readAllBytes(new File(home, ".pelnovia/errlog.txt").toPath())));
    System.out.println("DONE");
  }
}
