package com.pelnovia.awt;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image (a drawn graph) as a GIF file. The image's pixels are taken when the encoder is
 * made; Write reduces them to the GIF's palette of at most 256 colours (the JDK's image I/O GIF
 * writer) and writes the file.
 */
public class GIFEncoder {
  private final BufferedImage image;

  public GIFEncoder(Image img) throws AWTException {
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    if (width <= 0 || height <= 0) {
      throw new AWTException("Image has no size to encode: " + width + "x" + height);
    }
    int[] pixels = new int[width * height];
    PixelGrabber grabber = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
    try {
      if (!grabber.grabPixels()) {
        throw new AWTException("Unable to grab the image's pixels: status " + grabber.getStatus());
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AWTException("Interrupted while grabbing the image's pixels");
    }
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
  }

  /** writes the image in GIF format; the stream is not closed */
  public void Write(OutputStream output) throws IOException {
    if (!ImageIO.write(image, "gif", output)) {
      throw new IOException("No GIF writer available");
    }
    output.flush();
  }
}
