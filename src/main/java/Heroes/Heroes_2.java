/*
 * Entry point of the MIDlet: the constructor builds and shows the game canvas and keeps itself in
 * a static field for quit, and the lifecycle callbacks save on destroy, pause on pause and resume
 * on start.
 */
package Heroes;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heroes_2 extends MIDlet {

  Display display;
  private GameCanvas canvas;
  static Heroes_2 instance;

  public Heroes_2() {
    instance = this;

    canvas = new GameCanvas(this);
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
  }

  public void destroyApp(boolean flag) {
	  canvas.saveGame();
  }

  public void pauseApp() {
	GameCanvas.pauseGame(); 
  }

  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void startApp() {
    canvas.onResume();
  }

  
}
