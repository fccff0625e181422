/*
 * Checks the game's pictures as the running canvas loaded them: each sprite's frame count and that
 * each frame paints something, the floor tile sheet, a four-colour tile set built by
 * MapView.loadTiles, and each player picture in dry and wet palettes. All cases share the one
 * canvas Phone.start brings up and read colours through pixel.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pictures, as the game's own loading reads them. */
public class AssetsTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		canvas = Phone.start();
	}

	/**
	 * Reads one pixel with a 1×1 getRGB; the 0xffffff mask drops alpha, so an opaque 0xff123456
	 * reads as 0x123456.
	 */
	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void everySpriteHasTheFramesTheCodeDraws()
	{
		Sprite[] sprites = { canvas.digits, canvas.cursor, canvas.wall, canvas.mirror, canvas.hotPlace, canvas.bomb, canvas.gorgulia,
			canvas.air, canvas.diamond, canvas.items, canvas.lasers[0], canvas.lasers[1], canvas.lasers[2], canvas.lasers[3],
			canvas.lasers[4], canvas.dust, canvas.explosion, canvas.fuse, canvas.shadow };
		int[] frames = { 10, 2, 4, 2, 4, 1, 4, 12, 4, 17, 3, 3, 3, 3, 3, 1, 5, 2, 1 };
		for(int s = 0; s < sprites.length; s++)
		{
			assertEquals("sprite " + s, frames[s], sprites[s].frameCount);
			for(int f = 0; f < frames[s]; f++)
			{
				// each frame draws something of its picture where the code puts it
				Image target = Image.createImage(64, 64);
				Graphics g = target.getGraphics();
				g.setColor(0x123456);
				g.fillRect(0, 0, 64, 64);
				// This changes the shared canvas sprites, and each is left on its last frame at
				// 24,24.
				sprites[s].frame = f;
				sprites[s].setPosition(24, 24);
				sprites[s].draw(g);
				boolean drawn = false;
				// The scan stops at the first pixel that differs from the fill colour.
				for(int x = 0; x < 64 && !drawn; x++)
					for(int y = 0; y < 64 && !drawn; y++)
						drawn = pixel(target, x, y) != 0x123456;
				assertTrue("sprite " + s + " frame " + f, drawn);
			}
		}
	}

	@Test
	public void theFloorTileSheetIsBuiltWithItsColours()
	{
		Image sheet = canvas.map.tileSheet;
		assertEquals(230, canvas.map.tileTotal);
		assertEquals(128, sheet.getWidth());
		assertEquals(120, sheet.getHeight());
		// floor value v is drawn from tile 2v: the floor, the trap floor, the exit and a wall differ
		int[] values = { 0, 45, 46, 47 };
		int[] colours = new int[4];
		for(int i = 0; i < 4; i++)
		{
			// The sheet holds 16 tiles of 8×8 across (128/8) and 15 down, so tile t sits at column
			// t&15, row t>>4, and +4 samples its centre; value 47 gives tile 94, read at (116,
			// 44).
			int tile = 2 * values[i];
			colours[i] = pixel(sheet, (tile & 15) * 8 + 4, (tile >> 4) * 8 + 4);
			for(int j = 0; j < i; j++)
				assertTrue(colours[i] != colours[j]);
		}
	}

	@Test
	public void aTileSetOfBitDepthFourIsBuiltTwoBitsAPixel()
	{
		// Depth4.tbg: one palette of blue, red, green, white; each row of tile 0 is 0 1 2 3 0 1 2 3, tile 1 is all white
		MapView view = new MapView();
		view.loadTiles("/Depth4", true, canvas);
		int[] colours = { 0x0000f0, 0xf00000, 0x00f000, 0xf0f0f0 };
		// Row 5 crosses tile 0 (x 0–7) and tile 1 (x 8–15): x 6 expects index 6&3 = 2, green, and
		// any x from 8 expects white.
		for(int x = 0; x < 16; x++)
			assertEquals("x " + x, colours[x < 8 ? x & 3 : 3], pixel(view.tileSheet, x, 5));
	}

	@Test
	public void thePlayersPicturesDecodeAndTheWetPaletteSwapsTheirColours()
	{
		int[] frames = { 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 7 };
		for(int k = 1; k <= 12; k++)
		{
			int i = k % 12;
			canvas.loadLevelImage(i);
			Image image = canvas.levelImage;
			assertEquals(canvas.stepWidths[i] * frames[i], image.getWidth());
			assertEquals(34, image.getHeight());
			// Samples the middle of the first frame, which is one step width wide.
			int x = canvas.stepWidths[i] / 2, y = 20;
			int dry = pixel(image, x, y);

			canvas.carrying = true;
			canvas.loadLevelImage(i);
			int offset = canvas.imageOffsets[i];
			// Two bytes at offset+35 give a big-endian length; the CRC32 over the 4 + length bytes
			// from offset+37 must equal the big-endian value stored right after them.
			int length = (GameCanvas.dataBuf[offset + 35] & 255) * 256 + (GameCanvas.dataBuf[offset + 36] & 255);
			CRC32 crc = new CRC32();
			crc.update(GameCanvas.dataBuf, offset + 37, length + 4);
			int at = offset + 41 + length;
			long written = ((GameCanvas.dataBuf[at] & 255L) << 24) | ((GameCanvas.dataBuf[at + 1] & 255) << 16)
				| ((GameCanvas.dataBuf[at + 2] & 255) << 8) | (GameCanvas.dataBuf[at + 3] & 255);
			assertEquals(crc.getValue(), written);
			int wet = pixel(canvas.levelImage, x, y);
			boolean swapped = false;
			// Passes if some palette index below 7 maps the dry colour in paletteA to the wet one
			// in paletteB.
			for(int p = 0; p < 7; p++)
				swapped |= canvas.paletteA[p] == dry && canvas.paletteB[p] == wet;
			assertTrue("picture " + i + ": " + Integer.toHexString(dry) + " " + Integer.toHexString(wet), swapped);

			// Reloading dry must restore the colour, and it leaves the canvas dry for later cases.
			canvas.carrying = false;
			canvas.loadLevelImage(i);
			assertEquals(dry, pixel(canvas.levelImage, x, y));
		}
	}
}
