/*
 * Prints an MDPrintable through the java.awt.print PrinterJob. print(MDPrintable, Frame) stores
 * the printable, registers this object as the job's Printable with a whole-sheet page format,
 * shows the system print dialog and starts the job. The job then calls print(Graphics, PageFormat,
 * int) for successive page indexes, and that callback reads the stored printable and lastPage. The
 * first method must therefore run before any callback, and error reporting goes through mdGUI,
 * which setOptions must already have set.
 */
package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * This code implements printing using the Java Print API
 */

public class MDPrinter2 extends MDPrinter implements Printable {
    
    private PrinterJob pj = null;    
    private MDPrintable printable = null;   
    /**
     * Index at which the printable last reported no page; -1 means no end has been seen yet, so
     * every index is drawn.
     */
    private int lastPage = -1;

    /** Creates a new instance of MDPrinter2 */
    protected MDPrinter2() {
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
            
            // The imageable area is widened to the whole sheet after validation, so the callback's
            // origin is the paper corner and any margin is applied in print(Graphics, PageFormat,
            // int) instead.
            paper.setImageableArea(0, 0, width, height);
            pageFormat.setPaper(paper);
            pj.setPrintable(this, pageFormat);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            mdGUI.showErrorMessage(ex);
            return false;
        }  
        
        // A false result means the user cancelled the dialog, so the job is never started.
        if (!(pj.printDialog())) {
          if (Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
          return false;
        } 
        try {
            pj.print();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            mdGUI.showErrorMessage(ex);
            return false;
        }  
        
        return true;
    } 
    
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
                // 36 points is half an inch at 72 units per inch; on 612 by 792 point Letter paper
                // the clipped drawing box is 540 by 720, placed 36 points in from the top-left
                // corner.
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
                // This index still returns PAGE_EXISTS, and a repeated call for it does too; only
                // higher indexes get NO_SUCH_PAGE, which ends the job.
                lastPage = pageIndex;
            }
            // the page was there, return OK
            return Printable.PAGE_EXISTS;
    }
}
