/*
 * Walks the real MIDlet through its menus in a fixed order: the sound question, the main menu
 * carousel, help, credits, the sound and difficulty options, and the quit question. Each test
 * drives keys through Phone's tap and press helpers, then waits on the game's static gameState and
 * menuState rather than sleeping blindly. The sleeps that remain are there to measure scrolling or
 * to prove that a held key does nothing. Name-ascending order makes each job start where the one
 * before it stopped, so the tests after the first cannot run alone, and the last one ends the
 * MIDlet.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BubbleGunGame;

/** The menus, in the order a player meets them; the MIDlet ends with the last test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @Test
  public void job03SoundQuestionNoLeavesSoundOffAndLeadsToTheMainMenu() {
    Phone.toSoundQuestion();
    // RIGHT moves the question's choice to No, which is why sound stays off after FIRE.
    Phone.tap(Phone.RIGHT);
    Phone.press(Phone.FIRE, "the main menu", () -> BubbleGunGame.menuState == 0);
    assertFalse(Phone.game.sfxEnabled);
    assertEquals(0, BubbleGunGame.sound.currentSound);
    // PREFETCHED means the music loop in slot 1 is loaded but was never started.
    assertEquals(Player.PREFETCHED, BubbleGunGame.sound.players[1].getState());
  }

  @Test
  public void job04MainMenuTurnsTakesTheItemAndAsksToQuitOnB() {
    toMainMenu();
    // a letter of a full keyboard is no game key
    Phone.canvas.keyPressed('z');
    Phone.canvas.keyReleased('z');
    // Play, Help, Options: two to the left
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.menuState == 2);
    // B backs out of the options to the main menu.
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu again", () -> BubbleGunGame.menuState == 0);
    // one to the right of Play wraps to Exit; FIRE held on into the question does not answer it
    Phone.tap(Phone.RIGHT);
    // keyPressed is used instead of press, so FIRE stays held from the main menu into the quit
    // question (menuState 12).
    Phone.canvas.keyPressed(Phone.FIRE);
    Phone.waitFor("the quit question", () -> BubbleGunGame.menuState == 12);
    Phone.sleep(2000);
    Phone.canvas.keyReleased(Phone.FIRE);
    // The world is still there after two seconds of held FIRE, so the held key was not taken as
    // Yes; job09 shows that Yes clears the world.
    assertNotNull("still asking", Phone.game.world);
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu again", () -> BubbleGunGame.menuState == 0);
    // On the main menu B opens the quit question, and in the question B closes it, so B toggles
    // between the two.
    Phone.tap(Phone.B);
    Phone.waitFor("the quit question", () -> BubbleGunGame.menuState == 12);
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu again", () -> BubbleGunGame.menuState == 0);
  }

  @Test
  public void job05HelpScrollsUpAndDownChangeItsSpeedAndBReturns() {
    toMainMenu();
    Phone.tap(Phone.LEFT);
    // gameState 3 is the scrolling text screen, which the credits share in job06.
    Phone.press(Phone.FIRE, "the help", () -> BubbleGunGame.gameState == 3);
    // The top text row falls as the text scrolls up, so a smaller second reading means upward
    // motion.
    int first = topOfText();
    Phone.sleep(1000);
    int second = topOfText();
    assertTrue("scrolls up", second < first);
    Phone.canvas.keyPressed(Phone.DOWN);
    Phone.sleep(1000);
    int faster = topOfText();
    Phone.canvas.keyReleased(Phone.DOWN);
    // The distance covered in the second with DOWN held must beat the distance in the plain
    // second: for example 100 to 80 and then 80 to 40 gives 40 against 20.
    assertTrue("down scrolls faster", second - faster > first - second);
    // a frame without keys first, as between two presses
    Phone.sleep(300);
    Phone.canvas.keyPressed(Phone.UP);
    Phone.sleep(1500);
    // While UP is held the top row number grows again, so back ends below faster on screen.
    int back = topOfText();
    Phone.canvas.keyReleased(Phone.UP);
    assertTrue("up turns it back", back > faster);
    Phone.tap(Phone.B);
    toMainMenu();
  }

  @Test
  public void job06CreditsShowTheVersionFromTheDescriptor() {
    toMainMenu();
    // the carousel still stands on Help
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the credits", () -> BubbleGunGame.gameState == 3);
    // Every glyph in a sheet is equally wide, so the 13 characters of the version line give a
    // unique pixel count in font slot 1 to look for.
    int width = Phone.width("Version 1.0.0", 1);
    Phone.waitFor("the sixth line with the version", () -> Phone.firstTextRow(w -> w == width) >= 0);
    Phone.tap(Phone.B);
    toMainMenu();
  }

  @Test
  public void job07SoundOptionsSetTheVolumeAsTheCarouselStops() {
    toMainMenu();
    // from Credits back to Options
    Phone.tap(Phone.RIGHT);
    // One RIGHT from Credits lands on Options.
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.menuState == 2);
    // FIRE on the first item of the options opens the sound options (menuState 5).
    Phone.press(Phone.FIRE, "the sound options", () -> BubbleGunGame.menuState == 5);
    // On entering, the sound options set volume 17 with effects on, the first of the levels 17,
    // 35, 52 and 70.
    Phone.waitFor("the first level", () -> BubbleGunGame.sound.volume == 17 && Phone.game.sfxEnabled);
    assertTrue("the music loop", BubbleGunGame.sound.isSoundPlaying(1));
    for (int level : new int[] { 35, 52, 70 }) {
      Phone.tap(Phone.LEFT);
      Phone.waitFor("volume " + level, () -> BubbleGunGame.sound.volume == level);
    }
    // A fifth LEFT, past 70, turns sound off and the music loop stops with it.
    Phone.tap(Phone.LEFT);
    Phone.waitFor("sound off", () -> !Phone.game.sfxEnabled);
    assertFalse(BubbleGunGame.sound.isSoundPlaying(1));
    // The test ends in the options, and job08 starts there without passing the main menu.
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.menuState == 2);
  }

  @Test
  public void job08DifficultyChoicesSetTheDifficulty() {
    Phone.waitFor("the options", () -> BubbleGunGame.menuState == 2);
    Phone.tap(Phone.LEFT);
    Phone.press(Phone.FIRE, "the difficulty", () -> BubbleGunGame.menuState == 6);
    // Each LEFT steps the difficulty one index: 1 is normal and 2 is hard, and FIRE keeps 2.
    Phone.tap(Phone.LEFT);
    Phone.waitFor("normal", () -> BubbleGunGame.difficulty == 1);
    Phone.tap(Phone.LEFT);
    Phone.waitFor("hard", () -> BubbleGunGame.difficulty == 2);
    Phone.press(Phone.FIRE, "the options", () -> BubbleGunGame.menuState == 2);
    assertEquals(2, BubbleGunGame.difficulty);
    Phone.tap(Phone.B);
    Phone.waitFor("the main menu", () -> BubbleGunGame.menuState == 0);
  }

  @Test
  public void job09QuitNoRebuildsTheMenuAndYesDestroysTheMidlet() {
    toMainMenu();
    Phone.tap(Phone.B);
    Phone.waitFor("the quit question", () -> BubbleGunGame.menuState == 12);
    // RIGHT moves the quit question to No.
    Phone.tap(Phone.RIGHT);
    Phone.press(Phone.FIRE, "the main menu again", () -> BubbleGunGame.menuState == 0);
    assertNotNull(Phone.game.world);
    Phone.tap(Phone.B);
    Phone.waitFor("the quit question", () -> BubbleGunGame.menuState == 12);
    // A freshly opened question stands on Yes, so FIRE here ends the MIDlet: the world, the music
    // player and the canvas loop all go.
    Phone.press(Phone.FIRE, "the end", () -> Phone.game.world == null);
    assertNull(BubbleGunGame.sound.players[1]);
    assertFalse(Phone.canvas.running);
  }

  private static void toMainMenu() {
    // gameState 4 is the menu screen and menuState 0 its main menu.
    Phone.waitFor("the main menu", () -> BubbleGunGame.gameState == 4 && BubbleGunGame.menuState == 0);
  }

  /** The top row of the scrolling text, above the footer. */
  private static int topOfText() {
    // A lambda can capture only effectively final locals, so the found row goes out through a
    // one-element array.
    int[] top = new int[1];
    Phone.waitFor("the text", () -> (top[0] = Phone.firstTextRow(w -> w > 0)) >= 0);
    return top[0];
  }

}
