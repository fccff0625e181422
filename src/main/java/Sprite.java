/*
 * Draws one frame of an animation strip: the PNG holds every frame, and for each frame the stream
 * gives a source x (anchorX) plus a screen offset and size. Drawing clips to the frame's rectangle
 * at x+offsetX, y+offsetY and draws the whole image shifted left by anchorX, so only that frame
 * shows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{
	private Image image;

	private short[]	anchorX;
	private byte[]	offsetX;
	private byte[]	offsetY;
	private short[]	frameWidth;
	private short[]	frameHeight;

	int bottom;
	public int frame;
	public int frameCount;
	public int x;
	public int y;
	public boolean visible = true;

	public Sprite(String path, InputStream stream)
	{
		try
		{
			image= Image.createImage(path.concat(".png"));
			
			// Stream layout: a frame-count byte, a 16-bit little-endian anchorX per frame, signed
			// offsetX and offsetY bytes, then unsigned width and height bytes. The do-while loops
			// need at least one frame.
			frameCount = stream.read();
			anchorX = new short[frameCount];
			frameWidth = new short[frameCount];
			frameHeight = new short[frameCount];
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];						
			int i = 0;
			do
			{
				anchorX[i] = (short) (stream.read() + (stream.read() << 8 ));				
				i++;				
			}
			while (i < frameCount);

			new DataInputStream(stream).readFully(offsetX);
			new DataInputStream(stream).readFully(offsetY);	
					
			int i2 = 0;
			do
			{
				frameWidth[i2] = (short) stream.read();								
				i2++;				
			}

			while (i2 < frameCount);

			int i3 = 0;
			do
			{
				frameHeight[i3] = (short) stream.read();
				i3++;
			}

			while (i3 < frameCount);

			x = y = frame = 0;
		}
		catch (Exception _ex)
		{
		}
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics graphics)
	{
		if(visible)
		{
			int x_ = x + offsetX[frame];
			int y_ = y + offsetY[frame];
			graphics.setClip(x_, y_, frameWidth[frame], frameHeight[frame]);
			graphics.drawImage(image, x_ - anchorX[frame], y_, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawClipped(Graphics graphics)
	{
		if(visible)
		{		
			bottom = y + offsetY[frame] + frameHeight[frame];
			// Rows from 112 down are cut off: a frame at y_ = 100 with height 20 has bottom 120,
			// so the clip is 12 rows tall and covers rows 100 to 111.
			if (bottom < 0 || y > 111)
				return;
			
			int x_ = x + offsetX[frame];
			int y_ = y + offsetY[frame];

			if (bottom > 111)
			{
				graphics.setClip(x_, y_, frameWidth[frame], frameHeight[frame] - (bottom - 112));
			}
			else
			{
				graphics.setClip(x_, y_, frameWidth[frame], frameHeight[frame]);
			}

			graphics.drawImage(image, x_ - anchorX[frame], y_, 0);
		}
	}	
}
