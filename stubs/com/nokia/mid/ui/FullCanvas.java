/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. It is a MIDP 2
 * Canvas in full-screen mode, so the game draws on the whole screen and the soft keys reach
 * keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
