/*
 * Runs the game against an HTTP server started inside the test JVM on a free loopback port, so
 * live races, the leaderboard and server failures can be driven through the phone and checked from
 * both ends. The server logs each request as its method plus query or POST body and replies with
 * what the per-test answer function returns, using status as the HTTP status. atMainMenu resets
 * status and clears the log before each test, and count and last read that log under the same lock
 * the handler writes it with. The last two tests call MultiPlayer's parsing and fetching methods
 * directly by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Live race, leaderboard and server trouble, against a small server of the test's own. */
public class MultiplayerTest
{
	/**
	 * Bound to port 0 so the system picks a free port, which is then put into the game's server
	 * URL.
	 */
	static HttpServer server;
	/**
	 * Guarded by its own monitor, because the handler runs on server threads while the test thread
	 * reads it.
	 */
	static final List<String> requests = new ArrayList<>();
	/** Answers a request (its method and query) with a status and body; the test sets it. */
	static volatile Function<String, String> answer;
	/**
	 * HTTP status for every reply; volatile because the test thread sets it and server threads
	 * read it.
	 */
	static volatile int status = 200;

	@BeforeClass
	public static void startServerAndGame() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ihra", ex -> {
			// POST bodies are decoded as ISO-8859-1, one char per byte, and both methods give a
			// log entry shaped as the method, a space and the parameters.
			String query = "POST".equals(ex.getRequestMethod())
					? "POST " + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1")
					: "GET " + ex.getRequestURI().getRawQuery();
			String body;
			// answer runs under the log lock after the add, so an answer that calls count already
			// sees the request it is answering.
			synchronized (requests)
			{
				requests.add(query);
				body = answer.apply(query);
			}
			// A null answer closes the exchange without a reply, which tests use for a missing
			// server.
			if (body == null)
			{
				ex.close();	// the connection breaks off, as when no server answers
				return;
			}
			byte[] bytes = body.getBytes("ISO-8859-1");
			// The exact body length is passed, so the reply carries a fixed Content-Length.
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(bytes);
			}
		});
		server.start();
		Phone.startToMainMenu("http://localhost:" + server.getAddress().getPort() + "/ihra");
	}

	@Before
	public void atMainMenu()
	{
		Phone.waitFor("Hauptmenü", 10000);
		status = 200;
		synchronized (requests)
		{
			requests.clear();
		}
	}

	static long count(String action)
	{
		synchronized (requests)
		{
			// Counts log entries whose text contains action= followed by the given name.
			return requests.stream().filter(r -> r.contains("action=" + action)).count();
		}
	}

	static String last()
	{
		synchronized (requests)
		{
			// Most recent request; throws if the log is empty.
			return requests.get(requests.size() - 1);
		}
	}

	static void liveRace()
	{
		// The first main menu choice, then its second entry, which these tests use as the live
		// race.
		Phone.choose(0);
		Phone.choose(1);
	}

	@Test
	public void liveRaceIsPairedStartedAndExchangesResultsThroughTheServer()
	{
		// Thirteen fixed point values in millionths, sent as the opponent's stats inside the
		// RESULTS reply.
		String stats = "2000000 40000000 5500000 70000000 8200000 90000000 10500000 100000000 3600000 9400000 "
				+ "14000000 110000000 300000";
		// The first opponent request gets NOOPPONENT and later ones OPPONENT, and the first start
		// request WAITSTART and later ones START, because count already includes the request being
		// answered; the game must therefore ask twice at each step.
		answer = q -> "1START1 " + (q.contains("action=opponent") ? (count("opponent") < 2 ? "NOOPPONENT" : "OPPONENT Rivale Zwei")
				: q.contains("action=start") ? (count("start") < 2 ? "WAITSTART" : "START")
				: q.contains("action=results") ? "RESULTS WIN 0 14000000 0 0 0 0 " + stats
				: "NOACTION") + " 1END1";
		// With an empty phoneID the live race must open the Netz Info form first.
		Phone.set(Phone.midlet, "phoneID", "");
		int bank = (Integer) Phone.get(Phone.game, "upgradePoints");
		liveRace();
		assertEquals("Netz Info", ((Form) Phone.current()).getTitle());
		((TextField) ((Form) Phone.current()).get(1)).setString("5550001");
		Phone.command("okCommand");
		Phone.waitUntil(() -> "Bestätigen".equals(Phone.screen()), 15000);
		assertEquals("Sie treten an gegen Rivale Zwei. Enter drücken, um das Spiel zu beginnen.", Phone.text());
		// The first request carries the entered number, class, car and track 0 and reset=true
		// ahead of the opponent action.
		assertTrue(requests.get(0), requests.get(0).startsWith("GET msisdn=5550001&class=0&car=0&track=0&reset=true&action=opponent"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("race", 15000);

		Object canvas = Phone.get(Phone.midlet, "canvas");
		// raceToTheFinish reads ComputerRaceTest.canvas, so it is pointed at this game's canvas
		// first.
		ComputerRaceTest.canvas = canvas;
		ComputerRaceTest.raceToTheFinish();
		Phone.waitFor("results", 40000);
		String results = last();
		// The results request must carry the finish time, thirteen plus-joined stats, points
		// 10+2+6 and zero for both dq and crash.
		assertTrue(results, results.matches("GET msisdn=5550001&class=0&car=0&track=0&action=results&finishtime=\\d+"
				+ "&stats=(\\d+\\+){12}\\d+&points=10\\+2\\+6&dq=0&crash=0"));
		assertEquals("Rivale Zwei", ((String[]) Phone.get(canvas, "yourDisplayStats"))[0]);
		assertEquals("14.000", ((String[]) Phone.get(canvas, "yourDisplayStats"))[1]);
		assertEquals("0.300", ((String[]) Phone.get(canvas, "yourDisplayStats"))[2]);
		// Against the WIN reply the result is 0 and the bank grows by 10, the first of the points
		// values sent.
		assertEquals(0, Phone.get(canvas, "result"));
		assertEquals(bank + 10, Phone.get(Phone.game, "upgradePoints"));
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void cancelWhileWaitingForAnOpponentQuitsToTheMainMenu()
	{
		// A reply of NOOPPONENT every time keeps the game waiting; the right soft key cancels, and
		// exactly one quit request must follow.
		answer = q -> "1START1 NOOPPONENT 1END1";
		Phone.set(Phone.midlet, "phoneID", "5550001");
		liveRace();
		Phone.waitUntil(() -> ((String) Phone.text()).contains("Warten auf einen Gegner"), 10000);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("Hauptmenü", 5000);
		Phone.waitUntil(() -> count("quit") == 1, 5000);
	}

	@Test
	public void leaderboardShowsTheServersBestScoresOverPost()
	{
		// Two leaderboard entries, each name ended by 2ENDNAME2 so it may contain spaces.
		answer = q -> "1START1 LEADERBOARD 2 1 * Anna Maria Berg 2ENDNAME2 500 2 - 5550002 2ENDNAME2 70 1END1";
		// A null phoneID must also bring up the Netz Info form first.
		Phone.set(Phone.midlet, "phoneID", null);
		// With connectionMethod 2 the logged request is a POST; the field is set to 1 again once
		// the leaderboard shows.
		Phone.set(Phone.game, "connectionMethod", 2);
		Phone.choose(3);
		Phone.choose(4);
		assertEquals("Netz Info", ((Form) Phone.current()).getTitle());
		((TextField) ((Form) Phone.current()).get(1)).setString("5550001");
		Phone.command("okCommand");
		Phone.waitFor("leaderboard", 10000);
		Phone.set(Phone.game, "connectionMethod", 1);
		// numleaders=8 is asked for though the reply holds two entries; the score value is left
		// unchecked.
		assertTrue(last(), last().startsWith("POST msisdn=5550001&class=0&car=0&track=0&reset=true&action=leaderboard&numleaders=8&score="));
		Object mp = Phone.get(Phone.midlet, "multiPlayer");
		assertEquals("[Anna Maria Berg, 5550002]", java.util.Arrays.toString((String[]) Phone.get(mp, "names")));
		assertEquals("[500, 70]", java.util.Arrays.toString((int[]) Phone.get(mp, "scores")));
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void serverErrorAnswerOrNoServerShowsServerTroubleThenMainMenu()
	{
		Phone.set(Phone.midlet, "phoneID", "5550001");
		// A GAMEERROR reply and a dropped connection must each lead to Bedienerstörung and then
		// back to the main menu.
		answer = q -> "1START1 GAMEERROR 1END1";
		liveRace();
		Phone.waitFor("Bedienerstörung", 10000);
		assertTrue(Phone.text().startsWith("Server nicht verfügbar."));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("Hauptmenü", 5000);

		answer = q -> null;
		liveRace();
		Phone.waitFor("Bedienerstörung", 10000);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("Hauptmenü", 5000);
	}

	/** The answer parsing rules and error paths of MultiPlayer. */
	@Test
	public void answersAreParsedOrEndOnTheErrorCommand()
	{
		Object mp = Phone.get(Phone.midlet, "multiPlayer");
		// Each row is a reply, the MultiPlayer command field the parser must return, and an
		// optional field=value to check afterwards; a reply wrapped in other text still parses, a
		// missing 1END1 gives 103 and a leaderboard count above its entries gives an error. All
		// rows share one MultiPlayer, so the arrays checked after the loop hold values from
		// earlier rows.
		String[][] cases = {
			{"<html>1START1 NOOPPONENT 1END1</html>", "showNoOpponentCommand", null},
			{"1START1 OPPONENT Hans Peter 1END1", "showOpponentCommand", "oppname=Hans Peter"},
			{"1START1 RESULTS LOSE 12000000 11000000 0 0 0 1 5 6 1END1", "showResultsCommand", "yourTime=11000000"},
			{"1START1 RESULTS LOSE 12000000 elf 0 0 0 0 1END1", "showErrorCommand", "errorCode=104"},
			{"1START1 RESULTS MAYBE 1 2 0 0 0 0 1END1", "showErrorCommand", "errorCode=104"},
			{"1START1 LEADERBOARD 3 1 * Anna 2ENDNAME2 500 1END1", "showErrorCommand", null},
			{"1START1 LEADERBOARD 1 1 * Anna Maria 2ENDNAME2 500 1END1", "showLeaderboardCommand", "numLeaders=1"},
			{"1START1 NOLEADERS 1END1", "showNoLeadersCommand", null},
			{"NOOPPONENT", "showErrorCommand", "errorCode=103"},
			{"1START1 NOOPPONENT", "showErrorCommand", "errorCode=103"},
			{"1START1 NOACTION 1END1", "showErrorCommand", "errorCode=105"},
			{"1START1 UNKNOWNERROR 1END1", "showErrorCommand", "errorCode=106"},
			{null, "showErrorCommand", "errorCode=102"},
		};
		for (String[] c : cases)
		{
			// processServerResponse must return the same Command as the named field holds.
			Command got = (Command) Phone.call(mp, "processServerResponse", c[0]);
			assertEquals(c[0], Phone.get(mp, c[1]), got);
			// The field is compared as a string, so numbers and names are checked alike.
			if (c[2] != null)
				assertEquals(c[0], c[2].split("=")[1], String.valueOf(Phone.get(mp, c[2].split("=")[0])));
		}
		assertEquals("Anna Maria", ((String[]) Phone.get(mp, "names"))[0]);
		assertEquals(true, ((boolean[]) Phone.get(mp, "yourFlags"))[1]);
		assertEquals(6L, ((long[]) Phone.get(mp, "yourStats"))[1]);
		assertEquals(0L, ((long[]) Phone.get(mp, "yourStats"))[2]);
	}

	@Test
	public void nonOkReplyIsNoAnswer()
	{
		answer = q -> "1START1 NOOPPONENT 1END1";
		// Status 500 with a well-formed body must still make both the GET and POST fetchers return
		// null, with respCode recording 500.
		status = 500;
		Object mp = Phone.get(Phone.midlet, "multiPlayer");
		String url = "http://localhost:" + server.getAddress().getPort() + "/ihra";
		assertEquals(null, Phone.call(mp, "getURLBytes", url, "action=opponent"));
		assertEquals(500, Phone.get(mp, "respCode"));
		assertEquals(null, Phone.call(mp, "getURLPostBytes", url, "action=opponent"));
	}
}
