import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNYN extends MIDlet
{
	public static GloftNYN instance;

	public final void startApp()
	{
		instance = this;

		// Only the first start builds the canvas. A resume after pauseApp reuses the same canvas
		// and just shows it again.
		if (Decoder.canvas == null)
		{
			// the constructor registers itself as ImageCodec.canvas
			new Decoder();
			Decoder.canvas.start();
		}
		Display.getDisplay(this).setCurrent(Decoder.canvas);
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		Decoder.canvas.running = false;
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		Decoder.paused = true;
	}
}
