/*
 * A full-screen canvas that owns two off-screen images, renders the game's 3D world into them and
 * records key state for polling. After initBuffers, renderFrame builds a frame in two passes: the
 * world is rendered over its background into the back image, then that image is copied to the
 * frame image and the world is rendered over it again without clearing. requestRepaint then copies
 * the frame image to the screen through paint. Key events set flags in two tables, which the game
 * reads through the is... methods and resets through the clear... methods.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas {
   
  public boolean running = true;

  public int width = 0;

  public int height = 0;

  public int centerX = 0;

  public int centerY = 0;
  
  // keyDown is indexed by non-negative key codes, actionDown by negated negative key codes.
  private boolean[] keyDown = new boolean[100];

  /**
   * Entry n records key code -n, so code -3 sets entry 3.
   */
  private boolean[] actionDown = new boolean[100];
  
  private Graphics3D graphics3d = null;
  
  public Graphics graphics = null;
   
  public Image frameImage;
   
  public Image backImage;
   
  public Graphics frameGraphics;
   
  public Graphics backGraphics;
   
  public Background noClearBackground = null;
  
  public BubbleGunGame game = null;
    
  public GameCanvas () throws Exception {
    super();
        
    graphics3d = Graphics3D.getInstance();
        
    noClearBackground = new Background();
    
    noClearBackground.setColorClearEnable(false);
    
  }
  
  public final void initBuffers() {
    width = getWidth();
    height = getHeight();

    // Half the size by shifting: a width of 240 gives a centerX of 120.
    centerX = width >> 1;
    centerY = height >> 1;

    frameImage = Image.createImage(width, height);
    frameGraphics = frameImage.getGraphics();

    backImage = Image.createImage(width, height);
    backGraphics = backImage.getGraphics();
        
    GraphicsHelper.setGraphics(frameGraphics);
    
  }

  public final void showNotify() {
    // Becoming visible again clears the pause flag, so paint resumes drawing the frame image.
    if (game != null) BubbleGunGame.midlet.isPaused = false;

    clearAll();

  }
  
  public final void hideNotify() { 
    // Keys released while the canvas was hidden never reach keyReleased, so every flag is dropped
    // here.
    clearAll();
 
    BubbleGunGame.sound.stop(BubbleGunGame.sound.currentSound);

    BubbleGunGame.sound.currentSound = 0;

  }
  
  // Repaints and waits until the paint is done.
  public final void requestRepaint() {
    if (!running) return;
    
    repaint();
    
    // serviceRepaints blocks until paint has run, so the caller can draw the next frame into
    // frameImage without overlapping the copy.
    serviceRepaints();
    
  }
  
  // Draws the finished frame unless the game is paused.
  public final void paint(Graphics g) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image's corner sits at the screen
    // origin.
    if (game != null && !BubbleGunGame.midlet.isPaused && frameImage != null) g.drawImage(frameImage, 0, 0, 20);
    
  }
  
  public final void clearBackBuffer() {
    backGraphics.setColor(0);
    backGraphics.fillRect(0, 0, width, height);
    
  }

  public final void renderFrame(boolean draw3d) {
    // While input is locked, the world is rendered straight into the frame image over the game
    // background, skipping the back-image copy and the second pass.
    if (game.inputLocked) {
      try {
        graphics3d.bindTarget(frameGraphics);
      
        game.world.setBackground(BubbleGunGame.background);
        
        graphics3d.render(game.world);
        
        graphics3d.releaseTarget();

      } catch (Exception ex) { }
      
      return;

    }
        
    // With draw3d false, the back image keeps whatever the last call rendered into it, so only the
    // overlay pass runs.
    if (draw3d) {
      try {
        graphics3d.bindTarget(backGraphics);

        game.world.setBackground(BubbleGunGame.background);
        
        graphics3d.render(game.world);
        
        graphics3d.releaseTarget();
        
      } catch (Exception ex) { }
      
    }

    try {
      frameGraphics.drawImage(backImage, 0, 0, 20);
      
      // Render the world over the copied back image without clearing it.
      game.world.setBackground(noClearBackground);
        
      graphics3d.bindTarget(frameGraphics);
        
      graphics3d.render(game.world);
      
      graphics3d.releaseTarget();
      
    } catch (Exception ex) { }
    
  }

  // Key presses are ignored once the level is over or during a transition.
  public final void keyPressed(int keyCode) {
    // Codes past the tables, such as letters on a full keyboard, are not game keys.
    if (keyCode >= keyDown.length || -keyCode >= actionDown.length) return;

    // Checked after the bounds test. Code 50 sets keyDown[50], code -1 sets actionDown[1], and
    // codes of 100 or more, or of -100 or less, return early.
    if (game.levelOver) return;

    if (BubbleGunGame.inTransition) return;

    // Code zero goes to keyDown.
    if (keyCode >= 0) {
      keyDown[keyCode] = true;
      
    } else {
      actionDown[-keyCode] = true;
    
    }

  }

  // Key releases are ignored once the level is over.
  public final void keyReleased(int keyCode) {
    if (keyCode >= keyDown.length || -keyCode >= actionDown.length) return;

    if (game.levelOver) return;
 
    if (keyCode >= 0) {
      keyDown[keyCode] = false;
      
    } else {
      actionDown[-keyCode] = false;
      
    }

  }

  /**
   * Left is digit 4 or key code -3. The other directions pair in the same way: right is 6 or -4,
   * up is 2 or -1, and down is 8 or -2.
   */
  public final boolean isLeftPressed() { return keyDown[Canvas.KEY_NUM4] || actionDown[3];  }

  public final void clearLeft() {
    actionDown[3] = false;

    keyDown[Canvas.KEY_NUM4] = false;
  
  }

  public final boolean isRightPressed() { return keyDown[Canvas.KEY_NUM6] || actionDown[4]; }

  public final void clearRight() {
    keyDown[Canvas.KEY_NUM6] = false;

    actionDown[4] = false;
  
  }

  public final boolean isUpPressed() { return keyDown[Canvas.KEY_NUM2] || actionDown[1]; }

  public final void clearUp() {  
    keyDown[Canvas.KEY_NUM2] = false;

    actionDown[1] = false;
  
  }

  public final boolean isDownPressed() { return keyDown[Canvas.KEY_NUM8] || actionDown[2]; }

  public final void clearDown() {  
    keyDown[Canvas.KEY_NUM8] = false;
    
    actionDown[2] = false;
    
  }

  public final boolean isFirePressed() {
    // Fire accepts four codes: digit 5, 8, -8 and -5. clearFire resets the same four.
    return (
      keyDown[Canvas.KEY_NUM5] 
      || keyDown[8] 
      || actionDown[8]
      || actionDown[5]
    );
    
  }
  
  /**
   * Code -6 is action A and code -7 is action B.
   */
  public final boolean isActionA() { return actionDown[6]; }
  
  public final boolean isActionB() { return actionDown[7]; }

  public final void clearActionA() { actionDown[6] = false; }

  public final void clearActionB() { actionDown[7] = false; }
  
  public final void clearFire() {
    keyDown[Canvas.KEY_NUM5] = false;
    
    keyDown[8] = false;
    
    actionDown[8] = false;

    actionDown[5] = false;

  }

  public final void clearAll() {
    // Both tables are 100 long, so one index walks both.
    for (int i = 0; i < keyDown.length; i++) {
      keyDown[i] = false;
      
      actionDown[i] = false;
      
    }
    
  }

  // Drops the reference to the 3D renderer.
  public final void releaseRenderer() { graphics3d = null; }

}
