package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

/**
 * Back end for the java.awt.PrintJob API. The same Properties object is handed to every job.
 */
public class MDPrinter1
	extends MDPrinter
{
	private Properties printProperties = new Properties();
	
	protected MDPrinter1() {
	}
	
	/**
	 * Prints the report
	 */
	public boolean print(final MDPrintable printable, Frame f)
	{
		// A null job means it was canceled or no printer exists. The method returns false without
		// calling end.
		PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(
				mdGUI.getTopLevelFrame(),
				printable.getTitle(),
				printProperties);
		if (pj==null) {
			if(Main.DEBUG) System.err.println("PrintJob canceled or unavailable");
			return false;
		}
				
		try {
			// grab some info about the page and printer 
			Dimension pageDimension = pj.getPageDimension();
			int pageResolution = pj.getPageResolution();
			// don't print starting at the top; print a little into the page
				
			// set up a loop to cycle through the pages that we need to print
			boolean done = false;
			// Starts at -1 so the first pass prints page 0.
			int pageIndex = -1;
			int leftX = pageResolution/4;
			int topY = pageResolution;

			while(!done) {
				// every time through bump the page number
				++pageIndex;
				
				// grab the graphics to draw into
				Graphics g = pj.getGraphics();
				
				// if we can't get a graphics (i.e. because the user canceled the printing)
				// then stop printing and report failure
				Graphics origG = g;
				// Returning here still runs the finally block, so the job is ended.
				if (g==null) {
					return false;
				}
					
				// we do all the paging ourselves, so make the page as big as we can
				// so that as few papers as possible come out of the printer
				int drawableWidth, drawableHeight;
				if(printable.usesWholePage()) {
					drawableWidth = pageDimension.width;
					drawableHeight = pageDimension.height;
					// on Mac OS X shift back to the corner of the page
					if(PelnoviaGUI.isMacOSX) {
						// Whole-page printables get the full page dimension, shifted back by a
						// quarter inch and one inch on Mac OS X.
						g.translate(-pageResolution/4, -pageResolution);
					}
				} else {
					// Example at 72 dpi on a 612x792 page: 540x684 drawable, with origin (36,72),
					// or (36,18) on Mac OS X.
					drawableWidth = pageDimension.width - pageResolution;
					drawableHeight = pageDimension.height - (int)Math.round(pageResolution*1.5);
							
					if(PelnoviaGUI.isMacOSX) {
						g = g.create(pageResolution/2, pageResolution/4, drawableWidth, drawableHeight);
					} else {
						g = g.create(pageResolution/2, pageResolution, drawableWidth, drawableHeight);
					}
				}
				g.setColor(Color.black);
				
			    // print the page; stop once the printable reports there are no more pages
			    if(!printable.printPage(g, pageIndex, drawableWidth, drawableHeight, pageResolution)) {
			    	// The page drawn on the call that returns false is still printed; the loop
			    	// stops after it.
			    	done = true;
			    }				    
			    
			    // get rid of the printer graphics
			    g.dispose();	
			    // create() returned a separate Graphics, so both are disposed. In the whole-page
			    // case g is the original and is disposed once.
			    if(origG!=g) {
			    	origG.dispose();
			    }
			}
				
			// done printing
			return true;
		} finally {
				
			// finish the print job
			pj.end();
		}
	}

}
