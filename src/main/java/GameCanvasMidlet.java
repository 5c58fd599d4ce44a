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
    // A resume that finds the canvas still shown leaves it so: setting the same canvas again has
    // MicroEmulator queue its hideNotify after the showNotify, which would leave it paused.
    if ( Display.getDisplay( this ).getCurrent() != GameCanvas.instance )
    {
      Display.getDisplay( this ).setCurrent( GameCanvas.instance );
    }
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
