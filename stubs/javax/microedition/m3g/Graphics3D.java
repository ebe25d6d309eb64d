/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
  private static Graphics3D instance;
  private Graphics target;

  public static Graphics3D getInstance() {
    if (instance == null) instance = new Graphics3D();
    return instance;
  }

  public void bindTarget(Object target) { this.target = (Graphics) target; }

  /** Clears the target with the world's background colour and draws no geometry. */
  public void render(World world) {
    Background background = world.background;
    if (background != null && !background.colorClear) return;
    int previous = target.getColor();
    target.setColor(background == null ? 0 : background.color);
    target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    target.setColor(previous);
  }

  public void releaseTarget() { target = null; }
}
