/*
 * Starts the game twice from the same URL. The first start must show the power-cycle notice and
 * exit on the right soft key. The second must show the splash, set showCarrierLogo within 20 s,
 * and reach the main menu within 10 s with gameData.isFirstTime false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start shows the power-cycle notice, later starts reach the main menu. */
public class StartTest
{
	@Test
	public void firstStartAsksForPowerCycleThenLaterStartsShowSplashAndMainMenu() throws Exception
	{
		Phone.start("http://localhost:9/ihra");
		assertEquals("Willkommen", Phone.screen());
		assertTrue(Phone.text().startsWith("Der Strom auf dem Telefon muss recycelt werden"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForExit();

		Phone.start("http://localhost:9/ihra");
		assertEquals("splash", Phone.screen());
		Phone.waitUntil(() -> (Boolean) Phone.get(Phone.midlet, "showCarrierLogo"), 20000);
		Phone.waitFor("Hauptmenü", 10000);
		assertEquals(false, Phone.get(Phone.midlet, "gameData.isFirstTime"));
	}
}
