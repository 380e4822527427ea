package com.pelnovia.apps.md.view.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;

/**
 * Test support for the reminder, budget, summary page and dashboard tests (not a test): starts the
 * program as a new user does and finds its windows, buttons and components.
 */
public final class R5Program {
  public static File home;

  private R5Program() {}

  /** Starts Main with a fresh user.home and creates the standard new file; returns its data. */
  public static RootAccount start() throws Exception {
    home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    new Thread(() -> Main.main(new String[0])).start();
    click(button(null, "I Accept"));
    click(button(null, "No Thanks"));
    click(button(StartupWindow.class, "Create a New File"));
    click(button(CreateFileWindow.class, "OK"));
    window(MainFrame.class);
    return Main.mainObj.getCurrentAccount();
  }

  public static MainFrame mainFrame() throws InterruptedException { return window(MainFrame.class); }

  public static PelnoviaGUI gui() { return (PelnoviaGUI) Main.mainObj.getUI(); }

  /** Runs a pelnovia: command as a link or menu item does. */
  public static void command(String cmd) { later(() -> Main.mainObj.showURL("pelnovia:" + cmd)); }

  /** Saves the open file as File > Save does and reads the saved data file back. */
  public static RootAccount saveAndReadBack() throws Exception {
    if (!onEdt(() -> Main.mainObj.saveCurrentAccount())) fail("save failed");
    File data = new File(home, ".pelnovia/Documents/Personal Finances.pelnovia/Personal Finances.mdinternal");
    try (InputStream in = new FileInputStream(data)) {
      return FileUtils.readAccountsFromStream(in, null);
    }
  }

  /** A transaction of acct with one split of the amount to cat (spent on an expense category when positive), put in the file as a register does. */
  public static ParentTxn add(RootAccount root, Account acct, Account cat, int date, String payee, long value) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", acct, payee, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    p.addSplit(new SplitTxn(p, value, value, 1.0, cat, payee, -1L, AbstractTxn.STATUS_UNRECONCILED));
    root.getTransactionSet().addNewTxn(p);
    return p;
  }

  public static Account find(Account parent, String name) {
    for (int i = 0; i < parent.getSubAccountCount(); i++) {
      Account a = parent.getSubAccount(i);
      if (name.equals(a.getAccountName())) return a;
      Account sub = find(a, name);
      if (sub != null) return sub;
    }
    return null;
  }

  public static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> r = new AtomicReference<>();
    AtomicReference<Exception> e = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try { r.set(c.call()); } catch (Exception ex) { e.set(ex); }
    });
    if (e.get() != null) throw e.get();
    return r.get();
  }

  public static void later(Runnable r) { SwingUtilities.invokeLater(r); }

  public static void click(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

  @SuppressWarnings("unchecked")
  public static <W extends Window> W window(Class<W> type) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) return (W) w;
      }
      Thread.sleep(100);
    }
    fail("no window " + type.getSimpleName());
    return null;
  }

  public static AbstractButton button(Class<?> windowType, String text) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (!w.isShowing() || (windowType != null && !windowType.isInstance(w))) continue;
        AbstractButton b = first(w, AbstractButton.class, text);
        if (b != null) return b;
      }
      Thread.sleep(100);
    }
    fail("no button " + text);
    return null;
  }

  /** The first component of a type (and, for a button, with that text) inside c. */
  public static <T> T first(Component c, Class<T> type, String text) {
    if (type.isInstance(c) && (text == null
        || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T t = first(child, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }
}
