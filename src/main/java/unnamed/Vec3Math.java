package unnamed;

// Static helpers for 3D float vectors.
public final class Vec3Math {
  
  // Inner product of two 3D vectors.
  public static float dot(float[] u, float[] v) {
    // Every method takes 3-element arrays; extra elements are ignored.
    return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
  }
  
  // Euclidean length.
  public static float length(float[] v) {
    return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }
  
  // Projects u onto the direction of v.
  public static float[] project(float[] u, float[] v) {
    float s = length(v);
    // Divides by |v|², so a zero-length v gives NaN or infinite components. Example: u = (2,3,0),
    // v = (1,0,0) gives (2,0,0).
    float d = dot(u, v) / (s * s);

    return scale(d, v);
  }
  
  // Multiplies a vector by a scalar.
  public static float[] scale(float s, float[] v) {
    // Returns a new array and leaves the input unchanged, as do subtract and add.
    float[] result = new float[3];

    result[0] = v[0] * s;
    result[1] = v[1] * s;
    result[2] = v[2] * s;
    
    return result;
  }
  
  // Component-wise subtraction.
  public static float[] subtract(float[] u, float[] v) {
    float[] result = new float[3];
    
    result[0] = u[0] - v[0];
    result[1] = u[1] - v[1];
    result[2] = u[2] - v[2];
    
    return result;
  }

  // Component-wise addition.
  public static float[] add(float[] u, float[] v) {
    float[] result = new float[3];

    result[0] = u[0] + v[0];
    result[1] = u[1] + v[1];
    result[2] = u[2] + v[2];

    return result;

  }
  
  // Creates a vector from three scalar components.
  public static float[] make(float x, float y, float z) {
    float[] result = new float[3];

    result[0] = x;
    result[1] = y;
    result[2] = z;

    return result;

  }
  
  // Euclidean distance between two points.
  public static float distance(float[] u, float[] v) {
    return (float) Math.sqrt(((u[0] - v[0]) * (u[0] - v[0])) + ((u[1] - v[1]) * (u[1] - v[1])) + ((u[2] - v[2]) * (u[2] - v[2])));
  }
  
}
