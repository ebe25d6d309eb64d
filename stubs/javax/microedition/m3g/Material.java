/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Material extends Object3D {
  public static final int AMBIENT = 1024;
  public static final int DIFFUSE = 2048;
  public static final int SPECULAR = 8192;

  public void setColor(int target, int argb) { }
}
