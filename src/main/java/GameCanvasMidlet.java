import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameCanvasMidlet extends MIDlet
{
  public static GameCanvasMidlet instance;

  public final void startApp()
  {
    instance = this;
    // Only the first start builds the canvas; a resume after pauseApp shows the same one again.
    if ( GameCanvas.instance == null )
    {
      new GameCanvas();
      GameCanvas.instance.startGame();
    }
    Display.getDisplay( this ).setCurrent( GameCanvas.instance );
  }

  public final void destroyApp( boolean conditional )
  {
    Display.getDisplay( this ).setCurrent( null );
    GameCanvas.instance.running = false;
    notifyDestroyed();
  }

  public final void pauseApp()
  {
    GameCanvas.pauseRequested = true;
  }

}
