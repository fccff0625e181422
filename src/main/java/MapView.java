import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************
* A display object that shows a 2-D tile-base world
******************************************************************************/
public class MapView{
	int unusedLimit = 128;
	int srcX;
	int srcY;
	int column;
	int row;
	short tick;
	int mapRow;
	int wrapIndex;
	byte[] waveOffsets = new byte[34];
	byte[] waveSteps = new byte[34];
	byte waveDir = 1;
	byte waveTemp;
	int spareCounter = 0;
	int waveX;
	int waveToggle = 0;
	boolean loaded = false;
	/** The x-offset to the top left corner of the view,
			  in pixels, of the displayed map area. */
	public int scrollX;
	/** The y-offset to the top left corner of the view,
			  in pixels, of the displayed map area. */
	public int scrollY;
	/** The column offset to the left edge of the view,
			  in tiles, of the displayed map area. */
	public int mapX;
	/** The row offset to the top edge of the view,
			  in tiles, of the displayed map area. */
	public int mapY;
	/** The number of cells of the top edge row drawn so far. */
	public int edgeCount;
	/** The number of cells of the bottom edge row drawn so far. */
	public int rowCount;
	/** The vertical pixel offset within the current tile row. */
	public int subTileOffset;
	/** The number of cells of the left edge column drawn so far. */
	public int rowsDrawn;
	/** The number of cells of the right edge column drawn so far. */
	public int altRowCount;
	/** The horizontal pixel offset within the current tile column. */
	public int xPhase;

	int dirtyTop;
	int dirtyTopAlt;

	int dirtyLeft;
	int dirtyLeftAlt;

	/** The width of the map in pixels. */
	public int imageWidth;

	/** The height of the map in pixels. */
	public int imageHeight;

	/** The view width of the canvas display. */
	public int viewWidth;

	private int pendingRows;

	/** The screen y accumulator used in scrolling. */
	private int yAccumulator;

	/** The height limit of the upper band drawn from the back buffer. */
	private int upperHeight;

	/** The height limit of the lower band drawn from the back buffer. */
	private int lowerHeight;

	private int spareSlot;

	private int xWrap;

	private int rightWidth;

	private int leftWidth;

	public int scale = 1;

	public int originOffset = 0;
	byte tilesPerRow;
	byte frameCount;
	int packBytes;
	int scratch;
	byte bitDepth;
	int topRow;
	int leftCol;
	int colOffset;
	int rowOffset;
	/** The height of the map in tiles. */
	public int tileHeight;

	/** The width of the map in tiles; also the row stride of the tile index. */
	public int tileWidth;

	/** The view column of the cell to draw. */
	public byte tileCol;

	/** The view row of the cell to draw. */
	public byte tileRow;
	public int spareValue;
	int tileTotal;
	/**
	 * The back buffer holds 20 by 17 cells of 8 pixels, one more column and row than setView
	 * fills. Column slots wrap at 19 and row slots at 16 throughout the scroll code.
	 */
	Image backBuffer = Image.createImage(160, 136);
	Graphics backGraphics = backBuffer.getGraphics();
	/**
	 * 726 is 11 * 66, and buildTileIndex clears all of it. buildTileIndex writes with a fixed row
	 * stride of 32, while drawCell reads with tileWidth, so the two agree only when tileWidth is
	 * 32, as fixedSize sets.
	 */
	private short[] tileIndex = new short[726];
	Image tileSheet = null;
	Image waveImage = null;
	private byte[] scratchBuf = null;
	Random random = new Random();
	private int stepIndex;
	private int stepIndexB;
	private byte[] stepsA = new byte[8];
	private byte[] stepsB = new byte[8];

	/** Loads a tile set and builds the tile sheet image from it.

		@param    name  the resource name, without the ".tbg" extension.
		@param    fixedSize  whether the stored palette count and a fixed 32 by 20 map size are used.
		@param    progressView  the screen that shows the loading progress. */
	public void loadTiles(String name, boolean fixedSize, GameCanvas progressView){
		// tileTotal must not exceed 230, the length of tileAttrs. 7360 bytes hold 230 tiles at 32
		// bytes each.
		byte[] rawTiles = new byte[7360];
		byte[] tileAttrs = new byte[(rawTiles.length) / 32];
		InputStream stream;
		short[][] paletteTable;
		Graphics g;
		int x;
		int y;
		int col;
		int row;
		int i;
		int j;
		int c;

		int w;
		int h;
		int palette;
		loaded = false;
		progressView.setProgress(61);
		try{
			stream = getClass().getResourceAsStream(name + ".tbg");
			progressView.setProgress(64);
			// Header: bitDepth byte, palette count byte, tileTotal as 16-bit little endian,
			// frameCount, tilesPerRow, then map width and height as 16-bit little endian. The
			// palette count byte is always consumed, even when 256 replaces it.
			bitDepth = (byte)stream.read();
			c = stream.read();
			if(!fixedSize)
				c = 256;
			tileTotal = stream.read();
			tileTotal += stream.read() << 8;
			frameCount = (byte) stream.read();
			tilesPerRow = (byte) stream.read();
			tileWidth = stream.read();
			tileWidth += stream.read() << 8;
			if(fixedSize)
				tileWidth = 32;
			tileHeight = stream.read();
			tileHeight += stream.read() << 8;
			if(fixedSize)
				tileHeight = 20;
			// bitDepth is the number of colors per palette. A value of 4 means 2-bit pixels and 16
			// bytes per tile; any other value means 4-bit pixels and 32 bytes per tile.
			paletteTable = new short[c][bitDepth];
			progressView.setProgress(67);
			for(i = 0; i < c; i++){
				for(j = 0; j < bitDepth; j++){
					// Each color is a little-endian 16-bit value read as 0x0RGB.
					paletteTable[i][j] = (short)(stream.read() + (stream.read() << 8));
				}
			}
			System.gc();
			progressView.setProgress(69);
			new DataInputStream(stream).readFully(rawTiles, 0,
				tileTotal << (bitDepth == 4 ? 4 : 5));
			new DataInputStream(stream).readFully(tileAttrs, 0, tileTotal);
			stream.close();
			stream = null;
			System.gc();
			progressView.setProgress(70);
			// The sheet holds 16 tiles per 128-pixel row, with tile n at ((n & 15) * 8, (n >> 4) *
			// 8). For 40 tiles, h = (40 / 16 + 1) * 8 = 24. A multiple of 16 leaves one unused
			// row.
			if(tileTotal < 17){
				w = tileTotal * 8;
				h = 8;
			} else{
				w = 128;
				h = (tileTotal / 16 + 1) * 8;
			}
			tileSheet = Image.createImage(w, h);
			packBytes = bitDepth == 4 ? 2 : 4;
			// Indexed [pixel row][pixel column] up to 7 in both, so tilesPerRow and frameCount
			// must each be at least 8.
			int scanline[][] = new int[tilesPerRow][frameCount];
			int bytes[] = new int[packBytes];
			g = tileSheet.getGraphics();
			for(col = 0; col < tileTotal; col++){
					if(col % 7 == 0)
						progressView.setProgress(progressView.loadProgress + 1);
				// Byte offset of tile col in rawTiles: col * 16 or col * 32.
				i = col << (bitDepth == 4 ? 4 : 5);
				x = (col & 0xf) << 3;
				y = (col >> 4) << 3;
				for(row = 0; row < tilesPerRow; row++){
					for(j = 0; j < packBytes; j++)
						bytes[j] = rawTiles[i + j] & 0xff;
					i += packBytes;
					// each byte holds two 4-bit palette indices, high nibble first
					for(j = 0; j < 2 && packBytes == 4; j++)
					{
						scanline[row][j] = bytes[0] >> 4 - j * 4 & 0xf;
						scanline[row][2 + j] = bytes[1] >> 4 - j * 4 & 0xf;
						scanline[row][4 + j] = bytes[2] >> 4 - j * 4 & 0xf;
						scanline[row][6 + j] = bytes[3] >> 4 - j * 4 & 0xf;
					}
					// at bit depth 4 each byte holds four 2-bit palette indices, high bits first
					for(j = 0; j < 8 && packBytes == 2; j++)
						scanline[row][j] = bytes[j >> 2] >> 6 - (j & 3) * 2 & 3;
				}
				// The tile's attribute byte selects its palette, so it must be below c.
				palette = tileAttrs[col] & 0xff;
				for(row = 0; row < 8; row++)
					for(j = 0; j < 8; j++){
						int c1 = paletteTable[palette][scanline[row][j]];

						int r, green, blue;
						// Expands 4 bits per channel to 8: 0x0F80 gives r 0xF0, green 0x80, blue
						// 0x00.
						blue = ((c1 & 0xf) << 4);
						green = (c1 >> 4);
						r = ((green >> 4) & 0xf) << 4;
						green = ((green) & 0xf) << 4;
						g.setColor(r, green, blue);
						// One pixel per fill, so loading costs tileTotal * 64 fills.
						g.fillRect(j + x, row + y, 1, 1);
					}
			}
			rawTiles = null;
			paletteTable = null;
			tileAttrs = null;
			System.gc();
		} catch(Exception e){
		}
		// These run even when loading throws, using whatever header fields were read by then.
		viewWidth = 160;
		packBytes = bitDepth == 4 ? 2 : 4;
		imageWidth = tileWidth * frameCount;
		imageHeight = tileHeight * tilesPerRow;
		System.gc();
	}

	/*
	 * Build the tile index from the level map.
	 */
		public void buildTileIndex(){
		int i;
		int j;
		int k;
		int row;
		int col;
		int left;
		int down;
		// Clear old index
		for(i = 0; i < 11 * 66; i++)
			tileIndex[i] = 0;
		for(row = 0; row < 10; row++){
			for(col = 0; col < 16; col++){
				// Each cell of the 16 by 10 floorMap becomes 2 by 2 tiles at index rows 2*row+1
				// and 2*row+2, so index row 0 stays 0. The top half uses tiles 2v and 2v+1; the
				// bottom half normally adds tileTotal/2. For v 5 and tileTotal 200: 10 and 11
				// above, 110 and 111 below.
				i = col + row * 16;
				left = GameCanvas.floorMap[i] & 0xff;
				down = i + 16;
				k = left * 2;
				j = col * 2 + (row * 2 + 1) * 32;
				tileIndex[j] = (short)k;
				tileIndex[j + 1] = (short)(k + 1);
				// When this cell and the one below both exceed 46, the bottom half becomes a pair
				// chosen by both values. row < 9 keeps down inside the map. A pair that matches no
				// case keeps the cleared 0, as does a signed value below of 128 or more.
				if(row < 9 && left > 46 && (GameCanvas.floorMap[down] & 0xff) > 46){
					if(left == 47 && GameCanvas.floorMap[down] == 47){
						tileIndex[j + 32] = 102;
						tileIndex[j + 32 + 1] = 103;
					}
					if(left == 48 && GameCanvas.floorMap[down] == 48){
						tileIndex[j + 32] = 104;
						tileIndex[j + 32 + 1] = 105;
					}
					if(left == 47 && GameCanvas.floorMap[down] == 48){
						tileIndex[j + 32] = 106;
						tileIndex[j + 32 + 1] = 107;
					}
					if(left == 48 && GameCanvas.floorMap[down] == 47){
						tileIndex[j + 32] = 108;
						tileIndex[j + 32 + 1] = 109;
					}
					if(left == 47 && GameCanvas.floorMap[down] > 48){
						tileIndex[j + 32] = 110;
						tileIndex[j + 32 + 1] = 111;
					}
					if(left == 48 && GameCanvas.floorMap[down] > 48){
						tileIndex[j + 32] = 112;
						tileIndex[j + 32 + 1] = 113;
					}
					if(left == 49 && GameCanvas.floorMap[down] > 48){
						tileIndex[j + 32] = (short)(102 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(103 + tileTotal
							/ 2);
					}
					if(left == 50 && GameCanvas.floorMap[down] > 48){
						tileIndex[j + 32] = (short)(104 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(105 + tileTotal
							/ 2);
					}
					if(left == 49 && GameCanvas.floorMap[down] == 48){
						tileIndex[j + 32] = (short)(106 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(107 + tileTotal
							/ 2);
					}
					if(left == 50 && GameCanvas.floorMap[down] == 48){
						tileIndex[j + 32] = (short)(108 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(109 + tileTotal
							/ 2);
					}
					if(left == 49 && GameCanvas.floorMap[down] == 47){
						tileIndex[j + 32] = (short)(110 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(111 + tileTotal
							/ 2);
					}
					if(left == 50 && GameCanvas.floorMap[down] == 47){
						tileIndex[j + 32] = (short)(112 + tileTotal / 2);
						tileIndex[j + 32 + 1] = (short)(113 + tileTotal
							/ 2);
					}
				}
				else
				{
					k += tileTotal / 2;
					tileIndex[j + 32] = (short)k;
					tileIndex[j + 32 + 1] = (short)(k + 1);
				}
			}
		}
	}
	/**
	 * Fills view cells 0..18 by 0..15 into the same slots, then marks column slot 19 and row slot
	 * 16 as the spares that receive incoming edges. scrollX and scrollY become tile position * 8 +
	 * 1, so mapX 2 gives 17.
	 */
	public void setView(int x, int y){
		topRow = 111;
		dirtyTop = dirtyTopAlt = dirtyLeftAlt = dirtyLeft = -8;
		stepIndexB = stepIndex = xPhase = subTileOffset = edgeCount = rowCount = rowsDrawn = altRowCount = 0;
		mapX = x;
		mapY = y;
		tileRow = 0;
		do{
			tileCol = 0;
			do{
				column = tileCol;
				row = tileRow;
				drawCell();
			} while(++tileCol < 19);
		} while(++tileRow < 16);
		leftCol = 19;
		topRow = 16;
		colOffset = rowOffset = 0;
		leftWidth = 159;
		lowerHeight = 135;
		dirtyLeft = 151;
		dirtyTop = 127;
		upperHeight = 1;
		rightWidth = 1;
		xWrap = 1;
    yAccumulator = 160;
		scrollX = mapX << 3;
		scrollY = mapY << 3;
		scrollY++;
		scrollX++;
	}
	public MapView(){
		int i;
		int n;
		scratchBuf = new byte[2];
		waveDir = 1;
		waveOffsets[0] = 0;
		waveToggle = 0;
		// Each offset moves by waveDir every step while within ±4 and every second step beyond,
		// flipping once it passes ±7. drawWaves repeats this per frame. Entry i+1 starts one step
		// ahead of entry i.
		for(i = 0; i < 33; i++){
			waveToggle++;
			if(waveToggle > 1)
				waveToggle = 0;
			if(waveOffsets[i] < 5 && waveOffsets[i] > -5){
				waveOffsets[i + 1] = (byte)(waveOffsets[i] + waveDir);
				waveSteps[i] = waveDir;
				if(waveOffsets[i + 1] > 7 || waveOffsets[i + 1] < -7)
					waveDir *= -1;
			} else if(waveToggle == 0){
				waveOffsets[i + 1] = (byte)(waveOffsets[i] + waveDir);
				waveSteps[i] = waveDir;
				if(waveOffsets[i + 1] > 7 || waveOffsets[i + 1] < -7)
					waveDir *= -1;
			} else{
				waveOffsets[i + 1] = waveOffsets[i];
				waveSteps[i] = waveDir;
			}
		}

		waveDir = 1;
		waveToggle = 0;
		// spread the extra cells per step over the eight steps
		wrapIndex = 2;
		// With one extra cell, stepsB becomes {3,2,2,2,2,2,2,2}: 17 cells, one buffer column,
		// spread over 8 pixel steps. stepIndex is left at 0.
		stepIndex = 1;
		for(i = 0; i < 8; i++)
			stepsB[i] = (byte)wrapIndex;
		n = 0;
		do{
			if(stepIndex > 0){
				stepsB[n]++;
				stepIndex--;
			}
			n += 4;
			if(n > 7 && stepIndex > 0)
				n -= 7;
		} while(n < 8);
		wrapIndex = 2;
		// With four extras, stepsA becomes {3,3,2,2,3,3,2,2}: 20 cells, one buffer row.
		stepIndexB = 4;
		for(i = 0; i < 8; i++)
			stepsA[i] = (byte)wrapIndex;
		n = 0;
		do{
			if(stepIndexB > 0){
				stepsA[n]++;
				stepIndexB--;
			}
			n += 4;
			if(n > 7 && stepIndexB > 0)
				n -= 7;
		} while(n < 8);
	}

	/*
	 * Draws the map cell at view position (tileCol, tileRow) into the
	 * back buffer slot (column, row).
	 */
	public void drawCell(){
		int cell;
		cell = (tileRow + mapY) * tileWidth
			+ (tileCol + mapX);
		// tileCol and tileRow may be -1 or one past the view. Callers pass those values only after
		// checking mapX and mapY.
		short tindex = tileIndex[cell];
		// Tile 37 comes from (40, 16) in the sheet.
		srcX = (tindex & 0xf) << 3;
		srcY = (tindex >> 4) << 3;
		// column and row are converted to pixels in place, so every caller must set them again
		// before each call.
		column = column << 3;
		row = row << 3;
		Graphics g = backGraphics;

		g.setClip(column, row, 8, 8);
		// The whole sheet is drawn shifted so the wanted tile lands on the slot. The 8 by 8 clip
		// hides the rest and stays set on backGraphics afterwards.
		g.drawImage(tileSheet, column - srcX, row - srcY, 0  );
	}
	/*
	 * Scroll left a pixel at a time.
	 */
	public void scrollLeft(){
		int it = 0;
		if(scrollX <= -8)
			return;
		GameCanvas.cursorX++;
		// While xPhase runs from 0 to -7, the incoming left column is drawn into the spare slot
		// leftCol at stepsB[stepIndex] cells per pixel, with rows wrapping at 17 from rowOffset.
		// stepIndex stays below 8 because it is reset at xPhase 0 and after 8 pixels.
		if(mapX > 0 && xPhase < 1 && rowsDrawn < 17){
			tileCol = -1;
			mapRow = mapY + rowsDrawn - 1;
			wrapIndex = rowsDrawn + rowOffset;
			tileRow = (byte)rowsDrawn;
			for(it = 0; it < stepsB[stepIndex]; it++){
				if(rowsDrawn < 17 && mapRow < 20){
					if(wrapIndex > 16)
						wrapIndex -= 17;
					column = leftCol;
					row = wrapIndex;
					drawCell();
					rowsDrawn++;
					mapRow++;
					wrapIndex++;
					tileRow = (byte) (tileRow + 1);
				}
			}
			stepIndex++;
		}
		scrollX--;
		xPhase--;
		if(xPhase == 0){
			rowsDrawn = altRowCount = stepIndex = 0;
		}
		if(xPhase < -7){
			stepIndex = 0;
			mapX--;
			rowsDrawn = altRowCount = xPhase = 0;
			leftCol--;
			if(leftCol < 0){
				leftCol = 19;
			}
			colOffset--;
			if(colOffset < 0){
				colOffset = 19;
			}
			// Mid vertical scroll, the new column also needs its cell of the partly drawn top or
			// bottom edge row.
			if(subTileOffset != 0){
				if(subTileOffset < 0){
					rowCount = 0;
					if(mapY > 1){
						tileCol = 0;
						tileRow = -1;
						column = colOffset;
						row = topRow;
						edgeCount++;
						drawCell();
					}
				} else{
					edgeCount = 0;
					if(mapY + 16 < 21){
						column = colOffset;
						row = topRow;
						tileCol = 0;
						tileRow = 16;
						rowCount++;
						drawCell();
					}
				}
			}
		}
		// xWrap always equals rightWidth, and leftWidth + rightWidth stays 160, the buffer width.
		dirtyLeft++;
		rightWidth--;
		leftWidth++;
		xWrap--;
		if(xWrap <= 0){
			dirtyLeft -= 160;
			rightWidth += 160;
			leftWidth -= 160;
			xWrap += 160;
		}
	}
	/*
	 * Scroll right a pixel at a time.
	 */
	public void scrollRight(){
		int it;
		if(scrollX >= 120)
			return;
		GameCanvas.cursorX--;
		// The same spare slot leftCol takes the incoming right column. After a full tile, leftCol
		// advances, so the slot holding the old leftmost column becomes spare.
		if(mapX < 20 - 6 && xPhase > -1 && altRowCount < 17){
			tileCol = 19;
			mapRow = mapY + altRowCount - 1;
			wrapIndex = altRowCount + rowOffset;
			tileRow = (byte)altRowCount;
			for(it = 0; it < stepsB[stepIndex]; it++){
				if(altRowCount < 17 && mapRow < 20){
					if(wrapIndex > 16)
						wrapIndex -= 17;
					column = leftCol;
					row = wrapIndex;
					drawCell();
					altRowCount++;
					mapRow++;
					tileRow = (byte) (tileRow + 1);
					wrapIndex++;
				}
			}
			stepIndex++;
		}
		scrollX++;
		xPhase++;
		if(xPhase == 0){
			stepIndex = rowsDrawn = altRowCount = 0;
		}
		if(xPhase > 7){
			stepIndex = 0;
			// Before mapX moves, the edge-row cell under the new column is drawn. edgeCount or
			// rowCount past 19 is held at 19, and slots wrap mod 20.
			if(subTileOffset != 0){
				if(subTileOffset < 0){
					rowCount = 0;
					if(mapY > 1){
						if(edgeCount < 19){
							wrapIndex = edgeCount + colOffset;
							tileCol = (byte)edgeCount;
						} else{
							wrapIndex = 19 + colOffset;
							tileCol = 19;
						}
						if(wrapIndex > 19)
							wrapIndex -= 19 + 1;
						tileRow = -1;
						column = wrapIndex;
						row = topRow;
						drawCell();
					}
				} else{
					edgeCount = 0;
					if(mapY + 16 < 21){
						if(rowCount < 19){
							wrapIndex = rowCount + colOffset;
							tileCol = (byte)rowCount;
						} else{
							wrapIndex = 19 + colOffset;
							tileCol = 19;
						}
						if(wrapIndex > 19)
							wrapIndex -= 19 + 1;
						tileRow = 16;
						column = wrapIndex;
						row = topRow;
						drawCell();
					}
				}
			}
			mapX++;
			rowsDrawn = altRowCount = xPhase = 0;
			leftCol++;
			if(leftCol > 19){
				leftCol = 0;
			}
			colOffset++;
			if(colOffset > 19){
				colOffset = 0;
			}
		}
		dirtyLeft--;
		rightWidth++;
		leftWidth--;
		xWrap++;
		if(xWrap >= 160){
			dirtyLeft += 160;
			rightWidth -= 160;
			leftWidth += 160;
      xWrap -= 160;
		}
		}

	/*
	 * Scroll up a pixel at a time.
	 */
	public void scrollUp(){
		int it = 0;
		if(scrollY <= 1)
			return;
		GameCanvas.cursorY++;
		// The incoming top row is drawn into spare row slot topRow at stepsA[stepIndexB] cells per
		// pixel, across 20 column slots wrapping from colOffset.
		if(mapY > 1 && subTileOffset < 1 && edgeCount < 19){
			tileRow = -1;
			wrapIndex = colOffset + edgeCount;
			tileCol = (byte)edgeCount;
			for(it = 0; it < stepsA[stepIndexB]; it++){
				if(edgeCount < 19){
					if(wrapIndex > 19)
						wrapIndex -= 19 + 1;
					column = wrapIndex;
					row = topRow;
					drawCell();
					edgeCount++;
					wrapIndex++;
					tileCol = (byte) (tileCol + 1);
				}
			}
			stepIndexB++;
		}
		scrollY--;
		subTileOffset--;
		if(subTileOffset == 0)
			edgeCount = rowCount = stepIndexB = 0;
		if(subTileOffset < -7){
			stepIndexB = 0;
			edgeCount = rowCount = subTileOffset = 0;
			mapY--;
			topRow--;
			if(topRow < 0){
				topRow = 16;
			}
			rowOffset--;
			if(rowOffset < 0){
				rowOffset = 16;
			}
			if(xPhase != 0){
				if(xPhase < 0){
					altRowCount = 0;
					if(mapX > 0){
						tileRow = 0;
						tileCol = -1;
						rowsDrawn++;
						column = leftCol;
						row = rowOffset;
						drawCell();
					}
				} else{
					rowsDrawn = 0;
					if(mapX + 19 < 32){
						tileRow = 0;
						tileCol = 19;
						altRowCount++;
						column = leftCol;
						row = rowOffset;
						drawCell();
					}
				}
			}
		}
		dirtyTop++;
		upperHeight--;
		lowerHeight++;
		// yAccumulator moves 160 per pixel and wraps at 21760 = 160 * 136. So yAccumulator / 160
		// is the buffer's split row and always equals upperHeight.
		yAccumulator -= 160;
		if(yAccumulator <= 0){
			dirtyTop -= 136;
			upperHeight += 136;
			lowerHeight -= 136;
			yAccumulator += 21760;
		}
	}
	/*
	 * Scroll down a pixel at a time.
	 */
	public void scrollDown(){
		int it = 0;
		if(scrollY >= 48)
			return;
		GameCanvas.cursorY--;
		if(mapY < 8 && subTileOffset > -1 && rowCount < 19){
			tileRow = 16;
			wrapIndex = rowCount + colOffset;
			tileCol = (byte)rowCount;
			for(it = 0; it < stepsA[stepIndexB]; it++){
				if(rowCount < 19){
					if(wrapIndex > 19)
						wrapIndex -= 19 + 1;
					column = wrapIndex;
					row = topRow;
					drawCell();
					rowCount++;
					tileCol = (byte) (tileCol + 1);
					wrapIndex++;
				}
			}
			stepIndexB++;
		}
		scrollY++;
		subTileOffset++;
		if(subTileOffset == 0)
			stepIndexB = edgeCount = rowCount = 0;
		if(subTileOffset > 7){
			if(xPhase != 0){
				if(xPhase < 0){
					altRowCount = 0;
					if(mapX > 0){
						if(rowsDrawn < 16){
							wrapIndex = rowsDrawn + rowOffset;
							tileRow = (byte)rowsDrawn;
						} else{
							wrapIndex = 16 + rowOffset;
							tileRow = 16;
						}
						if(wrapIndex > 16)
							wrapIndex -= 16 + 1;
						tileCol = -1;
						column = leftCol;
						row = wrapIndex;
						drawCell();
					}
				} else{
					rowsDrawn = 0;
					if(mapX + 19 < 32){
						if(altRowCount < 16){
							wrapIndex = altRowCount + rowOffset;
							tileRow = (byte) altRowCount;
						} else{
							wrapIndex = 16 + rowOffset;
							tileRow = 16;
						}
						if(wrapIndex > 16)
							wrapIndex -= 16 + 1;
						tileCol = 19;
						column = leftCol;
						row = wrapIndex;
						drawCell();
					}
				}
			}
			mapY++;
			stepIndexB = edgeCount = rowCount = subTileOffset = 0;
			topRow++;
			if(topRow > 16){
				topRow = 0;
			}
			rowOffset++;
			if(rowOffset > 16){
				rowOffset = 0;
			}
		}
		dirtyTop--;
		upperHeight++;
		lowerHeight--;
		yAccumulator += 160;
		if(yAccumulator >= 21760){
			dirtyTop += 136;
			upperHeight -= 136;
			lowerHeight += 136;
			yAccumulator -= 21760;
		}
	}
	public void drawWaves(Graphics g){
		int i = 0;
		waveX = 0;
		waveToggle++;
		if(waveToggle > 1){
			waveToggle = 0;
		}

		for(i = 0; i < 33; i++){
			waveTemp = waveOffsets[i];
			if(waveTemp < 5 && waveTemp > -5){
				waveTemp += waveSteps[i];
				waveOffsets[i] = waveTemp;
			} else if(waveToggle == 0){
				waveTemp += waveSteps[i];
				waveOffsets[i] = waveTemp;
				if(waveTemp > 7 || waveTemp < -7)
					waveSteps[i] *= -1;
			}
			// Strip i shows rows 4i to 4i+3 of waveImage shifted by its offset; 33 strips cover
			// 132 rows.
			g.setClip(waveTemp, waveX, 128, 4);
			g.drawImage(waveImage, waveTemp, 0, 0 );
			waveX += 4;
		}
	}
	public void paint(Graphics g){
		int k;
		int m;
		// Buffer rows and columns from 0 appear at dirtyTop and dirtyLeft. The wrapped part, from
		// yAccumulator / 160 and xWrap on, appears at dirtyTopAlt and dirtyLeftAlt, which setView
		// fixes at -8. Nothing is drawn below y 112.
		k = 112 - dirtyTop;
		m = 112 - dirtyTopAlt;
		if(k > upperHeight)
			k = upperHeight;
		if(m > lowerHeight)
			m = lowerHeight;
		if(k > 0){
			if(rightWidth > 0){
				g.setClip(dirtyLeft, dirtyTop, rightWidth, k);
				g.drawImage(backBuffer, dirtyLeft, dirtyTop, 0 );
			}
			if(leftWidth > 0){
				g.setClip(dirtyLeftAlt, dirtyTop, leftWidth, k);
				g.drawImage(backBuffer, dirtyLeftAlt - xWrap, dirtyTop, 0 );
			}
		}
		if(m > 0){
			if(rightWidth > 0){
				g.setClip(dirtyLeft, dirtyTopAlt, rightWidth, m);
				g.drawImage(backBuffer, dirtyLeft, dirtyTopAlt - (yAccumulator / 160), 0 );
			}
			if(leftWidth > 0){
				g.setClip(dirtyLeftAlt, dirtyTopAlt, leftWidth, m);
				g.drawImage(backBuffer, dirtyLeftAlt - xWrap, dirtyTopAlt - (yAccumulator / 160), 0 );
			}
		}
	}
}
