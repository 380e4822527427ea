package com.pelnovia.apps.md.controller.platforms;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;

/**
 * On this machine (Linux, no Mac or Windows helper) the program's platform helper is DefaultHelper;
 * where the desktop can't browse, a URL goes to the browser named in the preferences.
 */
public class DefaultHelperJobTest {

  @Test
  public void urlGoesToThePreferredBrowserThroughDefaultHelper() throws Exception {
    assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    Main main = new Main();
    main.initializeApp();
    PlatformHelper helper = main.getPlatformHelper();
    assertEquals(DefaultHelper.class, helper.getClass());
    assertEquals(new File(home, ".pelnovia/Documents").getPath(), helper.getDocumentsPath());

    File opened = new File(home, "opened.txt");
    File browser = new File(home, "browser.sh");
    Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened.getPath() + "\n").getBytes());
    browser.setExecutable(true);
    main.getPreferences().setSetting("net.default_browser", browser.getPath());

    assertTrue(helper.openURL("http://localhost/help?topic=x"));
    for (int i = 0; i < 50 && opened.length() == 0; i++) Thread.sleep(100);
    assertEquals("http://localhost/help?topic=x", new String(Files.readAllBytes(opened.toPath())).trim());
  }
}
