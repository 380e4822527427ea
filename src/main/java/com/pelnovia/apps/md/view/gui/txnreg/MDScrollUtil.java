package com.pelnovia.apps.md.view.gui.txnreg;

import java.lang.reflect.Method;

public abstract class MDScrollUtil {
    /**
     * Installs mouse scroll wheel support onto an MDScrollable object. This is only
     * attempted if the Java VM is not version 1.3.
     */
    public static final void addScrolling (MDScrollable mds) {
      // A missing property counts as "", so setup still goes ahead.
      if (System.getProperty ("java.version", "").startsWith ("1.3")) {
        return;// Java 1.3: no scroll wheel support
      }
      try {
        // use reflection in an attempt to emulate
        // the following code:
        //    MDScroller scroller = new MDScroller ();
        //    scroller.init (mds);
        Class scrollerC = Class.forName (
          "com.pelnovia.apps.md.view.gui.txnreg.MDScroller");
        // MDScroller is only reached by name. Any failure, including the class being absent or a
        // linkage error, is caught below and just logged.
        Object scroller = scrollerC.newInstance ();
        Method init =
          scrollerC.getMethod ("init", new Class[] {MDScrollable.class});
        init.invoke (scroller, new Object[] {mds});
      }
      catch (Throwable t) {
        System.err.println ("Error adding scroll wheel support: " + t);
      }
    }
  }
