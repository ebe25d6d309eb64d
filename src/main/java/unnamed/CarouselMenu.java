/*
 * A rotating menu: each string becomes a coloured bubble on a circle of radius 4.35, with a text
 * label sprite above it in a separate shadow group. A third group holds a small ring of either
 * duplicated image sprites or scaled-down bubbles. attachTo adds the three groups to a world, and
 * dispose removes them from game.world. selectNext and selectPrevious only move selectedIndex
 * through 0 to lastIndex, wrapping at both ends.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public final class CarouselMenu
{
  public Group mainGroup = new Group();
  public Group shadowGroup = new Group();
  public Group bubbleGroup = new Group();

  private static Sprite3D solSprite = null;
  private Sprite3D selectorSprite = null;
  private Image itemImage = null;
  private Image2D itemImage2D = null;
  private Bubble currentBubble = null;
  private Bubble[] items = null;
  private Sprite3D itemSprite = null;
  private static Appearance appearance = null;
  private GraphicsHelper helper;
  public int selectedIndex = 0;
  private int lastIndex = 0;

  public int itemCount = 0;

  public BubbleGunGame game = null;

  public CarouselMenu(String[] strings, GraphicsHelper gh, boolean background, BubbleGunGame g)
  {
    this.game = g;
    this.helper = gh;

    this.items = new Bubble[strings.length];
    itemCount = strings.length;
    lastIndex = (strings.length - 1);
    selectedIndex = 0;

    float radius = 4.35F;
    // Spaces the items evenly in degrees, so four items sit at 0, 90, 180 and 270.
    float itemSize = 360.0F / this.items.length;

    // Shared by the label sprites of every menu until dispose clears it.
    if (appearance == null) {
      appearance = GraphicsHelper.createAppearance(null, -1, -1, true, 64);
    }

    for (int i = 0; i < strings.length; i++) {
      gh.stringWidth2(strings[i]);
      // A failure in any step skips only the rest of that one item.
      try {
        // Code "111" only needs to satisfy the parsing in moveTo; these bubbles are never placed
        // in BubbleGrid.
        this.items[i] = new BubbleSprite(Bubble.colorForIndex(i), "111");
        float[] tmpPos = GraphicsHelper.polarToCartesian(i * itemSize, radius);
        this.items[i].moveTo(tmpPos[0], -2.0F, tmpPos[1]);
        this.items[i].attachTo(this.mainGroup);
        // Uses the larger text size on canvases wider than 200 pixels.
        if (this.helper.canvas.width > 200)
          this.itemImage = gh.createTextImage(strings[i], 2);
        else {
          this.itemImage = gh.createTextImage(strings[i], 1);
        }

        // Image2D.RGBA needs four components per pixel in the pixel bytes.
        this.itemImage2D = new Image2D(Image2D.RGBA, 
          this.itemImage.getWidth(), 
          this.itemImage.getHeight(), 
          GraphicsHelper.toRgbaBytes(
          GraphicsHelper.getPixels(this.itemImage), 
          this.itemImage.getWidth(), 
          this.itemImage.getHeight()));

        this.itemImage = null;
        this.itemSprite = new Sprite3D(false, this.itemImage2D, appearance);

        // Places the label at the bubble's polar position, but at y -1 instead of the bubble's -2.
        GraphicsHelper.setTranslation(this.itemSprite, tmpPos[0], -1.0F, tmpPos[1]);

        this.shadowGroup.addChild(this.itemSprite);
      } catch (Exception ex) {
      }
    }
    float[] solSpritePos = GraphicsHelper.polarToCartesian(-270.0F, radius);
    GraphicsHelper.setTranslation(this.bubbleGroup, solSpritePos[0], -1.0F, solSpritePos[1]);

    // items.length * itemSize is 360, so both groups turn by -90 degrees about y whatever the item
    // count.
    this.mainGroup.postRotate(-(this.items.length * itemSize - 270.0F), 0.0F, 1.0F, 0.0F);
    this.shadowGroup.postRotate(-(this.items.length * itemSize - 270.0F), 0.0F, 1.0F, 0.0F);
    this.shadowGroup.translate(0.0F, 0.0F, -1.0F);

    // Ten multiplications by 0.8 shrink both groups to about 0.107 of their size.
    for (int i = 0; i < 10; i++) {
      this.mainGroup.scale(0.8F, 0.8F, 0.8F);
      this.shadowGroup.scale(0.8F, 0.8F, 0.8F);
    }

    // Seven small bubbles, or five selector sprites when background is set.
    int numBubbles = 7;
    if (background) {
      numBubbles -= 2;
      try {
        // Loaded once and shared, with each selector being a duplicate of it.
        if (solSprite == null) {
          solSprite = new Sprite3D(true, new Image2D(
            100, 
            Image.createImage(
            "/sol.png")), 
            GraphicsHelper.createAppearance(null, -1, -1, true, 64));
        }
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    float bubbleSize = 1.2F;
    // Divides as integers before converting, so 7 gives 51 degrees and 5 gives 72.
    float stepAngle = 360 / numBubbles;
    for (int i = 0; i < numBubbles; i++) {
      try {
        if (background) {
          if (solSprite != null) {
            this.selectorSprite = ((Sprite3D)solSprite.duplicate());
            float[] tmp = GraphicsHelper.polarToCartesian(i * stepAngle, 
              bubbleSize);
            GraphicsHelper.setTranslation(this.selectorSprite, tmp[0], 
              -1.0F, tmp[1]);
            this.bubbleGroup.addChild(this.selectorSprite);
          }
        }
        else {
          // Uses the colour value from colorForIndex(0) and is then scaled to 0.3 of full size.
          this.currentBubble = new BubbleSprite(12648448, "111");

          this.currentBubble.scaleBy(0.3F, 0.3F, 0.3F);

          float[] tmp = GraphicsHelper.polarToCartesian(i * stepAngle, 
            bubbleSize);
          this.currentBubble.moveTo(tmp[0], -1.0F, tmp[1]);
          this.currentBubble.attachTo(this.bubbleGroup);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public final void attachTo(Group world) {
    world.addChild(this.mainGroup);
    world.addChild(this.shadowGroup);
    world.addChild(this.bubbleGroup);
  }

  /**
   * Each removal has its own catch, so one failure does not stop the rest. Removes from
   * game.world, which need not be the group given to attachTo. Also clears the static sprite and
   * appearance, which the next menu rebuilds. This instance's groups are null afterwards.
   */
  public final void dispose() {
    try {
      GraphicsHelper.removeAllChildren(this.mainGroup);
      this.game.world.removeChild(this.mainGroup);
    } catch (Exception ex) {
    }
    try {
      GraphicsHelper.removeAllChildren(this.shadowGroup);
      this.game.world.removeChild(this.shadowGroup);
    } catch (Exception ex) {
    }
    try {
      GraphicsHelper.removeAllChildren(this.bubbleGroup);
      this.game.world.removeChild(this.bubbleGroup);
    } catch (Exception ex) {
    }
    try {
      solSprite = null;
      this.selectorSprite = null;
      this.currentBubble = null;
      this.itemImage = null;
      this.itemImage2D = null;
      for (int i = 0; i < this.items.length; i++) {
        this.items[i] = null;
      }
      this.itemSprite = null;
      appearance = null;
    }
    catch (Exception ex) {
    }
    try {
      this.mainGroup = null;
      this.shadowGroup = null;
      this.bubbleGroup = null;
    }
    catch (Exception ex) {
    }
    System.gc();
  }

  /**
   * The groups are null after dispose, so this must only be called before it.
   */
  public final void setVisible(boolean b) {
    this.bubbleGroup.setRenderingEnable(b);
    this.shadowGroup.setRenderingEnable(b);
    this.mainGroup.setRenderingEnable(b);
  }

  /**
   * Wraps from lastIndex back to 0; with three items, index 2 goes to 0.
   */
  public final void selectNext()
  {
    if (this.selectedIndex == this.lastIndex)
      this.selectedIndex = 0;
    else
      this.selectedIndex += 1;
  }

  /**
   * Wraps from 0 to lastIndex; with three items, index 0 goes to 2.
   */
  public final void selectPrevious()
  {
    if (this.selectedIndex == 0)
      this.selectedIndex = this.lastIndex;
    else
      this.selectedIndex -= 1;
  }
}
