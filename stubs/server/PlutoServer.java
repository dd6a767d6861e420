/*
 * Stand-in for the IHRA Drag Racing multiplayer server (the game's "Pluto" server,
 * not rebuilt here): pairs two phones that ask with the same class and track, waits
 * for both to accept, swaps their race results and keeps a leaderboard, answering in
 * the 1START1 ... 1END1 form that MultiPlayer.java parses. Listens on localhost only.
 *
 * Start: java stubs/server/PlutoServer.java [port]   (default port 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlutoServer
{
	static class Phone
	{
		String msisdn, cls, track;
		boolean waiting, accepted, opponentQuit;
		Phone opponent;
		String[] results;	// finishtime, dq, crash, then the 13 stats
		long score;
		int wins, losses, ties;
	}

	private final Map<String, Phone> phones = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PlutoServer pluto = new PlutoServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", pluto::handle);
		server.start();
		System.out.println("PlutoServer listening on http://localhost:" + port + "/");
	}

	private void handle(HttpExchange ex) throws java.io.IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod()))
			query = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		String answer = "1START1 " + answer(parse(query)) + " 1END1";
		byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	synchronized String answer(Map<String, String> q)
	{
		String msisdn = q.getOrDefault("msisdn", "anonym");
		Phone me = phones.computeIfAbsent(msisdn, k -> new Phone());
		me.msisdn = msisdn;
		if ("true".equals(q.get("reset")))
			startAfresh(me);
		String action = q.getOrDefault("action", "");
		if (action.equals("leaderboard"))
			return leaderboard(me, q);
		if (me.opponentQuit)
			return "GAMEERROR";
		switch (action)
		{
		case "opponent":
			me.cls = q.get("class");
			me.track = q.get("track");
			if (me.opponent == null)
			{
				for (Phone other : phones.values())
				{
					if (other != me && other.waiting && other.opponent == null
							&& java.util.Objects.equals(other.cls, me.cls) && java.util.Objects.equals(other.track, me.track))
					{
						other.opponent = me;
						me.opponent = other;
						other.waiting = false;
						break;
					}
				}
			}
			me.waiting = me.opponent == null;
			return me.waiting ? "NOOPPONENT" : "OPPONENT " + me.opponent.msisdn;
		case "start":
			if (me.opponent == null)
				return "GAMEERROR";
			me.accepted = true;
			return me.opponent.accepted ? "START" : "WAITSTART";
		case "results":
			if (me.opponent == null)
				return "GAMEERROR";
			if (me.results == null)
			{
				String[] stats = q.getOrDefault("stats", "").trim().split(" +");
				me.results = new String[16];
				me.results[0] = q.getOrDefault("finishtime", "0");
				me.results[1] = q.getOrDefault("dq", "0");
				me.results[2] = q.getOrDefault("crash", "0");
				for (int i = 0; i < 13; i++)
					me.results[3 + i] = i < stats.length && !stats[i].isEmpty() ? stats[i] : "0";
			}
			Phone you = me.opponent;
			if (you.results == null)
				return "WAITRESULTS";
			StringBuilder sb = new StringBuilder("RESULTS ").append(outcome(me.results, you.results));
			sb.append(' ').append(me.results[0]).append(' ').append(you.results[0]);
			sb.append(' ').append(me.results[1]).append(' ').append(me.results[2]);
			for (int i = 1; i < 16; i++)
				sb.append(' ').append(you.results[i]);
			return sb.toString();
		case "quit":
			if (me.opponent != null)
				me.opponent.opponentQuit = true;
			startAfresh(me);
			return "NOOPPONENT";
		default:
			return "NOACTION";
		}
	}

	// As GameCanvas.setResults decides: disqualification first, then crash, then the lower time
	static String outcome(String[] mine, String[] yours)
	{
		for (int flag = 1; flag <= 2; flag++)
		{
			boolean me = mine[flag].equals("1"), you = yours[flag].equals("1");
			if (me && you)
				return "TIE";
			if (me)
				return "LOSE";
			if (you)
				return "WIN";
		}
		int c = Long.compare(Long.parseLong(mine[0]), Long.parseLong(yours[0]));
		return c < 0 ? "WIN" : c > 0 ? "LOSE" : "TIE";
	}

	private void startAfresh(Phone me)
	{
		if (me.opponent != null && me.opponent.opponent == me)
			me.opponent.opponent = null;
		me.opponent = null;
		me.waiting = me.accepted = me.opponentQuit = false;
		me.results = null;
	}

	private String leaderboard(Phone me, Map<String, String> q)
	{
		me.score = Long.parseLong(q.getOrDefault("score", "0"));
		me.wins = Integer.parseInt(q.getOrDefault("wins", "0"));
		me.losses = Integer.parseInt(q.getOrDefault("losses", "0"));
		me.ties = Integer.parseInt(q.getOrDefault("ties", "0"));
		List<Phone> leaders = new ArrayList<>();
		for (Phone p : phones.values())
			if (p.score > 0)
				leaders.add(p);
		if (leaders.isEmpty())
			return "NOLEADERS";
		leaders.sort((a, b) -> Long.compare(b.score, a.score));
		int n = Math.min(leaders.size(), Integer.parseInt(q.getOrDefault("numleaders", "8")));
		StringBuilder sb = new StringBuilder("LEADERBOARD ").append(n);
		for (int i = 0; i < n; i++)
		{
			Phone p = leaders.get(i);
			sb.append(' ').append(i + 1).append(p == me ? " * " : " - ").append(p.msisdn)
					.append(" 2ENDNAME2 ").append(p.score);
		}
		return sb.toString();
	}

	static Map<String, String> parse(String query) throws java.io.UnsupportedEncodingException
	{
		Map<String, String> q = new HashMap<>();
		if (query == null)
			return q;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
						URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return q;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; )
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
