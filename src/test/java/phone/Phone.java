package phone;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import unnamed.Bubble;
import unnamed.BubbleGrid;
import unnamed.BubbleGunGame;
import unnamed.GameCanvas;
import unnamed.GraphicsHelper;

/**
 * Hosts the real MIDlet in MicroEmulator's headless mode, once per test JVM (Surefire forks one
 * JVM a test class), presses its keys on the canvas and reads what the game exposes.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, A = -6, B = -7;

  /** The colour of the placeholder glyph sheets: text on the screen is drawn in it. */
  private static final int TEXT = 0xFFE0E0E0;

  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  static GameCanvas canvas;

  static BubbleGunGame game;

  private Phone() { }

  /** Starts the MIDlet and waits until its game exists; what it prints is kept and echoed. */
  static synchronized void start() {
    if (game != null) return;
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        synchronized (printed) {
          printed.write(b);
        }
        console.write(b);
      }
    }, true));
    Thread host = new Thread(() -> Headless.main(new String[] {
        "--appclassloader", "system", "beltador.BubbleGunMidlet", "--propertiesjad", "bubbleshooter.jad" }));
    host.setDaemon(true);
    host.start();
    waitFor("the game to exist", () -> BubbleGunGame.midlet != null
        && Display.getDisplay(BubbleGunGame.midlet).getCurrent() instanceof GameCanvas
        && ((GameCanvas) Display.getDisplay(BubbleGunGame.midlet).getCurrent()).game != null);
    canvas = (GameCanvas) Display.getDisplay(BubbleGunGame.midlet).getCurrent();
    game = canvas.game;
  }

  /** Starts the MIDlet and waits for its language picker. */
  static void toLanguagePicker() {
    start();
    waitFor("the language picker", () -> printed().contains("Current Language Index:"));
  }

  /** From the language picker, takes English and waits for the sound question. */
  static void toSoundQuestion() {
    toLanguagePicker();
    press(FIRE, "the sound question", () -> BubbleGunGame.menuState == 10);
  }

  static String printed() {
    synchronized (printed) {
      return printed.toString();
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " in game state " + BubbleGunGame.gameState
            + ", menu state " + BubbleGunGame.menuState + "; the game thread is at " + gameThread());
      }
      sleep(20);
    }
  }

  private static String gameThread() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      String trace = java.util.Arrays.toString(thread.getValue());
      if (trace.contains("beltador")) return trace;
    }
    return "nowhere: it has ended";
  }

  /** Holds the key until the game reacts as the condition says, then lets it go. */
  static void press(int key, String what, BooleanSupplier reacted) {
    canvas.keyPressed(key);
    try {
      waitFor(what, reacted);
    } finally {
      canvas.keyReleased(key);
    }
  }

  /** Presses a key that the game clears once it has taken it, and lets it go then. */
  static void tap(int key) {
    press(key, "the game to take key " + key, () -> !held(key));
  }

  static boolean held(int key) {
    switch (key) {
      case LEFT: return canvas.isLeftPressed();
      case RIGHT: return canvas.isRightPressed();
      case UP: return canvas.isUpPressed();
      case DOWN: return canvas.isDownPressed();
      case A: return canvas.isActionA();
      case B: return canvas.isActionB();
      default: return canvas.isFirePressed();
    }
  }

  /** Fires the loaded bubble and waits until the game has done with the shot. */
  static void shoot() {
    waitFor("the cannon to be ready", () -> !BubbleGunGame.inTransition && !game.inputLocked);
    int fired = game.shotsSinceShift, loaded = game.shotCounter;
    press(FIRE, "the shot", () -> game.shotsSinceShift != fired);
    waitFor("the next bubble", () -> game.shotCounter != loaded && !BubbleGunGame.inTransition);
    // the aim is reset and the grid shifted after the next bubble is loaded
    waitFor("the shot to end", () -> !gameThread().contains("resolveShot"));
  }

  /** Paints every bubble of the grid in the colour of the given index. */
  static void paintGrid(int colorIndex) {
    for (int w = 0; w < BubbleGrid.width; w++) {
      for (int h = 0; h < BubbleGrid.height; h++) {
        for (int d = 0; d < 9; d++) paint(w, h, d, colorIndex);
      }
    }
  }

  static void paint(int w, int h, int d, int colorIndex) {
    if (BubbleGrid.bubbles[w][h][d] != null) BubbleGrid.bubbles[w][h][d].color = Bubble.colorForIndex(colorIndex);
  }

  /** The width in pixels of the text drawn on row y of the frame, between x0 and x1. */
  static int textWidth(int y, int x0, int x1) {
    int[] row = new int[canvas.width];
    canvas.frameImage.getRGB(row, 0, row.length, 0, y, row.length, 1);
    int width = 0;
    for (int x = x0; x < x1; x++) {
      if (row[x] == TEXT) width++;
    }
    return width;
  }

  /** The first row above the footer whose text width passes the test, or -1. */
  static int firstTextRow(IntPredicate width) {
    for (int y = 0; y < canvas.height - 20; y++) {
      if (width.test(textWidth(y, 0, canvas.width))) return y;
    }
    return -1;
  }

  /** Waits until row y of the frame shows text of the given width. */
  static void waitForText(String what, int y, int width) {
    waitFor(what + " (" + width + " pixels wide on row " + y + ")", () -> textWidth(y, 0, canvas.width) == width);
  }

  /** The width of a text in the glyph sheet of the given font slot, every glyph being as wide. */
  static int width(String text, int font) {
    return text.length() * BubbleGunGame.graphicsUtil.charWidths[font][0];
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Stands for GraphicsHelper.random, so that the next bubbles are what a test needs. */
  static final class Dice extends Random {
    volatile int face;

    Dice(int face) {
      this.face = face;
    }

    public int nextInt() {
      return face;
    }

    static Dice install(int face) {
      Dice dice = new Dice(face);
      GraphicsHelper.random = dice;
      return dice;
    }
  }
}
