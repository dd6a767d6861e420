import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game from target/classes in MicroEmulator's headless runner,
 * the MIDlet classes loaded and instrumented by MicroEmulator as in the window, and
 * drives it by the screens' keys and commands. Record stores are files under a
 * temporary user.home of this JVM, so they persist across starts within one test class.
 */
class Phone
{
	/**
	 * Raw key codes of the left and right soft keys, sent as they are and not as game actions.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final File home;

	static
	{
		try
		{
			// Runs before any start, so the emulator's file record stores go under a fresh
			// temporary home for each JVM.
			home = Files.createTempDirectory("ihra-home").toFile();
			System.setProperty("user.home", home.getPath());
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	static MIDlet midlet;
	/** The game's GameData once the main menu is shown. */
	static Object game;

	/** Starts DragGame with the JAD properties the game reads, the server at the given URL. */
	static MIDlet start(String serverUrl) throws Exception
	{
		File jad = new File(home, "IHRADragRacing.jad");
		// The JAD names DragGame as the MIDlet and gives the server URL the game reads.
		String props = "MIDlet-1: IHRA Drag Racing, , DragGame\nMIDlet-Name: IHRA Drag Racing\n"
				+ "MIDlet-Vendor: Bluefield Games\nMIDlet-Version: 1.0.0\n"
				+ "Pluto-Server-URL: " + serverUrl + "\nDisplay-Mserver-User-Id: true\n";
		try (FileOutputStream out = new FileOutputStream(jad))
		{
			out.write(props.getBytes("UTF-8"));
		}
		// Taken before starting so the wait below can tell a new DragGame from one started
		// earlier.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(),
				"DragGame", "--propertiesjad", jad.getAbsolutePath()});
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DragGame"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitUntil(() -> current() != null, 10000);
		return midlet;
	}

	/** Starts the game past the first-start notice and waits for the main menu. */
	static MIDlet startToMainMenu(String serverUrl) throws Exception
	{
		start(serverUrl);
		if ("Willkommen".equals(screen()))
		{
			key(SOFT_RIGHT);
			waitForExit();
			// The game closes after the first-start notice, so it is started again.
			start(serverUrl);
		}
		waitFor("Hauptmenü", 30000);
		game = get(midlet, "gameData");
		return midlet;
	}

	/** Waits until the game has closed and the emulator's launcher has taken over. */
	static void waitForExit()
	{
		waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null
				&& !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DragGame"), 5000);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current()
	{
		// Null once the MIDlet has exited, so screen() answers null instead of throwing.
		return MIDletBridge.getMIDletContext(midlet) == null || display() == null ? null : display().getCurrent();
	}

	/** The title of the shown screen; "race", "results" or "leaderboard" on the game canvas. */
	static String screen()
	{
		Displayable d = current();
		if (d == null)
			return null;
		if (d.getClass().getName().equals("GameCanvas"))
			return new String[] {"race", "results", "leaderboard"}[(Integer) get(d, "displayType")];
		Object ui = d.getClass().getName().equals("FullCanvasImpl") ? get(d, "currUI") : null;
		// A game canvas with no screen yet is treated as the splash.
		if (ui != null && get(ui, "screen") == null)
			return "splash";
		return ((Screen) (ui != null ? get(ui, "screen") : d)).getTitle();
	}

	/** The text of the shown screen's first item. */
	static String text()
	{
		Object ui = get(current(), "currUI");
		return ((StringItem) ((Form) get(ui, "screen")).get(0)).getText();
	}

	static void waitFor(String title, long millis)
	{
		waitUntil(() -> title.equals(screen()), millis);
	}

	static void waitUntil(BooleanSupplier done, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the screen is " + screen());
			sleep(50);
		}
	}

	static void key(int code)
	{
		press(code);
		release(code);
	}

	static void press(int code)
	{
		// Keys go nowhere once the game has exited, as after a soft key that quits it; the pause
		// still happens.
		if (MIDletBridge.getMIDletContext(midlet) != null)
			display().keyPressed(code);
		// The pause gives the game time to handle the key before the next step.
		sleep(100);
	}

	static void release(int code)
	{
		if (MIDletBridge.getMIDletContext(midlet) != null)
			display().keyReleased(code);
		sleep(100);
	}

	/** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on this device. */
	static int action(int gameAction)
	{
		return ((Canvas) current()).getKeyCode(gameAction);
	}

	/** Moves the selection of the shown list to the given item and picks it with the right soft key. */
	static void choose(int index)
	{
		select(index);
		key(SOFT_RIGHT);
		sleep(200);
	}

	static void select(int index)
	{
		Object ui = get(current(), "currUI");
		// At most 10 steps, so an index that is never reached ends the loop; the caller's next
		// assertion then fails.
		for (int i = 0; i < 10 && (Integer) call(ui, "getSelectedIndex") != index; i++)
			key(action((Integer) call(ui, "getSelectedIndex") < index ? Canvas.DOWN : Canvas.UP));
	}

	/** Issues a command of a plain MIDP form (DragGame's "okCommand", "cancelCommand"). */
	static void command(String name)
	{
		// Fires the MIDlet's own Command object at the shown form, as if chosen from its menu.
		display().commandAction((Command) get(midlet, name), current());
		sleep(200);
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Reads a field path such as "gameData.upgradePoints" from an object of the game. */
	static Object get(Object o, String path)
	{
		try
		{
			for (String name : path.split("\\."))
			{
				// Each path segment is looked up through the superclasses; a null part of the path
				// ends in an exception naming the path.
				Field f = field(o.getClass(), name);
				o = f.get(o);
			}
			return o;
		}
		catch (Exception e)
		{
			throw new RuntimeException(path, e);
		}
	}

	static void set(Object o, String path, Object value)
	{
		int dot = path.lastIndexOf('.');
		// Without a dot the owner is o itself and substring(0) is the whole name.
		Object owner = dot < 0 ? o : get(o, path.substring(0, dot));
		try
		{
			field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(path, e);
		}
	}

	/** Calls a method of the game by name and number of arguments. */
	static Object call(Object o, String name, Object... args)
	{
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				// Matched by name and argument count only; among overloads of equal count the
				// choice follows getDeclaredMethods order, which is unspecified.
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					try
					{
						m.setAccessible(true);
						// A Class as o means a static method.
						return m.invoke(o instanceof Class ? null : o, args);
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						// Rethrows the game's own exception so the test shows its cause.
						throw new RuntimeException(e.getCause());
					}
					catch (Exception e)
					{
						throw new RuntimeException(name, e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A class of the game as MicroEmulator loaded it. */
	static Class<?> gameClass(String name) throws ClassNotFoundException
	{
		// The game classes must come from the MIDlet's loader; the test's loader would give
		// different classes.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		// Walks up so private fields of superclasses are found too.
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			try
			{
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}
}
