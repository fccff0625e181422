/*
 * Drives the running game's menus through Phone's keys and commands and checks the labels,
 * selection, screens and saved records. Cases run in name order, each going on from the screen the
 * previous one left; a_ keeps the main MenuScreen in menu for the rest. labels[0] is a screen's
 * title, items start at labels[1], and selected counts items from 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The texts and menus, through the canvas and MenuScreen as the game joins them; the cases run in order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static GameCanvas canvas;
	static MenuScreen menu;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		canvas = Phone.start();
	}

	/**
	 * After the screen id matches, waits 300 ms more before the test goes on.
	 */
	static void waitForScreen(final int id) throws Exception
	{
		Phone.waitFor(new Phone.Condition() { boolean holds() { return menu.screenId == id; } });
		Thread.sleep(300);
	}

	/**
	 * Steps one tap at a time toward item, then selects; from 0 to item 3 takes three DOWN taps.
	 */
	static void choose(int item) throws Exception
	{
		while(menu.selected != item)
			Phone.tap(menu.selected < item ? Phone.DOWN : Phone.UP);
		Phone.select();
	}

	@Test
	public void a_keyOnTheTitleOpensTheMainMenu() throws Exception
	{
		assertEquals(0, canvas.gameState);
		Phone.toMenu();
		menu = canvas.menu;
		assertEquals(5, menu.itemCount);
		assertArrayEquals(new String[] { "Play", "Options", "Help", "About", "Exit" },
			new String[] { menu.labels[1], menu.labels[2], menu.labels[3], menu.labels[4], menu.labels[5] });
		assertEquals("Select", GameCanvas.cmdPlay.getLabel());
	}

	@Test
	public void b_upAndDownMoveTheSelectionWithinTheList() throws Exception
	{
		// UP on the first item keeps 0, and five DOWN taps from 1 stop at 4: the list does not
		// wrap.
		Phone.tap(Phone.UP);
		assertEquals(0, menu.selected);
		Phone.tap(Phone.DOWN);
		// The keys 8 and 2 move down and up like the arrows.
		Phone.tap('8');
		assertEquals(2, menu.selected);
		Phone.tap('2');
		assertEquals(1, menu.selected);
		for(int i = 0; i < 5; i++)
			Phone.tap(Phone.DOWN);
		assertEquals(4, menu.selected);
	}

	@Test
	public void c_selectOpensEachScreenAndBackLeavesIt() throws Exception
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		String[] titles = { null, "Options", "Help", "About" };
		for(int screen = 1; screen <= 3; screen++)
		{
			choose(screen);
			waitForScreen(screen);
			assertEquals(titles[screen], menu.labels[0]);
			if(screen > 1)
			{
				// a long text, wrapped by the code into lines that fit the screen
				assertEquals(2, MenuScreen.menuType);
				assertTrue(menu.itemCount > 3);
				for(int i = 1; i <= menu.itemCount; i++)
					assertTrue(menu.labels[i], font.stringWidth(menu.labels[i]) <= 128);
			}
			// Back returns to the main menu with item 0 selected.
			Phone.command(GameCanvas.cmdMenu);
			waitForScreen(0);
			assertEquals(0, menu.selected);
		}
		// Play opens the level list, screen 5, with 50 items.
		choose(0);
		waitForScreen(5);
		assertEquals(50, menu.itemCount);
		Phone.command(GameCanvas.cmdMenu);
		waitForScreen(0);
	}

	@Test
	public void d_optionsTurnSoundAndHintsOnAndOffAndAreSavedWhenLeft() throws Exception
	{
		choose(1);
		waitForScreen(1);
		assertEquals("Sound: on", menu.labels[1]);
		assertEquals("Hints: on", menu.labels[2]);
		Phone.select();
		assertFalse(GameCanvas.settings[0]);
		assertEquals("Sound: off", menu.labels[1]);
		choose(1);
		assertFalse(GameCanvas.settings[1]);
		assertEquals("Hints: off", menu.labels[2]);
		// Record 2 still holds the old {1, 1}; the settings are written only when the options
		// screen is left.
		assertArrayEquals(new byte[] { 1, 1 }, Phone.record(2));
		Phone.command(GameCanvas.cmdMenu);
		waitForScreen(0);
		Thread.sleep(300);
		assertArrayEquals(new byte[] { 0, 0 }, Phone.record(2));

		choose(1);
		waitForScreen(1);
		assertEquals("Sound: off", menu.labels[1]);
		// Sound goes back on while Hints stays off, so the record becomes {1, 0}.
		choose(0);
		Phone.command(GameCanvas.cmdMenu);
		waitForScreen(0);
		Thread.sleep(300);
		assertArrayEquals(new byte[] { 1, 0 }, Phone.record(2));
	}

	@Test
	public void e_resetProgressLeavesOnlyTheFirstLevelsOpen() throws Exception
	{
		for(int i = 0; i < 10; i++)
			canvas.levelStatus[i] = 2;
		choose(1);
		waitForScreen(1);
		// Item 2 of the options resets progress: the first four levels open (1), the rest locked
		// (0); record 1 gets this when the options are left.
		choose(2);
		Thread.sleep(300);
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOf(canvas.levelStatus, 10));
		Phone.command(GameCanvas.cmdMenu);
		waitForScreen(0);
		Thread.sleep(300);
		assertEquals(1, Phone.record(1)[0]);
		assertEquals(0, Phone.record(1)[4]);
	}

	@Test
	public void f_aLockedLevelDoesNothingAndAnOpenOneStarts() throws Exception
	{
		choose(0);
		waitForScreen(5);
		// After the reset, item 4 is locked, so selecting it keeps the level list showing.
		choose(4);
		Thread.sleep(500);
		assertEquals(2, canvas.gameState);
		assertEquals(5, menu.screenId);
		choose(3);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.gameState == 1; } });
		assertEquals(3, canvas.levelIndex);
	}

	@Test
	public void g_theMenuCommandInPlayOpensTheInGameMenuWhoseBackResumesAndRestartReloads() throws Exception
	{
		Phone.pause();
		// Restart level, then the five items of the main menu
		assertEquals(6, menu.itemCount);
		assertEquals("Restart level", menu.labels[1]);
		// Cell 17 (column 1, row 1) is changed while held to tell whether leaving the menu reloads
		// the level; Restart level must clear it.
		GameCanvas.cells[17] = 31;
		Phone.resume();
		assertEquals(31, GameCanvas.cells[17]);

		Phone.pause();
		choose(0);
		Phone.waitFor(new Phone.Condition() { boolean holds() { return canvas.gameState == 1; } });
		assertEquals(0, GameCanvas.cells[17]);
		assertEquals(3, canvas.levelIndex);
	}
}
