/*
 * Paints a horizontal rounded bar split into colored segments whose widths follow each segment's
 * share of the summed positive portions. Mouse movement highlights the segment under the pointer,
 * and clicks toggle a selection that is reported to registered ItemListeners. When a segment is
 * selected, a white plate with a shadow is drawn beneath the bar and a label is shown. The
 * segments list doubles as the lock that guards layout, hit testing and painting. recalcSegments
 * fills in each segment's pixel x and width, which itemUnderPoint and paintComponent then read, so
 * it runs after every bounds change and every addition.
 */
package com.pelnovia.awt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.MouseInputAdapter;

/**
 * A horizontal bar graph split into colored, selectable segments.
 */
public class ThermometerGraph extends JComponent implements ItemSelectable {
	//heights of the thermometer and the "zoomer"
	private static final int PILL_HEIGHT = 18;
	private static final int SHADOW_DEPTH = 4;
	/**
	 * Space below the bar for the plate and label; with PILL_HEIGHT 18 this is 27, giving a
	 * preferred height of 45.
	 */
	private static final int ZOOMER_HEIGHT = PILL_HEIGHT+9;
	
	/**
	 * Palette cycled by nextColor for segments added without an explicit color.
	 */
	private static final Color[] colors = new Color[] {
		new Color(0x3a63e4),
		new Color(0xffdd1e),
		new Color(0x8120e0),
		new Color(0xff8416),
		new Color(0x14a109),
		new Color(0xc60808),
		new Color(0x252525)
	};
	
	private static final Color topSheenColor = new Color(1.0f,1.0f,1.0f,0.4f);
	private static final Color bottomSheenColor = new Color(0,0,0,0.03f);
    private static final Color translucentWhite = new Color(1.0f,1.0f,1.0f,0.7f); //white background under the label text
	private static final Color nonSelectedOverlay = new Color(0,0,0,.5f); //half-transparent black overlay
	private static final Color zoomerBG = new Color(0,0,0,.5f);
	private static final Color tick1c = new Color(0f,0f,0f,0.3f); //slight shade of grey for darker tick marks
	private static final Color tick2c = new Color(1f,1f,1f,0.1f); //white to the right of the black ticks
	private static final Color legendHighlightColor = new Color(0x97d1a3);
    private static final Color topShadowColor = new Color(0.0f,0.0f,.0f,0.0f);
    private static final Color bottomShadowColor = new Color(0.2f,0.2f,0.2f,0.6f);

    private static Paint zoomPaint = new GradientPaint(0.0f,(float)PILL_HEIGHT,new Color(0.0f,0.0f,0.0f,1.0f),0.0f,(float)(PILL_HEIGHT+ZOOMER_HEIGHT),new Color(0.0f,0.0f,0.0f,0.0f)); 
    
	/**
	 * One bar entry; portion is a relative weight, while x and width are pixel positions written
	 * only by recalcSegments.
	 */
	public class Segment {
		private Color color;
		private String label;
		private Object target = null;
		private double portion;
		
		/**
		 * Stays zero until recalcSegments runs with a positive total portion.
		 */
		int width = 0;
		int x = 0;
		
		public Segment(final String label,
				final double portion,
				final Color color)  {
			this.label = label;
			this.portion = portion;
			this.color = color;
		}
		
		public Segment(final String label,
					   final double portion,
					   final Color color,
					   final Object target)
		{
			this.label = label;
			this.portion = portion;
			this.color = color;
			this.target = target;
		}
		
		public Object getTarget() { return target; }
		public Color getColor() { return color; }
		public String getLabel() { return label; }
		public double portion() { return portion; }
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("segment: ");
			buf.append("label=").append(label);
			buf.append("; ");
			buf.append("target=").append(target);
			buf.append("; ");
			buf.append("x=").append(x);
			buf.append("; ");
			buf.append("w=").append(width);
			buf.append("; ");
			buf.append("portion=").append(portion).append(";");
			return buf.toString();
		}
	}
	
	private BasicStroke shadowStroke = new BasicStroke(1.0f);
	private boolean curlyStyle = true;
	/**
	 * Holds Segment objects in bar order and also serves as the monitor for layout, hit tests and
	 * painting.
	 */
	private ArrayList segments = new ArrayList();
	/**
	 * Index into segments, or -1 for no selection.
	 */
	int selectedItem = -1;
	/**
	 * Index of the hovered segment, or -1; changing it only repaints and sends no item event.
	 */
	private int mouseItem = -1;
	private boolean showZoomerOnSelection = true; //TODO instance fields should be controlled
	private boolean showZoomerLabel = true;       //TODO by public setters/getters
	private ArrayList itemListeners = new ArrayList();
	/**
	 * Next palette slot used by nextColor.
	 */
	private int colorIdx = 0;
	/**
	 * Shapes reused on every paint and re-framed before use, so no per-frame allocation is needed
	 * for them.
	 */
	private Ellipse2D leftCurve = new Ellipse2D.Double(0.0f,0.0f,0.0f,0.0f);
	private Ellipse2D rightCurve = new Ellipse2D.Double(0.0f,0.0f,0.0f,0.0f);
	private Arc2D.Double arc1 = new Arc2D.Double();
	private Rectangle mainRect = new Rectangle(0,0,0,0);
	private GeneralPath gp = new GeneralPath();
	
	/**
	 * Create a thermometer graph.
	 */
	public ThermometerGraph() {
		setOpaque(false);
		
		// Pressing the selected segment clears the selection, and pressing outside every segment
		// (index -1) clears it too.
		MouseInputAdapter mouser = new MouseInputAdapter() {
			public void mousePressed(MouseEvent evt) {
				int idx = itemUnderPoint(evt.getPoint());
				if (idx >= 0 && selectedItem == idx) {
					setSelectedIndex(-1); // unselect
				} else {
					setSelectedIndex(idx); // select
				}
				evt.consume();
			}
			
			public void mouseExited(MouseEvent evt) {
				setHighlightedIndex(-1);
			}
			
			public void mouseMoved(MouseEvent evt) {
				setHighlightedIndex(itemUnderPoint(evt.getPoint()));
			}
		};
		
		addMouseListener(mouser);
		addMouseMotionListener(mouser);
	}
	
	/**
	 * Respond to a re-bound by re-laying-out our segments if needed.
	 */
	public void setBounds(int x,int y,int w,int h) {
		// Super is called first so getWidth already reports the new width when segments are laid
		// out again.
		super.setBounds(x, y, w, h);
		recalcSegments();
	}
	
	/**
	 * Re-calculate the segment sizes; called after a re-bounding or addition of segment.
	 */
	private void recalcSegments() {
		// With width 201 and portions 1 and 3, the total is 4 and the usable span is 200, so the
		// segments become x=1,w=50 and x=51,w=150. Rounding can leave the sum of the widths a
		// pixel off the span.
		synchronized (segments) {
			double totalPortions = 0;
			for (int i=0; i<segments.size(); i++) {
				double portion = ((Segment)segments.get(i)).portion();
				// Zero or negative portions are left out of the total and get width 0.
				if (portion > 0) {
					totalPortions += portion;
				}
			}
			// With no positive portion the old x and width values are kept.
			if (totalPortions <= 0)
				return;
			// Starts at 1 to leave the bar's one-pixel border.
			int x = 1;
			int width = getWidth();
			for (int i=0; i<segments.size(); i++) {
				Segment seg = (Segment)segments.get(i);
				double portion = seg.portion();
				seg.width = portion > 0 ? (int)Math.round((portion/totalPortions)*(width-1)) : 0;
				seg.x = x;
				x += seg.width;
			}
		}
	}
	
	public int getNumSegments() {
		return segments.size();
	}
	
	public Segment getSegment(int i) {
		return (Segment)segments.get(i);
	}
	
	public Segment getMouseOverSegment() {
		if (mouseItem < 0)
			return null;
		
		synchronized (segments) {
			// Checked again under the lock because reset can empty the list after the first test.
			if (mouseItem < 0 || mouseItem >= segments.size()) {
				return null;
			}
			return (Segment)segments.get(mouseItem);
		}
	}
	
	public Segment getSelectedSegment() {
		if (selectedItem < 0)
			return null;
		
		synchronized (segments) {
			if (selectedItem < 0 || selectedItem >= segments.size()) {
				return null;
			}
			return (Segment)segments.get(selectedItem);
		}
	}
	
	public float getSelectedSegmentCenter() {
		Segment seg = getSelectedSegment();
		if (seg == null) {
			return -1;
		}
		// Returns a fraction of the component width, e.g. x=51, width=150 on a 201-pixel component
		// gives 126/201, about 0.63. Returns -1 when nothing is selected.
		return (seg.x+(((float)seg.width)/2.0f))/getWidth();
	}
	
	public void addItemListener(ItemListener l) {
		itemListeners.add(l);
	}
	
	public void removeItemListener(ItemListener l) {
		itemListeners.remove(l);
	}

	public Object[] getSelectedObjects() {
		Object seg = getSelectedSegment();
		// The selected object reported is the Segment itself, not its target.
		return seg==null ? new Object[0] : new Object[]{seg};
	}
	
	private void fireItemStateChanged() {
		Object seg = getSelectedSegment();
		// The event item is the selected segment, or null with DESELECTED when the selection was
		// cleared.
		ItemEvent evt = new ItemEvent(this,ItemEvent.ITEM_STATE_CHANGED,seg,seg==null?ItemEvent.DESELECTED:ItemEvent.SELECTED);
		Iterator it = itemListeners.iterator();
		while (it.hasNext()) {
			// A listener that throws is printed and skipped, so the remaining listeners are still
			// notified.
			try {
				ItemListener l = (ItemListener)it.next();
				l.itemStateChanged(evt);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	final int itemUnderPoint(Point p) {
		int mouseX = p.x;
		int mouseY = p.y;
		
		// Only the bar's rows from y=2 through PILL_HEIGHT count as hits.
		if (mouseY < (1+1) || mouseY > PILL_HEIGHT) {
			return -1;
		}
		synchronized (segments) {
			for (int i=0; i<segments.size(); i++) {
				Segment seg = (Segment)segments.get(i);
				// since we start at zero, this works
				if (mouseX < ((seg.x + (seg.width)))) {
					return i;
				}
			}
			return -1;
		}
	}
	
	public void setSelectedSegment(Segment seg) {
		if (seg == null) {
			setSelectedIndex(-1);
			return;
		}
		// Matching uses equals, which Segment does not override, so only the same instance is
		// found. An unknown segment leaves the selection unchanged.
		for (int i=segments.size()-1; i>=0; i--) {
			if (segments.get(i).equals(seg)) {
				setSelectedIndex(i);
				break;
			}
		}
	}
	
	public Object getSelectedTarget() {
		Segment seg = getSelectedSegment();
		return seg==null? null : seg.getTarget();
	}
	
	public void setSelectedIndex(int newIndex) {
		// Returning early means listeners hear only real changes.
		if (newIndex == selectedItem) {
			return;
		}
		selectedItem = newIndex;
		fireItemStateChanged();
		repaint();
	}
	
	public void setHighlightedIndex(int newIndex) {
		if (newIndex == mouseItem) {
			return;
		}
		mouseItem = newIndex;
		repaint();
	}
	
	/**
	 * Highlights (and labels) the segment under the mouse event's point; null clears the
	 * highlight.
	 */
	void highlightLegend(MouseEvent evt) {
		setHighlightedIndex(evt == null ? -1 : itemUnderPoint(evt.getPoint()));
	}
	
	public void reset() {
		// Colors restart from the first palette entry after a reset.
		colorIdx = 0;
		synchronized (segments) {
			segments.clear();
		}
		// An event fires only if something was selected. mouseItem is kept, and
		// getMouseOverSegment's range check returns null for it while the list is empty.
		if (selectedItem != -1) {
			selectedItem = -1;
			fireItemStateChanged();
		}
		repaint();
	}

	public synchronized Color nextColor() {
		// Wraps to the first color after the seventh.
		Color col = colors[colorIdx++];
		if (colorIdx >= colors.length) {
			colorIdx = 0;
		}
		return col;
	}
	
	public Segment addSegment(String label, double portion, Color color) {
		return addSegment(label, portion, color, null);
	}
	
	public Segment addSegment(String label, double portion, Color color,
			Object target)
	{
		Segment seg;
		synchronized (segments) {
			seg = new Segment(label, portion, color, target);
			segments.add(seg);
			// recalcSegments takes the same lock again, which Java allows because monitors are
			// reentrant.
			recalcSegments();
			repaint();  // got a change, time to repaint?
		}
		return seg;
	}
	
	public Segment addSegment(String label, double portion) {
		return addSegment(label, portion, nextColor(), null);
	}
	
	public Segment addSegment(String label, double portion, Object target) {
		return addSegment(label, portion, nextColor(), target);
	}
	
	/**
	 * Standard override
	 */
	public Dimension getPreferredSize() {
		// Height includes the plate area only while selection is allowed to show it.
		if (showZoomerOnSelection)
			return new Dimension(200,PILL_HEIGHT+ZOOMER_HEIGHT);
		return new Dimension(200,PILL_HEIGHT);
	}
	
	/**
	 * Standard override
	 */
	public Dimension getMinimumSize() {
		if (showZoomerOnSelection)
			return new Dimension(30,PILL_HEIGHT+ZOOMER_HEIGHT);
		return new Dimension(30,PILL_HEIGHT);
	}
	
	/**
	 * Standard override
	 */
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		// The whole paint holds the lock so segment positions cannot change mid-frame.
		synchronized (segments) {
			int x = 0;
			int y = 0;
			int width = getWidth();
			int height = getHeight();
			// Leaves two pixels for the border rows and never exceeds PILL_HEIGHT.
			int graphHeight = Math.min(height-(1+1), PILL_HEIGHT);
			
			Graphics2D g = (Graphics2D)graphics;
	    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(x,y,width,height);
			}
	    	g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			
			// 1 pixel becomes 2 for leading/trailing on tail ends
			leftCurve.setFrame(x+1,y+1,graphHeight,graphHeight);
			// The bar is a rectangle capped by two circles of diameter graphHeight. For width 201
			// and graphHeight 18, the left circle starts at x=1, the right at x=182, and the
			// rectangle runs from x=10 with width 182.
			rightCurve.setFrame(x+width-graphHeight-1,y+1,graphHeight,graphHeight);
			mainRect.setFrame(x+graphHeight/2+1, y+1, width-graphHeight-1, graphHeight);
			Area mainBar = new Area(mainRect);
			mainBar.add(new Area(leftCurve));
			mainBar.add(new Area(rightCurve));
		
			// From here x is 1, matching the segments' starting position.
			x++; // 1-based from here on out
			Shape clip = g.getClip();
			
			Segment selectedSegment = getSelectedSegment();
			if (selectedSegment != null && showZoomerOnSelection) {
				// background when zooming
				g.setPaint(zoomerBG);
				// A dark band from mid-bar down to one pixel above the bottom, drawn only while a
				// segment is selected.
				g.fillRect(x,y + 9, width, height - 9 - 1);
			}
			
			Segment mouseOverSegment = getMouseOverSegment();
			// A selected segment takes the label over a hovered one.
			Segment labeledSegment = selectedSegment!=null? selectedSegment : mouseOverSegment;
			
			// Draw the color segments
			for (int i=0; i<segments.size(); i++) {
				Segment seg = (Segment)segments.get(i);
				g.setPaint(seg.getColor());
				// The clip runs from seg.x with width seg.x+seg.width, so it can reach past the
				// segment. Because segments are filled in order, each later one paints over that
				// overlap.
				g.clipRect(seg.x,y+(1),seg.x+seg.width,graphHeight);
				g.fill(mainBar);
				if (selectedSegment != null && selectedSegment != seg) {
					// we are showing another segment that isn't this one
					// so gray this one out
					g.setPaint(nonSelectedOverlay);
					g.fill(mainBar);
				}
				// The original clip is restored, because clipRect only narrows the current clip
				// and would otherwise accumulate across segments.
				g.setClip(clip);
			}
			
			// sheen
			g.setPaint(new GradientPaint(x,y,topSheenColor,x,y+graphHeight+(1+1),bottomSheenColor));
			g.fill(mainBar);
			
			g.setStroke(shadowStroke);
			//left end
			arc1.setArc(x+1,y+1,graphHeight,graphHeight-1,90,180,Arc2D.OPEN);
			g.draw(arc1);
			g.drawLine(x+(1+1)+graphHeight/2,y+(1)+graphHeight-1,x+width-graphHeight/2,y+(1)+graphHeight-1);
			//right end
			arc1.setArc(x+width-graphHeight-1,y+1,graphHeight,graphHeight-1,270,180,Arc2D.OPEN);
			g.draw(arc1);
			// ticks at 20px spacing starting at 0+halfheight
			for (int i=0+graphHeight/2; i<width-graphHeight/2; i+=20) {
				g.setColor(tick1c);
				g.drawLine(i, 1, i, graphHeight);
                g.setColor(tick2c);
                g.drawLine(i+1, 1, i+1, graphHeight);
			}
			
			float labelCenter = -1;
			if (labeledSegment != null) {
				labelCenter = labeledSegment.x+(labeledSegment.width/2.0f);
			}
			
			if (showZoomerOnSelection && selectedSegment != null) {
				// add the curly part top and bottom
				g.setClip(clip);
				Segment seg = selectedSegment;
				Color col = seg.getColor();
				Paint paint = col;
				// For graphHeight 18, the plate top is at y=13 and the curves bend at y=26.5. The
				// plate's sides end two pixels above the component bottom.
				final float topy = graphHeight+(1) - 6;
				final float topx = seg.x+(seg.width/2.0f);
				final float bottomy = height - 2;
				// this is the "height" of the curly top
				final float ymid = topy + 13.5f;
				final float righttop = seg.x+seg.width;
				gp.reset();
				// The path rises from the bottom-left to the segment's left edge, runs across its
				// top and falls to the bottom-right. Within 5 pixels of either end it uses a
				// straight line instead of curves.
				if (curlyStyle) {
					gp.moveTo(0,bottomy);
					if (seg.x < 5) {
						// draw left side from start of segment
						gp.lineTo(seg.x,topy);
					} else {
						gp.quadTo(0,ymid,seg.x/2.0f,ymid);
						// mid to top of the segment
						gp.quadTo(seg.x,ymid,seg.x,topy);
					}
					// top of the plate
					gp.lineTo(seg.x+seg.width,topy);
					// right side
					if (seg.x+seg.width > width - 5) {
						// draw right side from end of segment
						gp.lineTo(width,bottomy);
					} else {
						gp.quadTo(righttop,ymid,righttop+(width-righttop)/2.0f,ymid);
						gp.quadTo(width,ymid,width,bottomy);
					}
				} else {
					// In the angled style the label center is averaged toward the midpoint of the
					// triangle's base points.
					labelCenter = (labelCenter + ((topx/2.0f)+topx+((width-topx)/2.0f))/2.0f)/2.0f;
					gp.moveTo(0,bottomy);
					gp.lineTo(topx/2.0f,bottomy);
					gp.lineTo(topx,topy);
					gp.lineTo(topx+(width-topx)/2.0f,bottomy);
					gp.lineTo(width-1,bottomy);
				}
				Area area = new Area(gp);
				// The path is first shifted up 4 pixels, then drawn 5 times, moving down 1 pixel
				// each pass with alpha 0, 0.15, 0.3, 0.45 and 0.6. The net shift left afterwards
				// is 1 pixel down, and it stays in effect for the white fill, outline and label
				// that follow.
				int idx = SHADOW_DEPTH;
				// draw the outline several times, shifting down one pixel each pass with rising alpha
				g.transform(AffineTransform.getTranslateInstance(0.0, -idx));
				AffineTransform trans = AffineTransform.getTranslateInstance(0.0,1.0);
				for (;idx>=0;idx--) {
					g.transform(trans);
					float alpha = (1f - (((float)idx)/SHADOW_DEPTH)) * .6f;
					g.setColor(new Color(0f,0f,0f,alpha));
					g.draw(gp);
				}
				g.setPaint(Color.white);
				g.fill(area);
				g.setPaint(Color.black);
				g.draw(gp);
			}
			
			if (showZoomerLabel) {
				// if there is a label, show it
				Segment seg = selectedSegment;
				if (seg == null)
					seg = getMouseOverSegment();
				
				String label = seg==null? null : seg.getLabel();
				// A missing or blank label ends painting; leaving the method releases the lock.
				if (label == null || label.trim().length() <= 0) {
					return;
				}
				
				g.setPaint(getForeground());
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				int strWidth = fm.stringWidth(label);
				int textH = fm.getAscent()+fm.getDescent();
				// The baseline sits above the deepest descent, two pixels from the bottom.
				float textY = height - fm.getMaxDescent() - 2;
				float textX = labelCenter - (strWidth/2.0f);
				// The label is kept at least 2 pixels from the right edge. The max that follows
				// wins on narrow components, so the left margin is kept first.
				textX = Math.min(textX,width - strWidth - 2);
				textX = Math.max(2,textX);
				g.setColor(translucentWhite);
				g.fillRoundRect((int)textX - 2, height-textH - 3, strWidth+4, textH+2, 4, 4);
				// shadow
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
				g.setColor(Color.white);
				g.drawString(label, textX+1, textY);
				// now the text
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
				g.setColor(Color.black);
				g.drawString(label, textX, textY);
			}
		} // synchronized
	}
	
	/**
	 * Demo window with five segments of summed weight 453, colored from the palette in order.
	 */
	public static void main(String[] argv) {
		JFrame f = new JFrame("Thermometer Test");
		ThermometerGraph graph = new ThermometerGraph();
		graph.setBackground(Color.white);
		
		graph.addSegment("Segment 1",123);
		graph.addSegment("Segment 2",10);
		graph.addSegment("Segment 3",200);
		graph.addSegment("Segment 4",40);
		graph.addSegment("Segment 5",80);
		
		f.getContentPane().add(graph, BorderLayout.CENTER);
		f.pack();
		f.setSize(f.getPreferredSize());
		f.setVisible(true);
	}
}
