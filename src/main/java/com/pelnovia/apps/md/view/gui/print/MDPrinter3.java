/*
 * Prints an MDPrintable through the java.awt.print PrinterJob and keeps the dialog's print request
 * attributes in the user preferences for each printable. print(MDPrintable, Frame) builds a
 * whole-sheet page format and reloads the attributes stored under the printable's settings key.
 * Each stored attribute is a hex-encoded serialized object, read with a class filter. After the
 * dialog is accepted, it writes the edited set back and prints with it. The job then calls
 * print(Graphics, PageFormat, int) per page index, which uses the stored printable and lastPage,
 * so the first method must run first.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Date;
import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * This code implements printing using the Java Print API with
 * print request attributes that are remembered in the preferences
 */

public class MDPrinter3 extends MDPrinter implements Printable {
    
    private PrinterJob pj = null;
    private MDPrintable printable = null;   
    /**
     * -1 until the printable reports a page it did not print; after that, indexes above this one
     * are refused.
     */
    private int lastPage = -1;

    /** Creates a new instance of MDPrinter3 */
    protected MDPrinter3() {
    }
    
    
    /**
     * Shows the print dialog and prints the given printable
     */
    @Override
	public boolean print(MDPrintable printable, Frame f) {
        pj = PrinterJob.getPrinterJob();
        if (pj==null) {
            if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
            return false;
        }

        this.printable = printable;
        
        try {
            PageFormat pageFormat = pj.defaultPage();
            if (printable.isLandscape()) {
              pageFormat.setOrientation(PageFormat.LANDSCAPE);
            }
            pageFormat = pj.validatePage(pageFormat);
            
            Paper paper = pageFormat.getPaper();
            double height = paper.getHeight();
            double width = paper.getWidth();
            
            // Full-sheet imageable area puts the callback origin at the paper corner; margins are
            // added per page in the callback.
            paper.setImageableArea(0, 0, width, height);
            pageFormat.setPaper(paper);
            pj.setPrintable(this, pageFormat);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            mdGUI.showErrorMessage(ex);
            return false;
        }  
                
        UserPreferences prefs = mdGUI.getPreferences();
        PrintRequestAttributeSet attributes =
            new HashPrintRequestAttributeSet();
        
        // A null key skips both loading and saving, so the dialog opens with an empty attribute
        // set and nothing is remembered.
        String printPrefKey = printable.getSettingsKey();
        if (printPrefKey!=null) {
            printPrefKey = "print_settings."+ printPrefKey;
            StreamVector printPrefs =
                prefs.getVectorSetting(printPrefKey, null);
                    
            // Each vector element is a hex string; it is turned back into bytes and deserialized
            // as one attribute, so one entry yields at most one attribute.
            for (int ppIdx=0; (printPrefs!=null && ppIdx<printPrefs.size());
            ppIdx++) {
                byte buf[] =  StringUtils.decodeHex(
                    String.valueOf( printPrefs.elementAt(ppIdx)));
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                    ObjectInputStream oin = new ObjectInputStream(bin) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                            // resolveClass runs for every class descriptor in the stream,
                            // including superclasses and field types, so any class outside
                            // isPrintAttributeClass aborts the read of this entry.
                            Class<?> cl = super.resolveClass(desc);
                            if (!isPrintAttributeClass(cl)) {
                                throw new InvalidClassException(desc.getName(),
                                    "unexpected class in print settings");
                            }
                            return cl;
                        }
                    };
                    Object obj = oin.readObject();
                    // Objects that read successfully but are not PrintRequestAttribute are dropped
                    // silently.
                    if (obj instanceof PrintRequestAttribute) {
                        attributes.add( (PrintRequestAttribute) obj );
                    }
                } catch(Throwable e) {
                    // A bad entry, such as undecodable hex or a rejected class, is logged and
                    // skipped; the remaining entries still load.
                    e.printStackTrace(System.err);
                }
            }
        }        
        // The dialog edits the attribute set in place, and a false result means it was cancelled,
        // which leaves the stored preferences unchanged.
        if (!(pj.printDialog(attributes))) {
          if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
          return false;
        } 
        
        // Reached only when the dialog is accepted; the stored list is replaced by all
        // attributes now in the set, and any that fail to serialize are left out.
        if (printPrefKey!=null) {
            // a printer was selected, update the settings with the
            // data from the new attributes.
            StreamVector printPrefs = new StreamVector();
            Attribute attArray[] = (attributes!=null ? attributes.toArray() : null);
            for (int ppIdx=0; (attArray!=null && ppIdx<attArray.length);
            ppIdx++) {
                try {
                    // Each attribute is written with its own ObjectOutputStream, so every hex
                    // string is a complete stream that the loading loop can read alone.
                    if (attArray[ppIdx] == null) continue;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ObjectOutputStream oo = 
                        new ObjectOutputStream(bout);
                    oo.writeObject(attArray[ppIdx]);
                    oo.close();
                    printPrefs.addElement(StringUtils.encodeHex(
                        bout.toByteArray(), false));
                } catch(Throwable e) {
                    e.printStackTrace(System.err);
                }
            }
            // The setting is overwritten even if every attribute failed to serialize, in which
            // case an empty vector is stored.
            prefs.setSetting(printPrefKey, printPrefs);
        }

        try {
            // Printing uses the attribute set as edited in the dialog.
            pj.print(attributes);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            mdGUI.showErrorMessage(ex);
            return false;
        }  
        
        return true;
    } 
    
    /**
     * Returns whether the given class may appear in a stored print attribute
     */
    private static boolean isPrintAttributeClass(Class<?> cl) {
        // Arrays are unwrapped to their element type, so int[][] is checked as int and String[] as
        // String.
        while (cl.isArray()) {
            cl = cl.getComponentType();
        }
        if (cl.isPrimitive() || Attribute.class.isAssignableFrom(cl)) {
            return true;
        }
        // The package prefix admits the javax.print.attribute syntax base classes that appear as
        // superclass descriptors of stored attributes.
        if (cl.getName().startsWith("javax.print.attribute.")) {
            return true;
        }
        // The remaining allowed classes are the few value types checked here; any other class
        // makes the caller's read fail.
        return cl == String.class || cl == Locale.class
            || cl == URI.class || cl == Date.class;
    }
    
    @Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
        throws PrinterException  {

        if (Main.DEBUG) System.err.println("printing page: " + pageIndex);

            // if this page is past the end, return END OF PAGE
            if (lastPage>=0 && pageIndex > lastPage) {
                return Printable.NO_SUCH_PAGE;
            }

            double width;
            double height;
            if (printable.usesWholePage()) {
                width = pageFormat.getWidth();
                height = pageFormat.getHeight();
            } else {
                // half-inch margin on each side
                int inset = 36;
                // With a 36 point inset, landscape Letter at 792 by 612 points leaves a 720 by 540
                // box; the create call clips drawing to it and shifts the origin by 36 on both
                // axes.
                width = pageFormat.getWidth()-2*inset;
                height = pageFormat.getHeight()-2*inset;
                int offset = inset;
                if (PelnoviaGUI.isMacOSX) {
                }
                g = g.create(offset, offset, (int) width, (int) height);
            }
            
            g.setColor(Color.black);

            // if the page wasn't printed, we're done
            if (!printable.printPage(g, pageIndex, width, height, 72)) {
                // This index still reports PAGE_EXISTS; only later indexes return NO_SUCH_PAGE,
                // which stops the job.
                lastPage = pageIndex;
            }
            // the page was there, return OK
            return Printable.PAGE_EXISTS;
    }
}
