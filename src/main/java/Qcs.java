import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Qcs extends MIDlet
{
	//Fields
	private ShooterGameCanvas canvas;
	
	//Initialization
	public Qcs()
	{
		//Initialize
		canvas = new ShooterGameCanvas(this);
		
		//Get display
		Display display = Display.getDisplay(this);
		
		//Set current
		display.setCurrent(canvas);
		
		//Perform startup
		canvas.startThread();
	}
	
	//Control
	protected void pauseApp()
	{
		//Do nothing
	}
	
	/**
	 * Setup runs once in the constructor, so a resume after pauseApp starts nothing new.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		//Do nothing
	}
	
	/**
	 * Always clears the display and ends the MIDlet, whatever the flag.
	 */
	protected void destroyApp(boolean destroy)
	{
		//Get display
		Display display = Display.getDisplay(this);
		
		//Unset current
		display.setCurrent(null);
		
		//Notify destroyed
		notifyDestroyed();
	}
	
	//Interactions
	public void quit()
	{
		destroyApp(true);
	}
}
