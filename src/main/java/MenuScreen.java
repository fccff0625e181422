/*
 * Loads menu screens from the /Menu.bin resource and the GameCanvas.texts table, tracks selection
 * and scroll position, and draws them on a 128x128 area. setScreen fills labels, with labels[0] as
 * the title and the items after it, and swaps the canvas commands to match the menu type; the
 * level list, screen 5, is built from canvas.levelStatus instead. The game loop calls update()
 * each frame to act on keys and exitRequest, and it returns a code: 0 for nothing, 1 when back
 * lands on screen 1, 10 to start a level, 100 when backing out of screen 4 or screens 6 and up
 * except 14, 999 for main item 4. The painting flag makes setScreen wait until a draw has
 * finished.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen 
{
	private final int SCREEN_WIDTH			= 128;
	private final int SCREEN_HEIGHT			= 128;
	private final int CENTER				= SCREEN_WIDTH  >> 1;		
	/**
	 * Pixels per paint call that scrollOffset moves toward scrollTarget.
	 */
	private final int SCROLL_SPEED			= 9;
	private final int MAX_MENU_LABELS		= 60;
	private final int COLOR_MENU_TITLE		= 0xffff20;	
	private final int COLOR_MENU_ITEM		= 0x70ff40;	
	private final int TITLE_HEIGHT			= 16;
	private final int ITEM_HEIGHT			= 16;		
	private final int SELECTOR_Y			= TITLE_HEIGHT + 4;
	private final int START_Y				= TITLE_HEIGHT + 6;
	private final int END_Y					= SCREEN_HEIGHT-1;					//last row of the item list
	private final int LIST_HEIGHT			= END_Y - START_Y;
	/**
	 * Indexed by fontIndex, which comes from a digit in Menu.bin, so that digit must be 0 or 1.
	 */
	private final int[] lineHeight			= { ITEM_HEIGHT, ITEM_HEIGHT };		//add more heights here for additional font sizes
	/**
	 * Rows are spaced one pixel less than their height, so neighbouring rows overlap by a pixel.
	 */
	private final int[] lineSpacing			= { ITEM_HEIGHT-1, ITEM_HEIGHT-1};
	Font[]	fonts								= new Font[2];
	int		repeatDelay;
	private final int	MAX_FONTS				= 2;
	int		commandDelay;
	private final int VISIBLE_ITEMS			= 5;
		
	GameCanvas canvas					= null;
	/**
	 * selected counts from 0 over labels[1] onward; on text screens it tracks the scroll position
	 * instead of a highlighted row.
	 */
	int fontIndex, selected, itemCount;	
	/**
	 * Type of the current screen, read as a digit from Menu.bin; setScreen uses the old value to
	 * remove the commands it added before adding those for the new type.
	 */
	public static int menuType;	
	String[] labels							= new String[ MAX_MENU_LABELS ];
	/**
	 * scrollOffset is the shift currently drawn and scrollTarget the shift paint() eases it
	 * toward; moving down makes both more negative.
	 */
	int scrollOffset, scrollTarget;	
	/**
	 * Starts at 10 so the first setScreen call with any other id resets selection, scroll and
	 * labels.
	 */
	int screenId								= 10;							// Used to load the correct items
	/**
	 * Screen to return to on back; setScreen records the screen being left, so two backs in a row
	 * alternate between two screens.
	 */
	int previousScreen;
	final int TYPE_LIST							= 0;
	final int TYPE_LIST_BACK					= 1;
	final int TYPE_TEXT							= 2;
	final int TYPE_3							= 3;
	final int TYPE_LONG_TEXT					= 4;
	final int TYPE_5							= 5;
	
	/**
	 * Set by paint() while drawing; volatile so the busy wait in setScreen rereads it on each
	 * pass.
	 */
	volatile boolean painting				= false;
	
	
	static		Font	plainFont			= null;
	static		Font	boldFont			= null;
	
	byte[]		readBuffer1					= new byte[1];	
	byte[]		readBuffer2					= new byte[2];
	/**
	 * Holds one label while it is read; each label must be under 700 characters.
	 */
	char[] 		charBuffer					= new char[700];
	
	int pad;
	
	public MenuScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
		
		boldFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		
		fonts[0] = boldFont;
		fonts[1] = plainFont;
		
	}

	/**
	 * Waits out any paint in progress and removes the commands added for the current menuType.
	 * Selection, scroll and labels are only reset when id differs from the current screen, so
	 * calling it with the same id just reloads the labels.
	 */
	public void setScreen(int id)
	{
		

		while(painting)
		{	
			//wait for the paint process to finish
		}
		
			if (menuType != TYPE_TEXT)
			{
				canvas.removeCommand(GameCanvas.cmdPlay);
			}
			else
			{
				canvas.removeCommand(GameCanvas.cmdBlank);				
			}
			
			if(menuType > 0 )			
				canvas.removeCommand(GameCanvas.cmdMenu);
		
		
			if( id != screenId)
			{
				previousScreen = screenId;
				screenId = id;
				scrollOffset = 0;
				scrollTarget = 0;
				selected = 0;
				for (int i = 0; i < MAX_MENU_LABELS; i++)						
					labels[i] = null;	
				System.gc();
			}	
			if( id == 5)
			{				
				//level list: built from the level results instead of Menu.bin
				canvas.assignLevelStatus();			
				itemCount = GameCanvas.levelCount;			
				menuType = TYPE_LIST_BACK;			
				fontIndex = 0;
					
					// The selection advances one row for each nonzero status in a run starting at
					// index 4 and stops at the first zero: with statuses 4 and 5 nonzero and 6
					// zero, selected becomes 2 and the list shifts up two rows of 15 pixels;
					// scrollOffset is then set equal so there is no easing.
					for (int i = 0; i < (GameCanvas.levelCount - 4); i++)
					{
						if (canvas.levelStatus[ i + 4 ] != 0)
						{
							selected++;
							scrollTarget -= lineSpacing[fontIndex];
						}
						else
							break;
					}
					scrollOffset = scrollTarget;			
					canvas.addCommand(GameCanvas.cmdPlay);	
					canvas.addCommand(GameCanvas.cmdMenu);
					
					return;
			}						

		try
		{
			// Menu.bin begins with a table of two-byte entries, one per screen id, so entry id
			// sits at byte id*2.
			InputStream is = getClass().getResourceAsStream("/Menu.bin");
			int currentDisplacement = id*2;
			is.skip( currentDisplacement );
	
			//Read displacement of screenId = currentDisplacement and update displacement
			new DataInputStream(is).readFully(readBuffer2);							
			// The entry is little-endian: the high byte is shifted up here and the low byte is
			// added below as an unsigned value.
			int displacement = readBuffer2[1]<<8;	// prepare high byte


			// A negative low byte has bit 7 set; masking it off and adding 128 gives its unsigned
			// value. Example: bytes 0x90, 0x01 give (256 | 0x10) + 128 = 400.
			if (readBuffer2[0] < 0)
			{
				displacement = (displacement | readBuffer2[0]&0x7f)+128;
			}
			else
			{
				displacement = displacement | readBuffer2[0];
			}	
			currentDisplacement = displacement;
			
			// The stream already sits just past this entry, at id*2 + 2, so the displacement is
			// counted from there.
			is.skip( currentDisplacement );

			//Next field: menu type
			is.read(readBuffer1);
			
			// Each field is an ASCII digit, so subtracting 48 ('0') gives its value.
			menuType = readBuffer1[0] - 48;
			
			if (menuType == TYPE_TEXT || menuType == TYPE_LONG_TEXT)
			{
				canvas.addCommand(GameCanvas.cmdBlank );				
			}
			else
			{
				canvas.addCommand(GameCanvas.cmdPlay);
			}
			if(menuType > 0 )						//every menu which is not type zero
				canvas.addCommand(GameCanvas.cmdMenu);				
			
			//Read next skipping the \ and find item count
			is.read(readBuffer1);
			
			// Byte 92 is the backslash separator; without it the method returns early and skips
			// the delay resets at the end.
			if (readBuffer1[0] != 92)
				return;

			//one or two digits, ended by '\'
			is.read(readBuffer1);
			// For "12\" the first digit gives 1; the next byte is not a backslash, so the count
			// becomes 12 and the terminator is then read.
			itemCount = readBuffer1[0] - 48;
			
			is.read(readBuffer1);
			if (readBuffer1[0] != 92)
			{
				itemCount *= 10;
				itemCount += readBuffer1[0] - 48;
				is.read(readBuffer1);
			}				

			//Read font index
			is.read(readBuffer1);
			
			fontIndex = readBuffer1[0] - 48;
			

			//Skip /																		
			is.read(readBuffer1);
			if (readBuffer1[0] != 92)
				return;

			//Read item index
			int indexLabels = is.read() - 48;	//String array index offset

			// Second digit of the texts index, parsed the same way as the item count.
			is.read(readBuffer1);
			if (readBuffer1[0] != 92)
			{
				indexLabels *= 10;
				indexLabels += readBuffer1[0] - 48;
				is.read(readBuffer1);
			}				

			//Read labels from the text table using itemCount
			int offset = 0;
			// Labels are taken in order from texts[indexLabels], each ended by '/'; the first is
			// the title. The string must hold itemCount slashes, or charAt throws and the catch
			// below abandons loading.
			for (int idx = 0; idx < itemCount; idx++)
			{
				int i = 0;
				char ch = GameCanvas.texts[indexLabels].charAt(offset++);
				while (( ch != '/'))		//labels are separated by '/'
				{
					charBuffer[i] = ch;
					i++;
					ch = GameCanvas.texts[indexLabels].charAt(offset++);
				}
					// Type 4 screens hold a title and then one long text, which is word-wrapped
					// into labels[1] onward: words end at a space, '&' forces a line break, and a
					// line is cut before the word that would make it wider than 128 pixels.
					if( menuType == TYPE_LONG_TEXT && idx == 1 )
					{
							

						//special case: split the text into lines that fit the screen width
						boolean tooWide		= false;
						int wordLength 	= 0;
						int labelLength 	= 1;
						int labelOffset 	= 0;
						int idx2 			= 1;
	
						boolean test	  	= true;
						while (test)
						{
							// Grows the span to the next space or '&'; wordLength keeps the
							// longest span found so far that fit.
							while (charBuffer[labelOffset + labelLength] != ' ' && charBuffer[labelOffset + labelLength] != '&')
								labelLength++;
	
							if (fonts[fontIndex].charsWidth(charBuffer, labelOffset, labelLength) > SCREEN_WIDTH)
							{	
								tooWide = true;
							}
	
							if (!tooWide && charBuffer[labelOffset + labelLength] != '&')
							{
								wordLength = labelLength; 
								labelLength++;
							} 
							else 
							{
								if (!tooWide && charBuffer[labelOffset + labelLength] == '&')
									wordLength = labelLength;
	
								if (charBuffer[labelOffset] == '&')
								{
									labelOffset++;
									wordLength--;
								}
								// Emits the last span that fit; the next line starts at the space
								// or '&' where it ended, and a leading '&' is dropped.
								labels[idx2] = new String(charBuffer, labelOffset, wordLength);
								labelLength = 1;
								labelOffset += wordLength;
								wordLength = 1;
								idx2++;
								tooWide = false;
							}
	
							// At the end of the text the remainder becomes the last line,
							// itemCount becomes the line count plus the title, idx is pushed past
							// itemCount to leave the outer loop, and the screen then behaves as
							// plain text.
							if (labelOffset + labelLength >= i) 
							{
								if (charBuffer[labelOffset] == '&')
									labelOffset++;
								labels[idx2] = new String(charBuffer, labelOffset, labelLength - 1);
								idx2++;
								test = false;
								itemCount = idx2;
								idx = itemCount + 2;
								menuType = TYPE_TEXT;
							}
						}
				}						
				else
				{
						labels[idx] = new String(charBuffer, 0, i);
				}
					System.gc();
			}
			
			is.close();
			is = null;
			System.gc();
			    						
				// Drops the title from the count, so the items are labels[1] to labels[itemCount].
				itemCount--;			 		
				//append the on/off state to the first two option labels
				if(screenId== 1)			
					{
						for(int i=0; i<2; i++)
						{
							// settings[i] true selects texts[4], false texts[5]; settings[0] is
							// also the flag SoundPlayer.play checks.
							if (GameCanvas.settings[i])
								labels[i + 1] += GameCanvas.texts[4];
							else
								labels[i + 1] += GameCanvas.texts[5];
						}
					}
				System.gc();
		    	
			}
			catch (Exception e)
			{
		}


		// Movement is ignored for the next 2 update calls, and selection or back for the next 5.
		repeatDelay = 2;
		commandDelay = 5;
	}

	/**
	 * Called once per frame; the two counters count down here and throttle repeats while a key is
	 * held.
	 */
	public int update()
	{
		if(repeatDelay>0)
			--repeatDelay;
		if(commandDelay>0)
			--commandDelay;
		
		if (canvas.keyHeld || GameCanvas.exitRequest > 0)
		{			
			
			// Back is ignored on type 0 screens and while commandDelay runs; exitRequest stays 1
			// then, so it takes effect once the delay ends.
			if(GameCanvas.exitRequest==1 &&  menuType != TYPE_LIST && commandDelay == 0)
			{			
			GameCanvas.exitRequest = 0 ;
			commandDelay = 5;	
			//screen 4 and screens from 6 on, except 14, are left through the caller
			if((screenId == 4 || screenId >= 6) && (screenId != 14))	
			{
				return 100;
			}
			setScreen(previousScreen);
			if (previousScreen ==  1)
			{		
				return 1;
			}				
		}
			
			//fire key, key 5 or any command other than back
			if (( canvas.lastKey == -5 || GameCanvas.exitRequest == 2 || canvas.lastKey == Canvas.KEY_NUM5) && menuType != TYPE_TEXT  && commandDelay == 0)
			{
				// Clearing the request and rearming the delay makes one press select only once;
				// text screens ignore selection.
				GameCanvas.exitRequest = 0 ;
				commandDelay = 5;
				if(screenId ==  1)
				{	
					if (selected < 2)			//the first two items toggle an audio option
					{
						GameCanvas.settings[selected] = !GameCanvas.settings[selected];
						// Reloads screen 1 with the same id so the on/off suffix is rebuilt from
						// the toggled setting.
						setScreen(screenId);
					}
					else
					if(selected == 2)
					{
						canvas.resetRecords();
					}
				}
										
						
						
						// On the level list only entries with a nonzero status start a level;
						// levelIndex tells the caller which one.
						if ((screenId == 5) && (canvas.levelStatus[ selected ] != 0))
						{ 
							canvas.levelIndex = selected;
							return 10;
						}
						else if (screenId == 4 || screenId == 0)
						{
							// Item 0 opens the level list, 1 to 3 open the screen with that id,
							// and 4 returns 999. Screen 4 has an extra first item that returns 10,
							// so its item 2 acts like main item 1.
							int item = selected;
							if (screenId == 4)
							{
								//the first item of screen 4 starts the level, the rest map like the main menu
								if(item == 0)
										return 10;
									else
										item--;
							}	
							if(item == 0)
							{
								setScreen(5);
							}
							else if(item < 4)
							{
								setScreen(item);
							}
							else if (item == 4)
							{		
									return 999;
							}		
							
						}
					
			}
						
					
						
			// Down acts on every second call while held, since repeatDelay is reset to 2 and must
			// count back to 0.
			if ((canvas.lastKey == -2 || canvas.lastKey == Canvas.KEY_NUM8) && repeatDelay == 0)
			{
				repeatDelay = 2;
				if (menuType != TYPE_TEXT)
				{
					if (selected < itemCount-1)
					{
						selected++;
						// Scrolls one row when the new row's lower edge would pass END_Y. With
						// font 0 and no scroll, selected 4 gives 22+16+75+7 = 120, still shown,
						// while selected 5 gives 135 > 127, so scrollTarget drops by 15.
						if (( START_Y + lineHeight[fontIndex] + (selected + 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1)) > END_Y )
							scrollTarget -= lineSpacing[fontIndex];							
						
					}						
				}
				else
				{
					// Text screens have no highlight, so selected advances until the list scrolls
					// one row or the end is reached; each press moves the text by one line.
					boolean test = true;
					while (test)
					{
						if (selected < itemCount-1)
						{
							selected++;
							if (( START_Y + lineHeight[fontIndex] + (selected + 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1)) > END_Y )
							{
								scrollTarget -= lineSpacing[fontIndex];
								test = false;
							}									
						}
						else
						{
							test = false;
						}
					}
				}
			}						
						
			if ((canvas.lastKey == -1 || canvas.lastKey == Canvas.KEY_NUM2 ) && repeatDelay == 0)
			{
				repeatDelay = 2;
				if (menuType != TYPE_TEXT)
				{
					if (selected > 0)
					{
						selected--;
						// Scrolls back one row when the row above the new selection would start
						// above START_Y.
						if ((START_Y + lineHeight[fontIndex] + (selected - 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1)) < START_Y)
							scrollTarget += lineSpacing[fontIndex];
					}
				}
				else
				{
					boolean test = true;
					while (test)
					{
						if (selected > 0)
						{
							selected--;
							if (( START_Y + lineHeight[fontIndex] + (selected - 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1)) < START_Y)
							{
								scrollTarget += lineSpacing[fontIndex];
								test = false;
							}									
						}
						else
						{
							test = false;
						}
					}
				}
			}						
			
		}
	
		return 0;
	}


	public void paint(Graphics g)
	{
		
		
		// Returns at once if a paint is already running, leaving the flag to the call that set it.
		if(painting)
	    	 return;
		
		painting = true;
		try
		{
		
		// Eases the scroll by 9 pixels per frame and clamps at the target: going from 0 to -15 it
		// draws -9, then -15.
		if (scrollTarget > scrollOffset)
		{
			scrollOffset += SCROLL_SPEED;
			if (scrollTarget < scrollOffset)
				scrollOffset = scrollTarget;
		}
		else if (scrollTarget < scrollOffset)
		{
			scrollOffset -= SCROLL_SPEED;
			if (scrollTarget > scrollOffset)
				scrollOffset = scrollTarget;
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(COLOR_MENU_TITLE);
		g.setFont(plainFont);

		g.setColor(COLOR_MENU_ITEM);
		g.setFont(boldFont);
	
		// Screen 4 is titled with texts[3] plus the 1-based level number, screen 5 with texts[2],
		// screens 6 and up except 14 with labels[0] placed left at x = START_Y, and the rest with
		// labels[0] centred.
		if (screenId == 4)
		{
			g.drawString(GameCanvas.texts[3]+(canvas.levelIndex+1), CENTER, SELECTOR_Y - lineHeight[0], Graphics.TOP | Graphics.HCENTER);
		}	
		else if (screenId >= 5 && screenId != 14 )
		{
			if (screenId == 5)
				g.drawString(GameCanvas.texts[2], CENTER, SELECTOR_Y - lineHeight[0], Graphics.TOP | Graphics.HCENTER);
			else
				g.drawString(labels[0], START_Y, SELECTOR_Y - lineHeight[0], Graphics.TOP | Graphics.LEFT);
		}	
		else 
		{
			g.drawString(labels[0], CENTER, SELECTOR_Y - lineHeight[0], Graphics.TOP | Graphics.HCENTER);			
		}
		
		
		// Items are clipped to the area below the title so scrolled rows do not draw over it.
		g.setClip(0, START_Y, SCREEN_WIDTH, LIST_HEIGHT);
		g.setFont(fonts[fontIndex]);
		// draw items
		int oY = START_Y + lineHeight[fontIndex] + scrollOffset;
		int maxY = START_Y - lineHeight[fontIndex]; 
		int i = 0;
		if (screenId != 5)
		{
			while ((i < itemCount) && (oY <= END_Y))
			{
				if (oY > maxY)
				{
					// The highlight is a rounded box 10 pixels wider than the label on each side;
					// text screens draw none.
					if (i == selected && menuType != TYPE_TEXT)
					{	
						g.setColor( 0x008080 );
						int oW = fonts[fontIndex].stringWidth( labels[i+1] );
						g.fillRoundRect( CENTER - (oW>>1) - 10, oY - 1, oW + 20, lineHeight[fontIndex], 8, 8 );
						g.setColor(0xffffff);
					}
					else
						g.setColor(0xffff20);
					
					g.drawString(labels[i+1], CENTER, oY, Graphics.TOP | Graphics.HCENTER);
				}
				oY += lineSpacing[fontIndex];
				i++;
			}
		}	
		else
		{
			// Level rows are labelled texts[3] plus the 1-based number and coloured by
			// levelStatus: 0 red, 1 yellow, any other value green; the selected row is boxed, with
			// pink text for status 0 and white otherwise.
			while ((i < itemCount) && (oY <= END_Y))
			{
				if (oY > maxY)
				{
					byte val = canvas.levelStatus[i];
					if ( val == 0)
					{
						if (i == selected)
						{	
							g.setColor( 0x008080 );
							int oW = fonts[fontIndex].stringWidth( (GameCanvas.texts[3]+(i+1)));
							g.fillRoundRect( CENTER - (oW>>1) - 10, oY - 1, oW + 20, lineHeight[fontIndex], 8, 8 );
							g.setColor( 0xffb0b0 );
						}
						else
						{
							g.setColor(0xff0000);
						}
					}
					else
					{		
						if (i == selected)
						{
							g.setColor(0x008080);
							int oW = fonts[fontIndex].stringWidth( (GameCanvas.texts[3]+(i+1)));
							g.fillRoundRect( CENTER - (oW>>1) - 10, oY - 1, oW + 20, lineHeight[fontIndex], 8, 8 );
							g.setColor(0xffffff);
						}	
						else if (val == 1)
							g.setColor(0xffff00);
						else
							g.setColor(0x00ff00);
					}
					g.drawString((GameCanvas.texts[3]+(i+1)), CENTER, oY, Graphics.TOP | Graphics.HCENTER);
				}
				oY += lineSpacing[fontIndex];
				i++;
			}
		}																						

		// Text screens get arrows near the top left: a down arrow while more lines follow and an
		// up arrow once scrolled.
		if ( menuType == TYPE_TEXT )
		{
			//scroll arrows
			g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
			g.setColor( 0xffff20 );
			if ( selected < itemCount-1 )
			{
				g.drawLine( 7, 19, 17, 19 );
				g.drawLine( 7, 19, 12, 23 );
				g.drawLine( 17, 19, 12, 23 );
			}
			if ( selected > 0 )
			{
				g.drawLine( 7, 18, 17, 18 );
				g.drawLine( 7, 18, 12, 14 );
				g.drawLine( 17, 18, 12, 14 );
			}
		}	
		}
		catch (RuntimeException e)
		{
			//setScreen may be changing the labels while they are drawn: this frame is dropped
		}
		painting = false;		
	}	
}
