/*
 * Windows helper that registers with install4j's StartupNotification so that launch parameter
 * strings reach startupPerformed. There they are split into arguments, and each one naming an
 * existing file is handed to the base class's importer. initHelper does nothing here, and both
 * sandbox checks always return false.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.install4j.api.launcher.StartupNotification;

import java.io.File;
import java.util.Vector;

public class WinHelper extends PlatformHelper implements StartupNotification.Listener  {
	private boolean initialized = false;
	private String SYNCLOCK = "WinHelper";

	public WinHelper() {
		System.err.println("Registering startup listener...");
        StartupNotification.registerStartupListener(this);
    }
	
	public void initHelper() {
		// stub
	}

	public boolean isSandboxed() {
		return false;
	}
	
	public boolean isConstrainedToSandbox() {
		return false;
	}

	/**
	 * Spaces outside quotes do not separate arguments, while an opening quote flushes any pending
	 * text. A backslash before a quote yields a literal quote, a backslash before any other
	 * character is kept with it, and a trailing backslash is dropped. For example, `"C:\a b.txt"
	 * x` gives "C:\a b.txt" and " x".
	 */
	private static final String[] parseArgs(String cmdline) {
        Vector args = new Vector();
        StringBuffer arg = new StringBuffer(cmdline.length());
        int len = cmdline.length();
        boolean readingQuotedFile = false;

        for(int i=0; i<len; i++)
        {
            char ch = cmdline.charAt(i);
            switch(ch) {
			case '"':
                // A closing quote emits the argument even when it is empty, so `""` yields one
                // empty string.
                if (readingQuotedFile) {
                    args.addElement(arg.toString());
                    arg.setLength(0);
                    readingQuotedFile = false;
                } else {
                    if (arg.length()>0) {
                        args.addElement(arg.toString());
                        arg.setLength(0);
                    }
                    readingQuotedFile = true;
                }
                break;
            case '\\':
                if (++i<len) {
                    char ch2 = cmdline.charAt(i);
                    if (ch2=='"') {
                        arg.append(ch2);
                    } else {
                        arg.append(ch);
                        arg.append(ch2);
                    }
                }
                break;
            default:
                arg.append(ch);
                break;
                }
        }
        if (arg.length()>0) { // don't forget the last one!
            args.addElement(arg.toString());
        }

        String[] results = new String[args.size()];
        args.copyInto(results);
        return results;
    }

	public void startupPerformed(String parameters) {
        // Parameters arriving before init has set mainApp are dropped, not held for later.
        if (mainApp==null) {
            System.err.println("mdwin, ignoring parameters as mainApp not set: "+parameters);
            return;
        }
        System.err.println("mdwin, handling parameters: "+parameters);
        for (String arg:parseArgs(parameters)) {
            File file = new File(arg);
            // Only arguments naming existing paths are imported, so leftovers such as " x" are
            // skipped silently.
            if (file.exists()) {
                handleDraggedOrDoubleClickedFile(file);
            }
        }
        System.err.println("mdwin, handling parameters/files: "+parameters);
	}

}
