import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNYN extends MIDlet
{
	public static GloftNYN instance;
	/** The game catalogue screen, built by Decoder when its screen is entered. */
	public static AdSplash adSplash;

	public final void startApp()
	{
		instance = this;

		// Only the first start builds the canvas. A resume after pauseApp reuses the same canvas
		// and just shows it again.
		if (Decoder.instance == null)
		{
			// the constructor registers itself as Decoder.instance
			new Decoder();
			Decoder.instance.start();
		}
		Display.getDisplay(this).setCurrent(Decoder.instance);
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		Decoder.instance.running = false;
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		Decoder.keyRepeat = true;
	}
}
