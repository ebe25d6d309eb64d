/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Camera extends Node {
  public void setPerspective(float fovy, float aspectRatio, float near, float far) { }
}
