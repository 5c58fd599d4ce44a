/*
 * Starts the game on the first startApp by creating and starting the GameScreen singleton, shows
 * it on every resume, sets the shared paused flag in pauseApp, and stops the screen's loop and
 * exits in destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  public static Midlet instance;

  public final void startApp()
  {
    instance = this;
    if ( GameScreen.instance == null )
    {
      new GameScreen();
      GameScreen.instance.start();
    }
    Display.getDisplay( this ).setCurrent( GameScreen.instance );
  }

  public final void destroyApp( boolean conditional )
  {
    Display.getDisplay( this ).setCurrent( null );
    GameScreen.instance.running = false;
    notifyDestroyed();
  }

  public final void pauseApp()
  {
    GameScreen.paused = true;
  }

}
