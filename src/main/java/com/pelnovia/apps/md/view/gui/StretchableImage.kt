package com.pelnovia.apps.md.view.gui

import java.awt.Graphics
import java.awt.Image
import java.awt.Insets

/**
 * A 9-piece image
 * @property img the image to draw
 * @property insets the insets to use when stretching this image
 */
class StretchableImage (
        val img: Image,
        var insets: Insets) {
    /**
     * Draw the image stretched to fill the supplied dimensions.
     *
     * @param g the graphics surface to draw within
     * @param width the desired image width
     * @param height the desired image height
     */
    fun drawStretchedImage(g: Graphics, width: Int, height: Int) {
        // Fills the area starting at the graphics origin.
        drawStretchedImage(g,0, 0, width, height)
    }

    /**
     * Draw the image stretched to fill the supplied dimensions.
     *
     * @param g the graphics surface to draw within
     * @param x the starting x position
     * @param y the starting y position
     * @param width the desired image width
     * @param height the desired image height
     */
    fun drawStretchedImage(g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        // The image must be fully loaded. With a null observer, getWidth and getHeight return -1
        // for an image still loading.
        val imgW = img.getWidth(null)
        val imgH = img.getHeight(null)

    // top-left corner
        g.drawImage(img,
                x,
                y,
                x+insets.left,
                y+insets.top,
                0,
                0,
                insets.left,
                insets.top,
                null)
    // top-right corner
        g.drawImage(img,
                x+width-insets.right,
                y,
                x+width,
                y+insets.top,
                imgW-insets.right,
                0,
                imgW,
                insets.top,
                null)
    // bottom-left corner
        g.drawImage(img,
                x,
                y+height- insets.bottom,
                x+insets.left,
                y+height,
                0,
                imgH-insets.bottom,
                insets.left,
                imgH,
                null)
    // bottom-right corner
        g.drawImage(img,
                x+width-insets.right,
                y+height-insets.bottom,
                x+width,
                y+height,
                imgW-insets.right,
                imgH-insets.bottom,
                imgW,
                imgH,
                null)
    // top line
        g.drawImage(img,
                x+insets.left,
                y,
                x+width-insets.right,
                y+insets.top,
                insets.left,
                0,
                imgW-insets.right,
                insets.top,
                null)
    // bottom line
        g.drawImage(img,
                x+insets.left,
                y+height-insets.bottom,
                x+width-insets.right,
                y+height,
                insets.left,
                imgH-insets.bottom,
                imgW-insets.right,
                imgH,
                null)
    // left line
        g.drawImage(img,
                x,
                y+insets.top,
                x+insets.left,
                y+height-insets.bottom,
                0,
                insets.top,
                insets.left,
                imgH-insets.bottom,
                null)
    // right line
        g.drawImage(img,
                x+width-insets.right,
                y+insets.top,
                x+width,
                y+height-insets.bottom,
                imgW-insets.right,
                insets.top,
                imgW,
                imgH-insets.bottom,
                null)
    // center
        g.drawImage(img,
                x+insets.left,
                y+insets.top,
                x+width-insets.right,
                y+height-insets.bottom,
                insets.left,
                insets.top,
                imgW-insets.right,
                imgH-insets.bottom,
                null)
    }
}
