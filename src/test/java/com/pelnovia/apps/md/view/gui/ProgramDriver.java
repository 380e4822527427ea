package com.pelnovia.apps.md.view.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;

/**
 * Test support (not a test) shared by the GUI tests: starts the program as a new user does
 * (licence, registration notice, StartupWindow, Create a New File), finds its windows, buttons,
 * components and menu items, clicks them, runs code on the event thread, and saves and reads back
 * the data file.
 */
public final class ProgramDriver {
  /** The user.home of the program started last. */
  public static File home;

  private ProgramDriver() {}

  /** Starts Main with a fresh user.home and creates the standard new file; returns its main window. */
  public static MainFrame start() throws Exception {
    home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    new Thread(() -> Main.main(new String[0])).start();
    click(button(null, "I Accept"));
    click(button(null, "No Thanks"));
    click(button(StartupWindow.class, "Create a New File"));
    click(button(CreateFileWindow.class, "OK"));
    return window(MainFrame.class);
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

  /** A transaction of acct dated 2026-01-10 that pays value to cat (spent when positive), put in the file as a register does. */
  public static ParentTxn add(RootAccount root, Account acct, Account cat, String payee, long value) {
    return add(root, acct, cat, 20260110, payee, -value);
  }

  /** A transaction of acct with one split of the amount to cat (spent on an expense category when positive), put in the file as a register does. */
  public static ParentTxn add(RootAccount root, Account acct, Account cat, int date, String payee, long value) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", acct, payee, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    p.addSplit(new SplitTxn(p, value, value, 1.0, cat, payee, -1L, AbstractTxn.STATUS_UNRECONCILED));
    root.getTransactionSet().addNewTxn(p);
    return p;
  }

  /** The account of that name under parent, at any depth. */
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

  /** Picks the frame's menu item of an action, as a user does. */
  public static void pick(MainFrame frame, Action action) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      JMenuItem item = menuItem(frame.getJMenuBar(), action);
      if (item != null) { click(item); return; }
      Thread.sleep(100);
    }
    fail("no menu item for " + action.getValue(Action.NAME));
  }

  private static JMenuItem menuItem(Component c, Action action) {
    if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == action) return (JMenuItem) c;
    Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children) {
      JMenuItem m = menuItem(child, action);
      if (m != null) return m;
    }
    return null;
  }

  /** Waits (up to 30 s) for a showing window of the type. */
  public static <W extends Window> W window(Class<W> type) throws InterruptedException {
    return showingWindow(type, null);
  }

  /** Waits (up to 30 s) for a showing window of the type that is not one of notThese, then lets it settle. */
  public static <W extends Window> W window(Class<W> type, Set<Window> notThese) throws InterruptedException {
    W w = showingWindow(type, notThese);
    Thread.sleep(300);
    return w;
  }

  @SuppressWarnings("unchecked")
  private static <W extends Window> W showingWindow(Class<W> type, Set<Window> notThese) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing() && (notThese == null || !notThese.contains(w))) return (W) w;
      }
      Thread.sleep(100);
    }
    fail("no window " + type.getSimpleName());
    return null;
  }

  /** Waits (up to 30 s) for a button with the text in a showing window (of the type, unless null). */
  public static AbstractButton button(Class<?> windowType, String text) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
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

  /** Waits (up to 10 s) for a showing message or question dialog; null if none shows. */
  public static JOptionPane optionPane() throws InterruptedException {
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      for (Window w : Window.getWindows()) {
        JOptionPane pane = w.isShowing() ? first(w, JOptionPane.class, null) : null;
        if (pane != null) return pane;
      }
    }
    return null;
  }

  /** A private field of o, read by reflection. */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object o, String name) throws Exception {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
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

  /** Every component of a type inside c (c itself included), in depth-first order. */
  public static <T> List<T> all(Component c, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(c)) out.add(type.cast(c));
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) out.addAll(all(child, type));
    }
    return out;
  }
}
