/*
 * Builds the 3D sprite that draws one bubble, with image tables and one Appearance that every
 * instance shares. load fills the tables on first use for a colour-based bubble, creates the
 * shared Appearance once, then builds the sprite from either the colour's shared image or the
 * bubble's own named resource. setLevel later changes the colour and swaps the sprite's image, so
 * load must have run first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public final class BubbleSprite extends Bubble {
	/**
	 * Seven slots indexed by Bubble.indexOfColor; load fills all seven together, alongside
	 * destroyImages, the first time a colour-based bubble finds its slot empty.
	 */
	public static Image2D[] bubbleImages;
	public static Image2D[] destroyImages;
	/**
	 * Built lazily once and shared by every sprite, so all bubbles render with the same appearance
	 * settings.
	 */
	private static Appearance appearance;
	
	static {
		BubbleSprite.bubbleImages = new Image2D[7];
		BubbleSprite.destroyImages = new Image2D[7];
		BubbleSprite.appearance = null;
	}
	
	public BubbleSprite(final int color, final String code) throws Exception {
		super(color, code);
	}
	
	public BubbleSprite(final String name, final String code) throws Exception {
		super(name, code);
	}
	
	public final void load() throws IOException {
		final int indexOfColor = Bubble.indexOfColor(this.color);
		// A bubble with a name skips the shared tables and loads its own image below.
		if (this.name == null && BubbleSprite.bubbleImages[indexOfColor] == null) {
			for (int i = 0; i < 7; ++i) {
				BubbleSprite.bubbleImages[i]  = new Image2D(Image2D.RGBA, Image.createImage("/bubble" + i + ".png"));
				BubbleSprite.destroyImages[i] = new Image2D(Image2D.RGBA, Image.createImage("/destroy" + i + ".png"));
			}
		}
		if (BubbleSprite.appearance == null) {
			BubbleSprite.appearance = GraphicsHelper.createAppearance(null, -1, -1, true, 64);
		}
		if (this.name == null) {
			this.sprite = new Sprite3D(true, BubbleSprite.bubbleImages[indexOfColor], BubbleSprite.appearance);
		}
		else {
			// Each named bubble decodes its image on every load; nothing is cached for it.
			this.sprite = new Sprite3D(true, new Image2D(Image2D.RGBA, Image.createImage(this.name)), BubbleSprite.appearance);
		}
	}
	
	public final void setLevel(final int color) {
		this.color = color;
		final int indexOfColor = Bubble.indexOfColor(this.color);
		// Loads only the one missing colour image, unlike load, which fills all seven.
		if (BubbleSprite.bubbleImages[indexOfColor] == null) {
			try {
				BubbleSprite.bubbleImages[indexOfColor] = new Image2D(Image2D.RGBA, Image.createImage(Image.createImage("/bubble" + indexOfColor + ".png")));
			}
			catch (Exception ex) {}
		}
		this.sprite.setImage(BubbleSprite.bubbleImages[Bubble.indexOfColor(this.color)]);
	}
	
	public final void update() {
		// Resets the size to a fixed 0.5 on every call, whatever it was before.
		this.bubbleSize = 0.5f;
	}
}
