/*
 * Holds seven media players: 0 and 1 play the MIDI resources /0.mid and /1.mid, and 2 to 6 are
 * tone players loaded from toneSequences[i - 2]. play(id) stops the player last started and starts
 * id, but only while GameCanvas.settings[0] is true. A player that fails to load stays null, and
 * trying to play it is ignored by the catch.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public class SoundPlayer 
{
	/**
	 * Index of the player last started; stopCurrent stops it before a new one begins.
	 */
	int current = 5;
	
	public void stopCurrent()
	{
		try
		{
			players[current].stop();
		}
		catch(Exception e)
		{}
	}
	
	public void play(int id)
	{	
		if (GameCanvas.settings[0])
		{
			try
			{
				stopCurrent();
				players[id].start();
				current = id;
			}
			catch(Exception e)
			{}			
		}
	
	}
	
	static	int		playerCount		= 7;
	Player[]	players			= new Player[playerCount];
	
	/**
	 * ToneControl sequences: version, tempo and resolution headers, then note and duration pairs.
	 * Notes are MIDI numbers (60 is middle C) and durations are in 1/64 of a whole note, so 2 is a
	 * thirty-second; by the ToneControl tempo rule, the 89 header means 356 beats a minute.
	 */
	byte[][]	toneSequences	=
	{																					
		{
			-2, 1,		//version 1
			-3, 89, 	//tempo 89
			-4, 64,		//resolution 64
			57,	 4,
			71,	 2,
			67, 2,
			65, 2,
			59, 2,
			62, 2, 		    	
			59, 2,
			62, 2,
			55, 2,
			74, 2,
			59, 2,
			55, 2,
			55, 2,
			57, 2,
			57, 2			
		},
		{
			-2, 1,
			-3, 89,
			-4, 64,
			59,	2,
			59,	2,
			62, 2,
			62, 2,
			64, 2,
			64, 2,
			64, 2,
			62, 2,
			62, 2,
			62, 2,
			64, 2,
			65, 2,
			64, 2,
			62, 2,
			62, 2,
			65, 2,
			64, 2,
			67, 2,
			65, 2,
			62, 2,
			64, 2,
			62, 2,
			65, 2,
			64, 2,
			64, 2,
			60, 2
		},
		{									
			-2, 1,
			-3, 71,
			-4, 64,
			72,	2,					
			-1, 2,		//silence
			84,	2,
			-1, 2,
			72,	2,
			-1, 2,	
			71,	2,
			83,	2,
			-1, 2,
			77,	2,
			-1, 2,
			81,	2,
			-1, 2,
			74,	2
		},
		{
			-2, 1,
			-3, 50,
			-4, 64,
			69,	2,
			71,	2,
			72,	2,
			74,	2,
			76,	2
		},
		{
			-2, 1,
			-3, 71,
			-4, 64,
			79, 2,
			79, 2,
			79, 2,
			79, 2,
			76, 2,
			76, 2,
			76, 2,
			76, 2,
			76, 2,
			76, 2,
			76, 2
		}

	};

	public void loadPlayers() 
	{
		for (int i = 0; i < playerCount; i++)
		{
			if(i < 2)
				try
				{	
					InputStream is = getClass().getResourceAsStream(new StringBuffer("/").append(i).append(".mid").toString());
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].setLoopCount(1);
					players[i].prefetch();
					is.close();
					is= null;
					System.gc();
				}
				catch(Exception e)
				{
					System.gc();
				}
			else
			{
				try 
				{
					players[i] = Manager.createPlayer("device://tone");
					players[i].setLoopCount(1);
					players[i].realize();
					ToneControl tc = (ToneControl) players[i].getControl("javax.microedition.media.control.ToneControl");
					tc.setSequence(toneSequences[i - 2]);
			}
			catch (Exception e)
			{
			}
			}
		}
	}

	public SoundPlayer()
	{
		this.loadPlayers();		
	}	
	
}
