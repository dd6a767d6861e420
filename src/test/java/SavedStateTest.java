/*
 * Tests that the game keeps its state when the host pauses and resumes it, and when the player
 * exits and it starts again. The game starts once for the whole class, and each test first waits
 * up to 5 s for the main menu, so every test must leave the game there. The pause test drives the
 * MIDlet through MicroEmulator's MIDletAccess. The exit test writes game and MIDlet fields with
 * Phone.set, exits through the menu, starts again, and reads the fields back with Phone.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Exit, the saved state on the next start, pause and resume by the host. */
public class SavedStateTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.startToMainMenu("http://localhost:9/ihra");
	}

	@Before
	public void atMainMenu()
	{
		Phone.waitFor("Hauptmenü", 5000);
	}

	/**
	 * Pauses and resumes the MIDlet as the host would, leaving 300 ms after each call before the
	 * test goes on.
	 */
	static void pauseAndResume() throws Exception
	{
		MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
		host.pauseApp();
		Phone.sleep(300);
		host.startApp();
		Phone.sleep(300);
	}

	@Test
	public void pauseAndResumeComeBackToAWorkingScreen() throws Exception
	{
		pauseAndResume();
		Phone.choose(3);
		assertEquals("Einsehen", Phone.screen());
		Phone.key(Phone.SOFT_LEFT);

		Phone.choose(0);
		Phone.choose(0);
		// The welcome screen appears only on some starts, so the right soft key dismisses it only
		// when it shows.
		if ("Willkommen".equals(Phone.screen()))
			Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("race", 5000);
		// A pause in the middle of a race must drop back to the main menu with canvas.running
		// false, and the help menu must still open.
		pauseAndResume();
		Phone.waitFor("Hauptmenü", 5000);
		assertEquals(false, Phone.get(Phone.midlet, "canvas.running"));
		Phone.choose(4);
		assertEquals("Hilfe-Menü", Phone.screen());
		Phone.key(Phone.SOFT_LEFT);
	}

	@Test
	public void exitSavesTheStateAndTheNextStartBringsItBack() throws Exception
	{
		// The fields and values are paired by index; the loop after the restart compares each
		// pair, with the field name as the failure message.
		String[] fields = {"currentClassIndex", "chassisClassIndex", "engineClassIndex", "transClassIndex",
				"suspClassIndex", "tireClassIndex", "upgradePoints", "numWins", "numLosses", "numTies",
				"trackType", "difficultyLevel", "connectionMethod"};
		Object[] values = {2, 1, 2, 3, 1, 4, 4321, 3, 2, 1, 1, 0, 2};
		for (int i = 0; i < fields.length; i++)
			Phone.set(Phone.game, fields[i], values[i]);
		// currentScore is set and checked apart from the others because it takes a long (999L),
		// not an int.
		Phone.set(Phone.game, "currentScore", 999L);
		Phone.set(Phone.game, "playerName", "Anna");
		Phone.set(Phone.game, "computerName", "Robo");
		Phone.set(Phone.midlet, "phoneID", "5550009");

		Phone.choose(5);
		assertEquals("Herausnehmen", Phone.screen());
		assertTrue(Phone.text().endsWith("All rights reserved."));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForExit();

		// The restart uses the same URL as the first start, so these values can only come from the
		// state saved on exit.
		Phone.startToMainMenu("http://localhost:9/ihra");
		for (int i = 0; i < fields.length; i++)
			assertEquals(fields[i], values[i], Phone.get(Phone.game, fields[i]));
		assertEquals(999L, Phone.get(Phone.game, "currentScore"));
		assertEquals("Anna", Phone.get(Phone.game, "playerName"));
		assertEquals("Robo", Phone.get(Phone.game, "computerName"));
		assertEquals("5550009", Phone.get(Phone.midlet, "phoneID"));
	}
}
