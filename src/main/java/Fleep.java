import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Fleep extends MIDlet implements CommandListener
{
	private static Fleep	instance	= null;		    
	private	FleepCanvas		canvas		= null;		//game engine

	public void commandAction(Command c, Displayable displayable) 
	{						
		FleepCanvas.commandKey= 1;
		//a HELP-typed command reports 1, any other command reports 2
		if(c.getCommandType() != Command.HELP )
			FleepCanvas.commandKey++;
	}
	
	
    public void startApp()
	{	
		if(instance == null)
		{
			instance = this;
			canvas = new FleepCanvas(this);
			canvas.setCommandListener(this);			
			Display.getDisplay(this).setCurrent(canvas);	
			canvas.start();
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
		if(FleepCanvas.quitLocked)
			return;
		instance.destroyApp(true);

		instance.notifyDestroyed();
		instance = null;      
		
	}

	
}
