/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Mesh extends Node {
  private final VertexBuffer vertices;
  private Appearance appearance;

  public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
    this.vertices = vertices;
    this.appearance = appearance;
  }

  public VertexBuffer getVertexBuffer() { return vertices; }

  public void setAppearance(int index, Appearance appearance) { this.appearance = appearance; }
}
