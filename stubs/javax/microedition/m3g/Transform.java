/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public class Transform {
  private final float[] m = new float[16];

  public Transform() { setIdentity(); }

  public Transform(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }

  public void setIdentity() {
    for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
  }

  /** Multiplies this matrix on the right by a rotation of angle degrees about the axis. */
  public void postRotate(float angle, float ax, float ay, float az) { multiply(m, rotation(angle, ax, ay, az), m); }

  void preRotate(float angle, float ax, float ay, float az) { multiply(rotation(angle, ax, ay, az), m, m); }

  /** Multiplies each 4-component vector of the array by this matrix, in place. */
  public void transform(float[] vectors) {
    for (int v = 0; v + 3 < vectors.length; v += 4) {
      float[] r = new float[4];
      for (int row = 0; row < 4; row++) {
        for (int k = 0; k < 4; k++) r[row] += m[row * 4 + k] * vectors[v + k];
      }
      System.arraycopy(r, 0, vectors, v, 4);
    }
  }

  private static float[] rotation(float angle, float ax, float ay, float az) {
    float[] r = new float[16];
    float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    if (length == 0) {
      r[0] = r[5] = r[10] = r[15] = 1;
      return r;
    }
    float x = ax / length, y = ay / length, z = az / length;
    double radians = Math.toRadians(angle);
    float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1 - c;
    r[0] = t * x * x + c;     r[1] = t * x * y - s * z; r[2] = t * x * z + s * y;
    r[4] = t * x * y + s * z; r[5] = t * y * y + c;     r[6] = t * y * z - s * x;
    r[8] = t * x * z - s * y; r[9] = t * y * z + s * x; r[10] = t * z * z + c;
    r[15] = 1;
    return r;
  }

  /** Writes a x b into result, which may be either operand. */
  private static void multiply(float[] a, float[] b, float[] result) {
    float[] product = new float[16];
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++) {
        for (int k = 0; k < 4; k++) product[row * 4 + col] += a[row * 4 + k] * b[k * 4 + col];
      }
    }
    System.arraycopy(product, 0, result, 0, 16);
  }
}
