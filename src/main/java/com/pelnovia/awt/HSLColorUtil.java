package com.pelnovia.awt;

import java.awt.Color;

/**
 * Colour arithmetic in HSL (hue, saturation, lightness), each given as a value from 0 to 1.
 */
public class HSLColorUtil {

  /** the colour's hue, saturation and lightness, in that order */
  public static float[] convertRGBtoHSL(Color color) {
    float r = color.getRed() / 255f;
    float g = color.getGreen() / 255f;
    float b = color.getBlue() / 255f;
    float max = Math.max(r, Math.max(g, b));
    float min = Math.min(r, Math.min(g, b));
    float l = (max + min) / 2f;
    float h = 0f;
    float s = 0f;
    if (max != min) {
      float d = max - min;
      s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
      if (max == r) {
        h = (g - b) / d + (g < b ? 6f : 0f);
      } else if (max == g) {
        h = (b - r) / d + 2f;
      } else {
        h = (r - g) / d + 4f;
      }
      h /= 6f;
    }
    return new float[] { h, s, l };
  }

  /** the colour of the HSL values */
  public static Color convertHSLtoRGB(float[] hsl) {
    float h = hsl[0];
    float s = hsl[1];
    float l = hsl[2];
    if (s == 0f) {
      return new Color(l, l, l);
    }
    float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
    float p = 2f * l - q;
    return new Color(hueToRGB(p, q, h + 1f / 3f), hueToRGB(p, q, h), hueToRGB(p, q, h - 1f / 3f));
  }

  /** the colour of the HSL values with the lightness raised by amount (at most to white) */
  public static Color getLighterColor(float[] hsl, float amount) {
    float l = Math.min(1f, hsl[2] + amount);
    return convertHSLtoRGB(new float[] { hsl[0], hsl[1], l });
  }

  private static float hueToRGB(float p, float q, float t) {
    if (t < 0f) t += 1f;
    if (t > 1f) t -= 1f;
    float v;
    if (t < 1f / 6f) v = p + (q - p) * 6f * t;
    else if (t < 1f / 2f) v = q;
    else if (t < 2f / 3f) v = p + (q - p) * (2f / 3f - t) * 6f;
    else v = p;
    return Math.max(0f, Math.min(1f, v));
  }
}
