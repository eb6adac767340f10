/*
 * Stand-in for the phone maker's extended graphics, which no registry serves. It draws on the
 * Graphics it was made from, with MIDP 2's drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Manipulation 8192 (flip horizontal) draws the image mirrored left to right; 0 draws it as it
	 * is.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = (manipulation & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
