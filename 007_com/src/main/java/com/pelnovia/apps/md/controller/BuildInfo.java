/*
 * Command-line tool that turns each argument into text, joins the pieces with spaces, and prints
 * them to standard output with no trailing newline.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.util.List;

/**
 * Utility class to obtain the build info
 */
public class BuildInfo {

	private static void printUsage() {
		System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|-w|argstoecho]*");
	}

	public static void main(String[] args) {
		Main m = new Main();
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			if (sb.length() > 0) sb.append(' ');
			if (arg.equals("-b")) {
				sb.append(m.getBuild());
			} else if (arg.equals("-v")) {
				String version = m.getVersion();
				// A version with no dot gains a minor part, so "12" becomes "12.0".
				if (!version.contains(".")) {
					version += ".0";
				}
				sb.append(version);
			} else if (arg.equals("-d")) {
				sb.append("Pelnovia 2027 (5513)");
			} else if (arg.equals("-w")) {
				// Converts the version into a four-part numeric form:
				// at least two numeric version parts, then the build number, then 0
				String numVersion = m.getVersion();

				List<String> nums = StringUtils.splitIntoList(numVersion, '.');
				int numNums = 0;
				for (String num : nums) {
					// Parts that are not integers after stripNonNumbers are skipped rather than
					// printed.
					num = StringUtils.stripNonNumbers(num, '0');
					if (StringUtils.isInteger(num)) {
						if (numNums > 0) sb.append('.');
						numNums++;
						sb.append(num);
					}
				}

				// Pads to two numeric parts, so version "3" with build 1234 gives "3.0.1234.0".
				for ( ; numNums < 2; numNums++) {
					sb.append('.').append('0');
				}
				sb.append('.').append(m.getBuild()).append(".0");
			} else if (arg.equals("-h")) {
				printUsage();
				// Exits before printing, so any output already built for earlier arguments is
				// lost.
				System.exit(1);
			} else {
				// just echo
				sb.append(arg);
			}
		}
		System.out.print(sb.toString());
	}


}
