package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
	A custom Image border for Components. Images are drawn using the specified
	orientations. When a participating image is null, no image is drawn in the
	corresponding place.
*/
public class ImageBorder extends AbstractBorder {
	/**
	 * Any null image leaves its place unpainted.
	 */
	private Image top = null,
				  topLeft = null,
				  topRight = null,
				  left = null,
				  right = null,
				  bottomLeft = null,
				  bottom = null,
				  bottomRight = null;
	private Insets insets = new Insets(0,0,0,0);

	/**
		Constructs a non-initialized ImageBorder. Must call setImages to
		make this a useful call.
	*/
	public ImageBorder() {
	}
	/**
		Constructs an ImageBorder that draws the given Images according to their name.
		@param top The image to paint along the top border.
		@param topLeft The image to paint in the top-left corner.
		@param topRight The image to paint in the top-right corner.
		@param left The image to paint along the left border.
		@param right The image to paint along the right border.
		@param bottomLeft The image to paint in the bottom-left corner.
		@param bottom The image to paint along the bottom border.
		@param bottomRight The image to paint in the bottom-right corner.
	*/
	public ImageBorder(Image top, Image topLeft, Image topRight,
					   Image left, Image right, Image bottomLeft,
					   Image bottom, Image bottomRight) {
		setImages(top, topLeft, topRight, left, right,
				  bottomLeft, bottom, bottomRight);
	}
	/**
		Set the images on this ImageBorder.
		@param top The image to paint along the top border.
		@param topLeft The image to paint in the top-left corner.
		@param topRight The image to paint in the top-right corner.
		@param left The image to paint along the left border.
		@param right The image to paint along the right border.
		@param bottomLeft The image to paint in the bottom-left corner.
		@param bottom The image to paint along the bottom border.
		@param bottomRight The image to paint in the bottom-right corner.
	*/
	public void setImages(Image top, Image topLeft, Image topRight,
					   Image left, Image right, Image bottomLeft,
					   Image bottom, Image bottomRight) {
		this.top = top;
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.left = left;
		this.right = right;
		this.bottomLeft = bottomLeft;
		this.bottom = bottom;
		this.bottomRight = bottomRight;
		initInsets();
	}
	/**
	 * Insets come only from the four edge images; corners are drawn into the areas these define.
	 * getWidth and getHeight return -1 for an image not yet loaded, which is clamped to 0. Load
	 * images before calling setImages.
	 */
	private void initInsets() {
		insets.top = top == null ? 0 : Math.max(0, top.getHeight(null));
		insets.bottom = bottom == null ? 0 : Math.max(0, bottom.getHeight(null));
		insets.left = left == null ? 0 : Math.max(0, left.getWidth(null));
		insets.right = right == null ? 0 : Math.max(0, right.getWidth(null));
	}
	public Insets getBorderInsets(Component c) {
		return (Insets)insets.clone();
	}
	/**
	 * Fills the given Insets, then returns a separate copy of this border's insets rather than the
	 * argument.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.bottom = this.insets.bottom;
		insets.top = this.insets.top;
		insets.left = this.insets.left;
		insets.right = this.insets.right;

		return (Insets)this.insets.clone();
	}
	public boolean isBorderOpaque() {
		// Drawn pieces use white behind transparent pixels.
		return top != null && topLeft != null && topRight != null && left != null
				&& right != null && bottomLeft != null && bottom != null && bottomRight != null;
	}
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// Each edge stretches a strip one pixel wide from its image: top and bottom use the first
		// column, left and right use the first row.
		if (top != null)
			g.drawImage(top, x+insets.left, y, x + w - insets.right, y + insets.top,
					0, 0, 1, insets.top, Color.white, null);
		// Each corner's source rectangle is sized by its adjacent insets. topLeft, for example,
		// uses the left width and the top height, so a larger corner image is cropped.
		if (topLeft != null)
			g.drawImage(topLeft, x, y, x+insets.left, y+insets.top,
						0, 0, insets.left, insets.top, Color.white, null);
		if (topRight != null)
			g.drawImage(topRight, x+w-insets.right,y, x+w, y+insets.top,
						0,0,insets.right,insets.top,Color.white,null);
		if (left != null)
			g.drawImage(left, x,y+insets.top,x+insets.left,y+h-insets.bottom,
						0,0, insets.left,1,Color.white,null);
		if (right != null)
			g.drawImage(right,x+w-insets.right,y+insets.top,x+w,y+h-insets.bottom,
						0,0,insets.right,1,Color.white,null);
		if (bottomLeft != null)
			g.drawImage(bottomLeft,x,y+h-insets.bottom,x+insets.left,y+h,
						0,0,insets.left,insets.bottom,Color.white,null);
		if (bottomRight != null)
			g.drawImage(bottomRight,x+w-insets.right,y+h-insets.bottom,x+w,y+h,
						0,0,insets.right,insets.bottom,Color.white,null);
		if (bottom != null)
			g.drawImage(bottom,x+insets.left,y+h-insets.bottom,x+w-insets.right,y+h,
						0,0, 1,insets.bottom,Color.white,null);
	}
}
