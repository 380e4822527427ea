package com.pelnovia.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
	A Panel that contains an Image and that has its size exactly the size
	of the image.<br>
	The
	image is accessed as a file resource.
*/
public class ImagePanel extends JPanel implements ImageObserver {
	/**
	 * w and h hold the last reported size. Image returns -1 while the size is unknown.
	 */
	private Image image;
	private int w,h;

	/**
		Sets the image and initializes the component.
	*/
	public void setImage(Image i) {
		// A null image is ignored and the previous one is kept.
		if (i != null) {
			w = i.getWidth(this);
			h = i.getHeight(this);
			setSize(w,h);
			image = i;
		}
	}

	public Dimension getPreferredSize() {
		// Asks again while either dimension is still unknown (0 or less).
		if ((w <= 0 || h <= 0) && image != null) {
			w = image.getWidth(this);
			h = image.getHeight(this);
		}
		return new Dimension(w,h);
	}
	public Dimension getMinimumSize () {
		return getPreferredSize();
	}
	/**
		Constructs an ImagePanel for the given image, taken as a resource from
		the package of this object's class.
		@param name The name of the resource, including the ".suffix"
	*/
	public ImagePanel(String name) {
		getToolkit();
		setLayout(null);

		try {
			// The resource is resolved against the runtime class's package, so a subclass finds
			// names in its own package.
			image = AwtUtil.loadImage(this.getClass(), name);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image,0);
			// Blocks the constructor until the image loads, so the size set below is known.
			tracker.waitForID(0);
		} catch (Exception e) {
			System.err.println(
				new StringBuffer("Got error loading image: ").append(e).toString());
			e.printStackTrace(System.err);
		}
		if (image != null)
			setSize(image.getWidth(this), image.getHeight(this));
	}

	public void paint(Graphics g) {
		super.paint(g);
		g.drawImage(image,0,0,this);
	}
	/**
	 * Every update resizes and repaints. Returning true asks for further updates even after
	 * loading completes.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		this.w = img.getWidth(this);
		this.h = img.getHeight(this);
		setSize(this.w, this.h);
		repaint();
		return true;
	}
}
