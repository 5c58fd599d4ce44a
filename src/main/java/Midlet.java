import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  public static Midlet instance;

  public final void startApp()
  {
    instance = this;
    // startApp runs again after every pause, so the game is created and initialised only on the
    // first call.
    if ( Game.game == null )
    {
      new Game();
      Game.game.init();
    }
    Display.getDisplay( this ).setCurrent( Game.game );
  }

  public final void destroyApp( boolean conditional )
  {
    Display.getDisplay( this ).setCurrent( null );
    Game.game.running = false;
    notifyDestroyed();
  }

  public final void pauseApp()
  {
    Game.paused = true;
  }

}
