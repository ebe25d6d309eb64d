/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
  public static final int ALPHA = 64;
  public static final int ALPHA_ADD = 65;
  public static final int REPLACE = 68;

  public void setBlending(int mode) { }

  public void setAlphaThreshold(float threshold) { }
}
