package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Bubble;
import unnamed.BubbleGrid;
import unnamed.BubbleGunGame;

/**
 * Games on Hard (pop at 5, a shift every 20 shots), played in order. The die stands for the
 * game's random numbers once the first grid is built: 3 never draws the bomb, 19 does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  private static final int GRID = 0, A = 3, B = 4, C = 5, D = 6;

  private static Phone.Dice dice;

  /** Jobs 3 and 14: Yes turns the sound effects on and starts the music loop in the menus. */
  @Test
  public void play01SoundOnStartsTheMusicLoopInTheMenus() {
    Phone.toSoundQuestion();
    Phone.press(Phone.FIRE, "the main menu", () -> BubbleGunGame.menuState == 0);
    Phone.waitFor("sound on", () -> Phone.game.sfxEnabled);
    Phone.waitFor("the music loop", () -> BubbleGunGame.sound.isSoundPlaying(1));
    assertEquals(70, BubbleGunGame.sound.volume);
  }

  /** Jobs 8, 10 and 14: Hard's grid, the HUD, the aim markers, a shot with its sounds. */
  @Test
  public void play02HardGameBuildsTheGridAimsAndShoots() {
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.menuState == 2);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the difficulty", () -> BubbleGunGame.menuState == 6);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.difficulty == 2 && BubbleGunGame.menuState == 2);
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu", () -> BubbleGunGame.menuState == 0);
    play();

    Set<Integer> colors = new HashSet<>();
    for (int w = 0; w < 6; w++) {
      for (int h = 0; h < 6; h++) {
        for (int d = 0; d < 8; d++) {
          assertEquals("cell " + w + h + d, d < 2, BubbleGrid.bubbles[w][h][d] != null);
          if (d < 2) colors.add(Bubble.indexOfColor(BubbleGrid.bubbles[w][h][d].color));
        }
      }
    }
    assertEquals(72, BubbleGrid.bubbleCount);
    assertTrue("more colours than Easy's three: " + colors, colors.stream().anyMatch(c -> c > 2));
    dice = Phone.Dice.install(A);
    // the cannon's trail shows the sprites below its count, as the aim shows and hides them
    Phone.waitFor("the trail to match its count", () -> {
      for (int id = 1; id <= 16; id++) {
        Sprite3D trail = (Sprite3D) Phone.game.cannon.sprites.find(id);
        if (id < Phone.game.cannon.activeCount != (trail.getAppearance() != null)) return false;
      }
      return true;
    });

    Phone.waitForText("the score", 3, Phone.width("Score: 0", 0) + Phone.width("Level: 1", 0));
    assertEquals(Phone.width("Score: 0", 0), Phone.textWidth(3, 0, Phone.canvas.centerX));

    // far to the left the aim meets the left wall, and the markers stand there
    int children = Phone.game.world.getChildCount();
    Phone.press(Phone.LEFT, "the aim markers", () -> Phone.game.world.getChildCount() > children);
    Group markers = (Group) Phone.game.world.getChild(children);
    for (int id = 1; id <= 4; id++) assertTrue(markers.find(id) instanceof Sprite3D);
    float[] at = new float[3];
    markers.getTranslation(at);
    assertEquals(BubbleGrid.originX + 0.1f, at[0], 0.01f);
    Phone.press(Phone.RIGHT, "the aim straight again", () -> Phone.game.cannon.position[0] > -0.014f);
    Phone.waitFor("the markers gone", () -> Phone.game.world.getChildCount() == children);

    Phone.paintGrid(GRID);
    Phone.game.cannon.body.color = Bubble.colorForIndex(A);
    int fired = Phone.game.shotsSinceShift, loaded = Phone.game.shotCounter;
    Phone.press(Phone.FIRE, "the shot", () -> Phone.game.shotsSinceShift != fired);
    assertEquals("the shot's sound", 2, BubbleGunGame.sound.currentSound);
    Phone.waitFor("the bubble to land", () -> BubbleGrid.bubbles[0][2][2] != null);
    Phone.waitFor("the placement sound", () -> BubbleGunGame.sound.currentSound == 5);
    Phone.waitFor("the next bubble", () -> Phone.game.shotCounter != loaded && !BubbleGunGame.inTransition);
    assertEquals(73, BubbleGrid.bubbleCount);
  }

  /** Job 12: A toggles free look, the arrows orbit the camera, which swings back on release. */
  @Test
  public void play03FreeLookOrbitsTheCameraAndSwingsBack() {
    Phone.tap(Phone.A);
    assertTrue(BubbleGunGame.freeLookMode);
    Camera camera = null;
    for (int i = 0; i < Phone.game.world.getChildCount(); i++) {
      if (Phone.game.world.getChild(i) instanceof Camera) camera = (Camera) Phone.game.world.getChild(i);
    }
    float[] at = new float[3];
    Camera eye = camera;
    Phone.press(Phone.LEFT, "the camera to orbit", () -> x(eye, at) < -1);
    Phone.waitFor("the camera to swing back", () -> Math.abs(x(eye, at)) < 0.001f);
    assertTrue(BubbleGunGame.freeLookMode);
    Phone.tap(Phone.A);
    assertFalse(BubbleGunGame.freeLookMode);
  }

  /** Jobs 13, 14 and 15: B pauses into the menu and resumes; hiding stops the sound. */
  @Test
  public void play04PauseMenuOpensAndResumesAndTheCanvasLifeCycleHolds() {
    Phone.tap(Phone.B);
    Phone.waitFor("the pause menu", () -> BubbleGunGame.menuState == 9 && BubbleGunGame.gameState == 4);
    Phone.waitFor("the music loop", () -> BubbleGunGame.sound.isSoundPlaying(1));

    Display display = Display.getDisplay(BubbleGunGame.midlet);
    display.setCurrent(new Form("elsewhere"));
    Phone.waitFor("the sound to stop", () -> BubbleGunGame.sound.players[1].getState() == Player.PREFETCHED);
    assertEquals(0, BubbleGunGame.sound.currentSound);
    Phone.canvas.keyPressed(Phone.DOWN);
    display.setCurrent(Phone.canvas);
    Phone.waitFor("the keys cleared on show", () -> !Phone.canvas.isDownPressed());
    Phone.canvas.keyPressed(Phone.DOWN);
    BubbleGunGame.midlet.pauseApp();
    assertFalse("the keys cleared on pause", Phone.canvas.isDownPressed());

    Phone.tap(Phone.B);
    Phone.waitFor("play again", () -> BubbleGunGame.gameState == 0 && !Phone.game.inputLocked);
    assertNotNull(BubbleGrid.bubbles[0][2][2]);
  }

  /** Job 10: on Hard four of a colour stay and the fifth pops them, 5 points each. */
  @Test
  public void play05ClusterPopsOnlyAtTheThreshold() {
    Phone.paintGrid(GRID);
    Phone.paint(0, 2, 2, A);
    BubbleGunGame.score = 295;
    for (int d = 3; d <= 5; d++) {
      shoot(A);
      assertNotNull("four stay", BubbleGrid.bubbles[0][2][d]);
    }
    assertEquals(295, BubbleGunGame.score);
    shoot(A);
    for (int d = 2; d <= 6; d++) assertNull("the fifth pops them", BubbleGrid.bubbles[0][2][d]);
    assertEquals(320, BubbleGunGame.score);
    // 320 is not past level 1 x 320: the background stays
    assertNotNull(BubbleGunGame.backgroundImages[1]);
    assertNull(BubbleGunGame.backgroundImages[2]);
  }

  /** Job 10: a bubble held only by a popped cluster falls; the level advances past 320. */
  @Test
  public void play06UnsupportedBubblesFallAndTheLevelAdvances() {
    Phone.paint(0, 1, 0, A);
    Phone.paint(0, 1, 1, A);
    Phone.paint(0, 2, 0, A);
    Phone.paint(0, 2, 1, A);
    Phone.press(Phone.LEFT, "the aim one column to the left", () -> Phone.game.cannon.position[0] < -0.1045f);
    shoot(B);
    assertNotNull(BubbleGrid.bubbles[0][1][2]);
    // the bubble drawn next is the bomb
    dice.face = 19;
    shoot(A);
    dice.face = A;
    assertNull("popped", BubbleGrid.bubbles[0][1][1]);
    assertNull("fell", BubbleGrid.bubbles[0][1][2]);
    assertNotNull("held by its layer 0", BubbleGrid.bubbles[1][1][1]);
    assertNotNull("held by its layer 0", BubbleGrid.bubbles[1][2][1]);
    assertEquals(345, BubbleGunGame.score);
    assertNull(BubbleGunGame.backgroundImages[1]);
    assertNotNull("level 2's background", BubbleGunGame.backgroundImages[2]);
  }

  /** Job 10: the bomb recolours the bubbles behind its cell and pops below the threshold. */
  @Test
  public void play07BombRecoloursItsLineAndPopsWhateverTheThreshold() {
    shoot(B);
    assertNotNull(BubbleGrid.bubbles[0][2][0]);
    assertTrue("the bomb is loaded", Phone.game.cannon.textured);
    assertNotNull("with its sphere", Phone.game.cannon.body.node.getParent());
    Phone.shoot();
    assertNull(BubbleGrid.bubbles[0][2][0]);
    assertNull(BubbleGrid.bubbles[0][2][1]);
    assertEquals(355, BubbleGunGame.score);
  }

  /** Jobs 10, 11 and 14: the 20th shot shifts the grid; a bubble pushed past layer 6 ends it. */
  @Test
  public void play08ShiftAfterTheShotCountOverflowsToGameOver() {
    int stack = 7;
    int elsewhere = 20 - Phone.game.shotsSinceShift - stack;
    for (int i = 0; i < elsewhere; i++) {
      Phone.press(Phone.UP, "the aim one row up", () -> Phone.game.cannon.position[1] > 0.1f);
      shoot(i % 2 == 0 ? A : B);
    }
    for (int d = 0; d < stack; d++) shoot(d % 2 == 0 ? C : D);
    Phone.waitFor("game over", () -> Phone.game.levelOver);
    assertEquals("the game-over sound", 3, BubbleGunGame.sound.currentSound);
    assertNotNull("shifted into the last layer", BubbleGrid.bubbles[0][2][7]);
    for (int w = 0; w < 6; w++) {
      for (int h = 0; h < 6; h++) assertNotNull("a new front layer", BubbleGrid.bubbles[w][h][0]);
    }
    gameOver();
  }

  /** Job 11: a bubble that lands in the last layer ends the game, even with FIRE held through it. */
  @Test
  public void play09BubbleInTheLastLayerEndsTheGame() {
    play();
    Phone.paintGrid(GRID);
    for (int d = 2; d <= 6; d++) shoot(d % 2 == 0 ? A : B);
    Phone.game.cannon.body.color = Bubble.colorForIndex(B);
    Phone.press(Phone.FIRE, "the landing in the last layer", () -> Phone.game.levelOver);
    assertNotNull(BubbleGrid.bubbles[0][2][7]);
    gameOver();
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu to take a key", () -> BubbleGunGame.menuState == 12);
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu again", () -> BubbleGunGame.menuState == 0);
  }

  /** Job 13: Exit in the pause menu asks, and Yes ends the game to the main menu. */
  @Test
  public void play10PauseExitEndsTheGameToTheMainMenu() {
    play();
    Phone.tap(Phone.B);
    Phone.waitFor("the pause menu", () -> BubbleGunGame.menuState == 9);
    // Sound, Help, Exit: one to the right wraps to Exit
    Phone.tap(Phone.RIGHT);
    Phone.press(Phone.FIRE, "the quit question", () -> BubbleGunGame.menuState == 12);
    Phone.press(Phone.FIRE, "the main menu", () -> BubbleGunGame.gameState == 4 && BubbleGunGame.menuState == 0);
    assertEquals(0, BubbleGunGame.score);
  }

  private static void play() {
    Phone.press(Phone.FIRE, "a game", () -> BubbleGunGame.gameState == 0 && BubbleGunGame.inTransition);
    Phone.waitFor("the cannon", () -> !BubbleGunGame.inTransition && !Phone.game.inputLocked);
  }

  private static void shoot(int colorIndex) {
    Phone.game.cannon.body.color = Bubble.colorForIndex(colorIndex);
    Phone.shoot();
  }

  private static void gameOver() {
    int y = Phone.canvas.height / 2 + 3;
    Phone.waitForText("the game-over message", y, Phone.width("Uh-oh... Game Over!", 0));
    long over = System.currentTimeMillis();
    Phone.waitFor("the main menu", () -> BubbleGunGame.gameState == 4 && BubbleGunGame.menuState == 0);
    assertTrue("about 3 s later", System.currentTimeMillis() - over > 2000);
  }

  private static float x(Camera camera, float[] at) {
    camera.getTranslation(at);
    return at[0];
  }
}
