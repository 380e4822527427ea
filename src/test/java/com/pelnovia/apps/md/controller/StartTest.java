package com.pelnovia.apps.md.controller;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pelnovia.apps.md.view.gui.CreateFileWindow;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.StartupWindow;

/** The program's start, as a new user meets it (runs under Xvfb). */
public class StartTest {

  @Test
  public void versionOptionPrintsTheVersionAndReturns() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Main.main(new String[]{"-v"});
    } finally {
      System.setOut(out);
    }
    assertEquals("Pelnovia 2012 (825)", buf.toString().trim());
  }

  @Test
  public void newUserGetsStartupWindowThenMainWindowWithANewFile() throws Exception {
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    new Thread(() -> Main.main(new String[0])).start();

    click(waitForButton(null, "I Accept"));
    click(waitForButton(null, "No Thanks"));
    waitForWindow(StartupWindow.class);
    click(waitForButton(StartupWindow.class, "Create a New File"));
    click(waitForButton(CreateFileWindow.class, "OK"));
    waitForWindow(MainFrame.class);

    File docs = new File(home, ".pelnovia/Documents");
    String[] books = docs.list();
    assertNotNull(books);
    assertArrayEquals(new String[]{"Personal Finances.pelnovia"}, books);
  }

  private static void click(AbstractButton b) throws Exception {
    SwingUtilities.invokeLater(b::doClick);
  }

  private static Window waitForWindow(Class<?> type) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) return w;
      }
      Thread.sleep(100);
    }
    fail("no window " + type.getSimpleName());
    return null;
  }

  private static AbstractButton waitForButton(Class<?> windowType, String text) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (!w.isShowing() || (windowType != null && !windowType.isInstance(w))) continue;
        AbstractButton b = find(w, text);
        if (b != null) return b;
      }
      Thread.sleep(100);
    }
    fail("no button " + text);
    return null;
  }

  private static AbstractButton find(Component c, String text) {
    if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        AbstractButton b = find(child, text);
        if (b != null) return b;
      }
    }
    return null;
  }
}
