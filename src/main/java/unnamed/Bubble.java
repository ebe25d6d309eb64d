/*
 * Represents a bubble in a three-dimensional grid. It wraps either a Mesh or a Sprite3D that the
 * subclass creates in load, and it finds itself in the static BubbleGrid.bubbles array through its
 * three-digit code. Construction runs load, sets node to whichever object load created, stores the
 * code and then calls update. getNeighbor reads the six axis-adjacent slots, and collectCluster
 * and isLoose walk them recursively, marking visited, so callers reset visited between walks.
 * Static helpers map between seven colour values and the indices 0 to 6.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;

public abstract class Bubble
{
  public String name = null;
  /**
   * Three 1-based digits for the width, height and depth slots in that order, so "231" means
   * bubbles[1][2][0]; with one digit per axis, no axis can go beyond nine slots.
   */
  public String code = "";
  public int color = 0;

  /**
   * Shared by every bubble and read by BubbleGrid when it lays out positions, so it must be set
   * before a grid is built.
   */
  public static float bubbleSize = 0.0F;

  public Mesh mesh = null;
  public Sprite3D sprite = null;
  public Node node = null;
  private Group parent = null;
  /**
   * Marks bubbles already reached by collectCluster or isLoose, and stays true until clearVisited
   * is called.
   */
  public boolean visited = false;

  public static int clusterSize = 0;

  private static BubbleGrid grid = null;

  /**
   * Holds the codes gathered by collectCluster, with clusterSize as their count; this class only
   * ever adds to both, so callers empty them before a new collection.
   */
  public static Vector cluster = new Vector();

  public abstract void load()
    throws Exception;

  public abstract void update();

  public static float getBubbleSize()
  {
    return bubbleSize;
  }

  public final void attachTo(Group mainGroup)
  {
    // A bubble attached before leaves its former group first.
    if (this.parent != null)
      this.parent.removeChild(this.node);
    mainGroup.addChild(this.node);
    this.parent = mainGroup;
  }

  /**
   * load and update run from this constructor before any subclass field initializer or constructor
   * body, so they cannot rely on subclass state set there; code is still empty while load runs and
   * is set before update.
   */
  public Bubble(int color, String code) throws Exception {
    this.color = color;
    load();
    this.node = (this.mesh != null ? this.mesh : this.sprite);
    this.code = code;
    update();
  }

  /**
   * Fixes the colour to the value colorForIndex(0) returns, then loads the same way as the other
   * constructor.
   */
  public Bubble(String name, String code) throws Exception {
    this.name = name;
    this.color = 12648448;

    load();
    this.node = (this.mesh != null ? this.mesh : this.sprite);
    this.code = code;
    update();
  }

  public static void setGrid(BubbleGrid grid) {
    Bubble.grid = grid;
  }

  /**
   * Removes node from parent when a parent is set; node is null afterwards, so moveTo, translateBy
   * and scaleBy must not be called again, and parent keeps its value.
   */
  public final void detach() {
    if (this.parent != null)
      this.parent.removeChild(this.node);
    else if (this.node == null)
      System.out.println("iNode is null");
    else if (this.parent == null)
      System.out.println("igroup is null");
    this.node = null;
  }

  /**
   * Translates by the difference from the current position, so the node ends at the given absolute
   * point; for example, at (1,2,0) a move to (1,5,0) translates by (0,3,0).
   */
  public final void moveTo(float xPos, float yPos, float zPos) {
    float[] positions = new float[3];
    this.node.getTranslation(positions);
    translateBy(xPos - positions[0], yPos - positions[1], zPos - positions[2]);
  }

  /**
   * Parsing the first three code characters throws unless each one is a digit, so a bubble needs a
   * full code before it can move.
   */
  public final void translateBy(float xPos, float yPos, float zPos) {
    Integer.parseInt(String.valueOf(this.code.charAt(0)));
    Integer.parseInt(String.valueOf(this.code.charAt(1)));
    Integer.parseInt(String.valueOf(this.code.charAt(2)));

    this.node.translate(xPos, yPos, zPos);
  }

  public final void scaleBy(float x, float y, float z) {
    this.node.scale(x, y, z);
  }

  public final float[] getPosition() {
    float[] pos = new float[3];
    if (this.mesh != null)
      this.mesh.getTranslation(pos);
    else {
      this.sprite.getTranslation(pos);
    }
    return pos;
  }

  public final void setScale(float x, float y, float z) {
    if (this.mesh != null) {
      this.mesh.setScale(x, y, z);
    } else {
      this.sprite.setScale(x, y, z);
    }
  }

  /**
   * Flood fill over same-coloured neighbours that appends each reached code to cluster and counts
   * it in clusterSize. visited is set before recursing so cycles end. Callers must clear visited
   * on all bubbles first. Colours are compared against the bubble in this code's slot, not against
   * colorToCheck.
   */
  public final void collectCluster(int colorToCheck)
  {
    int width = Integer.parseInt(String.valueOf(this.code.charAt(0))) - 1;
    int height = Integer.parseInt(String.valueOf(this.code.charAt(1))) - 1;
    int depth = Integer.parseInt(String.valueOf(this.code.charAt(2))) - 1;
    cluster.addElement(this.code);
    clusterSize += 1;
    this.visited = true;

    if ((sameColorNeighbor(width, height, depth, 0)) && (!getNeighbor(0).visited)) {
      getNeighbor(0).collectCluster(colorToCheck);
    }

    if ((sameColorNeighbor(width, height, depth, 1)) && (!getNeighbor(1).visited)) {
      getNeighbor(1).collectCluster(colorToCheck);
    }

    if ((sameColorNeighbor(width, height, depth, 2)) && (!getNeighbor(2).visited)) {
      getNeighbor(2).collectCluster(colorToCheck);
    }

    if ((sameColorNeighbor(width, height, depth, 3)) && (!getNeighbor(3).visited)) {
      getNeighbor(3).collectCluster(colorToCheck);
    }

    // Direction 5 (depth - 1) is tried before direction 4 (depth + 1), which sets the order in
    // which codes land in cluster.
    if ((sameColorNeighbor(width, height, depth, 5)) && (!getNeighbor(5).visited)) {
      getNeighbor(5).collectCluster(colorToCheck);
    }

    if ((sameColorNeighbor(width, height, depth, 4)) && (!getNeighbor(4).visited))
      getNeighbor(4).collectCluster(colorToCheck);
  }

  /**
   * Runs a depth-first search over neighbours of any colour: a bubble is not loose if some
   * unvisited path reaches the first depth layer. Every bubble it reaches stays marked as visited,
   * so callers clear visited on all bubbles before each check.
   */
  public final boolean isLoose()
  {
    Integer.parseInt(String.valueOf(this.code.charAt(0)));
    Integer.parseInt(String.valueOf(this.code.charAt(1)));
    int depth = Integer.parseInt(String.valueOf(this.code.charAt(2))) - 1;

    this.visited = true;

    // The first depth layer anchors everything, so code "231", whose depth index is 0, is never
    // loose.
    if (depth == 0) return false;

    Bubble tmp = getNeighbor(0);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    tmp = getNeighbor(1);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    tmp = getNeighbor(2);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    tmp = getNeighbor(3);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    tmp = getNeighbor(4);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    tmp = getNeighbor(5);

    if ((tmp != null) && (!tmp.visited) && 
      (!tmp.isLoose())) return false;
    return true;
  }

  public final void clearVisited()
  {
    this.visited = false;
  }

  public final void setUserId(int id) {
    if (this.mesh != null)
      this.mesh.setUserID(id);
    else
      this.sprite.setUserID(id);
  }

  /**
   * Moves this bubble one layer deeper in the static array and rewrites its code: "231" in
   * bubbles[1][2][0] becomes "232" in bubbles[1][2][1]. Whatever was in the deeper slot is
   * overwritten, and the scene node is not moved, so callers reposition it.
   */
  public final void shiftDepth()
  {
    int width = Integer.parseInt(String.valueOf(this.code.charAt(0))) - 1;
    int height = Integer.parseInt(String.valueOf(this.code.charAt(1))) - 1;
    int depth = Integer.parseInt(String.valueOf(this.code.charAt(2))) - 1;
    BubbleGrid.bubbles[width][height][(depth + 1)] = this;
    BubbleGrid.bubbles[width][height][depth] = null;
    this.code = "" + (width + 1) + (height + 1) + (depth + 1 + 1);
  }

  public String toString()
  {
    return "Bubble " + this.code;
  }

  /**
   * Compares the colour of the bubble stored at (w,h,d), which is the caller's own slot, with the
   * neighbour in direction index; returns false when there is no neighbour.
   */
  private boolean sameColorNeighbor(int w, int h, int d, int index) {
    Bubble tmp = null;
    if (((tmp = getNeighbor(index)) != null) && (BubbleGrid.bubbles[w][h][d].color == tmp.color))
      return true;
    return false;
  }

  /**
   * Indices 0 to 6 give seven distinct colour values; any other index gets the value for index 4.
   */
  public static int colorForIndex(int i)
  {
    switch (i) {
    case 0:
      return 12648448;
    case 1:
      return 255;
    case 2:
      return 15522816;
    case 3:
      return 65280;
    case 4:
      return 14802397;
    case 5:
      return 120524;
    case 6:
      return 16716947;
    }
    return 14802397;
  }

  /**
   * Draws from the same seven values as colorForIndex, though the values for indices 5 and 6 come
   * in swapped order; any other draw result yields the value for index 0.
   */
  public static int randomColor()
  {
    switch (GraphicsHelper.randomInt(7)) {
    case 0:
      return 12648448;
    case 1:
      return 255;
    case 2:
      return 15522816;
    case 3:
      return 65280;
    case 4:
      return 14802397;
    case 5:
      return 16716947;
    case 6:
      return 120524;
    }
    return 12648448;
  }

  /**
   * Reverses colorForIndex, so indexOfColor(colorForIndex(i)) is i for 0 to 6; an unknown colour
   * gives -1.
   */
  public static int indexOfColor(int c) {
    switch (c) {
    case 12648448:
      return 0;
    case 255:
      return 1;
    case 15522816:
      return 2;
    case 65280:
      return 3;
    case 14802397:
      return 4;
    case 120524:
      return 5;
    case 16716947:
      return 6;
    }
    return -1;
  }

  /**
   * Direction 0 is height - 1, 1 is height + 1, 2 is width + 1, 3 is width - 1, 4 is depth + 1 and
   * 5 is depth - 1. Edges are checked against the array's own lengths, so null means an edge, an
   * empty slot or an index outside 0 to 5.
   */
  public final Bubble getNeighbor(int i) {
    int w = Integer.parseInt(String.valueOf(this.code.charAt(0))) - 1;
    int h = Integer.parseInt(String.valueOf(this.code.charAt(1))) - 1;
    int d = Integer.parseInt(String.valueOf(this.code.charAt(2))) - 1;
    switch (i) {
    case 0:
      if (h != 0) {
        return BubbleGrid.bubbles[w][(h - 1)][d];
      }
      break;
    case 1:
      if (h != BubbleGrid.bubbles[0].length - 1) {
        return BubbleGrid.bubbles[w][(h + 1)][d];
      }
      break;
    case 2:
      if (w != BubbleGrid.bubbles.length - 1) {
        return BubbleGrid.bubbles[(w + 1)][h][d];
      }
      break;
    case 3:
      if (w != 0) {
        return BubbleGrid.bubbles[(w - 1)][h][d];
      }
      break;
    case 4:
      if (d != BubbleGrid.bubbles[0][0].length - 1) {
        return BubbleGrid.bubbles[w][h][(d + 1)];
      }
      break;
    case 5:
      if (d != 0) {
        return BubbleGrid.bubbles[w][h][(d - 1)];
      }
      break;
    default:
      break;
    }

    return null;
  }

  public final void release()
  {
    detach();
    try
    {
      this.mesh = null;
      this.sprite = null;
      this.node = null;
      this.parent = null;
    } catch (Exception ex) {
    }
  }
}
