/*
 * Darkens image pixels by bitwise ANDing each ARGB value with a mask.
 */
package com.ibm.media.bean.multiplayer;

import java.awt.image.RGBImageFilter;

class GrayFilter extends RGBImageFilter {

  private int darkness = 0xffafafaf;

  public GrayFilter()
  {
    super();
    // Lets palettes be filtered directly, as the result ignores pixel position.
    canFilterIndexColorModel = true;
  }

  public GrayFilter( int dark )
  {
    this();
    darkness = dark;
  }

  @Override
  public int filterRGB(int x, int y, int rgb) {
    return (darkness & rgb);
  }
}
