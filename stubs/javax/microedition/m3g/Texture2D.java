/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
  public Texture2D(Image2D image) { }

  public void setFiltering(int levelFilter, int imageFilter) { }

  public void setWrapping(int wrapS, int wrapT) { }

  public void setBlending(int func) { }
}
