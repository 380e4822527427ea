/*
 * Command-line tool that prints build, version or a dotted numeric version built from both, one
 * output per argument, in argument order, separated by single spaces and with no trailing newline.
 * Arguments it does not recognise are echoed unchanged. -h prints usage and exits with status 1,
 * so anything gathered before it is never printed.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.util.List;

/** Command-line utility to print out build info */
public class BuildInfo {
  private static void printUsage() {
    System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|-w|argstoecho]*");
  }

  public static void main(String args[]) {
    final Main m = new Main();
    StringBuilder sb = new StringBuilder();
    for(String arg : args) {
      if(sb.length()>0) {
        sb.append(' ');
      }
      if(arg.equals("-b")) {
        sb.append(m.getBuild());
      }
      else if(arg.equals("-v")) {
        sb.append(m.getVersion());
      }
      else if(arg.equals("-d")) {
        sb.append("Pelnovia 2021 (2006)");
      }
      else if(arg.equals("-w")) {
        // For -w, keeps only the dot-separated version pieces that are integers after stripping,
        // pads to at least two pieces with 0, then appends the build and a final 0; e.g. if one
        // piece passes as 5 and the build is 1234, the output is 5.0.1234.0.
        final String numVersion = m.getVersion();
        final List<String> nums = StringUtils.splitIntoList(numVersion, '.');
        int numNums = 0;
        for(String num : nums) {
          num = StringUtils.stripNonNumbers(num, '0');
          if(StringUtils.isInteger(num)) {
            if(numNums > 0) sb.append('.');
            numNums ++;
            sb.append(num);
          }
        }
        for(; numNums<2; numNums++) {
          sb.append('.').append('0');
        }
        sb.append('.').append(m.getBuild()).append(".0");
      }
      else if(arg.equals("-h")) {
        printUsage();
        System.exit(1);
      }
      else {
        sb.append(arg);
      }
    }
    System.out.print(sb.toString());
  }
}
