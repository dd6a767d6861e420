/*
 * Walks the main menu's shop, options, view and help screens through the emulated phone and checks
 * the game data each choice changes. startGame brings the game to the main menu once per class,
 * and before each test classicCarAtMainMenu waits for that menu and sets the class and part
 * indexes to 0, so every test starts from the same car. Each test sets the bank it needs by
 * reflection, moves through screens with choose, select and the soft keys, and backs out so the
 * next test finds the main menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Shop, options, view and help, each from the main menu. */
public class MenuTest
{

	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.startToMainMenu("http://localhost:9/ihra");
	}

	@Before
	public void classicCarAtMainMenu()
	{
		Phone.waitFor("Hauptmenü", 5000);
		// Only class and part indexes are reset; upgradePoints, names and options carry over
		// between tests, so any test that depends on them sets them itself.
		for (String part : new String[] {"currentClassIndex", "chassisClassIndex", "engineClassIndex",
				"transClassIndex", "suspClassIndex", "tireClassIndex"})
			Phone.set(Phone.game, part, 0);
	}

	/**
	 * Current upgrade points, read from GameData.
	 */
	static int bank()
	{
		return (Integer) Phone.get(Phone.game, "upgradePoints");
	}

	@Test
	public void stockClassBuysACarOrSaysTheBankIsShort()
	{
		// With 120 points the car at index 1 costs 50, leaving 70 and raising both chassis and
		// engine to index 1.
		Phone.set(Phone.game, "upgradePoints", 120);
		Phone.choose(1);
		assertEquals("Einkaufen: Autos", Phone.screen());
		Phone.choose(1);
		assertEquals("Bestätigen", Phone.screen());
		assertTrue(Phone.text().contains("1949 Ford kostet 50"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Erfolg", Phone.screen());
		assertEquals(70, bank());
		assertEquals(1, Phone.get(Phone.game, "chassisClassIndex"));
		assertEquals(1, Phone.get(Phone.game, "engineClassIndex"));
		Phone.key(Phone.SOFT_RIGHT);

		// Second round: the car at index 4 costs more than the 70 left, so an error screen is
		// expected and neither the bank nor the chassis changes.
		Phone.choose(1);
		Phone.choose(4);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Fehler", Phone.screen());
		assertEquals(70, bank());
		assertEquals(1, Phone.get(Phone.game, "chassisClassIndex"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Einkaufen: Autos", Phone.screen());
		Phone.key(Phone.SOFT_LEFT);
	}

	@Test
	public void customClassShopsEachPartWithItsCostsAndDowngradesGiveHalfBack()
	{
		// Class index 2 opens a shop menu of parts instead of the car list.
		Phone.set(Phone.game, "currentClassIndex", 2);
		Phone.set(Phone.game, "upgradePoints", 2000);
		Phone.choose(1);
		assertEquals("Einkaufen", Phone.screen());
		String[] titles = {"Einkaufen: Chassis", "Einkaufen: Motor", "Einkaufen: Getriebe",
				"Einkaufen: Federung", "Einkaufen: Reifen"};
		// Expected number of choices in each part list, in the order of titles.
		int[] sizes = {5, 5, 5, 3, 7};
		for (int i = 0; i < 5; i++)
		{
			Phone.choose(i);
			assertEquals(titles[i], Phone.screen());
			// getChoices is called on the list UI by reflection to count its entries.
			assertEquals(sizes[i], ((String[]) Phone.call(Phone.get(Phone.current(), "currUI"), "getChoices")).length);
			Phone.key(Phone.SOFT_LEFT);
			assertEquals("Einkaufen", Phone.screen());
		}

		// Engine from index 0 to 2: compData shows the cost 1600, and after confirming the bank
		// drops from 2000 to 400.
		Phone.choose(1);
		Phone.select(2);
		assertEquals(1600, Phone.get(Phone.current(), "currUI.compData"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Erfolg", Phone.screen());
		assertEquals(400, bank());
		assertEquals(2, Phone.get(Phone.game, "engineClassIndex"));
		Phone.key(Phone.SOFT_RIGHT);

		// Engine back to index 0: compData is -800, half of the 1600 paid, so the bank rises from
		// 400 to 1200.
		Phone.choose(1);
		Phone.select(0);
		assertEquals(-800, Phone.get(Phone.current(), "currUI.compData"));
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.text().contains("erbringt 800"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(1200, bank());
		Phone.key(Phone.SOFT_RIGHT);

		// The chassis at index 4 costs more than 1200, so the purchase fails and the chassis stays
		// at 0.
		Phone.choose(0);
		Phone.choose(4);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Fehler", Phone.screen());
		assertEquals(1200, bank());
		assertEquals(0, Phone.get(Phone.game, "chassisClassIndex"));
		Phone.key(Phone.SOFT_RIGHT);
		// Back out of the part list and the shop menu to the main menu for the next test.
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.SOFT_LEFT);
	}

	/**
	 * Fills the name form's first two text fields and issues DragGame's okCommand.
	 */
	static void names(String player, String computer)
	{
		Form form = (Form) Phone.current();
		((TextField) form.get(0)).setString(player);
		((TextField) form.get(1)).setString(computer);
		Phone.command("okCommand");
	}

	@Test
	public void optionsChangeNamesClassTrackDifficultyAndNetwork()
	{
		Phone.choose(2);
		assertEquals("Optionen", Phone.screen());
		Phone.choose(0);
		assertEquals("Namen ändern", Phone.screen());
		// An empty player name and two equal names each keep the form open; only distinct
		// non-empty names return to Optionen and are stored.
		names("", "Robo");
		assertEquals("Namen ändern", Phone.screen());
		names("Anna", "Anna");
		assertEquals("Namen ändern", Phone.screen());
		names("Anna", "Robo");
		assertEquals("Optionen", Phone.screen());
		assertEquals("Anna", Phone.get(Phone.game, "playerName"));
		assertEquals("Robo", Phone.get(Phone.game, "computerName"));

		// Class 1 with engine 3 costs 300 per compData; afterwards the engine must be back at 0
		// and the bank down from 500 to 200.
		Phone.set(Phone.game, "upgradePoints", 500);
		Phone.set(Phone.game, "engineClassIndex", 3);
		Phone.choose(1);
		assertEquals("Optionen: Klasse", Phone.screen());
		Phone.select(1);
		assertEquals(300, Phone.get(Phone.current(), "currUI.compData"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Erfolg", Phone.screen());
		assertEquals(1, Phone.get(Phone.game, "currentClassIndex"));
		assertEquals(0, Phone.get(Phone.game, "engineClassIndex"));
		assertEquals(200, bank());
		Phone.key(Phone.SOFT_RIGHT);
		// Returning to class 0 refunds 150, half of 300, so the bank reaches 350.
		Phone.choose(1);
		Phone.choose(0);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.get(Phone.game, "currentClassIndex"));
		assertEquals(350, bank());
		Phone.key(Phone.SOFT_RIGHT);

		Phone.choose(2);
		assertEquals("Rennbahn", Phone.screen());
		// The second track entry sets trackType to 1, and the third difficulty entry sets
		// difficultyLevel to 2.
		Phone.choose(1);
		assertEquals(1, Phone.get(Phone.game, "trackType"));
		Phone.choose(3);
		assertEquals("Schwierigkeitsgrad", Phone.screen());
		Phone.choose(2);
		assertEquals(2, Phone.get(Phone.game, "difficultyLevel"));

		// On the network form the number goes into the second item and the choice group's first
		// entry is selected, which must store phoneID and set connectionMethod to 2.
		Phone.choose(4);
		Form net = (Form) Phone.current();
		assertEquals("Telefonnummer", net.getTitle());
		((TextField) net.get(1)).setString("5551234");
		((ChoiceGroup) net.get(2)).setSelectedIndex(0, true);
		Phone.command("okCommand");
		assertEquals("Optionen", Phone.screen());
		assertEquals("5551234", Phone.get(Phone.midlet, "phoneID"));
		assertEquals(2, Phone.get(Phone.game, "connectionMethod"));
		// trackType is put back to 0 here because classicCarAtMainMenu does not reset it.
		Phone.set(Phone.game, "trackType", 0);
		Phone.key(Phone.SOFT_LEFT);
	}

	@Test
	public void viewShowsMyCarWithItsPictureStatusAndCredits()
	{
		// With chassis index 3 the detail UI must show image frame 3.
		Phone.set(Phone.game, "chassisClassIndex", 3);
		Phone.set(Phone.game, "upgradePoints", 77);
		Phone.choose(3);
		assertEquals("Einsehen", Phone.screen());
		Phone.choose(0);
		assertEquals("Auto-Details", Phone.screen());
		Object ui = Phone.get(Phone.current(), "currUI");
		assertEquals(3, Phone.get(ui, "imageFrame"));
		// Paints the detail UI into an off-screen 176 by 220 image and samples the pixel at (88,
		// 60), whose RGB without alpha must be 0xCC2222.
		Image shot = Image.createImage(176, 220);
		Phone.call(ui, "paint", shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 88, 60, 1, 1);
		assertEquals(0xCC2222, pixel[0] & 0xFFFFFF);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.choose(1);
		assertEquals("Status", Phone.screen());
		assertTrue(Phone.text().contains("Bank: 77"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.choose(2);
		assertEquals("Mitwerkende", Phone.screen());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_LEFT);
	}

	@Test
	public void helpShowsSixScrollableTopics()
	{
		Phone.choose(4);
		assertEquals("Hilfe-Menü", Phone.screen());
		// Texts read from GameData so each topic's shown text can be compared with its source.
		String[] texts = (String[]) Phone.get(Phone.game, "helpString");
		for (int i = 0; i < 6; i++)
		{
			Phone.choose(i);
			assertEquals("Hilfe", Phone.screen());
			assertEquals(texts[i], Phone.text());
			// One DOWN press scrolls only a topic with more than 9 lines, so startTextLine becomes
			// 1 for those and stays 0 for the rest.
			Phone.key(Phone.action(Canvas.DOWN));
			Object ui = Phone.get(Phone.current(), "currUI");
			assertEquals((Integer) Phone.get(ui, "numTextLines") > 9 ? 1 : 0, Phone.get(ui, "startTextLine"));
			Phone.key(Phone.SOFT_RIGHT);
			assertEquals("Hilfe-Menü", Phone.screen());
		}
		Phone.key(Phone.SOFT_LEFT);
	}
}
