/*
 * Supplies a MIDP game canvas with text, image, timing and small math services, plus helpers for
 * building M3G images and appearances. Text goes through font slots: loadFontList reads /fontlist
 * and fills each slot with either a system Font or a bitmap font, whose glyph image and width
 * table come from loadImageFont, and setFont picks the slot that drawText, drawString and
 * stringWidth2 then use. Text resources are read through one shared stream and buffer, so
 * openStream must come before readByte or readLine and closeStream after, and only one file can be
 * open at a time. Images load from the classpath first and fall back to a packed archive described
 * by resourcePath and the resource tables. All drawing goes to the static graphics field, which
 * callers replace through setGraphics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class GraphicsHelper {
    /**
     * Source of the initial Graphics and the screen size; resetTimer and limitFrameRate copy their
     * running flag onto its running field.
     */
    public GameCanvas canvas;
    /**
     * Shared by every instance and every draw call here; drawString, drawText, drawImage,
     * drawSprite and the clip stack all act on whatever context was last stored.
     */
    public static Graphics graphics;
    /**
     * A slot holding a Font is drawn with that system font; a null slot is a bitmap font described
     * by fontImages, charWidths and charOffsets, and every text method branches on this.
     */
    private Font[] fonts;
    private Image[] fontImages;
    /**
     * Per slot, 112 glyph widths for character codes 32 to 143; glyph g sits in row g >> 3 of the
     * font image, at x offset charOffsets[slot][g] within that row.
     */
    public short[][] charWidths;
    public short[][] charOffsets;
    /**
     * Height of one glyph row per slot, which is also the step between rows when a glyph is
     * located in the font image.
     */
    public short[] lineHeights;
    /**
     * fontIndex is the slot chosen by setFont; fontHeight and halfFontHeight copy its line height
     * for callers and for vertical centring in drawText.
     */
    public int fontIndex;
    public int fontHeight;
    public int halfFontHeight;
    /**
     * Ring of six saved clip rectangles; a seventh nested push wraps to entry 0 and overwrites the
     * oldest save.
     */
    public int clipStackPointer;
    public int[] clipXStack;
    public int[] clipYStack;
    public int[] clipWidthStack;
    public int[] clipHeightStack;
    /**
     * Scratch array for the open text stream; loadResourceBytes also stores the array it returns
     * here, so each load replaces the reference.
     */
    public byte[] buffer;
    /**
     * PNG bytes patched by loadEmbeddedImage; flag 2 in that method reuses whatever the previous
     * call left here.
     */
    public byte[] imageData;
    /**
     * Chunk size for each stream refill; readByte's index arithmetic needs it unchanged while a
     * stream is open.
     */
    public int bufferSize;
    public InputStream stream;
    public boolean endOfStream;
    public String encoding;
    /**
     * bufferPos counts bytes handed out so far, bufferLimit counts bytes read from the stream, and
     * bufferOffset grows by bufferSize per refill; readByte combines all three to index the
     * buffer.
     */
    public int bufferPos;
    /**
     * Length in bytes of the file opened by openStream, counted by reading it once in full before
     * reopening it.
     */
    public int resourceLength;
    public int bufferLimit;
    public int bufferOffset;
    /**
     * accumulatedDelay sums frame budget minus actual frame time across calls, frameStartTime
     * marks where the current frame began, and running records whether frames are keeping within
     * budget.
     */
    public long accumulatedDelay;
    public long frameStartTime;
    public boolean running;
    /**
     * Shared generator, reseeded from the clock each time a helper is constructed.
     */
    public static Random random = new Random();
    public int screenWidth;
    public int screenHeight;
    public Image[] images;
    /**
     * Frame tables for sprite sheets: frameStart[image] is the first entry for that image, and
     * each entry gives the frame's top-left inside the sheet and its size.
     */
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[] frameStart;
    /**
     * Packed archive: one classpath resource named by resourcePath, with parallel arrays of file
     * names, byte sizes and byte offsets inside it. A null name table turns the archive fallback
     * off.
     */
    public String resourcePath;
    public String[] resourceNames;
    public int[] resourceSizes;
    public int[] resourceOffsets;
    /**
     * Entries for whole degrees 0 to 90, filled by buildSinTable and read by sin and cos.
     */
    public int[] sinTable;
    /**
     * mod writes its result here as well as returning it.
     */
    public int remainder;
    /**
     * frameCount counts calls made while running and is cleared each time fpsTimer passes a second
     * of accumulated time.
     */
    public int frameCount;
    public int fpsTimer;
    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320 used by PNG chunk checksums; it
     * is static, but crcTableReady is per instance, so each helper builds it on first use.
     */
    private static long[] crcTable = new long[256];
    private boolean crcTableReady;

    /**
     * Replaces the drawing context for every instance at once, since the field is static.
     */
    public static void setGraphics(Graphics g) {
        GraphicsHelper.graphics = g;
    }

    /**
     * The canvas must be assigned before initScreen and resetTimer, which read and write it. The
     * sine table is built with amplitude 128, so sin and cos return values from -128 to 128.
     */
    public GraphicsHelper(GameCanvas gameCanvas) {
        this.fonts = new Font[7];
        this.fontImages = new Image[7];
        this.charWidths = new short[7][];
        this.charOffsets = new short[7][];
        this.lineHeights = new short[7];
        this.fontIndex = 0;
        this.clipStackPointer = 0;
        this.clipXStack = new int[6];
        this.clipYStack = new int[6];
        this.clipWidthStack = new int[6];
        this.clipHeightStack = new int[6];
        this.buffer = null;
        this.imageData = null;
        this.bufferSize = 1024;
        this.endOfStream = false;
        this.bufferPos = 0;
        this.resourceLength = 0;
        this.bufferLimit = 0;
        this.bufferOffset = 0;
        this.images = new Image[512];
        this.frameOffsetX = new short[256];
        this.frameOffsetY = new short[256];
        this.frameWidths = new short[256];
        this.frameHeights = new short[256];
        this.frameStart = new short[64];
        this.resourceNames = null;
        this.sinTable = new int[91];
        this.remainder = 0;
        this.frameCount = 0;
        this.fpsTimer = 0;
        System.out.println("Init Serv....");
        this.canvas = gameCanvas;
        GraphicsHelper.graphics = this.canvas.graphics;
        this.initScreen();
        this.resetTimer();
        this.buildSinTable(128);
        // Slot 0 starts as a small system font until loadFontList replaces it.
        this.setSystemFont(0, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Captures the canvas size once into screenWidth and screenHeight and reseeds the shared
     * generator, so each new helper restarts the random sequence from the clock.
     */
    private void initScreen() {
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        if (this.screenHeight == 146) {
            this.screenHeight = 160;
        }
        GraphicsHelper.random.setSeed(System.currentTimeMillis());
    }

    /**
     * A system-font slot is also set on the shared Graphics; a bitmap slot needs no Graphics state
     * because drawString reads the tables directly. Line metrics are copied in both cases, so
     * fontHeight is set even for an empty slot, where it is 0.
     */
    public final void setFont(final int index) {
        if (this.fonts[index] != null) {
            GraphicsHelper.graphics.setFont(this.fonts[index]);
            System.out.println("Font set to: " + index);
        }
        this.fontHeight = this.lineHeights[index];
        this.halfFontHeight = this.fontHeight >> 1;
        this.fontIndex = index;
    }

    /**
     * Turns slot index into a bitmap font whose glyph image comes from fileName and whose widths
     * come from the file with the last three characters replaced by fnt, so /font.png pairs with
     * /font.fnt. Nulling fonts[index] is what marks the slot as bitmap for setFont, drawText and
     * stringWidth2.
     */
    private void loadImageFont(final int index, final String fileName) {
        this.fonts[index] = null;
        this.fontImages[index] = this.loadImage(fileName, 0);
        this.charWidths[index] = new short[112];
        this.charOffsets[index] = new short[112];
        this.lineHeights[index] = (short)(this.fontImages[index].getHeight() / 15);
        this.openStream(fileName.substring(0, fileName.length() - 3) + "fnt");
        int glyph = 0;
        // 14 rows of 8 glyphs; the .fnt file holds one width byte per glyph
        for (int i = 0; i < 14; ++i) {
            int offset = 0;
            for (int j = 0; j < 8; ++j) {
                this.charWidths[index][glyph] = (short)this.readByte();
                // Offsets restart at 0 on each row, so a glyph's offset is its x inside its own
                // row; with widths 5, 6 and 4 the first three glyphs of a row get offsets 0, 5 and
                // 11.
                this.charOffsets[index][glyph] = (short)offset;
                offset += this.charWidths[index][glyph];
                ++glyph;
            }
        }
        this.closeStream();
    }

    /**
     * Maps Latin-1 accented letters to their base letter, and six other Latin-1 symbols to codes
     * 0x80..0x85 (bitmap glyphs 96..101). Any other value past the glyph table's last code, 143,
     * becomes a space; the rest pass through unchanged.
     */
    private static int stripAccent(final int ch) {
        char ch2 = (char)ch;
        if (ch >= 192 && ch <= 197) {
            ch2 = 'A';
        }
        else if (ch >= 199 && ch <= 199) {
            ch2 = 'C';
        }
        else if (ch >= 200 && ch <= 203) {
            ch2 = 'E';
        }
        else if (ch >= 204 && ch <= 207) {
            ch2 = 'I';
        }
        else if (ch >= 209 && ch <= 209) {
            ch2 = 'N';
        }
        else if (ch >= 210 && ch <= 214) {
            ch2 = 'O';
        }
        else if (ch >= 217 && ch <= 220) {
            ch2 = 'U';
        }
        else if (ch >= 221 && ch <= 221) {
            ch2 = 'Y';
        }
        else if (ch >= 224 && ch <= 229) {
            ch2 = 'a';
        }
        else if (ch >= 231 && ch <= 231) {
            ch2 = 'c';
        }
        else if (ch >= 232 && ch <= 235) {
            ch2 = 'e';
        }
        else if (ch >= 236 && ch <= 239) {
            ch2 = 'i';
        }
        else if (ch >= 241 && ch <= 241) {
            ch2 = 'n';
        }
        else if (ch >= 242 && ch <= 246) {
            ch2 = 'o';
        }
        else if (ch >= 249 && ch <= 252) {
            ch2 = 'u';
        }
        else if (ch >= 253 && ch <= 255) {
            ch2 = 'y';
        }
        else if (ch == 161) {
            ch2 = '\u0080';
        }
        else if (ch == 181) {
            ch2 = '\u0081';
        }
        else if (ch == 198) {
            ch2 = '\u0082';
        }
        else if (ch == 230) {
            ch2 = '\u0083';
        }
        else if (ch == 191) {
            ch2 = '\u0084';
        }
        else if (ch == 223) {
            ch2 = '\u0085';
        }
        else if (ch > 143) {
            ch2 = ' ';
        }
        return ch2;
    }

    /**
     * Returns the code of the mark drawn over an accented letter, from 136 to 142, which after
     * subtracting 32 are glyphs 104 to 110 in row 13 of the font image; 0 means no mark. For
     * example 233 gives 137, 231 gives 139 and 65 gives 0.
     */
    private static int accentCode(final int ch) {
        int code = 0;
        if (ch == 192 || ch == 200 || ch == 204 || ch == 210 || ch == 217 || ch == 224 || ch == 232 || ch == 236 || ch == 242 || ch == 249) {
            code = 136;
        }
        else if (ch == 193 || ch == 201 || ch == 205 || ch == 211 || ch == 218 || ch == 221 || ch == 225 || ch == 233 || ch == 237 || ch == 243 || ch == 250 || ch == 253) {
            code = 137;
        }
        else if (ch == 194 || ch == 202 || ch == 206 || ch == 212 || ch == 219 || ch == 226 || ch == 234 || ch == 238 || ch == 244 || ch == 251) {
            code = 138;
        }
        else if (ch == 199 || ch == 231) {
            code = 139;
        }
        else if (ch == 196 || ch == 203 || ch == 207 || ch == 214 || ch == 220 || ch == 228 || ch == 235 || ch == 239 || ch == 246 || ch == 252 || ch == 255) {
            code = 140;
        }
        else if (ch == 197 || ch == 229) {
            code = 141;
        }
        else if (ch == 195 || ch == 209 || ch == 213 || ch == 227 || ch == 241 || ch == 245 || ch == 234 || ch == 238 || ch == 244 || ch == 251) {
            code = 142;
        }
        return code;
    }

    /**
     * Draws text in the current bitmap slot one glyph at a time: each glyph gets a clip of its own
     * cell, and the whole font image is drawn shifted so that cell lands at x, y. Anchor bits
     * follow Graphics: BASELINE (0x40) or BOTTOM (0x20) move y up, HCENTER (0x1) moves x left by
     * half the measured width, and RIGHT (0x8) draws backwards from x. The current slot must be a
     * bitmap font, since only such slots have glyph tables.
     */
    public final void drawString(final String text, int x, int y, final int anchor) {
        int i = 0;
        final short lineHeight = this.lineHeights[this.fontIndex];
        final int length = text.length();
        if ((anchor & 0x40) != 0x0) {
            y -= this.charWidths[this.fontIndex][111];
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= lineHeight;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= this.stringWidth2(text) >> 1;
        }
        this.pushClip();
        if ((anchor & 0x8) != 0x0) {
            // right anchored: draw from the last character backwards
            for (int j = length - 1; j >= 0; --j) {
                int glyph;
                if ((glyph = text.charAt(j)) > 128) {
                    final int accent = accentCode(glyph) - 32;
                    glyph = stripAccent(glyph) - 32;
                    // x steps left before each glyph is drawn, so it ends at the left edge of the
                    // text; here glyph already has 32 removed.
                    x -= this.charWidths[this.fontIndex][glyph];
                    if (accent > 0) {
                        // The mark is drawn in a clip that starts half a line above y and is two
                        // lines tall, with the image shifted up by the same half line, so the
                        // mark's cell sits raised over the letter's cell.
                        GraphicsHelper.graphics.setClip(x, y - (lineHeight >> 1), this.charWidths[this.fontIndex][accent], lineHeight << 1);
                        GraphicsHelper.graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
                    }
                }
                else {
                    glyph -= 32;
                    x -= this.charWidths[this.fontIndex][glyph];
                }
                GraphicsHelper.graphics.setClip(x, y, this.charWidths[this.fontIndex][glyph], lineHeight);
                // Row g >> 3 of the image is moved up to y and the glyph's row offset is moved
                // back to x; for glyph 33 in a 10-pixel font the image is drawn at y - 40.
                GraphicsHelper.graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][glyph], y - (glyph >> 3) * lineHeight, 20);
            }
        }
        else {
            i = 0;
            while (i < length) {
                int glyph;
                if ((glyph = text.charAt(i)) > 128) {
                    final int accent = accentCode(glyph) - 32;
                    // In this direction the 32 is subtracted at each use below rather than here;
                    // the mark is drawn at the current x before the letter, and x then advances
                    // only by the letter's width.
                    glyph = stripAccent(glyph);
                    if (accent > 0) {
                        GraphicsHelper.graphics.setClip(x, y - (lineHeight >> 1), this.charWidths[this.fontIndex][accent], lineHeight << 1);
                        GraphicsHelper.graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
                    }
                }
                GraphicsHelper.graphics.setClip(x, y, this.charWidths[this.fontIndex][glyph - 32], lineHeight);
                GraphicsHelper.graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][glyph - 32], y - (glyph - 32 >> 3) * lineHeight, 20);
                x += this.charWidths[this.fontIndex][glyph - 32];
                ++i;
            }
        }
        // Restores the clip saved on entry, since every glyph left a one-cell clip behind.
        this.popClip();
    }

    /**
     * Same glyph drawing as drawString, but onto a supplied Graphics, so createTextImage can
     * render into a mutable image.
     */
    private void drawStringOn(final String text, int x, int y, final int anchor, final Graphics graphics) {
        int i = 0;
        final short lineHeight = this.lineHeights[this.fontIndex];
        final int length = text.length();
        if ((anchor & 0x40) != 0x0) {
            y -= this.charWidths[this.fontIndex][111];
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= lineHeight;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= this.stringWidth2(text) >> 1;
        }
        this.pushClip();
        if ((anchor & 0x8) != 0x0) {
            for (int j = length - 1; j >= 0; --j) {
                int glyph;
                if ((glyph = text.charAt(j)) > 128) {
                    final int accent = accentCode(glyph) - 32;
                    glyph = stripAccent(glyph) - 32;
                    x -= this.charWidths[this.fontIndex][glyph];
                    if (accent > 0) {
                        graphics.setClip(x, y - (lineHeight >> 1), this.charWidths[this.fontIndex][accent], lineHeight << 1);
                        graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
                    }
                }
                else {
                    glyph -= 32;
                    x -= this.charWidths[this.fontIndex][glyph];
                }
                graphics.setClip(x, y, this.charWidths[this.fontIndex][glyph], lineHeight);
                graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][glyph], y - (glyph >> 3) * lineHeight, 20);
            }
        }
        else {
            i = 0;
            while (i < length) {
                int glyph;
                if ((glyph = text.charAt(i)) > 128) {
                    final int accent = accentCode(glyph) - 32;
                    glyph = stripAccent(glyph);
                    if (accent > 0) {
                        graphics.setClip(x, y - (lineHeight >> 1), this.charWidths[this.fontIndex][accent], lineHeight << 1);
                        graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][accent], y - (accent >> 3) * lineHeight - (lineHeight >> 1), 20);
                    }
                }
                graphics.setClip(x, y, this.charWidths[this.fontIndex][glyph - 32], lineHeight);
                graphics.drawImage(this.fontImages[this.fontIndex], x - this.charOffsets[this.fontIndex][glyph - 32], y - (glyph - 32 >> 3) * lineHeight, 20);
                x += this.charWidths[this.fontIndex][glyph - 32];
                ++i;
            }
        }
        this.popClip();
    }

    /**
     * Tries the three MIDP size constants MEDIUM (0), SMALL (8) and LARGE (16) and keeps the one
     * whose height is nearest requestedHeight without exceeding maxHeight; ties keep the earlier
     * size, and if no size fits, 0 is returned. Example: with heights 15, 12 and 18, requested 14
     * and max 16, medium wins with a difference of 1 and large is excluded.
     */
    private int pickFontSize(final int face, final int style, final int requestedHeight, final int maxHeight) {
        int bestSize = 0;
        int bestHeight = 0;
        int bestDiff = 1000;
        int size = 0;
        System.out.println("--------------------------------------------");
        System.out.println("Requested size:" + requestedHeight + "/" + maxHeight);
        for (int j = 0; j < 3; ++j) {
            final int height = Font.getFont(face, style, size).getHeight();
            System.out.println("Testing size:" + height);
            if (abs(height - requestedHeight) < bestDiff && height <= maxHeight) {
                bestHeight = height;
                bestDiff = abs(height - requestedHeight);
                bestSize = size;
            }
            size += 8;
        }
        System.out.println("Selected size:" + bestHeight);
        return bestSize;
    }

    /**
     * Reads /fontlist, one entry per slot in file order, up to seven. A line starting GFX loads a
     * bitmap font; a line starting SYS gives requested height, maximum height and then letters for
     * face and style, all separated by commas. Example: SYS 12,14,P,B gives a proportional bold
     * font sized by pickFontSize with 12 and 14. Slots not listed keep their earlier contents.
     */
    public final void loadFontList() {
        final String[] array = new String[7];
        int length = 0;
        this.openStream("/fontlist");
        while (!this.endOfStream) {
            final String line = this.readLine();
            // The empty read that meets the end after a last line break is not an entry.
            if (!this.endOfStream || line.length() > 0) {
                array[length++] = line;
            }
        }
        this.closeStream();
        for (int i = 0; i < length; ++i) {
            final String entry = array[i];
            final String type = entry.substring(0, 3);
            entry.substring(4, entry.length());
            if (type.equals("GFX")) {
                // The path drops the first five characters and the last one, so an entry GFX
                // "/f.png" passes /f.png.
                this.loadImageFont(i, entry.substring(5, entry.length() - 1));
            }
            else if (type.equals("SYS")) {
                final String params = entry.substring(4, entry.length());
                final int requestedHeight = parseIntOrDefault(splitField(params, 1, ','));
                final int maxHeight = parseIntOrDefault(splitField(params, 2, ','));
                String field = "X";
                int fieldIndex = 3;
                int style = 0;
                int face = 0;
                // Fields from the third on are read until splitField returns its empty literal;
                // the reference comparison matches because that return is the same interned
                // constant. Unknown letters are ignored, a later face letter replaces an earlier
                // one, and style letters combine.
                while (field != "") {
                    if ((field = splitField(params, fieldIndex, ',')).equals("S")) {
                        face = Font.FACE_SYSTEM;
                    }
                    if (field.equals("M")) {
                        face = Font.FACE_MONOSPACE;
                    }
                    if (field.equals("P")) {
                        face = Font.FACE_PROPORTIONAL;
                    }
                    if (field.equals("B")) {
                        style |= Font.STYLE_BOLD;
                    }
                    if (field.equals("U")) {
                        style |= Font.STYLE_UNDERLINED;
                    }
                    if (field.equals("I")) {
                        style |= Font.STYLE_ITALIC;
                    }
                    ++fieldIndex;
                }
                this.setSystemFont(i, face, style, this.pickFontSize(face, style, requestedHeight, maxHeight));
            }
        }
        System.out.println("LoadFont list sucesffull");
    }

    /**
     * Makes slot index a system-font slot and records its line height from the Font.
     */
    private void setSystemFont(final int index, final int face, final int style, final int size) {
        this.fonts[index] = Font.getFont(face, style, size);
        this.lineHeights[index] = (short)this.fonts[index].getHeight();
    }

    /**
     * MIDP drawString rejects VCENTER, so that bit is converted here: y moves up by half the font
     * height and the anchor gets TOP instead. Example: HCENTER|VCENTER (3) becomes HCENTER|TOP
     * (17). Bitmap slots then go to drawString, system slots to the Graphics call.
     */
    public final void drawText(final String text, final int x, int y, int anchor) {
        if ((anchor & 0x2) != 0x0) {
            y -= this.halfFontHeight;
            anchor = (anchor & 0xFFFFFFFD) | 0x10;
        }
        if (this.fonts[this.fontIndex] == null) {
            this.drawString(text, x, y, anchor);
            return;
        }
        GraphicsHelper.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Drops the old image and requests a collection before loading, so the old and new images need
     * not both be held; a failed load leaves the slot null.
     */
    public final void setImage(final int index, final String fileName) {
        this.images[index] = null;
        System.gc();
        this.images[index] = this.loadImage(fileName, 0);
    }

    /**
     * Bit 0 is cleared, so this takes the plain createImage path with the archive fallback and
     * never the palette path.
     */
    private Image loadImage(final String fileName, final int flags) {
        return this.loadImageData(fileName, null, flags & 0xFFFFFFFE);
    }

    /**
     * Tries the lower-cased path on the classpath first; only an IOException triggers a lookup of
     * the name in the packed archive. Returns null when both fail.
     */
    private Image loadImageData(final String fileName, final byte[] palette, final int flags) {
        Image image = null;
        try {
            if ((flags & 0x1) != 0x0) {
                image = this.loadEmbeddedImage(fileName.toLowerCase(), palette, flags);
            }
            else {
                image = Image.createImage(fileName.toLowerCase());
            }
            System.out.println("LoadBob Successful: " + fileName);
        }
        catch (IOException ex) {
            byte[] resourceBytes;
            if ((resourceBytes = this.loadResourceBytes(fileName)) != null) {
                try {
                    image = Image.createImage(resourceBytes, 0, resourceBytes.length);
                    System.out.println("LoadBob Successful From Res: " + fileName);
                }
                catch (Exception ex2) {
                    System.out.println("LoadBob Failed From Res: " + fileName);
                }
            }
            else {
                System.out.println("LoadBob Failed: " + fileName);
            }
        }
        return image;
    }

    public final int getImageHeight(final int index) {
        return this.images[index].getHeight();
    }

    public final int getImageWidth(final int index) {
        return this.images[index].getWidth();
    }

    /**
     * Without a mirror bit (0x100 or 0x200) the anchor goes straight to Graphics; with one,
     * drawSprite handles the whole image as a single frame.
     */
    public final void drawImage(final int index, final int x, final int y, final int anchor) {
        if ((anchor & 0x300) == 0x0) {
            GraphicsHelper.graphics.drawImage(this.images[index], x, y, anchor);
            return;
        }
        this.drawSprite(index, -1, x, y, anchor);
    }

    /**
     * Draws an image or one frame of a sprite sheet with Graphics-style anchors plus three extra
     * bits: 0x100 mirrors left to right, 0x200 top to bottom, and 0x400 intersects with the
     * current clip instead of replacing it. A frame of -1 means the whole image; otherwise frame
     * counts from frameStart[index]. After anchoring, x and y are the top-left of the drawn area,
     * and the clip is left at that area or its intersection.
     */
    private void drawSprite(final int index, int frame, int x, int y, final int anchor) {
        int skipX = 0;
        int skipY = 0;
        short offsetX;
        short offsetY;
        int width;
        int height;
        if (frame == -1) {
            offsetX = 0;
            offsetY = 0;
            width = this.getImageWidth(index);
            height = this.getImageHeight(index);
        }
        else {
            frame += this.frameStart[index];
            offsetX = this.frameOffsetX[frame];
            offsetY = this.frameOffsetY[frame];
            width = this.frameWidths[frame];
            height = this.frameHeights[frame];
        }
        if ((anchor & 0x1) != 0x0) {
            x -= width >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0x0) {
            y -= height >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= height;
        }
        if ((anchor & 0x300) != 0x0 || frame != -1) {
            // skipX and skipY are how many pixels of the sprite's left and top the existing clip
            // cuts off, never negative; the mirror loops need them to start from the correct
            // column or row.
            if ((anchor & 0x400) != 0x0) {
                if ((skipX = GraphicsHelper.graphics.getClipX() - x) < 0) {
                    skipX = 0;
                }
                if ((skipY = GraphicsHelper.graphics.getClipY() - y) < 0) {
                    skipY = 0;
                }
                GraphicsHelper.graphics.clipRect(x, y, width, height);
            }
            else {
                GraphicsHelper.graphics.setClip(x, y, width, height);
            }
        }
        if ((anchor & 0x300) == 0x0) {
            // Shifting by the frame offset puts the frame's top-left at x, y while the clip hides
            // the rest of the sheet.
            GraphicsHelper.graphics.drawImage(this.images[index], x - offsetX, y - offsetY, 20);
            return;
        }
        final int clipX = GraphicsHelper.graphics.getClipX();
        final int clipY = GraphicsHelper.graphics.getClipY();
        final int clipWidth = GraphicsHelper.graphics.getClipWidth();
        final int clipHeight = GraphicsHelper.graphics.getClipHeight();
        final Image image = this.images[index];
        if ((anchor & 0x100) != 0x0) {
            // horizontal mirror, drawn one column at a time
            final int endX = clipX + clipWidth;
            // Each one-pixel column shows image column i - drawX, and drawX grows by 2 while i
            // grows by 1, so columns run backwards. Example with width 4, offset 0, x 10 and no
            // skip: drawX starts at 7, so screen columns 10 to 13 show image columns 3, 2, 1 and
            // 0. Doubling skipX keeps this right when the clip starts skipX pixels in.
            int drawX = x - offsetX - width + 1 + (skipX << 1);
            final int drawY = y - offsetY;
            for (int i = clipX; i < endX; ++i) {
                GraphicsHelper.graphics.setClip(i, clipY, 1, clipHeight);
                GraphicsHelper.graphics.drawImage(image, drawX, drawY, 20);
                drawX += 2;
            }
        }
        else if ((anchor & 0x200) != 0x0) {
            // vertical mirror, drawn one row at a time
            final int endY = clipY + clipHeight;
            final int drawX = x - offsetX;
            // Same scheme as the columns above, applied to rows.
            int drawY = y - offsetY - height + 1 + (skipY << 1);
            for (int j = clipY; j < endY; ++j) {
                GraphicsHelper.graphics.setClip(clipX, j, clipWidth, 1);
                GraphicsHelper.graphics.drawImage(image, drawX, drawY, 20);
                drawY += 2;
            }
        }
        // Resets the clip to the sprite area, replacing the one-pixel strip from the last loop
        // step.
        GraphicsHelper.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Finds a file in the packed archive by the part of path after its last slash, so /gfx/a.png
     * looks up a.png; with duplicate names the last match wins. The bytes are read from
     * resourcePath after skipping the file's offset. Returns null when there is no name table or
     * no match; if reading throws, the stream is closed and the array is returned as far as it was
     * filled.
     */
    private byte[] loadResourceBytes(final String path) {
        int found = -1;
        if (this.resourceNames == null) {
            return null;
        }
        String fileName = path;
        int start = 0;
        for (int i = 0; i < fileName.length(); ++i) {
            if (fileName.charAt(i) == '/') {
                start = i + 1;
            }
        }
        fileName = fileName.substring(start);
        for (int j = 0; j < this.resourceNames.length; ++j) {
            if (this.resourceNames[j].equals(fileName)) {
                found = j;
            }
        }
        if (found < 0) {
            return null;
        }
        this.buffer = new byte[this.resourceSizes[found]];
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
        int offset = 0;
        int remaining = this.buffer.length;
        try {
            dataInputStream.skip(this.resourceOffsets[found]);
            int read = 0;
            // Keeps reading until one call returns exactly the bytes still missing; with reads of
            // 600 then 400 for a 1000-byte file, the second read ends the loop.
            while ((read = dataInputStream.read(this.buffer, offset, remaining)) != remaining) {
                remaining -= read;
                offset += read;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            try {
                dataInputStream.close();
            }
            catch (Exception ex2) {
            }
        }
        return this.buffer;
    }

    private static int min(final int first, final int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    /**
     * Looks up the table by quadrant, and since sinTable[0] holds the full amplitude and
     * sinTable[90] holds 0, the result follows a cosine curve: with amplitude 128, sin(0) is 128,
     * sin(90) is 0, sin(180) is -128 and sin(270) is 0. Angles below 0 or above 360 are first
     * wrapped with mod.
     */
    public final int sin(int angle) {
        if (angle < 0 | angle > 360) {
            angle = mod(angle, 360);
        }
        // Quadrant folding: 300 reads table[60], 200 reads -table[20] and 120 reads -table[60];
        // 360 itself is not wrapped and reads table[0].
        if (angle > 270) {
            angle = this.sinTable[360 - angle];
        }
        else if (angle > 180) {
            angle = -this.sinTable[angle - 180];
        }
        else if (angle > 90) {
            angle = -this.sinTable[180 - angle];
        }
        else {
            angle = this.sinTable[angle];
        }
        return angle;
    }

    /**
     * Shifts by -90 degrees, so with the table above cos(90) is 128 and cos(0) is 0.
     */
    public final int cos(final int angle) {
        return this.sin(angle - 90);
    }

    /**
     * Sets five anchor entries as percentages of amplitude and fills between them linearly. With
     * amplitude 128 the anchors are 128, 117, 89, 47 and 0 at 0, 22, 45, 68 and 90 degrees.
     */
    public final void buildSinTable(final int amplitude) {
        this.sinTable[0] = 100 * amplitude / 100;
        this.sinTable[22] = 92 * amplitude / 100;
        this.sinTable[45] = 70 * amplitude / 100;
        this.sinTable[68] = 37 * amplitude / 100;
        this.sinTable[90] = 0 * amplitude / 100;
        this.fillSinTable(0, 22);
        this.fillSinTable(22, 45);
        this.fillSinTable(45, 68);
        this.fillSinTable(68, 90);
    }

    /**
     * Linear interpolation over the open interval between from and to, with integer division
     * truncating toward zero; between anchors 128 and 117, entry 11 is 128 + (-11 * 11) / 22 = 128
     * - 5 = 123.
     */
    private void fillSinTable(final int from, final int to) {
        final int startValue = this.sinTable[from];
        final int delta = this.sinTable[to] - startValue;
        final int steps = to - from;
        for (int i = from + 1; i < to; ++i) {
            this.sinTable[i] = startValue + delta * (i - from) / steps;
        }
    }

    /**
     * Returns -1 for text that is not a decimal integer, which also covers the empty string
     * splitField gives for a missing field.
     */
    public static int parseIntOrDefault(final String text) {
        int value;
        try {
            value = Integer.parseInt(text);
        }
        catch (NumberFormatException ex) {
            value = -1;
        }
        return value;
    }

    /**
     * Remainder kept in 0 to divisor - 1 for a positive divisor: -30 gives -30 + 360 = 330 with
     * divisor 360. A divisor of 0 throws ArithmeticException.
     */
    public final int mod(final int value, final int divisor) {
        this.remainder = value - value / divisor * divisor;
        if (this.remainder < 0) {
            this.remainder += divisor;
        }
        return this.remainder;
    }

    public static int signum(final int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged because its negation overflows.
     */
    public static int abs(final int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static float absFloat(final float value) {
        if (value > 0.0f) {
            return value;
        }
        return -value;
    }

    /**
     * Starts timing from now with no carried balance and marks both this helper and the canvas as
     * running.
     */
    public final void resetTimer() {
        this.frameStartTime = System.currentTimeMillis();
        this.accumulatedDelay = 0L;
        this.canvas.running = (this.running = true);
    }

    /**
     * Call once per frame with the frame budget in milliseconds; budget minus the time since the
     * last call accumulates in accumulatedDelay. While running, a positive balance is padded by
     * yielding until the budget has passed, and a negative one clears running on both helper and
     * canvas. While not running, running returns once the balance turns positive or falls below
     * minus one whole frame, and the balance is then dropped.
     */
    public final void limitFrameRate(final int frameTime) {
        final long elapsed = System.currentTimeMillis() - this.frameStartTime;
        this.accumulatedDelay += frameTime - elapsed;
        // Example with a 50 ms budget: a 30 ms frame adds 20, so the loop waits until 50 ms have
        // passed; a 70 ms frame leaves -20 and clears running. Not running, an 80 ms frame takes
        // the balance to -50, still not below -50, and a following 60 ms frame reaches -60, which
        // restores running.
        if (this.running) {
            ++this.frameCount;
            if (this.accumulatedDelay > 0L) {
                while (System.currentTimeMillis() - this.frameStartTime < frameTime) {
                    Thread.yield();
                }
                this.accumulatedDelay = 0L;
            }
            else if (this.accumulatedDelay < 0L) {
                this.canvas.running = (this.running = false);
            }
        }
        else if (this.accumulatedDelay > 0L) {
            this.canvas.running = (this.running = true);
            this.accumulatedDelay = 0L;
        }
        else if (this.accumulatedDelay < -frameTime) {
            this.canvas.running = (this.running = true);
            this.accumulatedDelay = 0L;
        }
        // fpsTimer adds this call's full elapsed time, including any wait; each time it passes
        // 1000 ms the frame count restarts.
        this.fpsTimer += (int)(System.currentTimeMillis() - this.frameStartTime);
        if (this.fpsTimer > 1000) {
            this.fpsTimer -= 1000;
            this.frameCount = 0;
        }
        // The next frame is timed from here, after the wait, so waiting time is not charged to it.
        this.frameStartTime = System.currentTimeMillis();
    }

    /**
     * Counts a resource's bytes by reading it to the end in bufferSize chunks and then closing it;
     * returns 0 for a missing resource, an empty one or a read error. Callers must open the
     * resource again to read its contents.
     */
    private int readResourceLength(final String fileName) {
        int read = -2;
        int total = 0;
        this.buffer = null;
        this.stream = null;
        System.gc();
        this.buffer = new byte[this.bufferSize];
        this.stream = this.getClass().getResourceAsStream(fileName.toLowerCase());
        if (this.stream == null) {
            return 0;
        }
        try {
            // read starts at -2 so the loop body runs at least once; a read of 0 also stops it.
            while (read != -1 & read != 0) {
                if ((read = this.stream.read(this.buffer)) != -1) {
                    total += read;
                }
            }
            this.stream.close();
        }
        catch (IOException ex2) {
            this.stream = null;
            return 0;
        }
        return total;
    }

    /**
     * Replaces buffer and stream and reports whether the lower-cased name exists; nothing is read
     * from the stream here.
     */
    private boolean openResource(final String fileName) {
        this.buffer = null;
        this.stream = null;
        System.gc();
        this.buffer = new byte[this.bufferSize];
        this.stream = this.getClass().getResourceAsStream(fileName.toLowerCase());
        return this.stream != null;
    }

    /**
     * Reflected CRC-32 table: each byte value goes through eight shift rounds, XORing the
     * polynomial in whenever the low bit is set.
     */
    private void buildCrcTable() {
        for (int i = 0; i < 256; ++i) {
            long value = i;
            for (int j = 0; j < 8; ++j) {
                if ((value & 0x1L) != 0x0L) {
                    value = (0xEDB88320L ^ value >> 1);
                }
                else {
                    value >>= 1;
                }
            }
            GraphicsHelper.crcTable[i] = value;
        }
        this.crcTableReady = true;
    }

    /**
     * Table-driven update over start inclusive to end exclusive: each byte is XORed into the low
     * eight bits of the running value to pick a table entry, and the value shifts right by 8.
     * Masking with 0xFF cancels the sign extension of negative Java bytes.
     */
    private long updateCrc(final long crc, final byte[] array, final int start, final int end) {
        long value = crc;
        if (!this.crcTableReady) {
            this.buildCrcTable();
        }
        int i = start;
        int j = 0;
        while (i < end) {
            j = (int)((value ^ array[i]) & 0xFFL);
            value = (GraphicsHelper.crcTable[j] ^ value >> 8);
            ++i;
        }
        return value;
    }

    /**
     * Starts from all ones and inverts at the end, the PNG form of CRC-32, so the result can be
     * written back as a chunk checksum.
     */
    private long crc32(final byte[] array, final int start, final int end) {
        return this.updateCrc(4294967295L, array, start, end) ^ 0xFFFFFFFFL;
    }

    /**
     * Loads a PNG and swaps its palette. Without flag 2 the bytes come from the classpath or, if
     * the name is missing there, from the packed archive; with flag 2 the bytes in imageData are
     * reused. Flag 8 copies the image's palette out into palette and returns null; otherwise
     * palette is written into the PLTE chunk, its CRC is recomputed and the patched bytes are
     * decoded. Only as many palette bytes as the shorter palette holds are copied.
     */
    private Image loadEmbeddedImage(final String fileName, final byte[] palette, final int flags) {
        int pos = 0;
        if ((flags & 0x2) == 0x0) {
            if (this.openResource(fileName)) {
                final int resourceLength;
                if ((resourceLength = this.readResourceLength(fileName)) == 0) {
                    return null;
                }
                this.imageData = new byte[resourceLength];
                // The stream used for counting was closed, so the file is opened again to read its
                // bytes into imageData.
                this.stream = this.getClass().getResourceAsStream(fileName);
                int read = 0;
                try {
                    while (read < resourceLength) {
                        read += this.stream.read(this.imageData, read, resourceLength - read);
                    }
                }
                catch (IOException ex) {
                    return null;
                }
            }
            else if ((this.imageData = this.loadResourceBytes(fileName)) == null) {
                return null;
            }
        }
        final int length = this.imageData.length;
        int matched = 0;
        int paletteEntries = 0;
        // find the PLTE chunk; the bytes just before it hold the chunk length
        for (; pos < this.imageData.length && matched < 4; ++pos) {
            if (pos > 1) {
                // The two bytes before a chunk type are the low half of its big-endian length; the
                // value kept is the one computed when the loop reached the type's first byte, and
                // dividing by 3 gives the entry count, so a length of 48 means 16 entries.
                paletteEntries = (this.imageData[pos - 1] + (this.imageData[pos - 2] << 8)) / 3;
            }
            if (this.imageData[pos] == 80) {
                ++matched;
                ++pos;
                if (this.imageData[pos] == 76) {
                    ++matched;
                    ++pos;
                    if (this.imageData[pos] == 84) {
                        ++matched;
                        ++pos;
                        if (this.imageData[pos] == 69) {
                            ++matched;
                        }
                    }
                }
            }
        }
        // pos now points just past the four type bytes, at the first palette byte.
        final int paletteStart = pos;
        final int count = min(palette.length, paletteEntries * 3);
        if ((flags & 0x8) != 0x0) {
            for (int i = 0; i < count; ++i) {
                palette[i] = this.imageData[pos + i];
            }
            return null;
        }
        for (int j = 0; j < count; ++j) {
            this.imageData[pos + j] = palette[j];
        }
        // PNG chunk CRCs cover the type bytes and the data, hence the start four bytes back; the
        // four CRC bytes after the data are overwritten big-endian.
        final long crc32 = this.crc32(this.imageData, paletteStart - 4, paletteStart + paletteEntries * 3);
        final int crcPos = paletteStart + paletteEntries * 3;
        this.imageData[crcPos + 0] = (byte)((crc32 & 0xFF000000L) >> 24);
        this.imageData[crcPos + 1] = (byte)((crc32 & 0xFF0000L) >> 16);
        this.imageData[crcPos + 2] = (byte)((crc32 & 0xFF00L) >> 8);
        this.imageData[crcPos + 3] = (byte)(crc32 & 0xFFL);
        try {
            // length is the full array, so the decoder sees the original file with only palette
            // and CRC changed.
            return Image.createImage(this.imageData, 0, length);
        }
        catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Prepares the shared stream for readByte and readLine: resets buffer positions and the
     * encoding, counts the file's length with a full read, then reopens it. Returns false when the
     * file is missing or empty.
     */
    public final boolean openStream(final String fileName) {
        this.endOfStream = false;
        this.encoding = "ISO-LATIN-1";
        this.bufferLimit = 0;
        this.bufferPos = 0;
        this.bufferOffset = 0;
        this.stream = null;
        this.resourceLength = this.readResourceLength(fileName.toLowerCase());
        if (this.resourceLength == 0) {
            return false;
        }
        this.stream = this.getClass().getResourceAsStream(fileName.toLowerCase());
        if (this.stream == null) {
            return false;
        }
        this.buffer = null;
        this.buffer = new byte[this.bufferSize];
        return this.stream != null;
    }

    /**
     * Clears the buffer and positions so the next openStream starts fresh; a failing close is
     * ignored.
     */
    public final void closeStream() {
        try {
            this.stream.close();
            this.endOfStream = false;
        }
        catch (IOException ex) {}
        this.endOfStream = false;
        this.buffer = null;
        this.bufferPos = 0;
        this.bufferLimit = 0;
        this.bufferOffset = 0;
        System.gc();
    }

    /**
     * Returns the next byte as 0 to 255, -1 when the stream is exhausted, or 0 when reading
     * throws, including when there is no stream. A data byte of 0 also comes back as 0, and
     * readLine treats it as end of data.
     */
    private int readByte() {
        ++this.bufferPos;
        // Refills when the count passes what has been read. With bufferSize 1024, the first call
        // reads, bufferLimit becomes 1024 and bufferOffset 1024, and index 1 - 1024 + 1024 - 1 = 0
        // is returned; call 1025 reads again, bufferOffset becomes 2048, and 1025 - 2048 + 1023 =
        // 0 again. The mapping relies on each refill before the last returning a full bufferSize.
        if (this.bufferPos > this.bufferLimit) {
            int read = 0;
            try {
                if ((read = this.stream.read(this.buffer)) == -1 | read == 0) {
                    return -1;
                }
            }
            catch (Exception ex) {
                return 0;
            }
            this.bufferLimit += read;
            this.bufferOffset += this.bufferSize;
        }
        return this.buffer[this.bufferPos - this.bufferOffset + this.bufferSize - 1] & 0xFF;
    }

    /**
     * Word-wraps every line of the file into lines from startLine on, and returns the empty
     * string.
     */
    public final String wrapText(final String fileName, final String[] lines, final int startLine, final int maxWidth) {
        return this.wrapTextInto(fileName, -1, -1, lines, startLine, maxWidth);
    }

    /**
     * Reads fileName line by line, wraps each to maxWidth in the current font and stores the
     * pieces in consecutive entries of lines from startLine. When the last piece of a source line
     * lands at index lineIndex, reading stops and that line's '#'-separated field fieldIndex is
     * returned, or the whole line for -1; otherwise "" is returned. The array must hold every
     * piece.
     */
    public final String wrapTextInto(final String fileName, final int lineIndex, final int fieldIndex, final String[] lines, final int startLine, final int maxWidth) {
        int line = startLine;
        this.openStream(fileName);
        while (!this.endOfStream) {
            final String readLine = this.readLine();
            // The read that meets the end is not stored, so a final line needs a line break after
            // it to be kept.
            if (!this.endOfStream) {
                String rest = readLine;
                while (this.stringWidth2(rest) > maxWidth) {
                    lines[line] = this.truncateToWidth(rest, maxWidth);
                    // The piece is cut off the front, and the loop repeats while the remainder is
                    // still too wide.
                    rest = rest.substring(lines[line].length(), rest.length());
                    ++line;
                }
                lines[line] = rest;
                if (lineIndex == line) {
                    this.closeStream();
                    return splitField(lines[line], fieldIndex, '#');
                }
                ++line;
            }
        }
        this.closeStream();
        return "";
    }

    /**
     * Collects bytes up to CR, LF or end of data, then reads and drops one more byte, the LF of a
     * CR LF pair, so lines are expected to end in two bytes.
     */
    private String readLine() {
        final byte[] array = new byte[2048];
        int length = 0;
        char c = '\0';
        int value = -2;
        while (c != '\n' && c != '\r' && value != -1 && value != 0) {
            if (((value = this.readByte()) == -1) | (value == 0)) {
                this.endOfStream = true;
            }
            if ((c = (char)(byte)value) != '\n' && c != '\r' && value != -1 && value != 0) {
                array[length++] = (byte)value;
            }
        }
        this.readByte();
        try {
            // a UTF-8 byte order mark switches the stream to UTF-8
            if (array[0] == -17 & array[1] == -69 & array[2] == -65) {
                this.encoding = "UTF8";
                return new String(array, 3, length - 3, this.encoding);
            }
            // The switch lasts until openStream resets encoding; without it bytes decode in the
            // platform's default charset, because the ISO-LATIN-1 value is only compared, never
            // passed to String.
            if (this.encoding.equals("UTF8")) {
                return new String(array, 0, length, "UTF8");
            }
            return new String(array, 0, length);
        }
        catch (UnsupportedEncodingException ex) {
            return new String(array, 0, length);
        }
    }

    /**
     * Returns the 1-based field of text between separators, the whole text for field -1, or ""
     * when there is no such field. A field that reaches the last character includes it: field 2 of
     * a#bc is bc and field 1 is a.
     */
    private static String splitField(final String text, final int field, final char separator) {
        int count = 0;
        int startIndex = 0;
        if (field == -1) {
            return text;
        }
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == separator | i == text.length() - 1) {
                if (field == ++count) {
                    if (i == text.length() - 1) {
                        return text.substring(startIndex, i + 1);
                    }
                    return text.substring(startIndex, i);
                }
                else {
                    startIndex = i + 1;
                }
            }
            ++i;
        }
        return "";
    }

    /**
     * Returns the longest prefix ending at a space or period, that character included, whose text
     * before the break fits maxWidth. Example: for ab cd ef, where ab cd fits but ab cd e does
     * not, the result is ab cd with its trailing space. With no usable break the result is the
     * first character, which still lets the caller's loop advance.
     */
    private String truncateToWidth(final String text, final int maxWidth) {
        int lastIndex = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ' ' | text.charAt(i) == '.' | i == text.length() - 1) {
                if (stringWidth2(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, lastIndex + 1);
                }
                lastIndex = i;
            }
            ++i;
        }
        return text;
    }

    /**
     * For a bitmap font the width is the sum of glyph widths after stripping accents. Characters
     * below the glyph table add nothing, because the index exception is swallowed.
     */
    public final int stringWidth2(final String text) {
        // Accented letters measure as their base letter, matching drawString, where the mark drawn
        // over a letter does not advance x.
        int width = 0;
        if (this.fonts[this.fontIndex] == null) {
            width = 0;
            final int length = text.length();
            for (int i = 0; i < length; ++i) {
                final int glyph;
                glyph = stripAccent(text.charAt(i)) - 32;
                try {
                    width += this.charWidths[this.fontIndex][glyph];
                }
                catch (Exception ex) {}
            }
        }
        else {
            width = this.fonts[this.fontIndex].stringWidth(text);
        }
        return width;
    }

    /**
     * Saves the shared Graphics clip in the next ring entry; popClip steps back one entry and
     * restores it, so calls must pair.
     */
    private void pushClip() {
        this.clipXStack[this.clipStackPointer] = GraphicsHelper.graphics.getClipX();
        this.clipYStack[this.clipStackPointer] = GraphicsHelper.graphics.getClipY();
        this.clipWidthStack[this.clipStackPointer] = GraphicsHelper.graphics.getClipWidth();
        this.clipHeightStack[this.clipStackPointer] = GraphicsHelper.graphics.getClipHeight();
        if (++this.clipStackPointer > 5) {
            this.clipStackPointer = 0;
        }
    }

    private void popClip() {
        if (--this.clipStackPointer < 0) {
            this.clipStackPointer = 5;
        }
        GraphicsHelper.graphics.setClip(this.clipXStack[this.clipStackPointer], this.clipYStack[this.clipStackPointer], this.clipWidthStack[this.clipStackPointer], this.clipHeightStack[this.clipStackPointer]);
    }

    /**
     * Packs components as 0xRRGGBB without masking, so rgb(255, 128, 0) is 0xFF8000 and a
     * component above 255 spills into the next one.
     */
    public static int rgb(final int red, final int green, final int blue) {
        return blue + (green << 8) + (red << 8 << 8);
    }

    /**
     * Negative draws are negated before the remainder, so a draw of -7 with divisor 5 gives 2. A
     * divisor of 0 throws ArithmeticException.
     */
    public static int randomInt(final int divisor) {
        int nextInt = GraphicsHelper.random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return nextInt % divisor;
    }

    /**
     * Renders text in slot font onto a black image one line tall and as wide as stringWidth2
     * measures, and leaves that slot as the current font. Drawing uses the bitmap glyph tables, so
     * the slot must be a bitmap font.
     */
    public final Image createTextImage(final String text, final int font) {
        this.setFont(font);
        final Image image = Image.createImage(this.stringWidth2(text), this.lineHeights[font]);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        this.drawStringOn(text, 0, 0, 20, graphics);
        return image;
    }

    /**
     * Image2D.RGBA expects R, G, B, A bytes, while getRGB gives packed ARGB,
     * so each pixel's bytes are reordered.
     */
    public static Image2D createImage2D(final String path) {
        System.out.println(path);
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final byte[] array = new byte[width * height * 4];
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        int n = 0;
        byte[] rgbaBytes = null;
        for (int i = 0; i < rgb.length; ++i) {
            rgbaBytes = argbToBytes(rgb[i]);
            array[n] = rgbaBytes[1];
            ++n;
            array[n] = rgbaBytes[2];
            ++n;
            array[n] = rgbaBytes[3];
            ++n;
            // pure white pixels become fully transparent
            if (rgbaBytes[1] == -1 && rgbaBytes[2] == -1 && rgbaBytes[3] == -1) {
                System.out.println("==========");
                rgbaBytes[0] = 0;
            }
            array[n] = rgbaBytes[0];
            ++n;
            if (path.equals("/bubble0.png")) {
                System.out.println("b[1] " + rgbaBytes[1] + " b[2] " + rgbaBytes[2] + " b[3] " + rgbaBytes[3] + " b[0] " + rgbaBytes[0]);
            }
        }
        return new Image2D(Image2D.RGBA, width, height, array);
    }

    /**
     * Copies every pixel of image into a new ARGB array, row by row, with the image width as scan
     * length.
     */
    public static int[] getPixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    /**
     * Same reordering as createImage2D, from ARGB ints to R, G, B, A bytes, but white is not made
     * transparent; pixels must hold at most width * height entries.
     */
    public static byte[] toRgbaBytes(final int[] pixels, final int width, final int height) {
        int pos = 0;
        final byte[] array2 = new byte[width * height * 4];
        byte[] rgbaBytes = null;
        for (int i = 0; i < pixels.length; ++i) {
            rgbaBytes = argbToBytes(pixels[i]);
            array2[pos] = rgbaBytes[1];
            ++pos;
            array2[pos] = rgbaBytes[2];
            ++pos;
            array2[pos] = rgbaBytes[3];
            ++pos;
            array2[pos] = rgbaBytes[0];
            ++pos;
        }
        return array2;
    }

    /**
     * Splits a packed ARGB int into bytes: index 0 alpha, 1 red, 2 green, 3 blue. For 0x80FF0000
     * the signed bytes are -128, -1, 0, 0.
     */
    public static byte[] argbToBytes(final int argb) {
        final byte[] array = new byte[4];
        array[0] = (byte)((argb & 0xFF000000) >> 24);
        array[1] = (byte)((argb & 0xFF0000) >> 16);
        array[2] = (byte)((argb & 0xFF00) >> 8);
        array[3] = (byte)(argb & 0xFF);
        return array;
    }

    public static float smoothValue(final float value) {
        return value + 0.0f * (powFloat(value, 3.0f) / 3.0f) + 0.0f * (powFloat(value, 5.0f) / 5.0f);
    }

    /**
     * Square-and-multiply over the bits of the exponent truncated to an integer; the running
     * product is held as a long, so each multiplication is truncated to a whole number.
     */
    private static float powFloat(final float base, final float exponent) {
        float factor = base;
        long result = 1L;
        long bits = (long)exponent & 0xFFFFFFFFL;
        while (bits != 0L) {
            if ((bits & 0x1L) != 0x0L) {
                result = (long)(result * factor);
            }
            bits >>>= 1;
            factor *= factor;
        }
        return (float)result;
    }

    /**
     * Newton iteration from the first step after value / 2, where every guess is at or above the
     * root, stopping when a step no longer lowers the guess. A negative value has no root.
     */
    public static float sqrt(final float value) {
        if (value == 0.0f) {
            return 0.0f;
        }
        if (value == 1.0f) {
            return 1.0f;
        }
        if (value < 0.0f) {
            return Float.NaN;
        }
        float guess = value / 4.0f + 1.0f;
        float previous = Float.MAX_VALUE;
        while (guess < previous) {
            previous = guess;
            guess = (guess + value / guess) / 2.0f;
        }
        return previous;
    }

    /**
     * Moves node to an absolute position by translating it by the difference from its current
     * translation.
     */
    public static void setTranslation(final Node node, final float x, final float y, final float z) {
        final float[] array = new float[3];
        node.getTranslation(array);
        node.translate(x - array[0], y - array[1], z - array[2]);
    }

    public static float[] getScale(final Node node) {
        final float[] array = new float[3];
        node.getScale(array);
        return array;
    }

    public static float[] getTranslation(final Node node) {
        final float[] array = new float[3];
        node.getTranslation(array);
        return array;
    }

    /**
     * A materialTarget of -1 leaves the appearance without a material.
     */
    public static Appearance createAppearance(final Image2D image2D, final int materialTarget, final int materialColor, final boolean blend, final int blending) {
        final Appearance appearance = new Appearance();
        final PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonMode.setPerspectiveCorrectionEnable(true);
        polygonMode.setTwoSidedLightingEnable(false);
        appearance.setPolygonMode(polygonMode);
        final CompositingMode compositingMode = new CompositingMode();
        if (blend) {
            // Fragments with alpha below 0.1 are discarded, so fully transparent texels, such as
            // the white pixels cleared by createImage2D, leave no mark.
            compositingMode.setBlending(blending);
            compositingMode.setAlphaThreshold(0.1f);
        }
        else {
            compositingMode.setBlending(CompositingMode.REPLACE);
        }
        appearance.setCompositingMode(compositingMode);
        if (image2D != null) {
            // The texture samples the nearest texel, repeats beyond the 0 to 1 range, and with
            // FUNC_REPLACE its colour replaces the lit fragment colour.
            final Texture2D texture2D = new Texture2D(image2D);
            texture2D.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            texture2D.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
            appearance.setTexture(0, texture2D);
        }
        if (materialTarget != -1) {
            final Material material = new Material();
            material.setColor(materialTarget, materialColor);
            appearance.setMaterial(material);
        }
        return appearance;
    }

    /**
     * Removes descendants depth first, always taking child 0 because removing a child shifts the
     * rest down. A null group is ignored.
     */
    public static void removeAllChildren(final Group group) {
        if (group == null) {
            return;
        }
        while (group.getChildCount() != 0) {
            final Node child = group.getChild(0);
            if (child instanceof Group) {
                removeAllChildren((Group)child);
            }
            group.removeChild(child);
        }
    }

    /**
     * Angle is in degrees and the result is {x, y}, so angle 90 with radius 2 gives about {0, 2}.
     */
    public static float[] polarToCartesian(final float angle, final float radius) {
        return new float[] { (float)(radius * Math.cos(Math.toRadians(angle))), (float)(radius * Math.sin(Math.toRadians(angle))) };
    }
}
