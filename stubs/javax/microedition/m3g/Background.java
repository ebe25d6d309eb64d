/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Background extends Object3D {
  int color;
  boolean colorClear = true;

  public void setColor(int argb) { color = argb; }

  public void setColorClearEnable(boolean enable) { colorClear = enable; }

  /** Only drawing would read the image, and the renderer draws none. */
  public void setImage(Image2D image) { }
}
