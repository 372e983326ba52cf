/*
 * MIDlet entry point that keeps a static reference to itself so the static quit() can reach it;
 * startApp shows the game canvas, and destroyApp calls its refreshState.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
  private GameCanvas canvas;

  private static CatMID instance;

  public CatMID()
  {
    instance = this;
  }

  public void destroyApp( boolean unconditional )
  {
    canvas.refreshState();
  }

  public void pauseApp()
  {
  }

  public static void quit()
  {
    instance.destroyApp( true );
    instance.notifyDestroyed();
    instance = null;
  }

  public void startApp()
  {
    // Created only on the first start, so a later startApp shows the same canvas and its state.
    if ( canvas == null ) canvas = new GameCanvas( this );
    Display.getDisplay( this ).setCurrent( canvas );
  }
}
