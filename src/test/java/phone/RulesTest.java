/*
 * Checks single rules of the grid, text, square-root and sound code by calling them directly
 * rather than through keys. @BeforeClass starts the MIDlet once and waits for its language picker,
 * by which point the glyph sheets the text test reads are loaded. The grid tests build their own
 * BubbleGrid, whose bubbles and bubbleCount are static, so each new grid replaces the shared one.
 * The sound test uses its own SoundManager.
 */
package phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Bubble;
import unnamed.BubbleGrid;
import unnamed.BubbleGunGame;
import unnamed.GraphicsHelper;
import unnamed.SoundManager;

/** The rules under the jobs, with the MIDlet waiting at its language picker. */
public class RulesTest {
  @BeforeClass
  public static void startTheMidlet() {
    Phone.toLanguagePicker();
  }

  @Test
  public void shiftMovesEveryBubbleOneLayerOnAndOverflowsOnlyFromLayerSix() {
    // Six by six cells with two filled layers makes 72 bubbles.
    BubbleGrid grid = new BubbleGrid(6, 6, 2, null);
    Bubble front = BubbleGrid.bubbles[3][4][0];
    Bubble back = BubbleGrid.bubbles[3][4][1];
    // shiftRows returns false as long as no bubble moves out of layer 6.
    assertFalse(grid.shiftRows());
    assertSame(back, BubbleGrid.bubbles[3][4][2]);
    assertSame(front, BubbleGrid.bubbles[3][4][1]);
    // code holds the cell digits counted from one: cell 3,4,2 gives "453".
    assertEquals("453", back.code);
    assertArrayEquals(BubbleGrid.gridToWorld(new int[] { 3, 4, 2 }), back.getPosition(), 0.001f);
    // A fresh bubble fills layer 0, so the count rises by 36, from 72 to 108.
    assertNotSame(front, BubbleGrid.bubbles[3][4][0]);
    assertEquals(72 + 36, BubbleGrid.bubbleCount);
    // Four more shifts take the back bubble from layer 2 to layer 6 without overflow.
    for (int layer = 3; layer <= 6; layer++) assertFalse("to layer " + layer, grid.shiftRows());
    assertSame(back, BubbleGrid.bubbles[3][4][6]);
    // The shift from layer 6 into layer 7, the last, is the one that returns true.
    assertTrue("from layer 6", grid.shiftRows());
    assertSame(back, BubbleGrid.bubbles[3][4][7]);
  }

  @Test
  public void aNewGridTakesTheBubblesItKeeps() {
    new BubbleGrid(6, 6, 2, null);
    BubbleGrid next = new BubbleGrid(6, 6, 2, null);
    for (int w = 0; w < 6; w++) {
      for (int h = 0; h < 6; h++) {
        // Every bubble in layers 0 and 1 must hang under the newest grid's group, not under the
        // first grid's group.
        for (int d = 0; d < 2; d++) assertSame(next.bubbleGroup, BubbleGrid.bubbles[w][h][d].node.getParent());
      }
    }
  }

  /**
   * The timeout turns an iteration that never ends into a failure, which matters for -4, whose
   * root is NaN.
   */
  @Test(timeout = 10000)
  public void sqrtEndsWithTheRootOrNaN() {
    assertEquals(3f, GraphicsHelper.sqrt(9f), 0f);
    assertTrue(Float.isNaN(GraphicsHelper.sqrt(-4f)));
  }

  @Test
  public void textFilesWrapToTheWidthAndYieldTheirFields() {
    GraphicsHelper text = BubbleGunGame.graphicsUtil;
    assertArrayEquals("the font list's three glyph sheets", new short[] { 8, 10, 12 },
        new short[] { text.lineHeights[0], text.lineHeights[1], text.lineHeights[2] });
    // With indices 1 and 2, wrapTextInto returns the file's fields instead of wrapping: "English"
    // and "16".
    assertEquals("English", text.wrapTextInto("/lang/lang_e.txt", 0, 1, new String[64], 0, 176));
    assertEquals("16", text.wrapTextInto("/lang/lang_e.txt", 0, 2, new String[64], 0, 176));

    String[] lines = new String[64];
    // Wrapped to 176 pixels, the language file fills rows 0 to 28.
    text.wrapText("/lang/lang_e.txt", lines, 0, 176);
    assertEquals("the last line", "Look", lines[28]);

    String[] rows = new String[64];
    text.wrapText("/help/help_e.txt", rows, 0, 90);
    String first = "Aim the cannon with the arrow keys. The markers show where the bubble will go.";
    StringBuffer joined = new StringBuffer();
    int row = 1;
    // Row 0 is skipped; the rows are joined until they cover the first sentence, and each trimmed
    // row must fit 90 pixels, so equality shows that no characters were dropped or added at the
    // breaks.
    while (joined.length() < first.length()) {
      assertTrue("row " + row + " fits: " + rows[row], text.stringWidth2(rows[row].trim()) <= 90);
      joined.append(rows[row++]);
    }
    assertEquals(first, joined.toString());
    assertTrue(rows[row].startsWith("Press Fire"));
    // a symbol past the glyph table takes a space's place
    text.drawString("\u00a9 2007 \u2019", 0, 0, 20);
    assertEquals(text.stringWidth2("  2007  "), text.stringWidth2("\u00a9 2007 \u2019"));
  }

  @Test
  public void soundsPlayByPriorityRestartAndAreMutedAtVolumeZero() {
    // Each loadSound call takes a slot, a resource and a priority: loops 2, ball 1, game over 2.
    SoundManager sound = new SoundManager(null);
    sound.loadSound(1, "/loops.mid", 2);
    sound.loadSound(2, "/ball.mid", 1);
    sound.loadSound(3, "/gameover.mid", 2);
    assertTrue(sound.play(1, 50, -1));
    assertTrue(sound.isSoundPlaying(1));
    // Priority 1 is below the playing loop's 2, so play refuses and slot 1 stays current.
    assertFalse("a lower priority waits", sound.play(2, 50, -1));
    assertEquals(1, sound.currentSound);
    // Equal priority replaces the loop, which drops back to PREFETCHED.
    assertTrue("an equal priority takes over", sound.play(3, 50, -1));
    assertEquals(Player.PREFETCHED, sound.players[1].getState());
    assertTrue("the current sound restarts", sound.play(3, 50, -1));
    assertTrue(sound.isSoundPlaying(3));
    // At volume 0, play refuses, clears the current slot to 0 and stops slot 3.
    sound.volume = 0;
    assertFalse("muted", sound.play(2, 50, -1));
    assertEquals(0, sound.currentSound);
    assertEquals(Player.PREFETCHED, sound.players[3].getState());
  }
}
