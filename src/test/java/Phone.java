import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Fleep in MicroEmulator's headless host, in this JVM, and hands it keys and commands as the phone does. */
public class Phone
{
	/**
	 * Arrows and fire go in as negative key codes; digits, * and # go in as their character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static GameCanvas canvas;

	static GameCanvas start() throws Exception
	{
		// There is one phone per JVM; later calls return the same canvas, so test classes share
		// its state and stored records.
		if(canvas == null)
		{
			// The MIDlet loads through the tests' own class loader, so the GameCanvas statics the
			// tests touch are the game's.
			Headless.main(new String[] { "--usesystemclassloader", "Fleep" });
			waitFor(new Condition() { boolean holds() { return display() != null && display().getCurrent() instanceof GameCanvas; } });
			canvas = (GameCanvas) display().getCurrent();
			// Returning only after the assets have loaded lets callers read sprites and tiles at
			// once.
			waitFor(new Condition() { boolean holds() { return canvas.assetsLoaded; } });
		}
		return canvas;
	}

	static DisplayAccess display()
	{
		// Null until a MIDlet is running.
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds a key down for about one frame of the game loop, then lets it go. */
	static void tap(int key) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(200);
		display().keyReleased(key);
		Thread.sleep(200);
	}

	/** A soft key: the game's menus act on a command once their delay has run out. */
	static void command(Command c) throws Exception
	{
		Thread.sleep(800);
		display().commandAction(c, canvas);
		Thread.sleep(300);
	}

	/** The select key on a menu: the menu takes it once its delay has run out. */
	static void select() throws Exception
	{
		Thread.sleep(800);
		tap(FIRE);
	}

	/** From the title to the main menu. */
	static void toMenu() throws Exception
	{
		start();
		tap('5');
		waitFor(new Condition() { boolean holds() { return canvas.gameState == 2 && canvas.menu.screenId == 0; } });
	}

	/** Chooses a level in the level list and waits for it to be played. */
	static void play(final int level) throws Exception
	{
		toMenu();
		select();
		waitFor(new Condition() { boolean holds() { return canvas.menu.screenId == 5; } });
		while(canvas.menu.selected != level)
			tap(canvas.menu.selected < level ? DOWN : UP);
		select();
		waitFor(new Condition() { boolean holds() { return canvas.gameState == 1 && canvas.levelIndex == level; } });
		Thread.sleep(300);
	}

	/** Opens the in-game menu, which holds the game while a test sets a scene; back resumes it. */
	static void pause() throws Exception
	{
		command(GameCanvas.cmdExit);
		waitFor(new Condition() { boolean holds() { return canvas.gameState == 2 && canvas.menu.screenId == 4; } });
	}

	static void resume() throws Exception
	{
		command(GameCanvas.cmdMenu);
		waitFor(new Condition() { boolean holds() { return canvas.gameState == 1; } });
		Thread.sleep(300);
	}

	static int cursorCol()
	{
		// The whole sum is shifted, because + binds tighter than >>; cells are 16 pixels, so
		// cursorX 40 at scrollX 0 gives column 55 >> 4 = 3.
		return GameCanvas.cursorX + 15 + canvas.map.scrollX >> 4;
	}

	static int cursorRow()
	{
		return GameCanvas.cursorY + 8 + canvas.map.scrollY >> 4;
	}

	/** Moves the cursor with the arrow keys onto a cell of the map. */
	static void pointAt(int col, int row) throws Exception
	{
		// At most 20 presses, each held until the cursor reaches or passes the target; any
		// overshoot is undone on the next press.
		for(int tries = 0; tries < 20 && (cursorCol() != col || cursorRow() != row); tries++)
		{
			// Columns are matched first, then rows.
			final int key = cursorCol() < col ? RIGHT : cursorCol() > col ? LEFT : cursorRow() < row ? DOWN : UP;
			final int c = col, r = row;
			display().keyPressed(key);
			waitFor(new Condition() { boolean holds() {
				return key == RIGHT ? cursorCol() >= c : key == LEFT ? cursorCol() <= c : key == DOWN ? cursorRow() >= r : cursorRow() <= r; } });
			display().keyReleased(key);
			// The pause lets the cursor settle before it is read again.
			Thread.sleep(350);
		}
		if(cursorCol() != col || cursorRow() != row)
			throw new AssertionError("cursor not on " + col + "," + row);
	}

	/** Points at a cell and presses 5 there. */
	static void act(int col, int row) throws Exception
	{
		pointAt(col, row);
		tap('5');
	}

	static void waitForPlayerAt(final int col, final int row) throws Exception
	{
		waitFor(new Condition() { boolean holds() { return canvas.playerCellCol == col && canvas.playerCellRow == row && !canvas.moving; } });
	}

	static byte[] record(int id) throws Exception
	{
		// Opens the game's store without creating it; record 1 holds level statuses, record 2 the
		// settings.
		RecordStore rs = RecordStore.openRecordStore("Fleep", false);
		byte[] data = rs.getRecord(id);
		rs.closeRecordStore();
		return data;
	}

	abstract static class Condition
	{
		abstract boolean holds();
	}

	static void waitFor(Condition c) throws Exception
	{
		// Gives up after 40 seconds, polling every 10 ms, and reports where the game stood.
		long end = System.currentTimeMillis() + 40000;
		while(!c.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out in state " + canvas.gameState + ", screen " + canvas.menu.screenId + ", item " + canvas.menu.selected
					+ ", player at " + canvas.playerCellCol + "," + canvas.playerCellRow + " mode " + canvas.mode);
			Thread.sleep(10);
		}
	}
}
