/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
  public static final int CULL_BACK = 160;
  public static final int SHADE_SMOOTH = 165;

  public void setCulling(int mode) { }

  public void setShading(int mode) { }

  public void setPerspectiveCorrectionEnable(boolean enable) { }

  public void setTwoSidedLightingEnable(boolean enable) { }
}
