/*
 * On the first startApp, builds the game canvas, shows it, listens for its commands and starts its
 * thread. Commands only set GameCanvas.exitRequest (1 for HELP type, 2 otherwise) for the game
 * loop to poll; quit() closes the MIDlet unless GameCanvas.finished is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Fleep extends MIDlet implements CommandListener
{
	private static Fleep	instance	= null;		    
	private	GameCanvas		canvas		= null;		//game engine

	public void commandAction(Command c, Displayable displayable) 
	{						
		GameCanvas.exitRequest= 1;
		//a HELP-typed command reports 1, any other command reports 2
		if(c.getCommandType() != Command.HELP )
			GameCanvas.exitRequest++;
	}
	
	
    public void startApp()
	{	
		// startApp also runs on resume after a pause; the instance check stops a second canvas and
		// thread from being created.
		if(instance == null)
		{
			instance = this;
			canvas = new GameCanvas(this);
			canvas.setCommandListener(this);			
			Display.getDisplay(this).setCurrent(canvas);	
			canvas.startThread();
		}
	}
	
	public void pauseApp() 
	{
				
	}
	
	public void destroyApp(boolean unconditional) 
	{ 
		
	}
	 
	public static void quit()		
	{
		//Closes the midlet unless the canvas currently blocks quitting
		if(GameCanvas.finished)
			return;
		instance.destroyApp(true);

		instance.notifyDestroyed();
		instance = null;      
		
	}

	
}
