package com.pelnovia.apps.md.view.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/** Draws a background image on the panel, tiling the background if necessary */
public class BackgroundImagePanel extends JPanel {
  private BufferedImage backgroundImage;
  private Paint backgroundPaint = null;
  private boolean backgroundEnabled = true;
  
  public BackgroundImagePanel(LayoutManager layout) {
    this(layout, "/com/pelnovia/apps/md/view/gui/images/bg_tiled.png");
  }
  
  public BackgroundImagePanel(LayoutManager layout, String backgroundImageLocation) {
    super(layout);
    loadImageFromResource(backgroundImageLocation);
  }
  
  public void loadImageFromResource(String backgroundImageLocation) {
    try {
      // If the read fails, the image is cleared, and painting falls back to the normal panel.
      backgroundImage = ImageIO.read(getClass().getResource(backgroundImageLocation));
    } catch(IOException | IllegalArgumentException ex) {
      System.err.println("Couldn't load image");
      backgroundImage = null;
    }
  }
  
  /** Set the image to draw as the background image */
  public void setBackgroundImage(BufferedImage image) {
    backgroundImage = image;
  }
  
  /** Toggle the paint of a background image */
  public void setBackgroundEnabled(boolean enabled) {
    backgroundEnabled = enabled;
  }
  
  /** Get the paint used to fill the entire background of this component. */
  public Paint getBackgroundPaint() {
    return backgroundPaint;
  }

  /** Set the paint used to fill the entire background of this component. */
  public void setBackgroundPaint(Paint paint) {
    backgroundPaint = paint;
  }

  /** Performs the panel drawing with background image support.  If no image has been loaded,
   * the panel is rendered normally using its internal paint routine. */
  public void paintComponent(Graphics g) {
    // With the background disabled, the panel paints like a plain JPanel.
    if(!backgroundEnabled) {
      super.paintComponent(g);
    } else {
      // get the width and the height of the panel
      int panelWidth = getSize().width;
      int panelHeight = getSize().height;

      if (backgroundImage == null) {
        // if there's no image, render the panel normally before any background paint
        super.paintComponent(g);
      }

      Paint bgPaint = backgroundPaint;
      // The fill needs Graphics2D to set a Paint. With any other Graphics it is skipped.
      if(bgPaint != null && g instanceof Graphics2D) {
        ((Graphics2D)g).setPaint(bgPaint);
        g.fillRect(0, 0, panelWidth, panelHeight);
      } 
      
      if (backgroundImage != null) {
        // get the dimensions of the image
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        // Tiles at the image's own size from the top-left. The last row and column may run past
        // the edge and are clipped. For example, a 100-wide image on a 250-wide panel is drawn at
        // x = 0, 100 and 200.
        for (int x = 0; x < panelWidth; x += width) {
          for (int y = 0; y < panelHeight; y += height) {
            g.drawImage(backgroundImage, x, y, width, height, null);
          }
        }
      }
    }
  }
}
