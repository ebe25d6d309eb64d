/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

/**
 * Holds translation, scale, orientation and a generic matrix; rotations compose into orientation,
 * and duplicate copies all four.
 */
public abstract class Transformable extends Object3D {
  private float[] translation = { 0, 0, 0 };
  private float[] scale = { 1, 1, 1 };
  private Transform orientation = new Transform();
  private Transform transform = new Transform();

  public void translate(float x, float y, float z) {
    translation[0] += x;
    translation[1] += y;
    translation[2] += z;
  }

  public void setTranslation(float x, float y, float z) {
    translation[0] = x;
    translation[1] = y;
    translation[2] = z;
  }

  public void getTranslation(float[] xyz) { System.arraycopy(translation, 0, xyz, 0, 3); }

  public void scale(float x, float y, float z) {
    scale[0] *= x;
    scale[1] *= y;
    scale[2] *= z;
  }

  public void setScale(float x, float y, float z) {
    scale[0] = x;
    scale[1] = y;
    scale[2] = z;
  }

  public void getScale(float[] xyz) { System.arraycopy(scale, 0, xyz, 0, 3); }

  public void postRotate(float angle, float ax, float ay, float az) { orientation.postRotate(angle, ax, ay, az); }

  public void preRotate(float angle, float ax, float ay, float az) { orientation.preRotate(angle, ax, ay, az); }

  /**
   * Null throws here, unlike M3G, which sets identity.
   */
  public void setTransform(Transform transform) { this.transform = new Transform(transform); }

  public Object3D duplicate() {
    Transformable copy = (Transformable) super.duplicate();
    copy.translation = (float[]) translation.clone();
    copy.scale = (float[]) scale.clone();
    copy.orientation = new Transform(orientation);
    copy.transform = new Transform(transform);
    return copy;
  }
}
