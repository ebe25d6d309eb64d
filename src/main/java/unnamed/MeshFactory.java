/*
 * Builds M3G meshes from hand-written vertex data: a four-corner quad whose corner heights come
 * from the caller, a sphere made by splitting each face of an icosahedron into four, and a
 * square-based pyramid. Each builder packs positions, together with normals, colors or texture
 * coordinates, into VertexArrays. It wraps them in a VertexBuffer with a scale factor, lists
 * triangles in a TriangleStripArray, and attaches an Appearance whose PolygonMode sets culling and
 * perspective correction. createIcosphere is an instance method and the other two are static.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// Small mesh-construction helpers.
public final class MeshFactory {
  
  // Creates a simple two-triangle quad, either textured or vertex-colored.
  public static Mesh createBillboard(short[] heights, int cullMode, Image2D image, boolean alpha, float scale, int color) {
    // One (s, t) pair per corner, in the same order as the corners in vertices.
    short texCoords[] = {
      0, 1, 
      1, 1,
      1, 0,
      0, 0,
    };
    
    // Integer division: a height from 0 to 254 gives y = 0, and one from 255 to 509 gives y = 1.
    // The corners sit at x, z = (-1,-1), (1,-1), (1,1) and (-1,1).
    short vertices[] = {
      -1, (short) (heights[0] / 255), -1,
      1, (short) (heights[1] / 255), -1,
      1, (short) (heights[2] / 255), 1,
      -1, (short) (heights[3] / 255), 1,
    };
    
    // Four vertices of three 2-byte components. The texture and color arrays below follow the same
    // count, components, size pattern.
    VertexArray positionArray = new VertexArray(vertices.length / 3, 3, 2);
    
    positionArray.set(0, vertices.length / 3, vertices);
    
    VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
    
    texCoordArray.set(0, texCoords.length / 2, texCoords);
    
    byte colors[] = new byte[12];
    
    VertexBuffer vertexBuffer = new VertexBuffer();
        
    // A null bias adds no offset, so the quad spans -scale to scale in x and z.
    vertexBuffer.setPositions(positionArray, scale, null);
    
    if (image == null) {
      // Writes one RGB triple per entry of heights into the 12-byte array, so heights can have at
      // most four entries.
      for (int i = 0; i < heights.length; i++) {
        // The same color is converted on every pass, so all four corners get one color.
        byte[] argb = GraphicsHelper.argbToBytes(color);
        
        colors[i * 3 + 0] = argb[0];
        colors[i * 3 + 1] = argb[1];
        colors[i * 3 + 2] = argb[2];
        
      }

      // 12 bytes become four colors of three 1-byte components.
      VertexArray colorArray = new VertexArray(colors.length / 3, 3, 1);

      colorArray.set(0, colors.length / 3, colors);

      vertexBuffer.setColors(colorArray);
            
    }
    
    // As a strip, 0, 1, 3, 2 gives the triangles (0, 1, 3) and (1, 3, 2), which cover the quad
    // along the diagonal from corner 1 to corner 3.
    int[] indexArray = {
      0, 1, 3, 2
    };

    int[] stripLengthArray = {
      4
    };

    TriangleStripArray triangles = new TriangleStripArray(indexArray, stripLengthArray);

    Appearance appearance = new Appearance();
    
    if (image != null) {
      // Texture coordinates are attached only when there is an image, at scale 1.
      vertexBuffer.setTexCoords(0, texCoordArray, 1.0f, null);

      appearance.setTexture(0, new Texture2D(image));

    }

    CompositingMode compositingMode = new CompositingMode();
    
    // When alpha is true the blend is additive (ALPHA_ADD); otherwise it is ordinary alpha
    // blending.
    compositingMode.setBlending(alpha ? CompositingMode.ALPHA_ADD : CompositingMode.ALPHA);
    
    appearance.setCompositingMode(compositingMode);
    
    PolygonMode polygonMode = new PolygonMode();
    
    polygonMode.setCulling(cullMode);
    
    polygonMode.setPerspectiveCorrectionEnable(true);
    
    polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
    
    appearance.setPolygonMode(polygonMode);
        
    Mesh mesh = new Mesh(vertexBuffer, triangles, appearance);
    
    System.gc();
    
    return mesh;
    
  }
  
  // Builds a sphere mesh from an icosahedron subdivided once.
  public final Mesh createIcosphere() {
    // Icosahedron corner coordinates, in thousandths.
    final short X = 525;
    // These values put each base vertex about 1000 from the origin: 525² + 850² = 998125, whose
    // root is about 999.
    final short Y = 850;

    // Base icosahedron vertices.
    short[] vert_array = {
      -X, 0, Y,
      X, 0, Y,
      -X, 0, -Y,
      X, 0, -Y,

      0, Y, X,
      0, Y, -X,
      0, -Y, X,
      0, -Y, -X,

      Y, X, 0,
      -Y, X, 0,
      Y, -X, 0,
      -Y, -X, 0
    };

    // Base icosahedron triangle indices.
    int[] tri_array = {
      0, 4, 1, 
      0, 9, 4, 
      9, 5, 4, 
      4, 5, 8, 
      4, 8, 1,
      
      8, 10, 1, 
      8, 3, 10, 
      5, 3, 8, 
      5, 2, 3, 
      2, 7, 3,
      
      7, 10, 3, 
      7, 6, 10, 
      7, 11, 6, 
      11, 0, 6, 
      0, 1, 6,
      
      6, 1, 10, 
      9, 0, 11, 
      9, 11, 2, 
      9, 2, 5, 
      7, 2, 11
    };

    // Twelve vertices and twenty faces. Midpoints are not shared between neighboring faces, so
    // each face adds three vertices of its own, giving 12 + 20 × 3 = 72 in all.
    final int base_vertex_count = 12;
    final int base_triangle_count = 20;
    
    // One subdivision step adds three midpoint vertices per source triangle.
    final int total_vertex_count = base_vertex_count + base_triangle_count * 3;

    // Room for the base vertices plus the midpoints, and for the base and split triangles.
    short[] vertices = new short[total_vertex_count * 3];
    // The 60 base indices plus 12 per face (60 + 240 = 300) fill the first 300 entries. All 300
    // are drawn, so both the original faces and the split ones are in the mesh.
    int[] indices = new int[320];

    for (int i = 0; i < vert_array.length; i++) vertices[i] = vert_array[i];
    for (int i = 0; i < tri_array.length; i++) indices[i] = tri_array[i];

    // next_index counts shorts (starting at 36), next_vertex counts vertices (starting at 12), and
    // index counts ints (starting at 60).
    int next_index = vert_array.length;
    int next_vertex = base_vertex_count;
    int index = tri_array.length;
    
    // Scales vectors to a fixed length.
    class Normalizer {
      private double length(ShortVec3 a) {
        return Math.sqrt(a.vx * a.vx + a.vy * a.vy + a.vz * a.vz);
      }
      
      /**
       * Scales the vector to length 127, the largest signed byte value, for use as a normal. For
       * example, (1000, 0, 0) becomes (127, 0, 0); the casts truncate toward zero.
       */
      public final ShortVec3 normalize127(ShortVec3 a) {
        double s = length(a);

        if (s == 0) {
          a.vx = a.vy = a.vz = 0;

          return a;

        }
        
        double l = a.vx / s;
        double m = a.vy / s;
        double n = a.vz / s;
        
        double l2 = l * 127;
        double m2 = m * 127;
        double n2 = n * 127;
        
        a.vx = (short) l2;
        a.vy = (short) m2;
        a.vz = (short) n2;
        
        return a;
      }
      
      /**
       * Pushes a point out to radius 1000. The sum of vertices 0 and 4, (-525, 850, 1375), has
       * length about 1699.6 and becomes (-308, 500, 809).
       */
      public final ShortVec3 normalize1000(ShortVec3 a) {
        double s = length(a);

        if (s == 0) {
          a.vx = a.vy = a.vz = 0;

          return a;

        }
        
        double l = a.vx / s;
        double m = a.vy / s;
        double n = a.vz / s;
        
        double l2 = l * 1000;
        double m2 = m * 1000;
        double n2 = n * 1000;
        
        a.vx = (short) l2;
        a.vy = (short) m2;
        a.vz = (short) n2;
        
        return a;
      }
    }

    Normalizer normalizer = new Normalizer();
    
    // One subdivision iteration: split each icosahedron face into four smaller triangles.
    for (int i = 0; i < base_triangle_count * 3; i += 3) {
      // i steps through the base faces only (0 to 57), so the faces written from index 60 on are
      // never split again.
      ShortVec3 p1 = new ShortVec3(vertices[indices[i] * 3], vertices[indices[i] * 3 + 1], vertices[indices[i] * 3 + 2]);
      ShortVec3 p2 = new ShortVec3(vertices[indices[i + 1] * 3], vertices[indices[i + 1] * 3 + 1], vertices[indices[i + 1] * 3 + 2]);
      ShortVec3 p3 = new ShortVec3(vertices[indices[i + 2] * 3], vertices[indices[i + 2] * 3 + 1], vertices[indices[i + 2] * 3 + 2]);

      // Endpoints are summed rather than averaged, because normalizing removes the length anyway.
      // The sums stay under 2000, which fits in a short.
      ShortVec3 m1 = new ShortVec3(p1.vx + p2.vx, p1.vy + p2.vy, p1.vz + p2.vz);
      ShortVec3 m2 = new ShortVec3(p2.vx + p3.vx, p2.vy + p3.vy, p2.vz + p3.vz);
      ShortVec3 m3 = new ShortVec3(p3.vx + p1.vx, p3.vy + p1.vy, p3.vz + p1.vz);

      ShortVec3 new_m1 = normalizer.normalize1000(m1);
      ShortVec3 new_m2 = normalizer.normalize1000(m2);
      ShortVec3 new_m3 = normalizer.normalize1000(m3);

      vertices[next_index + 0] = new_m1.vx;
      vertices[next_index + 1] = new_m1.vy;
      vertices[next_index + 2] = new_m1.vz;

      vertices[next_index + 3] = new_m2.vx;
      vertices[next_index + 4] = new_m2.vy;
      vertices[next_index + 5] = new_m2.vz;

      vertices[next_index + 6] = new_m3.vx;
      vertices[next_index + 7] = new_m3.vy;
      vertices[next_index + 8] = new_m3.vz;
      
      next_index += 3 * 3;

      // Emit four smaller triangles for this face.
      indices[index + 0] = indices[i];
      // For the first face (0, 4, 1), the midpoints get IDs 12 (edge 0–4), 13 (edge 4–1) and 14
      // (edge 1–0). This yields the triangles (0, 12, 14), (4, 13, 12), (1, 14, 13) and the middle
      // one (12, 13, 14).
      indices[index + 1] = next_vertex;
      indices[index + 2] = next_vertex + 2;
      
      indices[index + 3] = indices[i + 1];
      indices[index + 4] = next_vertex + 1;
      indices[index + 5] = next_vertex;
      
      indices[index + 6] = indices[i + 2];
      indices[index + 7] = next_vertex + 2;
      indices[index + 8] = next_vertex + 1;
      
      indices[index + 9] = next_vertex;
      indices[index + 10] = next_vertex + 1;
      indices[index + 11] = next_vertex + 2;
      
      index += 12;
      next_vertex += 3;
      
    }

    // Every vertex lies on a sphere centered at the origin, so the normal at a vertex is just its
    // own direction.
    short[] normals = new short[vertices.length];

    // Vertex normals point from the center through each vertex.
    for (int i = 0; i < normals.length; i += 3) {
      ShortVec3 n = new ShortVec3(vertices[i], vertices[i + 1], vertices[i + 2]);

      n = normalizer.normalize127(n);

      normals[i] = n.vx;
      normals[i + 1] = n.vy;
      normals[i + 2] = n.vz;
      
    }
    
    // 100 strips of 3 indices each draw 100 separate triangles from the first 300 indices.
    int[] stripLength = new int[100];

    for (int i = 0; i < stripLength.length; i++) stripLength[i] = 3;
    
    VertexArray positionArray = new VertexArray(vertices.length / 3, 3, 2);
    
    positionArray.set(0, vertices.length / 3, vertices);
    
    VertexArray normalArray = new VertexArray(normals.length / 3, 3, 2);
    
    normalArray.set(0, normals.length / 3, normals);
    
    TriangleStripArray tris = new TriangleStripArray(indices, stripLength);
    
    VertexBuffer vertexBuffer = new VertexBuffer();
    
    // Dividing by 1000 turns the 1000-radius coordinates into a sphere of radius 1.
    vertexBuffer.setPositions(positionArray, 1 / 1000f, null);
            
    vertexBuffer.setNormals(normalArray);

    Mesh mesh = new Mesh(vertexBuffer, tris, null);
    
    Appearance appearance = new Appearance();
    
    PolygonMode polygonMode = new PolygonMode();
    
    polygonMode.setPerspectiveCorrectionEnable(true);
    
    polygonMode.setCulling(PolygonMode.CULL_BACK);
    
    appearance.setPolygonMode(polygonMode);
        
    mesh.setAppearance(0, appearance);
    
    return mesh;

  }
  
  // Builds a four-sided pyramid with a square base.
  public static Mesh createPyramid(int culling) {
    // Six triangles, with no vertices shared between faces, so each face can carry its own flat
    // normal.
    short[] vertices = {
      -1, -1, 1,
      1, -1, 1,
      0, 1, 0,
      
      1, -1, 1,
      1, -1, -1,
      0, 1, 0,

      1, -1, -1,
      -1, -1, -1,
      0, 1, 0,
      
      -1, -1, -1,
      -1, -1, 1,
      0, 1, 0,

      -1, -1, 1,
      1, -1, 1,
      1, -1, -1,

      -1, -1, 1,
      1, -1, -1,
      -1, -1, -1,
    };
    
    // A side face rises 2 in y while moving 1 in z, so its normal points along (0, 1, 2). Scaled
    // to about 127, that is (0, 56, 113), whose length is √15905 ≈ 126.
    short normals[] = {
      0, 56, 113,
      0, 56, 113,
      0, 56, 113,
      
      113, 56, 0,
      113, 56, 0,
      113, 56, 0,
      
      0, 56, -113,
      0, 56, -113,
      0, 56, -113,
      
      -113, 56, 0,
      -113, 56, 0,
      -113, 56, 0,
      
      0, -127, 0,
      0, -127, 0,
      0, -127, 0,

      0, -127, 0,
      0, -127, 0,
      0, -127, 0,
      
    };

    // The base triangles list their last two indices swapped, so they wind facing downward to
    // match their (0, -127, 0) normal and are kept by back-face culling when seen from below.
    int indices[] = {
      0, 1, 2,
      3, 4, 5,
      6, 7, 8,
      9, 10, 11,
      12, 14, 13,
      15, 17, 16,
    };
    
    int stripLengths[] = {
      3, 3, 3, 3, 3, 3, 
    };
       
    VertexArray positionArray = new VertexArray(vertices.length / 3, 3, 2);
    
    positionArray.set(0, vertices.length / 3, vertices);
    
    VertexArray normalArray = new VertexArray(normals.length / 3, 3, 2);
    
    normalArray.set(0, normals.length / 3, normals);
    
    TriangleStripArray tris = new TriangleStripArray(indices, stripLengths);
    
    VertexBuffer vertexBuffer = new VertexBuffer();
    
    // At scale 1 the pyramid spans -1 to 1 on each axis, with its apex at y = 1.
    vertexBuffer.setPositions(positionArray, 1f, null);
    
    vertexBuffer.setNormals(normalArray);

    Mesh mesh = new Mesh(vertexBuffer, tris, null);
    
    Appearance appearance = new Appearance();
    
    PolygonMode polygonMode = new PolygonMode();
    
    polygonMode.setPerspectiveCorrectionEnable(true);
    
    polygonMode.setCulling(culling);
    
    appearance.setPolygonMode(polygonMode);
    
    mesh.setAppearance(0, appearance);
    
    return mesh;
    
  }
  
}
