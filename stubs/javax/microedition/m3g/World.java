/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class World extends Group {
  Background background;

  public void setActiveCamera(Camera camera) { }

  public void setBackground(Background background) { this.background = background; }
}
