import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the levels through the running game: keys and commands into GameCanvas as the phone gives them.
 * A scene is set while the in-game menu holds the game: a level is loaded and objects and tools are laid on it.
 * In levels 1, 2 and 4 Fleep starts at column 2, row 2; level 1 has a wall in column 7, rows 3 to 6, level 2 a trap floor
 * from column 5, row 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		canvas = Phone.start();
		// Every case starts from play, so it can pause from there.
		Phone.play(0);
	}

	static int cell(int col, int row)
	{
		// Rows are 16 cells wide and 160 cells make 10 rows; column 3, row 4 is cell 67.
		return col + row * 16;
	}

	/** Loads a level with only the objects given ({col, row, kind}) and the tools given (9 of each) on the toolbar, and plays on. */
	static void scene(int level, int[][] objects, int... tools) throws Exception
	{
		lay(level, objects, tools);
		Phone.resume();
	}

	/** The same, but the game stays held in its menu. */
	static void lay(int level, int[][] objects, int... tools) throws Exception
	{
		Phone.pause();
		canvas.levelIndex = level;
		canvas.loadLevel();
		// Every object loadLevel placed is cleared, so only the given ones stand.
		for(int i = 0; i < 160; i++)
			GameCanvas.cells[i] = 0;
		for(int i = 0; i < objects.length; i++)
			GameCanvas.cells[cell(objects[i][0], objects[i][1])] = (byte) objects[i][2];
		// Tools fill slots from 0 onward; later slots keep whatever loadLevel put there.
		for(int i = 0; i < tools.length; i++)
		{
			canvas.toolKinds[i] = (byte) tools[i];
			canvas.toolCounts[i] = 9;
		}
		// Beams and powered cells are worked out again for the new objects, and cellPower is read
		// straight after lay.
		canvas.computeFlow();
	}

	/** Uses the tool in a toolbar slot on a cell. */
	static void use(int slot, int col, int row) throws Exception
	{
		Phone.pointAt(col, row);
		// The slot is set directly instead of being picked with keys.
		canvas.selectedTool = slot;
		Phone.tap('5');
		Thread.sleep(200);
	}

	/** Uses each tool {slot, col, row} in turn, and gives back what then stands on those cells. */
	static byte[] useAll(int[][] uses) throws Exception
	{
		byte[] kinds = new byte[uses.length];
		for(int i = 0; i < uses.length; i++)
			use(uses[i][0], uses[i][1], uses[i][2]);
		// Cells are read only after every use, so a later use can change an earlier cell.
		for(int i = 0; i < uses.length; i++)
			kinds[i] = GameCanvas.cells[cell(uses[i][1], uses[i][2])];
		return kinds;
	}

	/** * or #, once the delay after the last one has run out. */
	static void pick(char key) throws Exception
	{
		// The pause covers the delay between two picks.
		Thread.sleep(600);
		Phone.tap(key);
	}

	static void waitForCell(final int col, final int row, final int kind) throws Exception
	{
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.cells[cell(col, row)] == kind; } });
	}

	static void waitForMode(final int mode) throws Exception
	{
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.mode == mode; } });
	}

	@Test
	public void a_everyLevelLoadsWithAStartAndAWayToItsExitOrDiamond() throws Exception
	{
		Phone.pause();
		for(int level = 0; level < 50; level++)
		{
			canvas.levelIndex = level;
			canvas.loadLevel();
			int start = cell(canvas.playerCellCol, canvas.playerCellRow);
			// The start cell needs a floor value below 45, the trap floor, and no object on it.
			assertTrue("level " + (level + 1), GameCanvas.floorMap[start] < 45 && GameCanvas.cells[start] == 0);
			// The goal is the last cell holding exit floor 46 or object 13, the diamond.
			int goal = -1;
			for(int i = 0; i < 160; i++)
				if(GameCanvas.floorMap[i] == 46 || GameCanvas.cells[i] == 13)
					goal = i;
			assertTrue("level " + (level + 1), goal >= 0);
			canvas.computeDistances(goal & 15, goal >> 4);
			assertTrue("level " + (level + 1), canvas.pathFound);
		}
		// Level 0 is loaded again for the cases that follow.
		canvas.levelIndex = 0;
		canvas.loadLevel();
		Phone.resume();
	}

	@Test
	public void b_selectOnAFloorCellWalksThePlayerThereRoundTheWall() throws Exception
	{
		scene(0, new int[0][]);
		Phone.act(9, 4);
		final boolean[] seen = new boolean[2];
		Phone.waitFor(new Phone.Condition() { boolean holds() {
			// A target with floor above 46, the exit, must never come up, and column 7 must be
			// crossed only outside rows 3 to 6.
			seen[0] |= GameCanvas.floorMap[cell(canvas.targetCol, canvas.targetRow)] > 46;
			seen[1] |= canvas.targetCol == 7 && (canvas.targetRow < 3 || canvas.targetRow > 6);
			return canvas.playerCellCol == 9 && canvas.playerCellRow == 4 && !canvas.moving; } });
		assertFalse(seen[0]);
		assertTrue(seen[1]);
	}

	@Test
	public void c_walkingOntoAToolPutsItOnTheToolbarAndStarHashOrTheToolbarPickIt() throws Exception
	{
		// A tool lying on the map is 14 plus its kind.
		scene(0, new int[][] { { 3, 2, 14 + 1 }, { 4, 2, 14 + 2 } });
		Phone.act(3, 2);
		// the first tool of a type shows its hint while hints are on
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.gameState == 2 && canvas.menu.screenId == 6; } });
		assertEquals(1, canvas.toolKinds[0]);
		assertEquals(1, canvas.toolCounts[0]);
		assertEquals(0, GameCanvas.cells[cell(3, 2)]);
		Phone.resume();
		Phone.act(4, 2);
		Phone.waitForPlayerAt(4, 2);
		Thread.sleep(500);
		assertEquals(1, canvas.gameState);
		assertEquals(2, canvas.toolKinds[1]);

		// '#' steps forward and wraps from slot 2 to 0; '*' steps back from 0 to 2.
		pick('#');
		assertEquals(1, canvas.selectedTool);
		pick('#');
		assertEquals(2, canvas.selectedTool);
		pick('#');
		assertEquals(0, canvas.selectedTool);
		pick('*');
		assertEquals(2, canvas.selectedTool);

		// the toolbar: the cursor below the map, on the first slot
		Phone.display().keyPressed(Phone.DOWN);
		// DOWN is held until the cursor is below the map and the view has scrolled, then LEFT
		// until it reaches the left edge.
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.cursorY > 106 && canvas.map.scrollY >= 48; } });
		Phone.display().keyReleased(Phone.DOWN);
		Phone.display().keyPressed(Phone.LEFT);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.cursorX < 9 && canvas.map.scrollX <= -8; } });
		Phone.display().keyReleased(Phone.LEFT);
		Thread.sleep(300);
		// Toolbar slots are 16 pixels wide; (cursorX + 7) >> 4 is the slot under the cursor.
		while((GameCanvas.cursorX + 7 >> 4) != 1)
			Phone.tap(Phone.RIGHT);
		Phone.tap('5');
		assertEquals(1, canvas.selectedTool);
	}

	@Test
	public void d_eachToolDoesWhatItSaysOnItsCell() throws Exception
	{
		// Tools 1 to 5, 8, 9 and 10 fill slots 0 to 7.
		scene(0, new int[][] { { 4, 1, 1 }, { 5, 1, 9 }, { 6, 8, 7 } }, 1, 2, 3, 4, 5, 8, 9, 10);
		// turn one way and the other: a mirror, an air blower, a laser gun
		use(1, 4, 1);
		// Slot 1 turns an object one way and slot 2 the other: mirror 1 becomes 2 and then 1
		// again.
		assertEquals(2, GameCanvas.cells[cell(4, 1)]);
		use(2, 4, 1);
		assertEquals(1, GameCanvas.cells[cell(4, 1)]);
		use(1, 5, 1);
		// Air blower 9 turned once becomes 12.
		assertEquals(12, GameCanvas.cells[cell(5, 1)]);
		use(1, 6, 8);
		assertEquals(8, GameCanvas.cells[cell(6, 8)]);
		// Turning laser gun 7 to 8 powers cell (3, 8) with 2; turning it back leaves that cell
		// unpowered.
		assertEquals(2, GameCanvas.cellPower[cell(3, 8)]);
		use(2, 6, 8);
		assertEquals(7, GameCanvas.cells[cell(6, 8)]);
		assertEquals(0, GameCanvas.cellPower[cell(3, 8)]);
		// put down a mirror of each kind, a bomb and laser guns, not on a taken cell nor on Fleep
		assertArrayEquals(new byte[] { 1, 2, 4, 5, 6, 1, 0 },
			useAll(new int[][] { { 3, 3, 4 }, { 4, 4, 4 }, { 5, 5, 4 }, { 6, 6, 5 }, { 7, 1, 1 }, { 5, 4, 1 }, { 8, 2, 2 } }));
		// a tool is used up only where it acts
		assertEquals(6, canvas.toolCounts[0]);
		// Slot 4 acted once, 9 down to 8.
		assertEquals(8, canvas.toolCounts[4]);

		// Slots 0 to 4 place tools 11 to 15, slot 5 is fire, slot 6 water and slot 7 blast.
		scene(0, new int[][] { { 4, 4, 4 }, { 5, 4, 4 }, { 3, 5, 1 }, { 5, 6, 5 } }, 11, 12, 13, 14, 15, 6, 7, 16);
		// put down the last laser gun and the air blowers
		assertArrayEquals(new byte[] { 8, 9, 10, 11, 12 }, useAll(new int[][] { { 1, 6, 1 }, { 2, 3, 6 }, { 3, 4, 6 }, { 4, 3, 7 }, { 5, 4, 7 } }));
		// fire lights a bomb and water puts it out
		use(6, 4, 4);
		// A lit bomb is 32 or more and counts upward; water returns it to 4.
		assertTrue(GameCanvas.cells[cell(4, 4)] >= 32);
		use(7, 4, 4);
		assertEquals(4, GameCanvas.cells[cell(4, 4)]);
		// blast destroys a mirror and a laser gun, and sets a bomb off
		use(8, 3, 5);
		// A destroyed object leaves 31, and a bomb set off ends as 0.
		waitForCell(3, 5, 31);
		use(8, 5, 6);
		waitForCell(5, 6, 31);
		use(8, 5, 4);
		waitForCell(5, 4, 0);
		// water wets Fleep, fire on a wet Fleep only dries him, on a dry one it burns him
		use(7, 2, 2);
		assertTrue(canvas.carrying);
		use(6, 2, 2);
		assertFalse(canvas.carrying);
		assertEquals(0, canvas.mode);
		use(6, 2, 2);
		assertEquals(1, canvas.mode);
	}

	@Test
	public void e_aLaserBeamTurnsOnAMirrorLightsABombAndBurnsThePlayerUnlessHeIsWet() throws Exception
	{
		// A gun at (4, 1) powers column 4 with 1; the mirror at (4, 6) sends power 2 to the right
		// and none below it.
		lay(0, new int[][] { { 4, 1, 7 }, { 4, 6, 1 }, { 6, 6, 4 } });
		assertEquals(1, GameCanvas.cellPower[cell(4, 3)]);
		assertEquals(2, GameCanvas.cellPower[cell(5, 6)]);
		assertEquals(0, GameCanvas.cellPower[cell(4, 7)]);
		// The bomb in the beam is lit by computeFlow while the game is still held, and explodes
		// once play resumes.
		assertEquals(32, GameCanvas.cells[cell(6, 6)]);
		Phone.resume();
		waitForCell(6, 6, 0);

		// the beam down column 4 bars the way: a wet Fleep passes it once, dry, a dry one is burnt
		scene(0, new int[][] { { 4, 1, 7 } }, 7);
		// Water from slot 1 wets Fleep.
		use(1, 2, 2);
		assertTrue(canvas.carrying);
		Phone.act(6, 2);
		Phone.waitForPlayerAt(6, 2);
		assertEquals(0, canvas.mode);
		assertFalse(canvas.carrying);
		Phone.act(2, 2);
		waitForMode(1);
		assertEquals(4, canvas.playerCellCol);
	}

	@Test
	public void f_aBombExplodesAfterItsCountAndDestroysItsNeighbours() throws Exception
	{
		// One lit bomb sets off the next; (3, 4) lies two cells away and Fleep is farther off, so
		// both come through.
		scene(0, new int[][] { { 5, 4, 4 }, { 6, 4, 1 }, { 5, 5, 4 }, { 5, 6, 2 }, { 3, 4, 1 } }, 6);
		use(1, 5, 4);
		final int lit = GameCanvas.cells[cell(5, 4)];
		// The lit value must rise before the bomb goes.
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.cells[cell(5, 4)] > lit; } });
		waitForCell(5, 4, 0);
		waitForCell(6, 4, 31);
		// the bomb beside it goes off in turn, and takes its own neighbours
		waitForCell(5, 5, 0);
		waitForCell(5, 6, 31);
		assertEquals(1, GameCanvas.cells[cell(3, 4)]);
		assertEquals(0, canvas.mode);
	}

	@Test
	public void g_theHotPlaceLiftsThePlayerAirPushesHimAndBlastLandsHim() throws Exception
	{
		// Air blower 10 at (1, 2) pushes east: Fleep is lifted at (3, 2), drifts to (4, 2) and
		// stays up.
		scene(0, new int[][] { { 3, 2, 3 }, { 1, 2, 10 } }, 16);
		Phone.act(3, 2);
		waitForMode(4);
		assertEquals(3, canvas.playerCellCol);
		Phone.waitForPlayerAt(4, 2);
		Thread.sleep(1000);
		assertEquals(4, canvas.playerCellCol);
		assertEquals(4, canvas.mode);
		// Blast on Fleep's cell sets mode 5, then he lands in mode 0 on the same cell.
		use(1, 4, 2);
		waitForMode(5);
		waitForMode(0);
		assertEquals(4, canvas.playerCellCol);
		assertEquals(2, canvas.playerCellRow);
	}

	@Test
	public void h_theTrapFloorCatchesThePlayerAndBlastFreesHim() throws Exception
	{
		scene(1, new int[0][], 16);
		Phone.act(5, 2);
		// Mode 2 is caught; an order to walk away leaves him where he is.
		waitForMode(2);
		assertEquals(5, canvas.playerCellCol);
		Thread.sleep(1000);
		Phone.act(3, 2);
		Thread.sleep(1000);
		assertEquals(5, canvas.playerCellCol);
		use(1, 5, 2);
		waitForMode(0);
	}

	@Test
	public void i_theExitOrTheDiamondFinishesTheLevelAndOpensTheNext() throws Exception
	{
		scene(0, new int[0][]);
		// Cell (3, 2) is made an exit so one step finishes level 0, which becomes done (2) in
		// memory and in record 1.
		GameCanvas.floorMap[cell(3, 2)] = 46;
		Phone.act(3, 2);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.levelIndex == 1; } });
		assertEquals(2, canvas.levelStatus[0]);
		assertEquals(2, Phone.record(1)[0]);
		// the next level is loaded: level 2 has a trap floor
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.floorMap[cell(5, 2)] == 45; } });

		// Diamond, object 13.
		scene(3, new int[][] { { 3, 2, 13 } });
		Phone.act(3, 2);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.levelIndex == 4; } });
		assertEquals(2, canvas.levelStatus[3]);
		// the level list opens the four levels after those done
		Phone.pause();
		while(canvas.menu.selected != 1)
			Phone.tap(Phone.DOWN);
		Phone.select();
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.menu.screenId == 5; } });
		assertArrayEquals(new byte[] { 2, 1, 1, 2, 1, 1, 0 }, java.util.Arrays.copyOf(canvas.levelStatus, 7));
		Phone.command(GameCanvas.cmdMenu);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.menu.screenId == 4; } });
		Phone.resume();
	}

	@Test
	public void j_afterTheLastLevelTheEndScreenShows() throws Exception
	{
		scene(49, new int[0][]);
		// A floor neighbour, left or right of the start, is made the exit.
		int col = GameCanvas.floorMap[cell(canvas.playerCellCol + 1, canvas.playerCellRow)] < 45 ? canvas.playerCellCol + 1 : canvas.playerCellCol - 1;
		GameCanvas.floorMap[cell(col, canvas.playerCellRow)] = 46;
		Phone.act(col, canvas.playerCellRow);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.gameState == 2 && canvas.menu.screenId == 14; } });
		assertEquals(2, canvas.levelStatus[49]);
		assertEquals("Well done", canvas.menu.labels[0]);
		// The displayable's command list is read through reflection; setAccessible lets the call
		// through whatever access it is declared with.
		java.lang.reflect.Method getCommands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		java.util.Vector offered = (java.util.Vector) getCommands.invoke(canvas);
		assertFalse("the in-game Menu command stays on the end screen", offered.contains(GameCanvas.cmdExit));
		assertTrue(offered.contains(GameCanvas.cmdMenu));
	}
}
