/*
 * Checks start-up on the real MIDlet: the logo, resources loading in the order they are printed,
 * splash and intro, then the language picker. The tests run in name order, so job02 picks a
 * language at the picker that job01 reaches. Assertions read the printed console, the sound
 * players, the game's state fields and pixels of the rendered frame.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BubbleGunGame;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @Test
  public void job01StartShowsTheLogoLoadsTheSoundsAndRunsSplashAndIntro() {
    Phone.start();
    // the logo, centred on black
    Phone.waitFor("the logo", () -> BubbleGunGame.gameState == 7 && centre() == 0xFF3060C0);
    Phone.toLanguagePicker();
    String out = Phone.printed();
    int at = 0;
    for (String step : new String[] { "LoadBob Successful: /micrologo_small.png", "Load Sound Successful - 1",
        "Load Sound Successful - 2", "Load Sound Successful - 3", "Load Sound Successful - 5",
        "LoadFont list sucesffull", "LoadBob Successful: /splash_176.png", "show splash....", "select language..." }) {
      // Each search starts at the previous match, so a step printed before its predecessor is not
      // found and the order fails.
      at = out.indexOf(step, at);
      assertTrue(step + " in order", at >= 0);
    }
    // The four loaded slots are left PREFETCHED, ready but silent.
    for (int slot : new int[] { 1, 2, 3, 5 }) {
      assertEquals("sound " + slot, Player.PREFETCHED, BubbleGunGame.sound.players[slot].getState());
    }
    // the intro's state holds until the menu
    assertEquals(8, BubbleGunGame.gameState);
  }

  @Test
  public void job02LanguagePickerTurnsThroughTheFilesFoundAndLoadsTheChosenTexts() {
    Phone.toLanguagePicker();
    // Two language files were found, so the picker wraps: UP from English, index 1, also lands on
    // Italiano, index 2.
    assertEquals(2, Phone.game.languageCount);
    Phone.tap(Phone.RIGHT);
    Phone.waitFor("Italiano", () -> Phone.game.currentLanguage == 2);
    Phone.tap(Phone.LEFT);
    Phone.waitFor("English", () -> Phone.game.currentLanguage == 1);
    Phone.tap(Phone.UP);
    Phone.waitFor("Italiano again", () -> Phone.game.currentLanguage == 2);
    Phone.press(Phone.FIRE, "the sound question", () -> BubbleGunGame.menuState == 10);
    assertEquals(2, Phone.game.selectedLanguage);
    // the question of the first menu, under the 40 pixel header, in Italian
    Phone.waitForText("the Italian question", 46, Phone.width("Attivare il suono?", 1));
  }

  private static int centre() {
    int[] pixel = new int[1];
    Phone.canvas.frameImage.getRGB(pixel, 0, 1, Phone.canvas.centerX, Phone.canvas.centerY, 1, 1);
    return pixel[0];
  }
}
