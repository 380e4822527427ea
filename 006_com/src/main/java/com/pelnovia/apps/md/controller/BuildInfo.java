/*
 * Command-line tool that builds one space-separated line from its arguments. It replaces -b and -v
 * with the build and version read from a new Main instance and -d with a fixed string, and echoes
 * any other argument; -h prints usage and exits with status 1.
 */
package com.pelnovia.apps.md.controller;

public class BuildInfo {
  
  private static void printUsage() {
    System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|argstoecho]*");
  }
  
  public static void main(String[] args) {
    Main app = new Main();
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      if (sb.length() > 0) sb.append(' ');
      if (arg.equals("-b")) {
        sb.append(app.getBuild());
      } else if (arg.equals("-v")) {
        sb.append(app.getVersion());
      } else if (arg.equals("-d")) {
        sb.append("Pelnovia 2015.3 (1170)");
      } else if (arg.equals("-h")) {
        printUsage();
        // Exiting here discards anything gathered from earlier arguments.
        System.exit(1);
      } else {
        sb.append(arg);
      }
    }
    // print adds no trailing newline.
    System.out.print(sb.toString());
  }
  
}
