/*
 * Checks the game's rules by reflection on objects of the running game instead of through its
 * screens: the computer car's race stats, disqualification and crash physics, how results are
 * decided, race points, shop costs, car images and sprites, and fixed point helpers. startGame
 * brings the game to the main menu once, and classicQuarterMile zeroes the class, part, track,
 * opponent, tally, bank and score fields before each test, so expected values rest only on what
 * each test sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the races and the shop rest on: physics and stat splits, results, points, costs, fixed point. */
public class RulesTest
{

	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.startToMainMenu("http://localhost:9/ihra");
	}

	@Before
	public void classicQuarterMile()
	{
		for (String f : new String[] {"currentClassIndex", "chassisClassIndex", "engineClassIndex", "transClassIndex",
				"suspClassIndex", "tireClassIndex", "trackType", "opponentType", "numWins", "numLosses", "numTies", "upgradePoints"})
			Phone.set(Phone.game, f, 0);
		Phone.set(Phone.game, "currentScore", 0L);
	}

	static Object computerRace() throws Exception
	{
		// Builds a new RaceCar around GameData through its first declared constructor, loads the
		// computer's car values and runs the whole computer race, returning the finished car.
		Object car = Phone.gameClass("RaceCar").getDeclaredConstructors()[0].newInstance(Phone.game);
		Phone.call(Phone.game, "setAICarValues");
		Phone.call(car, "runAIOpponentRace");
		return car;
	}

	@Test
	public void computerRaceSplitsItsStatsInOrderAndFinishesAtTheTrackLength() throws Exception
	{
		Object car = computerRace();
		long[] s = (long[]) Phone.get(car, "racingStats");
		// Even indexes must rise through 0, 2, 4, 6 and 10 and odd ones through 1, 3, 5, 7 and 11;
		// s[10] must lie between 8 and 25 units in millionths.
		assertTrue(0 < s[0] && s[0] < s[2] && s[2] < s[4] && s[4] < s[6] && s[6] < s[10]);
		assertTrue(0 < s[1] && s[1] < s[3] && s[3] < s[5] && s[5] < s[7] && s[7] < s[11]);
		assertTrue(s[10] > 8000000 && s[10] < 25000000);
		// state[0] must end above 402336000, which is 402.336 in millionths.
		assertTrue(((long[]) Phone.get(car, "state"))[0] > 402336000L);
		// finishTime must equal s[10] + s[12] to within 200000.
		assertEquals(s[10] + s[12], (long) (Long) Phone.get(car, "finishTime"), 200000);

		// With trackType 1, index 4 is filled while indexes 6 and 10 stay 0.
		Phone.set(Phone.game, "trackType", 1);
		long[] eighth = (long[]) Phone.get(computerRace(), "racingStats");
		assertTrue(eighth[4] > 0);
		assertEquals(0L, eighth[6]);
		assertEquals(0L, eighth[10]);

		Phone.set(Phone.game, "trackType", 0);
		// Class 5 must post a lower s[10] than class 0 on the same track.
		Phone.set(Phone.game, "currentClassIndex", 5);
		long topFuel = ((long[]) Phone.get(computerRace(), "racingStats"))[10];
		assertTrue(topFuel + " vs " + s[10], topFuel < s[10]);
	}

	@Test
	public void disqualifiedOrCrashedCarLosesItsDrive() throws Exception
	{
		// Loads the player's car values before the RaceCar is built, unlike computerRace, which
		// loads the computer's.
		Phone.call(Phone.game, "setCurrentCarValues");
		Object car = Phone.gameClass("RaceCar").getDeclaredConstructors()[0].newInstance(Phone.game);
		Phone.call(car, "reset");
		// Forty steps of 75000 each, 3000000 in all, build up speed first.
		for (int i = 0; i < 40; i++)
			Phone.call(car, "integrate", 75000L);
		long speed = (Long) Phone.call(car, "getSpeedMPH");
		// After handleDisqualify one more step must lower the speed, and racingFlags[0] must be
		// set with steering off.
		Phone.call(car, "handleDisqualify");
		Phone.call(car, "integrate", 75000L);
		assertTrue((Long) Phone.call(car, "getSpeedMPH") < speed);
		assertTrue(((boolean[]) Phone.get(car, "racingFlags"))[0]);
		assertFalse((Boolean) Phone.get(car, "canSteer"));

		Phone.call(car, "reset");
		// Steering of 50000 during the forty steps; after handleCrash one step must raise Crr at
		// least twentyfold, zero state[3] and set racingFlags[1].
		Phone.set(car, "thetaSteer", 50000L);
		for (int i = 0; i < 40; i++)
			Phone.call(car, "integrate", 75000L);
		long crr = (Long) Phone.get(car, "Crr");
		Phone.call(car, "handleCrash");
		Phone.call(car, "integrate", 75000L);
		assertTrue((Long) Phone.get(car, "Crr") >= 20 * crr);
		assertEquals(0L, ((long[]) Phone.get(car, "state"))[3]);
		assertTrue(((boolean[]) Phone.get(car, "racingFlags"))[1]);
	}

	@Test
	public void resultsDecideByDisqualificationThenCrashThenTime()
	{
		Object canvas = Phone.get(Phone.midlet, "canvas");
		// Thirteen stats each, with only index 10 set: 11 units for fast and 12 for slow.
		long[] fast = new long[13], slow = new long[13];
		fast[10] = 11000000;
		slow[10] = 12000000;
		boolean[] ok = {false, false}, dq = {true, false}, crash = {false, true};
		// Rows of my stats, your stats, my flags, your flags and the expected result, 0 when the
		// first car wins, 1 when it loses, 2 for a tie; a lone DQ or lone crash loses whatever the
		// times, a double DQ or double crash ties, and crash against DQ goes to the crashed car.
		Object[][] cases = {
			{fast, slow, ok, ok, 0}, {slow, fast, ok, ok, 1}, {fast, fast, ok, ok, 2},
			{fast, slow, dq, ok, 1}, {slow, fast, ok, dq, 0}, {fast, slow, dq, dq, 2},
			{fast, slow, crash, ok, 1}, {slow, fast, ok, crash, 0}, {fast, slow, crash, crash, 2}, {fast, slow, crash, dq, 0},
		};
		for (Object[] c : cases)
		{
			Phone.call(canvas, "setResults", "A", "B", c[0], c[1], c[2], c[3]);
			assertEquals(c[4], Phone.get(canvas, "result"));
		}
		// After the last row the first car's time reads Crash and the second's index 11 reads DQ.
		assertEquals("Crash", ((String[]) Phone.get(canvas, "myDisplayStats"))[1]);
		assertEquals("DQ", ((String[]) Phone.get(canvas, "yourDisplayStats"))[11]);

		// With trackType 1, index 4 decides: fast holds 7 units and slow 6, so the first car loses
		// despite its lower index 10, and its time shows as 7.000.
		Phone.set(Phone.game, "trackType", 1);
		fast[4] = 7000000;
		slow[4] = 6000000;
		Phone.call(canvas, "setResults", "A", "B", fast, slow, ok, ok);
		assertEquals(1, Phone.get(canvas, "result"));
		assertEquals("7.000", ((String[]) Phone.get(canvas, "myDisplayStats"))[1]);
	}

	@Test
	public void racePointsForWinLossAndTieAgainstTheComputerAndARemotePlayer()
	{
		Phone.set(Phone.game, "currentClassIndex", 1);
		Phone.set(Phone.game, "chassisClassIndex", 2);
		// With class 1 and chassis 2, the computer gives 50, 10 and 30 for a win, loss and tie,
		// and a remote player twice that; i / 3 picks the opponent type and i % 3 the result.
		int[] expected = {50, 10, 30, 100, 20, 60};
		int bank = 0;
		for (int i = 0; i < 6; i++)
		{
			Phone.set(Phone.game, "opponentType", i / 3);
			Phone.call(Phone.game, "saveResultPoints", i % 3);
			bank += expected[i];
			assertEquals(bank, Phone.get(Phone.game, "upgradePoints"));
			assertEquals((long) bank, Phone.get(Phone.game, "currentScore"));
		}
		// Each result was saved twice, once per opponent type.
		assertEquals(2, Phone.get(Phone.game, "numWins"));
		assertEquals(2, Phone.get(Phone.game, "numLosses"));
		assertEquals(2, Phone.get(Phone.game, "numTies"));
		assertFalse((Boolean) Phone.call(Phone.game, "showOneTimeAlert"));
		// displayIHRAChamp must turn true between 9999999 and 10000000.
		Phone.set(Phone.game, "currentScore", 9999999L);
		assertFalse((Boolean) Phone.call(Phone.game, "displayIHRAChamp"));
		Phone.set(Phone.game, "currentScore", 10000000L);
		assertTrue((Boolean) Phone.call(Phone.game, "displayIHRAChamp"));
	}

	@Test
	public void upgradesCostTheDifferenceAndDowngradesGiveHalfBack()
	{
		// An upgrade costs the difference, 400 - 100 = 300; a downgrade refunds half, -(400 - 100)
		// / 2 = -150.
		assertEquals(300, Phone.call(Phone.game, "computeUpgradePoints", 100, 400));
		assertEquals(-150, Phone.call(Phone.game, "computeUpgradePoints", 400, 100));
		Phone.set(Phone.game, "currentClassIndex", 2);
		Phone.set(Phone.game, "chassisClassIndex", 1);
		Phone.set(Phone.game, "tireClassIndex", 2);
		// From class 2 with chassis 1 and tires 2, class 3 costs 15000 less 2500, 800 and 240,
		// which is 11460, while class 0 returns -(3540) / 2 = -1770.
		assertEquals(15000 - 2500 - 800 - 240, Phone.call(Phone.game, "computeClassUpgradePoints", 3));
		assertEquals(-(2500 + 800 + 240) / 2, Phone.call(Phone.game, "computeClassUpgradePoints", 0));
		assertEquals("Reifen: Drag", ((String) Phone.call(Phone.game, "getMyCarString")).split("\n")[4]);
		// The flag asks for each tire label to carry a cost in parentheses; the first one is
		// negative.
		String[] tires = (String[]) Phone.call(Phone.game, "getCurrentClassTires", true);
		assertEquals("Straße (-120)", tires[0]);
		assertEquals("Custom 3 (660)", tires[6]);
	}

	@Test
	public void carImagesLoadAndSpritesKeepToTheirFrames() throws Exception
	{
		// ByteImage, Utils and Float are named directly, so they come through the test's own class
		// loader, not the emulator's as gameClass does.
		assertEquals(40, ByteImage.createImage("/racecars340.cus").getHeight());
		Object sprite = Phone.get(Phone.midlet, "raceCarSprite");
		Phone.call(sprite, "setFrame", 0);
		try
		{
			// setFrame(99) must throw, which Phone.call rethrows as a RuntimeException, and frame
			// must stay 0.
			Phone.call(sprite, "setFrame", 99);
			throw new AssertionError("frame 99 taken");
		}
		catch (RuntimeException e)
		{
			assertEquals(0, Phone.get(sprite, "frame"));
		}
	}

	@Test
	public void fixedPointArithmetic()
	{
		// Six decimal places: 2.0 × 3.0 = 6.0, 5.0 / 2.0 = 2.5, 1 / 4.0 = 0.25, and
		// createFloat(-2, 500000) = -1.5, the fraction taking the whole part's sign.
		assertEquals(6000000L, Utils.mul(2000000L, 3000000L));
		assertEquals(2500000L, Utils.div(5000000L, 2000000L));
		assertEquals(250000L, Utils.inv(4000000L));
		assertEquals(-1500000L, Utils.createFloat(-2, 500000));
		// getFloatString cuts 12.345678 to 12.345 with 3 digits and uses six digits by default;
		// values between -1 and 0 keep their minus sign.
		assertEquals("12.345", Utils.getFloatString(12345678L, 3));
		assertEquals("0.005000", Utils.getFloatString(5000L));
		assertEquals("-1.500000", Utils.getFloatString(-1500000L));
		assertEquals("-0.50", Utils.getFloatString(-500000L, 2));
		assertEquals("-1.5", Float.getFloatString(-1500000L, 1));
		assertEquals("-0.500000", Float.getFloatString(-500000L));
		char[] digits = new char[5];
		// The integer part 42 is right-aligned in the five chars, with spaces before it.
		Utils.getIntegerChars(42000000L, digits, 5, false);
		assertEquals("   42", new String(digits));
		assertEquals("[a, b, c]", java.util.Arrays.toString(Utils.tokenize("  a  b c ")));
		// Random values must stay within 0 to 1.0 in fixed point and 1 to 3.
		assertTrue(Utils.nextFloat() >= 0 && Utils.nextFloat() <= 1000000L);
		assertTrue(Utils.lingoRandomInt(3) >= 1 && Utils.lingoRandomInt(3) <= 3);
	}
}
