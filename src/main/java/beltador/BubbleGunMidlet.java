/*
 * MIDlet entry point. The constructor makes the full-screen canvas and starts a worker thread.
 * That thread's run method creates the frame buffers and the game, then loops forever between the
 * game loop and its menu. startApp puts the canvas on screen, pauseApp drops held keys, and
 * destroyApp cleans up the game before notifying the platform.
 */
package beltador;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BubbleGunGame;
import unnamed.GameCanvas;

public class BubbleGunMidlet extends MIDlet implements Runnable {
  
  private GameCanvas canvas = null;
  
  public Thread th = new Thread(this);
    
  private BubbleGunGame game = null;
  
  private boolean firstFrame = true;
  
  public boolean isPaused = false;

  public BubbleGunMidlet() {
    if (canvas == null) {
      try {
        Display.getDisplay(this);
        
        canvas = new GameCanvas();
        
        canvas.setFullScreenMode(true);
                
        // The thread starts during construction, so run can begin before startApp has shown the
        // canvas.
        th.start();
        
      } catch (Exception e) {
        e.printStackTrace();
        
        // At this point game is still null, so this only clears the references and notifies the
        // platform.
        destroyApp(true);
        
      }
    }
  }
  
  public void startApp() { Display.getDisplay(this).setCurrent(canvas); }
  
  public void pauseApp() { canvas.clearAll(); }
  
  public void destroyApp(boolean unconditional) {
    if (game != null) game.cleanup();
    
    try {
      canvas = null;
      
      game = null;
      
    } catch (Exception e) { }

    System.gc();
    
    notifyDestroyed();
    
  }
  
  public void run() {
    try {
      canvas.setFullScreenMode(true);

      // Wait about a second before creating the buffers.
      for (int warm = 0; warm < 10; warm++) {
        Thread.yield();

        try {
          Thread.sleep(100L);

        } catch (InterruptedException ex) { }
        
      }

      // Must come before the game is built, because renderFrame and paint draw into the images
      // that initBuffers creates.
      canvas.initBuffers();

      game = new BubbleGunGame(canvas, this);

      // Until this is set, paint draws nothing.
      canvas.game = game;

      // Exceptions from runGameLoop are swallowed, so a failed or finished loop returns to the
      // menu instead of ending the thread. Only the first pass skips the menu.
      while (true) {
        if (firstFrame) {
          game.startGame();

          firstFrame = false;

        } else {
          game.openMenu();

        }

        try {
          game.runGameLoop();

        } catch (Exception e) { }

      }

    } catch (Exception ex) { }

    return;

  }

}
