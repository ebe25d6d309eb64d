/*
 * Builds and manages the playing field. It keeps a static Bubble array indexed
 * [width][height][depth], which Bubble.getNeighbor also reads, along with a group of sprite
 * bubbles and a group of eight wall meshes. The first grid allocates the array in createBubbles;
 * later grids reuse it through refreshBubbles, which keeps depth layers 0 and 1 and empties the
 * deeper ones. Positions come from gridToWorld, which depends on the static origin set in the
 * constructor and on Bubble.bubbleSize, so that size must be set first. shiftRows pushes every
 * bubble one layer deeper and fills layer 0 with new random bubbles.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;

public final class BubbleGrid
{
  public static int width = 0;

  public static int height = 0;

  public static int depth = 0;

  public static int bubbleCount = 0;

  public static float originX = 0.0f;
  public static float originY = 0.0f;
  public static float originZ = 0.0f;

  public Group bubbleGroup = new Group();
  public Group meshGroup = new Group();
  private Group parentGroup = null;

  public static Bubble[][][] bubbles;
  public float centerX = 0.0f;
  public float centerY = 0.0f;
  public BubbleGunGame game = null;

  public Mesh[] wallMeshes;

  /**
   * Grid height lies along world x and width along world y. With height 6 and bubble size 0.5,
   * originX is -(6 + 5 * 0.2) / 2 = -3.5, so gridToWorld places the height columns from -3.0 to
   * 3.0, centred on zero.
   */
  public BubbleGrid(int w, int h, int d, BubbleGunGame g)
  {
    this.game = g;
    width = w;
    height = h;
    depth = d;
    if (bubbles == null) {
      createBubbles();
    }
    else {
      refreshBubbles();
    }
    float bsize = Bubble.getBubbleSize();
    originX = (-(height * bsize * 2.0f + (height - 1) * 0.2f) / 2.0F);
    originY = (-(width * bsize * 2.0f + (width - 1) * 0.2f) / 2.0F);
    originZ = 0.0F;
    positionBubbles();

    createWalls();
    // Uses integer division, so height 6 gives 3.5 and height 5 gives 2.5.
    centerX = (height / 2 + 0.5F);
    centerY = (width / 2 + 0.5F);

    // Runs last, so the grid starts hidden even though createBubbles enables the bubble group.
    setVisible(false);
  }

  public final void setVisible(boolean b) {
    this.bubbleGroup.setRenderingEnable(b);
    this.meshGroup.setRenderingEnable(b);
  }

  /**
   * Writes a,b,c,b,c,d,a,d from index onward and returns the same array, so target needs at least
   * index + 8 slots.
   */
  private static short[] putQuadIndices(short a, short b, short c, short d, short[] target, int index) {
    target[index] = a; index++;
    target[index] = b; index++;
    target[index] = c; index++;

    target[index] = b; index++;
    target[index] = c; index++;
    target[index] = d; index++;

    target[index] = a; index++;
    target[index] = d;
    return target;
  }

  /**
   * Builds eight walls from one textured billboard. Slots 0, 2, 3 and 4 go to the four
   * combinations of x = ±(height/2 + 1) and y = ±width/2, and slots 5 to 8 are copies of them
   * turned a further quarter and nudged one unit. Slot 1 stays null and is never added.
   */
  private void createWalls()
  {
    this.wallMeshes = new Mesh[9];
    for (int i = 0; i < this.wallMeshes.length; i++) {
      this.wallMeshes[i] = null;
    }

    short[] indices = { 0, 1, 1, 1, 1, 0, 0, 0 };

    this.wallMeshes[0] = MeshFactory.createBillboard(new short[] { 0, 0, 0, 0 }, 160, GraphicsHelper.createImage2D("/backblock1.png"), false, 1.0F, -5308416);

    // Overwrites all eight starting values in indices, giving texture coordinates (0,5), (3,5),
    // (3,0) and (0,0) for the four vertices.
    short[] coords = putQuadIndices((short)0, (short)5, (short)3, (short)0, indices, 0);

    // Four vertices with two components each, stored as two bytes per component to match the short
    // data.
    VertexArray texCoords = new VertexArray(coords.length / 2, 2, 2);
    texCoords.set(0, coords.length / 2, coords);
    this.wallMeshes[0].getVertexBuffer().setTexCoords(0, texCoords, 1.0F, null);

    this.wallMeshes[0].scale(1.0F, 1.0F, 5.0F);

    this.wallMeshes[0].postRotate(90.0F, 0.0F, 0.0F, 1.0F);
    // Uses integer division, so height 6 gives x = -4.
    GraphicsHelper.setTranslation(this.wallMeshes[0], -height / 2 - 1, -width / 2, 0.0F);

    // duplicate copies the transform built so far, so each copy starts from wall 0's scale and
    // rotation before adding its own turn and offset.
    this.wallMeshes[5] = ((Mesh)this.wallMeshes[0].duplicate());
    this.wallMeshes[5].postRotate(90.0F, 0.0F, 0.0F, 1.0F);
    this.wallMeshes[5].translate(1.0F, -1.0F, 0.0F);

    this.wallMeshes[2] = ((Mesh)this.wallMeshes[0].duplicate());
    this.wallMeshes[2].postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
    GraphicsHelper.setTranslation(this.wallMeshes[2], height / 2 + 1, -width / 2, 0.0F);

    this.wallMeshes[6] = ((Mesh)this.wallMeshes[2].duplicate());
    this.wallMeshes[6].postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
    this.wallMeshes[6].translate(-1.0F, -1.0F, 0.0F);

    this.wallMeshes[4] = ((Mesh)this.wallMeshes[0].duplicate());
    this.wallMeshes[4].postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
    GraphicsHelper.setTranslation(this.wallMeshes[4], height / 2 + 1, width / 2, 0.0F);

    this.wallMeshes[7] = ((Mesh)this.wallMeshes[4].duplicate());
    this.wallMeshes[7].postRotate(90.0F, 0.0F, 0.0F, 1.0F);
    this.wallMeshes[7].translate(-1.0F, 1.0F, 0.0F);

    this.wallMeshes[3] = ((Mesh)this.wallMeshes[0].duplicate());
    GraphicsHelper.setTranslation(this.wallMeshes[3], -height / 2 - 1, width / 2, 0.0F);

    this.wallMeshes[8] = ((Mesh)this.wallMeshes[3].duplicate());
    this.wallMeshes[8].postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
    this.wallMeshes[8].translate(1.0F, 1.0F, 0.0F);

    this.meshGroup.addChild(this.wallMeshes[0]);
    this.meshGroup.addChild(this.wallMeshes[2]);
    this.meshGroup.addChild(this.wallMeshes[3]);
    this.meshGroup.addChild(this.wallMeshes[4]);
    this.meshGroup.addChild(this.wallMeshes[5]);
    this.meshGroup.addChild(this.wallMeshes[6]);
    this.meshGroup.addChild(this.wallMeshes[7]);
    this.meshGroup.addChild(this.wallMeshes[8]);

    this.meshGroup.translate(0.0F, 0.0F, 5.0F);
  }

  public final void refreshBubbles()
  {
    // Difficulty 0 gives three colours, 1 gives five and 2 gives seven.
    int[] levelColors = new int[(BubbleGunGame.difficulty + 1) * 2 + 1];

    for (int i = 0; i < levelColors.length; i++) {
      levelColors[i] = Bubble.colorForIndex(i);
    }

    // The depth loop always covers eight layers: layers 2 and up are released and emptied, while
    // layers 0 and 1 are kept or created.
    for (int w = 0; w < width; w++) {
      for (int h = 0; h < height; h++) {
        for (int d = 0; d < 8; d++) {
          if (d >= 2) {
            if (bubbles[w][h][d] != null) {
              bubbles[w][h][d].release();
              bubbles[w][h][d] = null;
            }
          }
          else if (bubbles[w][h][d] == null) {
            int c = levelColors[GraphicsHelper.randomInt(levelColors.length)];
            String code = "" + (w + 1) + (h + 1) + (d + 1);
            try {
              bubbles[w][h][d] = new BubbleSprite(c, code);
              bubbles[w][h][d].attachTo(this.bubbleGroup);
              float[] pos = gridToWorld(new int[] { w, h, d });
              bubbles[w][h][d].moveTo(pos[0], pos[1], pos[2]);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          } else {
            // Existing bubbles in layers 0 and 1 get a new random colour and move to this grid's
            // group.
            int c = levelColors[GraphicsHelper.randomInt(levelColors.length)];
            ((BubbleSprite)bubbles[w][h][d]).setLevel(c);
            bubbles[w][h][d].attachTo(this.bubbleGroup);
          }
        }
      }
    }

    Bubble.setGrid(this);
  }

  private void createBubbles()
  {
    int[] levelColors = new int[(BubbleGunGame.difficulty + 1) * 2 + 1];

    for (int i = 0; i < levelColors.length; i++) {
      levelColors[i] = Bubble.colorForIndex(i);
    }
    // Because the array type is BubbleSprite, storing any other Bubble subclass throws
    // ArrayStoreException. The third dimension is nine whatever depth is, which leaves room for
    // shiftRows to move bubbles down to layer 7.
    bubbles = new BubbleSprite[width][height][9];

    bubbleCount = width * height * depth;

    for (int w = 0; w < width; w++) {
      for (int h = 0; h < height; h++) {
        for (int d = 0; d < 8; d++) {
          bubbles[w][h][d] = null;
        }
      }
    }
    try
    {
      for (int w = 0; w < width; w++)
        for (int h = 0; h < height; h++)
          for (int d = 0; d < depth; d++) {
            // A failed bubble leaves its slot null, and the loop goes on with the next slot.
            try {
              int c = levelColors[GraphicsHelper.randomInt(levelColors.length)];
              String code = "" + (w + 1) + (h + 1) + (d + 1);
              bubbles[w][h][d] = new BubbleSprite(c, code);
              bubbles[w][h][d].attachTo(this.bubbleGroup);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
    }
    catch (Exception ex)
    {
    }
    Bubble.setGrid(this);
    this.bubbleGroup.setRenderingEnable(true);
  }

  /**
   * Takes pos as {w, h, d}; h feeds x and w feeds y. With bubble size 0.5 the step is 1.2, so
   * layer d = 2 sits at z = 0.5 + 2.4 = 2.9.
   */
  public static float[] gridToWorld(int[] pos) {
    float space = 0.2F;

    float step = Bubble.bubbleSize * 2.0F + space;
    float x = originX + Bubble.bubbleSize + pos[1] * step;
    float y = originY + Bubble.bubbleSize + pos[0] * step;
    float z = originZ + Bubble.bubbleSize + pos[2] * step;

    return new float[] { x, y, z };
  }

  private void positionBubbles() {
    for (int w = 0; w < width; w++) {
      for (int h = 0; h < height; h++) {
        for (int d = 0; d < depth; d++) {
          float[] pos = gridToWorld(new int[] { w, h, d });
          bubbles[w][h][d].moveTo(pos[0], pos[1], pos[2]);
        }
      }
    }
  }

  /**
   * initPositions is a world position, not a grid coordinate; if the bubble constructor throws,
   * the slot and bubbleCount stay unchanged.
   */
  public final void placeBubble(int w, int h, int d, int c, float[] initPositions)
  {
    String code = "" + (w + 1) + (h + 1) + (d + 1);

    try {
      bubbles[w][h][d] = new BubbleSprite(c, code);
      bubbles[w][h][d].attachTo(this.bubbleGroup);
      bubbles[w][h][d].moveTo(initPositions[0], initPositions[1], initPositions[2]);
      Bubble.setGrid(this);
      bubbleCount += 1;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final boolean shiftRows()
  {
    // Records whether layer 6 held any bubble before the shift, which means the field reaches
    // layer 7 after it.
    boolean eol = false;
    for (int h = 0; h < height; h++) {
      for (int w = 0; w < width; w++) {
        if (bubbles[w][h][6] != null) {
          eol = true;
        }
      }
    }
    // Runs from the deepest layer to the shallowest, so each bubble moves into a slot already
    // vacated; going the other way would overwrite layer d + 1 before it had moved.
    for (int d = 6; d >= 0; d--) {
      for (int w = 0; w < width; w++) {
        for (int h = 0; h < height; h++) {
          if (d == 7)
          {
            if (bubbles[w][h][d] != null) {
              return true;
            }
          }

          if (bubbles[w][h][d] != null) {
            bubbles[w][h][d].shiftDepth();
            float[] pos = gridToWorld(new int[] { w, h, d + 1 });
            bubbles[w][h][(d + 1)].moveTo(pos[0], pos[1], pos[2]);
          }
        }
      }
    }

    // New front bubbles come from randomColor, which draws from all seven colours rather than the
    // difficulty-limited set.
    for (int h = 0; h < height; h++) {
      for (int w = 0; w < width; w++) {
        placeBubble(w, h, 0, Bubble.randomColor(), gridToWorld(new int[] { w, h, 0 }));
      }
    }
    Bubble.setGrid(this);
    return eol;
  }

  /**
   * Decodes the code the same way Bubble does, so "231" gives bubbles[1][2][0]; throws if the code
   * is shorter than three characters or holds a non-digit.
   */
  public static Bubble bubbleAt(String code) {
    int w = Integer.parseInt(String.valueOf(code.charAt(0))) - 1;
    int h = Integer.parseInt(String.valueOf(code.charAt(1))) - 1;
    int d = Integer.parseInt(String.valueOf(code.charAt(2))) - 1;
    return bubbles[w][h][d];
  }

  public static int rowOf(String code) {
    return Integer.parseInt(String.valueOf(code.charAt(0))) - 1;
  }
  public static int columnOf(String code) {
    return Integer.parseInt(String.valueOf(code.charAt(1))) - 1;
  }
  public static int depthOf(String code) {
    return Integer.parseInt(String.valueOf(code.charAt(2))) - 1;
  }

  public final void attachTo(Group g) {
    g.addChild(this.bubbleGroup);
    g.addChild(this.meshGroup);
    this.parentGroup = g;
  }

  /**
   * Must follow attachTo, which is what sets parentGroup.
   */
  public final void detach() {
    this.parentGroup.removeChild(this.bubbleGroup);
    this.parentGroup.removeChild(this.meshGroup);
  }
}
