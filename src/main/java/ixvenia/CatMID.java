/*
 * MIDlet entry point that keeps a static reference to itself so exit can call notifyDestroyed, and
 * that shows the game canvas each time startApp runs.
 */
package ixvenia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	private static CatMID instance;

	private SwordGameCanvas gameView = new SwordGameCanvas();

	public CatMID() {
		instance = this;
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void pauseApp() {
	}

	public final static void exit() {
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		if (gameView == null) {
			gameView = new SwordGameCanvas();
		}
		Display.getDisplay(this).setCurrent(gameView);
	}
}
