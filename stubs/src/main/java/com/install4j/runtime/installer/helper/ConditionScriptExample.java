package com.install4j.runtime.installer.helper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

import java.util.HashMap;
import java.util.Map;

/**
 * Example, not part of the program: it plays the install4j installer's part for the compiled
 * condition scripts of 001_part (I4jScript_Internal_17, 18, 19). As the installer does, it sets the
 * installer variable sys.confirmedUpdateInstallation, evaluates each script with the context first
 * and then the action or screen the script is the condition of, and prints what each returns, once
 * with the variable true and once false.
 *
 *   java -cp pelnovia.jar com.install4j.runtime.installer.helper.ConditionScriptExample
 */
public class ConditionScriptExample {

  /** the installer's variables, as a condition script sees them */
  static class Variables implements InstallerContext {
    private final Map<String, Object> values = new HashMap<String, Object>();

    void setVariable(String name, Object value) {
      values.put(name, value);
    }

    public boolean getBooleanVariable(String name) {
      Object value = values.get(name);
      if (value instanceof Boolean) return (Boolean)value;
      return value != null && Boolean.parseBoolean(value.toString());
    }
  }

  public static void main(String[] args) throws Exception {
    // script class -> what the installer evaluates it for (the installer's configuration)
    String[][] scripts = {
      {"I4jScript_Internal_17", "action"},
      {"I4jScript_Internal_18", "screen"},
      {"I4jScript_Internal_19", "screen"},
    };
    InstallAction action = new InstallAction() { };
    InstallerScreen screen = new InstallerScreen() { };

    for (boolean confirmed : new boolean[]{true, false}) {
      Variables context = new Variables();
      context.setVariable("sys.confirmedUpdateInstallation", confirmed);
      System.out.println("sys.confirmedUpdateInstallation = " + confirmed);
      for (String[] s : scripts) {
        Script script = (Script)Class.forName(s[0]).getDeclaredConstructor().newInstance();
        Object target = s[1].equals("action") ? action : screen;
        Object result = script.evaluate(new Object[]{context, target});
        System.out.println("  " + s[0] + " (condition of an " + (s[1].equals("action") ? "action" : "installer screen")
                           + "): " + result);
      }
    }
  }
}
