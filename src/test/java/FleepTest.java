import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet's life on the phone: it starts the canvas and its game thread, and Exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleepTest
{
	@Test
	public void a_startingFleepShowsTheCanvasAndRunsItsGameThread() throws Exception
	{
		GameCanvas canvas = Phone.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Fleep);
		assertTrue(canvas.running);
		// the game thread has loaded the assets while the title showed the loading bar
		assertTrue(canvas.loadProgress > 100);
		assertEquals(0, canvas.gameState);
	}

	/**
	 * Phone.canvas is set only by Phone.start, so this case depends on the one before it.
	 */
	@Test
	public void b_exitInTheMainMenuEndsTheMidlet() throws Exception
	{
		GameCanvas canvas = Phone.canvas;
		Phone.toMenu();
		// Four steps down from Play reach Exit; labels[0] is the title, so item i is labels[i +
		// 1].
		for(int i = 0; i < 4; i++)
			Phone.tap(Phone.DOWN);
		assertEquals("Exit", canvas.menu.labels[canvas.menu.selected + 1]);
		Phone.select();
		Phone.waitFor(new Phone.Condition() { boolean holds() { return GameCanvas.finished; } });
		assertFalse(canvas.running);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Fleep);
	}
}
