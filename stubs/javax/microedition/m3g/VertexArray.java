/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
  public VertexArray(int numVertices, int numComponents, int componentSize) { }

  public void set(int firstVertex, int numVertices, short[] values) { }

  public void set(int firstVertex, int numVertices, byte[] values) { }
}
