package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaLAF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** A popup menu with a scrollbar */
public class ScrollingPopup extends JPanel
{
    private ScrollingPopup thisObj;

    private JPopupMenu popup			= null;
    private JPanel scrollContainer		= null,
                   nonScrollContainer	= null;
    
    private Dimension screenSize	    = null;
    private int scrollIncrement			= 30;
    private JScrollPane scroller		= null;

    public ScrollingPopup()
    {
        thisObj = this;
        try 
        { 
            // Toolkit lookup can throw when no display is available; any Throwable is swallowed so
            // the fallback below takes over.
            screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 
        }catch(Throwable t) { }
        if(screenSize == null)
        {
            // Fallback so screenSize is never null once the constructor returns.
            screenSize = new Dimension(800, 600);
            System.err.println("No screen size available, using: "+screenSize);
        }
    }

    /** Set a panel that is shown above the scrolling area and does not scroll */
    public void setNonScrollContainer(JPanel nonScrollingPanel)
    {
        this.nonScrollContainer = nonScrollingPanel;
    }

    /** The panel holding the scroller (so we can add into it...) */
    public JPanel getScrollContainer() { return scrollContainer; }
    
    /** The scroll pane wrapping this panel */
    public JScrollPane getScroller() { return scroller; }

    /** Sets the number of pixels scrolled by a 1-click scroll */
    public void setScrollIncrement(int newIncrement)
    {
        this.scrollIncrement = newIncrement;
    }

    /**
     * Synchronized with showPopup; does nothing if the popup was never shown.
     */
    public synchronized void hidePopup() {
    	if (popup != null)
    		popup.setVisible(false);    	
    }
    
    /** Show the popup relative to the given component, sizing it and
     * wrapping this panel in a scroller */
    public synchronized void showPopup(Component relativeComponent, int scrollTo,
            int x, int y)
    {
        popup = null;
        if(popup == null)
        {
            popup = new JPopupMenu();

            // put this panel in a scroller, then wrap that inside a panel in
            // the popup to get a border (and some layout options)

            scroller = new JScrollPane(this,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollContainer = new JPanel(new BorderLayout());

            scroller.setBorder(null);
            if(nonScrollContainer != null)
            {
                // The non-scrolling panel sits NORTH and stays fixed while the CENTER scroller
                // moves.
                scrollContainer.add(nonScrollContainer, BorderLayout.NORTH);
            }
            scrollContainer.add(scroller, BorderLayout.CENTER);
            // The increment is read only here, so a setScrollIncrement call made after showing
            // takes effect on the next showPopup.
            scroller.getVerticalScrollBar().setUnitIncrement(scrollIncrement);
            popup.add(scrollContainer);
            scrollContainer.validate();
            validate();
        }
        
        // size the popup, width between 350 and 600, height between 30 and 500
        Dimension popupDim = popup.getPreferredSize();
        // Clamp to 350..600 wide and 30..500 high, e.g. a preferred 200x800 becomes 350x500;
        // taller content then scrolls with the as-needed vertical bar.
        popupDim.width = Math.max(350, popupDim.width);
        popupDim.width = Math.min(600, popupDim.width);
        popupDim.height = Math.max(30, popupDim.height);
        popupDim.height = Math.min(500, popupDim.height);
        popup.setPreferredSize(popupDim);

        Point popupPoint = PelnoviaLAF.getPopupDisplayPoint(popup, relativeComponent);
        popup.show(relativeComponent, popupPoint.x, popupPoint.y);

        // make the popup scrollable
        MDScrollUtil.addScrolling(new PopupScroller());

        // Deferred so focus moves only after the popup has been shown and the current event has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ScrollingPopup.this.thisObj.nextFocus();
            }
        });
        
    }
    /**
     * Moves the vertical bar by whole blocks or units; negative counts scroll up. E.g. value 100,
     * unit 30, scrollUnits(-2) gives 40.
     */
    private class PopupScroller implements MDScrollable
    {
        public void scrollBlocks(int numBlocks) {
            JScrollBar sb = scroller.getVerticalScrollBar();
            sb.setValue(sb.getValue()
                    +numBlocks*sb.getBlockIncrement());
        }
        public void scrollUnits(int numUnits) {
            JScrollBar sb = scroller.getVerticalScrollBar();
            sb.setValue(sb.getValue()
                    +numUnits*sb.getUnitIncrement());
        }
        public Component getComponent() { return popup; }
    }
}
