/*
 * Drives whole races against the computer through the emulated phone, from the main menu to the
 * results screen, and checks the banked points, a jump start, a wall crash and abandoning a race.
 * Every step reads or writes game state through Phone's reflection helpers on the shared canvas
 * field, which startGame fills once per class after the main menu appears. The static helpers
 * toRace, burnoutAndStage and raceToTheFinish run in that order, and MultiplayerTest sets canvas
 * itself before reusing raceToTheFinish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Racing the computer from the main menu to the results screen. */
public class ComputerRaceTest
{
	/**
	 * The game's canvas, read from the MIDlet in startGame; MultiplayerTest assigns it too before
	 * calling raceToTheFinish.
	 */
	static Object canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.startToMainMenu("http://localhost:9/ihra");
		canvas = Phone.get(Phone.midlet, "canvas");
	}

	/** Rennen, Gegner: Computer, past the one-time intro, to the race screen. */
	static void toRace()
	{
		// The first choice is taken as the race entry and the first opponent choice as the
		// computer, which the title check between them confirms.
		Phone.waitFor("Hauptmenü", 5000);
		Phone.choose(0);
		assertEquals("Gegner", Phone.screen());
		Phone.choose(0);
		// When the intro is shown it must be dismissed, or the wait for the race screen would time
		// out.
		if ("Willkommen".equals(Phone.screen()))
			Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("race", 5000);
	}

	/** Holds UP for the burnout and waits until the car is staged. */
	static void burnoutAndStage()
	{
		Phone.press(Phone.action(Canvas.UP));
		Phone.sleep(1500);
		Phone.release(Phone.action(Canvas.UP));
		// Polls raceState until it equals the Integer 3, for up to ten seconds after the burnout.
		Phone.waitUntil(() -> Phone.get(canvas, "raceState").equals(3), 10000);
	}

	/** Launches at the green light, keeps the car in its lane, shifts twice and throws the chute. */
	static void raceToTheFinish()
	{
		burnoutAndStage();
		// UP is pressed only once raceStarted is true, since an earlier press is the jump start
		// that jumpStartDisqualifiesAndBanksNothing provokes.
		Phone.waitUntil(() -> (Boolean) Phone.get(canvas, "raceCar.raceStarted"), 5000);
		Phone.key(Phone.action(Canvas.UP));
		long launch = System.currentTimeMillis();
		int shifts = 0;
		while (!(Boolean) Phone.get(canvas, "raceCar.raceOver"))
		{
			// Milliseconds since launch drive both the shift schedule and the 40 second limit.
			long driving = System.currentTimeMillis() - launch;
			assertTrue("no finish", driving < 40000);
			// Shifts once driving passes 2500 and again past 5000 (2500 × 2); with shifts at 2 no
			// more FIRE presses follow, so the car ends in gear 2.
			if (shifts < 2 && driving > 2500 * (shifts + 1))
			{
				Phone.key(Phone.action(Canvas.FIRE));
				shifts++;
			}
			// Offset from (176 - 40) / 2 = 68: a sprite x of 80 gives drift 12 and a LEFT press,
			// while any x from 60 to 76 needs no steering.
			int drift = (Integer) Phone.get(canvas, "raceCarSprite.x") - (176 - 40) / 2;
			if (Math.abs(drift) > 8)
				Phone.key(Phone.action(drift > 0 ? Canvas.LEFT : Canvas.RIGHT));
			Phone.sleep(50);
		}
		// The two shifts must have left the car in gear 2; the field is a short, hence the cast on
		// the expected value.
		assertEquals((short) 2, Phone.get(canvas, "raceCar.currentgear"));
		// FIRE after the finish must throw the chute, shown by a positive chuteState.
		Phone.key(Phone.action(Canvas.FIRE));
		assertTrue((Integer) Phone.get(canvas, "raceCar.chuteState") > 0);
	}

	static String[] results(String which)
	{
		Phone.waitFor("results", 40000);
		return (String[]) Phone.get(canvas, which);
	}

	@Test
	public void raceWithLaunchShiftsAndChuteEndsOnResultsAndBanksThePoints()
	{
		int bank = (Integer) Phone.get(Phone.midlet, "gameData.upgradePoints");
		toRace();
		raceToTheFinish();

		// Both display arrays hold the name at index 0 and the time string at index 1.
		String[] mine = results("myDisplayStats"), computer = (String[]) Phone.get(canvas, "yourDisplayStats");
		assertEquals("YOU", mine[0]);
		assertEquals("SPEEDY", computer[0]);
		// Each time string is parsed as seconds and must lie strictly between 5 and 30.
		assertTrue(mine[1], Double.parseDouble(mine[1]) > 5 && Double.parseDouble(mine[1]) < 30);
		assertTrue(computer[1], Double.parseDouble(computer[1]) > 5 && Double.parseDouble(computer[1]) < 30);
		int result = (Integer) Phone.get(canvas, "result");
		// Indexed by result, which RulesTest's cases show as 0 for a win, 1 for a loss and 2 for a
		// tie; a tie with a bank of 100 expects 103.
		int[] points = {5, 1, 3};
		assertEquals(bank + points[result], Phone.get(Phone.midlet, "gameData.upgradePoints"));
		// A score of 10000000 reaches the champion threshold that RulesTest checks, so leaving the
		// results shows the champion screen and sets isChamp.
		Phone.set(Phone.game, "currentScore", 10000000L);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("IHRA Meister", Phone.screen());
		assertEquals(true, Phone.get(Phone.midlet, "gameData.isChamp"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("Hauptmenü", 5000);
	}

	@Test
	public void jumpStartDisqualifiesAndBanksNothing()
	{
		int bank = (Integer) Phone.get(Phone.midlet, "gameData.upgradePoints");
		toRace();
		burnoutAndStage();
		Phone.key(Phone.action(Canvas.UP));
		// UP right after staging, without waiting for raceStarted, must set racingFlags[0], the
		// flag handleDisqualify sets in RulesTest.
		assertEquals(true, Phone.get(canvas, "raceCar.racingFlags") instanceof boolean[]
				&& ((boolean[]) Phone.get(canvas, "raceCar.racingFlags"))[0]);
		assertEquals("DQ", results("myDisplayStats")[1]);
		// The disqualified player loses (result 1), yet the bank stays where it was, although a
		// normal loss banks 1.
		assertEquals(1, Phone.get(canvas, "result"));
		assertEquals(bank, Phone.get(Phone.midlet, "gameData.upgradePoints"));
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void steeringIntoTheLeftWallCrashes()
	{
		toRace();
		burnoutAndStage();
		Phone.waitUntil(() -> (Boolean) Phone.get(canvas, "raceCar.raceStarted"), 5000);
		Phone.key(Phone.action(Canvas.UP));
		Phone.sleep(1500);
		// LEFT stays held until racingFlags[1], the crash flag, turns true, for up to 20 seconds.
		Phone.press(Phone.action(Canvas.LEFT));
		Phone.waitUntil(() -> ((boolean[]) Phone.get(canvas, "raceCar.racingFlags"))[1], 20000);
		Phone.release(Phone.action(Canvas.LEFT));
		assertEquals("Crash", results("myDisplayStats")[1]);
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void softKeyDuringTheRaceAbandonsItToTheMainMenu()
	{
		toRace();
		// The left soft key on the race screen leads back to the main menu, and running must read
		// false afterwards.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("Hauptmenü", 5000);
		assertEquals(false, Phone.get(canvas, "running"));
	}
}
