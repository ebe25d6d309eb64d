/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
  public void setPolygonMode(PolygonMode polygonMode) { }

  public void setCompositingMode(CompositingMode compositingMode) { }

  public void setTexture(int index, Texture2D texture) { }

  public void setMaterial(Material material) { }
}
