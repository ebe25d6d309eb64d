/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
  Group parent;

  public Group getParent() { return parent; }

  /** Only drawing would read this, and nothing is drawn. */
  public void setRenderingEnable(boolean enable) { }

  public Object3D duplicate() {
    Node copy = (Node) super.duplicate();
    copy.parent = null;
    return copy;
  }
}
