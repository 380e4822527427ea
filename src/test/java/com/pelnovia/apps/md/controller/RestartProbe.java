package com.pelnovia.apps.md.controller;

import java.awt.Window;

/**
 * Test support for PreferencesKeptJobTest (not a test): run in a child JVM, it starts the program
 * with -Duser.home as given and prints the class of each window shown in the first seconds,
 * then the extensions loaded, the look and feel and the preferences named as arguments.
 */
public class RestartProbe {
  public static void main(String[] args) throws Exception {
    new Thread(() -> Main.main(new String[0])).start();
    java.util.Set<String> seen = new java.util.LinkedHashSet<>();
    for (int i = 0; i < 80; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && seen.add(w.getClass().getSimpleName())) System.out.println("window " + w.getClass().getSimpleName());
      }
      if (seen.contains("MainFrame") || seen.contains("StartupWindow")) {
        for (FeatureModule m : Main.mainObj.getLoadedModules()) System.out.println("module " + m.getIDStr());
        System.out.println("laf " + javax.swing.UIManager.getLookAndFeel().getClass().getName());
        for (String key : args) System.out.println("pref " + key + "=" + Main.mainObj.getPreferences().getSetting(key));
        break;
      }
      Thread.sleep(100);
    }
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }
}
