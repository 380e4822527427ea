package com.install4j.runtime.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). start() does what the real Unix launcher does once its checks are made: it starts the
 * program's main class with the command line arguments. The main class is the program's own,
 * Pelnovia (as in the jar's manifest), unless the system property install4j.mainClass names another.
 */
public class UnixLauncher {

  private UnixLauncher() {
  }

  public static void start(String executableName, String mode, String launcherKey,
                           Properties launcherProperties, String[] args)
  {
    String mainClassName = System.getProperty("install4j.mainClass", "Pelnovia");
    try {
      Class<?> mainClass = Class.forName(mainClassName);
      Method main = mainClass.getMethod("main", String[].class);
      main.invoke(null, (Object)args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException)cause;
      if (cause instanceof Error) throw (Error)cause;
      throw new RuntimeException(cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Unable to start main class " + mainClassName + ": " + e, e);
    }
  }
}
