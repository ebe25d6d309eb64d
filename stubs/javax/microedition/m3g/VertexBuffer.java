/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
  public void setPositions(VertexArray positions, float scale, float[] bias) { }

  public void setNormals(VertexArray normals) { }

  public void setColors(VertexArray colors) { }

  public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) { }
}
