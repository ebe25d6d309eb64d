/*
 * Scratch vector for the sphere math in MeshFactory; the constructor narrows each int argument to
 * short.
 */
package unnamed;

// Mutable 3D vector of shorts.
public final class ShortVec3 {
  public short vx, vy, vz;

  public ShortVec3(int x, int y, int z) {
    super();

    vx = (short) x;
    vy = (short) y;
    vz = (short) z;
  }

  public final String toString() {
    return "X=" + vx + " Y=" + vy + " Z=" + vz;
  }

}
