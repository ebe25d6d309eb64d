/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Sprite3D extends Node {
  private Image2D image;
  private Appearance appearance;

  public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    this.image = image;
    this.appearance = appearance;
  }

  public void setImage(Image2D image) { this.image = image; }

  public Appearance getAppearance() { return appearance; }

  public void setAppearance(Appearance appearance) { this.appearance = appearance; }
}
