/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone's firmware supplies.
 * A full-screen Canvas: the soft keys reach keyPressed as -6 (left) and -7 (right),
 * the centre key as -5.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the Nokia class's key constants, such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
