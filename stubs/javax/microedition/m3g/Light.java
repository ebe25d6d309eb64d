/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Light extends Node {
  public static final int AMBIENT = 128;
  public static final int DIRECTIONAL = 129;

  public void setMode(int mode) { }

  public void setIntensity(float intensity) { }
}
