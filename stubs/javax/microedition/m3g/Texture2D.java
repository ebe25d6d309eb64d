/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
  public static final int FILTER_NEAREST = 210;
  public static final int FUNC_REPLACE = 228;
  public static final int WRAP_REPEAT = 241;

  public Texture2D(Image2D image) { }

  public void setFiltering(int levelFilter, int imageFilter) { }

  public void setWrapping(int wrapS, int wrapT) { }

  public void setBlending(int func) { }
}
