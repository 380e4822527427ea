/*
 * Command-line helper that maps each argument to one output piece, printed space-separated without
 * a trailing newline: -b the build, -v the version, -d a fixed string, others echoed.
 */
package com.pelnovia.apps.md.controller;

public class BuildInfo {

    private static void printUsage() {
        System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|argstoecho]*");
    }

    
    public static void main(String args[]) {
        Main m = new Main();
        StringBuilder sb = new StringBuilder();

        for (String arg: args) {
            if (sb.length()>0) {
                sb.append(' ');
            }
            if (arg.equals("-b")) {
                sb.append(m.getBuild());
            } else if (arg.equals("-v")) {
                sb.append(m.getVersion());
            } else if (arg.equals("-d")) {
                sb.append("Pelnovia 2012 (825)");
            } else if (arg.equals("-h")) {
                // Usage goes to standard error and the process exits with status 1, so nothing
                // collected earlier is printed.
                printUsage();
                System.exit(1);
            } else {
                sb.append(arg);
            }
        }
        
        System.out.print(sb.toString());
    }
}
