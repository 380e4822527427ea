package com.pelnovia.apps.md.view.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import com.pelnovia.apps.md.controller.Main;

/**
 * Test support for issue 10 (not a test): starts the program as a new user does (licence,
 * registration notice, StartupWindow, Create a New File), picks menu items, finds windows/buttons.
 */
public final class R10Program {
  public static File home;

  private R10Program() {}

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

  public static PelnoviaGUI gui() { return (PelnoviaGUI) Main.mainObj.getUI(); }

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
    Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children) {
      JMenuItem m = menuItem(child, action);
      if (m != null) return m;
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

  public static void click(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

  @SuppressWarnings("unchecked")
  public static <W extends Window> W window(Class<W> type) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) return (W) w;
      }
      Thread.sleep(100);
    }
    fail("no window " + type.getSimpleName());
    return null;
  }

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
