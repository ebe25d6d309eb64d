/*
 * Builds the player's gun in an M3G scene graph and places it. The constructor fills a private
 * root group with a body: a plain bubble sprite for type 0, or for type 1 a sphere bubble ringed
 * by four turned pyramid meshes. Unless 3D is disabled, it also adds a sprites group of sixteen
 * small bubbles in a row. The root is then added to the caller's group. showBubbles and
 * hideBubbles change which of those bubbles render by setting or clearing a shared appearance,
 * with activeCount tracking the boundary, and dispose releases the body and detaches the root.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

// Player gun: either a bubble sprite or a sphere with four pyramid meshes, plus a row of bubble sprites.
public final class Gun {
  
  public Bubble body = null;
  
  /**
   * How many times attachTo adds the root and detachAll removes it. build sets it to 1.
   */
  public int groupCount = 0;
  
  private Group root = new Group();
  
  public Group sprites = new Group();
  
  public int type = 0;
  
  public boolean textured = false;
  
  public float[] position = new float[3];
  
  public Transform transform = new Transform();
  
  /**
   * Starting at 10 means buildSprites leaves the bubbles with IDs 1 to 9 showing.
   */
  public int activeCount= 10;
  
  public Appearance bubbleAppearance = null;

  private Mesh meshBase = null;
  private Mesh meshRot90 = null;
  private Mesh meshRotMinus90 = null;
  private Mesh meshRot180 = null;
   
  // Builds the gun and adds it to the given group.
  public Gun(int type, Group group, int bubbleColor, boolean disable3d) {
    // type keeps the value passed in even when build falls back to type 0, so dispose's type check
    // sees the original value.
    this.type = type;
        
    build(type, disable3d, bubbleColor);
    
    // Must follow build, because build replaces both root and sprites with new groups.
    if (!disable3d) root.addChild(sprites);
    
    attachTo(group);
    
  }

  private void build(int type, boolean disable3d, int bubbleColor) {
    switch (type) {
      case 1:
        textured = true;
        
        groupCount = 1;
        
        try {
          // Replaces the group made by the field initializer.
          root = new Group();

          body = new SphereBubble(bubbleColor, "811");

          meshBase = MeshFactory.createPyramid(PolygonMode.CULL_BACK);
          
          // The pyramid spans -1 to 1, so this makes it 0.48 wide, 0.96 tall and 0.48 deep. The
          // 180-degree turn about X flips its apex from +Y to -Y.
          meshBase.scale(.06f * 4f, .06f * 8f, .06f * 4f);
          meshBase.postRotate(180, 1, 0, 0);

          // The pyramids take the body's color, so they match the sphere.
          meshBase.setAppearance(0, GraphicsHelper.createAppearance(null, Material.DIFFUSE, body.color, false, -1));
          
          // Each copy keeps the base's scale and turn and adds one more turn about Z (90, -90 or
          // 180 degrees), so the four pyramids point in four directions around the body.
          meshRot90 = (Mesh) meshBase.duplicate();
          meshRot90.postRotate(90, 0, 0, 1);
          
          meshRotMinus90 = (Mesh) meshBase.duplicate();
          meshRotMinus90.postRotate(-90, 0, 0, 1);
          
          meshRot180 = (Mesh) meshBase.duplicate();
          meshRot180.postRotate(-180, 0, 0, 1);

          // The base mesh and its three turned copies.
          root.addChild(meshBase);
          root.addChild(meshRot90);
          root.addChild(meshRotMinus90);
          root.addChild(meshRot180);
          
          // ID 811 sets the body apart from the sprite bubbles, which use IDs 1 to 16.
          body.setUserId(811);
          
          body.attachTo(root);
          
          if (!disable3d) buildSprites(body.color, 0, 0);
          
        } catch (Exception e) { }
        
        break;

      case 0:
        groupCount = 1;
        
        try {
          root = new Group();

          // Type 0 ignores bubbleColor and takes a random color instead.
          body = new BubbleSprite(Bubble.randomColor(), "811");
                              
          body.setUserId(811);
          
          body.attachTo(root);
          
          if (!disable3d) buildSprites(body.color, 0, 0);
          
        } catch (Exception e) { }

        break;
        
      default:
        // Any type other than 0 or 1 is built as type 0.
        build(0, disable3d, bubbleColor);
    }
    
  }

  public final void translate(float x, float y, float z) { if (root != null) root.translate(x, y, z); }

  public final void setPosition(float x, float y, float z) { if (root != null) GraphicsHelper.setTranslation(root, x, y, z); }

  public final void setVisible(boolean render) {
    sprites.setRenderingEnable(render);

    root.setRenderingEnable(render);
    
  }
  
  public final void nudge(float x, float y, float z) { root.translate(x, y, z); }

  private void buildSprites(int color, float offsetX, float offsetZ) { 
    // A new group replaces the one from the field initializer. The constructor then attaches this
    // new group.
    sprites = new Group();
    
    try {
      // Bubble i sits at z = offsetZ - i at one fifth scale. With both offsets 0, as in build, the
      // row runs from z = 0 to z = -15.
      for (int i = 0; i < 16; i++) {
        Bubble bubble = new BubbleSprite(color, "111");
        
        // The first bubble's appearance is kept, and showBubbles restores it, so every shown
        // bubble shares one appearance.
        if (bubbleAppearance == null) bubbleAppearance = bubble.sprite.getAppearance();
        
        // Sprites from ID activeCount on get no appearance and are not rendered: showBubbles and
        // hideBubbles take activeCount as the first hidden ID.
        if (i + 1 >= activeCount) bubble.sprite.setAppearance(null);
         
        bubble.setUserId(i + 1);
        
        bubble.scaleBy(.2f, .2f, .2f);
        
        bubble.translateBy(offsetX, 0, offsetZ - i);
        
        bubble.attachTo(sprites);
        
      }
      
    } catch (Exception e) { e.printStackTrace(); }
    
  }
  
  // Shows or hides bubble sprites, counted from the number currently shown.
  public final void showBubbles(int visible) { 
    // Starts at the first hidden ID. For example, with activeCount 10, showBubbles(2) gives IDs 10
    // and 11 the appearance and leaves activeCount at 12.
    for (int n = 0 ; n < visible; n++) {
      Sprite3D sprite = (Sprite3D) sprites.find(activeCount + n);
    
      sprite.setAppearance(bubbleAppearance);
      
    }
    
    activeCount += visible;
    
  }
  
  public final void hideBubbles(int hidden) { 
    // Walks down from the last shown ID. With activeCount 12, hideBubbles(3) clears IDs 11, 10 and
    // 9 (it stops once n reaches 8) and leaves activeCount at 9.
    for (int n = activeCount - 1; n > (activeCount - hidden) - 1; n--) {
      Sprite3D sprite = (Sprite3D) sprites.find(n);
    
      sprite.setAppearance(null);
      
    }
    
    activeCount -= hidden;
    
  }
  
  public final void attach() { root.addChild(sprites); }
  
  public final void detach() { 
    try {
      // When attached, the sprites group's parent is root, so the null check covers an already
      // detached group.
      Group group = (Group) sprites.getParent();
      
      if (group != null) group.removeChild(sprites);
      
    } catch (Exception e) { }
    
  }
  
  // Adds the root to the group once per groupCount.
  public final void attachTo(Group group) {
    // Adding the same root more than once would give it a second parent, so with groupCount at 1
    // there is one addChild.
    for (int i = 0; i < groupCount; i++) group.addChild(root);
    
  }
  
  public final void detachAll() { 
    for (int i = 0; i < groupCount; i++) {
      // Each pass removes the root from whatever group is currently its parent.
      Group group = (Group) root.getParent();

      group.removeChild(root);

    }
    
  }

  public final void dispose() {
    // For type 1 the pyramids and body are removed from root first, and only then is the body
    // released.
    if (type == 1) {
      try {
        GraphicsHelper.removeAllChildren(root);

      } catch (Exception ex) { }

    }
    
    try {
      if (body != null)  {
        body.release();
        
        body = null;
        
      }

      detachAll();

    } catch (Exception ex) { } 
    
  }
  
}
