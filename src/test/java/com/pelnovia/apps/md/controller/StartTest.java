/*
 * Tests two runs of Main.main. One checks the -v option by capturing System.out and comparing its
 * single line whole. The other starts in an empty home and is clicked through to the main window,
 * then checks the one book it created.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
    // Autoflush makes sure the buffer holds everything printed by the time main returns.
    System.setOut(new PrintStream(buf, true));
    try {
      Main.main(new String[]{"-v"});
    } finally {
      // System.out is restored even if main throws, so later output is not lost in the buffer.
      System.setOut(out);
    }
    assertEquals("Pelnovia 2012 (825)", buf.toString().trim());
  }

  @Test
  public void newUserGetsStartupWindowThenMainWindowWithANewFile() throws Exception {
    // An empty user.home is what makes the program treat this as a new user.
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    new Thread(() -> Main.main(new String[0])).start();

    click(button(null, "I Accept"));
    click(button(null, "No Thanks"));
    window(StartupWindow.class);
    click(button(StartupWindow.class, "Create a New File"));
    click(button(CreateFileWindow.class, "OK"));
    window(MainFrame.class);

    File docs = new File(home, ".pelnovia/Documents");
    // Only one entry may exist: the book the create dialog makes under its default name.
    String[] books = docs.list();
    assertNotNull(books);
    assertArrayEquals(new String[]{"Personal Finances.pelnovia"}, books);
  }
}
