/*
 * Runs a drag race on a full-screen phone canvas, then shows the result tables and a leaderboard
 * on the same canvas. A separate thread in runRace drives a 75 ms frame loop. Each frame it steps
 * raceState through waiting, burnout, rolling to the line, staged on the lit tree and driving,
 * integrates the RaceCar physics, scrolls the road and repaints. paint chooses what to draw from
 * the midlet's displayState and from the finished, waitForResults and showResults flags that the
 * loop sets. Key handlers change raceState, steering and gears on the car, and the loop reads
 * these fields on its next frame, so both threads share them. After the race the loop either runs
 * the computer opponent or sends the stats to the multiplayer server, and setResults fills the
 * rows that paintResults scrolls through.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the drawing surface and the Runnable of its own game thread. Commands are kept in
 * cmdVector and drawn by paintCommandBar, and soft key codes -6 and -7 are turned into
 * commandAction calls here.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	// Parent midlet
	private DragGame midlet;

	// GUI variables
	private static final Font font =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_ITALIC,
		Font.SIZE_SMALL);

	private static final Font waitfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_BOLD,
		Font.SIZE_MEDIUM);

	private static final Font pausedfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_ITALIC,
		Font.SIZE_LARGE);

	private static final Font gameMsgfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_BOLD,
		Font.SIZE_LARGE);

	private static final Font govfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_ITALIC,
		Font.SIZE_LARGE);

	private static final Font gaugefont =
		Font.getFont(Font.FACE_MONOSPACE,
		Font.STYLE_BOLD,
		Font.SIZE_SMALL);

	/**
	 * Game action of the latest key press, set back to 0 on any key release.
	 */
	private int key;
	/**
	 * Value that key held before its latest change.
	 */
	private int pkey;
	
	/**
	 * Thread that runs runRace; startGameThread ends and joins the old one before creating a new
	 * one, so two race loops do not run together.
	 */
	private Thread gameThread;
	/**
	 * Player car sprite. Its x moves sideways with steering and is tested against the screen edges
	 * for crash and disqualification, and its y is 83 or raised for a wheelie.
	 */
	public Sprite raceCarSprite;
	/**
	 * Drawn instead of the car once racingFlags[1] is set, centred on the car's position.
	 */
	public Sprite raceCarExplosionSprite;
	/**
	 * Painted only while numSmokes is above zero: during the burnout, for 2 s after it, and in the
	 * first second after launch.
	 */
	public Sprite raceCarSmoke;
	/**
	 * Multi-frame road and wall animation. currentImgIndex selects the op list in wallsAndRoadOps,
	 * and numAdvance is set each frame from the scroll amount.
	 */
	public Sprite wallsAndRoad;

	// Background buffer
	Image bgImage;
	
	public Image skyPatch;  // top part of background: sky
	/**
	 * Scenery drawn just under the sky patch; loadVista replaces it according to currentVista.
	 */
	public Image vista;
	public int currentVista;
	public Image prestage;
	public Image stage;

	/**
	 * Tach face drawn bottom-centred at the gauge point; paintGauges draws the needle over it.
	 */
	public Image analogTach;
	/**
	 * Fourteen light flags. startStaged and doChristmasTree set entries i and i+7 together, and
	 * paintChristmasTree reads only entries 0 and 1.
	 */
	boolean[] lightsLit;
	/**
	 * Recomputed in every paintGauges call: true above 9000 rpm while in gear 0 or 1.
	 */
	boolean shiftLightLit;
	/**
	 * Lit in runRace when the car first crosses the finish, and cleared by paintGauges once
	 * chuteState is above zero.
	 */
	boolean chuteLightLit;
	Image xmasTreeTree;
	Image xmasTreeStagelights;
	Image xmasTreeYellow1;
	Image xmasTreeYellow2;
	Image xmasTreeYellow3;
	Image xmasTreeGreen;
	Image xmasTreeRed;
	/**
	 * One image serves as both the shift light and the chute light, drawn at different offsets.
	 */
	Image dashLightImage;

	// Control variables
	boolean paused;
	/**
	 * Keeps the race loop going; cleared when the race ends, and by setGameOver and bailOut.
	 */
	private boolean running;
	/**
	 * Set as the loop ends, so paint shows the waiting screen while results are gathered.
	 */
	private boolean waitForResults;
	/**
	 * Set after the computer race has run, in single-player; paint then calls
	 * midlet.displayResults.
	 */
	private boolean showResults;
	/**
	 * Once true, paint stops drawing the race and shows the waiting screen, the results or a blank
	 * white screen.
	 */
	private boolean finished;
	/**
	 * Asks a running loop to return at its next check without any results handling; the loop
	 * clears it as it exits.
	 */
	boolean killThread;
	private boolean endingActivity;
	// true until the menu command has been created
	boolean noCommandsYet;	

	public Command raceCommand;
	/**
	 * Created once, on the first runRace; during a race both soft keys send it to cmdListener.
	 */
	public Command menuCommand;

	// Physics integration step
	private static long dtRace = 75000;

	// Cosine and sine of the tach needle angle, one entry per 1000 rpm
	private static final long[] cthetaTable = {
		707107L,
		923880L,
		1000000L, 
		923880L,
		707107L,
		382683L,
		0,
		-382683L,
		-707107L,
		-923880L,
		-1000000L,
		-923880L, 
		-707107L,        
	};
	/**
	 * Together with cthetaTable, entry k gives an angle of minus 45 degrees plus k steps of 22.5
	 * degrees. Because paintGauges subtracts both terms, entry 0 (0 rpm) points lower left, entry
	 * 6 (6000 rpm) points straight up and the last entry points lower right.
	 */
	private static final long[] sthetaTable = {
		-707107L,
		-382683L,
		0,
		382683L,
		707107L,
		923880L,
		1000000L, 
		923880L,
		707107L,
		382683L,
		0,
		-382683L, 
		-707107L        
	};

	// Distance to the start line when staging begins
	private static final long startLineNorm = 52500000L;
	// Second finish line is drawn this far behind the first
	private static final long finishLineBack = 3000000L;

	// Distances at which the start line position is sampled
	private static final long[] startLineDistPoints = {
		Utils.mul(-1000000L,startLineNorm), 
			Utils.mul(-300000L,startLineNorm), 
			Utils.mul(-100000L,startLineNorm), 
			Utils.mul(-20000L,startLineNorm),
			Utils.mul(-5000L,startLineNorm), 
			Utils.mul(0L,startLineNorm),
			Utils.mul(400000L,startLineNorm) };  // last value is partially off screen

	// Left x, right x and y of the line at each sample distance
	private static final int[][] startLinePoints = {
		{ 72, 105, 74 }, 
			{ 53, 126, 82 }, 
			{ 34, 144, 92 }, 
			{ 16, 161, 104 },
			{  7, 170, 111 }, 
			{  0, 176, 112 },
			{ -53, 226, 208 }  // last value is partially off screen
	};

	// Start line position while rolling onto the line during staging
	private static final int[][] startLinePaintToRoadPoints = {
		new int [] {  52, 125, 16 },
			new int [] {  50, 128, 17 },
			new int [] {  48, 134, 18 },
			new int [] {  43, 138, 20 },
			new int [] {  39, 140, 21 },
			new int [] {  35, 142, 22 },
			new int [] {  31, 146, 24 },
			new int [] {  29, 150, 26 },
			new int [] {  24, 155, 29 },
			new int [] {  17, 165, 33 },
			new int [] {  11, 172, 36 },
			new int [] {   0, 176, 40 },
	};

	// Number of entries in startLineDistPoints
	private static final int START_LINE_INTERP_POINTS = 7; 

	// Drawing ops for each road/wall frame: { op, x1, y1, x2, y2 }.
	// 101 fills a rectangle, 102-104 draw lines in different colours, 100 ends the list.
	private static final int[][][] wallsAndRoadOps = {
		{
			new int [] { 101,   0,  0,   5, 23 },
				new int [] { 101,  34,  0,  51, 14 },
				new int [] { 101,  61,  0,  66,  7 },
				new int [] { 101, 113,  0, 118,  4 },
				new int [] { 101, 128,  0, 145,  7 },
				new int [] { 101, 174,  0, 176, 11 },
				new int [] { 104,   0, 41,   2, 41 },
				new int [] { 104,   0, 40,   3, 40 },
				new int [] { 104,   0, 39,   5, 39 },
				new int [] { 104,   0, 38,   7, 38 },
				new int [] { 104,  53, 15,  56, 13 },
				new int [] { 103,  29, 24,  34, 24 },
				new int [] { 103,  33, 23,  37, 23 },
				new int [] { 103,  34, 22,  38, 22 },
				new int [] { 103,  36, 21,  40, 21 },
				new int [] { 103,  65,  9,  66,  9 },
				new int [] { 102, 141, 23, 153, 23 },
				new int [] { 100,   0,  0,   0,  0 },
				new int [] { 100,   0,  0,   0,  0 },
				new int [] { 100,   0,  0,   0,  0 },
				new int [] { 100,   0,  0,   0,  0 },
				new int [] { 100,   0,  0,   0,  0 },
		},
		{
			new int [] { 101,  31,  0,  49, 15 },
				new int [] { 101,  59,  0,  63,  8 },
				new int [] { 101, 116,  0, 119,  5 },
				new int [] { 101, 129,  0, 148,  9 },
				new int [] { 104,  48, 17,  51, 17 },
				new int [] { 104,  49, 16,  51, 16 },
				new int [] { 104,  51, 15,  54, 15 },
				new int [] { 103,  21, 28,  28, 28 },
				new int [] { 103,  21, 27,  28, 27 },
				new int [] { 103,  25, 26,  31, 26 },
				new int [] { 103,  28, 25,  32, 25 },
				new int [] { 103,  29, 24,  34, 24 },
				new int [] { 103,  32, 23,  33, 23 },
				new int [] { 102, 149, 26, 159, 26 },
				new int [] { 102, 149, 27, 165, 27 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
		},
		{
			new int [] { 101,  28,  0,  49, 18 },
				new int [] { 101,  58,  0,  61,  9 },
				new int [] { 101, 117,  0, 121,  5 },
				new int [] { 101, 131,  0, 151, 10 },
				new int [] { 104,  49, 17,  50, 17 },
				new int [] { 104,  50, 16,  50, 16 },
				new int [] { 103,  18, 29,  25, 29 },
				new int [] { 103,  21, 28,  26, 28 },
				new int [] { 103,  21, 27,  28, 27 },
				new int [] { 103,  25, 26,  32, 26 },
				new int [] { 103,  28, 25,  32, 25 },
				new int [] { 103,  29, 24,  34, 24 },
				new int [] { 102, 153, 30, 175, 30 },
				new int [] { 102, 153, 31, 175, 31 },
				new int [] { 102, 153, 32, 175, 32 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
		},
		{
			new int [] { 101,  25,  0,  46, 16 },
				new int [] { 101,  56,  0,  61,  9 },
				new int [] { 101, 117,  0, 122,  5 },
				new int [] { 101, 132,  0, 154, 10 },
				new int [] { 104,  41, 20,  45, 20 },
				new int [] { 104,  42, 19,  46, 19 },
				new int [] { 104,  45, 18,  48, 18 },
				new int [] { 104,  48, 17,  51, 17 },
				new int [] { 104,  49, 16,  51, 16 },
				new int [] { 103,   9, 34,  16, 34 },
				new int [] { 103,  10, 33,  17, 33 },
				new int [] { 103,  13, 32,  20, 32 },
				new int [] { 103,  14, 31,  21, 31 },
				new int [] { 103,  16, 30,  22, 30 },
				new int [] { 103,  18, 29,  25, 29 },
				new int [] { 103,  21, 28,  26, 28 },
				new int [] { 103,  21, 27,  28, 27 },
				new int [] { 102, 160, 33, 176, 33 },
				new int [] { 102, 160, 34, 176, 34 },
				new int [] { 102, 160, 35, 176, 35 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
		},
		{
			new int [] { 101,  20,  0,  44, 20 },
				new int [] { 101,  54,  0,  62,  9 },
				new int [] { 101, 117,  0, 124,  5 },
				new int [] { 101, 135,  0, 158, 10 },
				new int [] { 104,  35, 22,  39, 22 },
				new int [] { 104,  36, 21,  40, 21 },
				new int [] { 104,  41, 20,  45, 20 },
				new int [] { 104,  43, 19,  46, 19 },
				new int [] { 104,  45, 18,  47, 18 },
				new int [] { 103,   0, 38,   7, 38 },
				new int [] { 103,   3, 37,   8, 37 },
				new int [] { 103,   5, 36,  11, 36 },
				new int [] { 103,   6, 35,  13, 35 },
				new int [] { 103,   9, 34,  15, 34 },
				new int [] { 103,  11, 33,  17, 33 },
				new int [] { 103,  12, 32,  19, 32 },
				new int [] { 103,  15, 31,  20, 31 },
				new int [] { 103,  15, 30,  22, 30 },
				new int [] { 102, 160, 38, 176, 38 },
				new int [] { 102, 160, 39, 176, 39 },
				new int [] { 102, 160, 40, 176, 40 },
				new int [] { 102, 160, 41, 176, 41 },
		},
		{
			new int [] { 101,  13,  0,  39, 22 },
				new int [] { 101,  53,  0,  60, 10 },
				new int [] { 101,  68,  0,  69,  5 },
				new int [] { 101, 110,  0, 110,  4 },
				new int [] { 101, 119,  0, 125,  9 },
				new int [] { 101, 140,  0, 166, 12 },
				new int [] { 104,  32, 23,  37, 23 },
				new int [] { 104,  34, 22,  39, 22 },
				new int [] { 104,  36, 21,  40, 21 },
				new int [] { 104,  40, 20,  44, 20 },
				new int [] { 104,  42, 19,  45, 19 },
				new int [] { 103,   0, 41,   1, 41 },
				new int [] { 103,   0, 40,   4, 40 },
				new int [] { 103,   0, 39,   5, 39 },
				new int [] { 103,   0, 38,   7, 38 },
				new int [] { 103,   3, 37,   9, 37 },
				new int [] { 103,   5, 36,  11, 36 },
				new int [] { 103,   6, 35,  13, 35 },
				new int [] { 103,  10, 34,  16, 34 },
				new int [] { 103,  11, 33,  16, 33 },
				new int [] { 100,  0, 0,  0,  0 },
				new int [] { 100,  0, 0,  0,  0 },
		},
		{
			new int [] { 101,   6,  0,  33, 22 },
				new int [] { 101,  52,  0,  61, 10 },
				new int [] { 101,  66,  0,  70,  6 },
				new int [] { 101, 110,  0, 111,  4 },
				new int [] { 101, 119,  0, 127,  9 },
				new int [] { 101, 145,  0, 174, 16 },
				new int [] { 104,  28, 25,  34, 25 },
				new int [] { 104,  29, 24,  35, 24 },
				new int [] { 104,  32, 23,  37, 23 },
				new int [] { 104,  35, 22,  39, 22 },
				new int [] { 104,  36, 21,  40, 21 },
				new int [] { 103,  55, 14,  57, 14 },
				new int [] { 103,  56, 13,  57, 13 },
				new int [] { 103,  65,  9,  65,  9 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
				new int [] { 100,  0,  0,   0, 0 },
		},
		{
			new int [] { 101,   0,  0,  30, 24 },
				new int [] { 101,  50,  0,  58, 10 },
				new int [] { 101,  64,  0,  67, 10 },
				new int [] { 101, 111,  0, 114,  4 },
				new int [] { 101, 120,  0, 128, 11 },
				new int [] { 101, 148,  0, 178, 12 },
				new int [] { 104,  25, 28,  28, 28 },
				new int [] { 104,  21, 27,  28, 27 },
				new int [] { 104,  25, 26,  31, 26 },
				new int [] { 104,  28, 25,  32, 25 },
				new int [] { 104,  28, 24,  33, 24 },
				new int [] { 104,  32, 23,  33, 23 },
				new int [] { 103,  49, 17,  53, 15 },
				new int [] { 102, 122, 15, 132, 15 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
				new int [] { 100,  0,    0,  0,  0 },
		},
		{
			new int [] { 101,   0,  0,  27, 24 },
				new int [] { 101,  49,  0,  57, 12 },
				new int [] { 101,  63,  0,  67,  6 },
				new int [] { 101, 112,  0, 116,  4 },
				new int [] { 101, 122,  0, 130,  8 },
				new int [] { 101, 151,  0, 176, 12 },
				new int [] { 104,  18, 29,  25, 29 },
				new int [] { 104,  20, 28,  26, 28 },
				new int [] { 104,  21, 27,  29, 27 },
				new int [] { 104,  25, 26,  31, 26 },
				new int [] { 104,  27, 25,  32, 25 },
				new int [] { 104,  28, 24,  34, 24 },
				new int [] { 103,  49, 17,  50, 17 },
				new int [] { 103,  49, 16,  51, 16 },
				new int [] { 102, 126, 16, 139, 16 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
		},
		{
			new int [] { 101,   0,  0,  24, 24 },
				new int [] { 101,  47,  0,  57, 11 },
				new int [] { 101,  63,  0,  67,  6 },
				new int [] { 101, 112,  0, 116,  4 },
				new int [] { 101, 122,  0, 131,  8 },
				new int [] { 101, 154,  0, 176, 12 },
				new int [] { 104,   9, 34,  16, 34 },
				new int [] { 104,   9, 33,  17, 33 },
				new int [] { 104,  12, 32,  19, 32 },
				new int [] { 104,  15, 31,  22, 31 },
				new int [] { 104,  15, 30,  23, 30 },
				new int [] { 104,  18, 29,  25, 29 },
				new int [] { 104,  20, 28,  27, 28 },
				new int [] { 104,  21, 27,  28, 27 },
				new int [] { 103,  41, 20,  45, 20 },
				new int [] { 103,  44, 19,  46, 19 },
				new int [] { 103,  45, 18,  48, 18 },
				new int [] { 103,  48, 17,  51, 17 },
				new int [] { 102, 127, 18, 142, 18 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
				new int [] { 100,  0,  0,   0,   0 },
		},
		{
			new int [] { 101,   0,  0,  20, 24 },
				new int [] { 101,  44,  0,  55, 13 },
				new int [] { 101,  62,  0,  67,  7 },
				new int [] { 101, 112,  0, 116,  5 },
				new int [] { 101, 123,  0, 134,  8 },
				new int [] { 101, 159,  0, 176, 12 },
				new int [] { 104,   0, 38,   8, 38 },
				new int [] { 104,   3, 37,   9, 37 },
				new int [] { 104,   3, 36,  11, 36 },
				new int [] { 104,   6, 35,  13, 35 },
				new int [] { 104,   9, 34,  16, 34 },
				new int [] { 104,   9, 33,  18, 33 },
				new int [] { 104,  12, 32,  20, 32 },
				new int [] { 104,  14, 31,  22, 31 },
				new int [] { 104,  15, 30,  23, 30 },
				new int [] { 104,  56, 13,  57, 13 },
				new int [] { 103,  36, 21,  41, 21 },
				new int [] { 103,  40, 20,  45, 20 },
				new int [] { 103,  44, 19,  46, 19 },
				new int [] { 103,  45, 18,  47, 18 },
				new int [] { 102, 133, 20, 146, 20 },
				new int [] { 100,   0,  0,   0,  0 },
		},
		{
			new int [] { 101,   0,  0,  12, 24 },
				new int [] { 101,  40,  0,  54, 16 },
				new int [] { 101,  62,  0,  67,  7 },
				new int [] { 101, 112,  0, 116,  5 },
				new int [] { 101, 125,  0, 139,  8 },
				new int [] { 101, 166,  0, 176, 12 },
				new int [] { 104,   0, 41,   2, 41 },
				new int [] { 104,   0, 40,   3, 40 },
				new int [] { 104,   0, 39,   5, 39 },
				new int [] { 104,   0, 38,   7, 38 },
				new int [] { 104,   3, 37,  10, 37 },
				new int [] { 104,   3, 36,  11, 36 },
				new int [] { 104,   6, 35,  13, 35 },
				new int [] { 104,  10, 34,  16, 34 },
				new int [] { 104,  11, 33,  16, 33 },
				new int [] { 104,  54, 14,  55, 14 },
				new int [] { 103,  33, 23,  37, 23 },
				new int [] { 103,  35, 22,  39, 22 },
				new int [] { 103,  37, 21,  40, 21 },
				new int [] { 103,  40, 20,  44, 20 },
				new int [] { 102, 134, 21, 147, 21 },
				new int [] { 100,   0,  0,   0,  0 },
		},
	};

	/**
	 * Fixed texts are held as char arrays so each frame can draw them with drawChars without
	 * building Strings.
	 */
	private static final char[] mphchars = { 'M', 'P', 'H' };
	private static final char[] rpmchars = { 'R', 'P', 'M' };
	/**
	 * Messages for racingFlags[0], racingFlags[1] and raceState 0. paintRunning shows them only
	 * while raceStateFlasher is 5 or less.
	 */
	private static final char[] dqchars = {'D', 'I', 'S', 'Q', 'U', 'A', 'L', 'I',
		'F', 'I', 'Z', 'I', 'E', 'R', 'T', '!'};
	private static final char[] crashedchars = {'A', 'B', 'G', 'E', 'B', 'R', 'O',
		'C', 'H', 'E', 'N', '!'};
	private static final char[] startStagingChars = {'A', 'N', 'F', 'A', 'N', 'G', ' ',
		'I', 'N', 'S', 'Z', 'E', 'N', 'I', 'E', 'R', 'U', 'N', 'G', '!'};
	private static final char[] pressUpArrowChars = {'(', 'P', 'R', 'E', 'S', 'S', 'E', ' ',
		'H', 'E', 'R', 'A', 'U', 'F', ' ', 'P','F', 'E', 'I', 'L', ')'};

	/**
	 * Player car. Its state array, flags, timing and stats drive both the drawing and the result
	 * tables.
	 */
	public RaceCar raceCar;
	/**
	 * Computer opponent. runAIOpponentRace is called only after the player's race has ended in
	 * single-player.
	 */
	public RaceCar computerRacer;

	Image chuteImage;
	/**
	 * Sub-pixel remainder of the road scroll, carried from frame to frame by
	 * moveWallsAndRoadSprite; initAdvanceFrac sets it back to zero.
	 */
	private long advanceFracFull;

	private boolean isStaged;
	/**
	 * Time the last tree light advanced. It starts at the staging time, and each advance moves it
	 * forward by the interval that elapsed.
	 */
	private long timeStaged;
	private long startTimeFromStaged;
	/**
	 * Set to 500 ms by startStaged. The ambers come on about 0.5, 1.0 and 1.5 s after staging and
	 * green about 2.0 s after, each rounded up to the next 75 ms frame.
	 */
	private long timePerLight;
	/**
	 * Tree position: 0 none, 1 to 3 the ambers, 4 green, 5 red after the car rolled past the line
	 * before green.
	 */
	private int lightState;
	/**
	 * Set by the UP press while staged; from then on the car is integrated every frame.
	 */
	private boolean playerHasStarted;
	/**
	 * Time the green light came on; the reaction time is measured from it.
	 */
	private long raceStartTime;
	private long playerStartTime;
	/**
	 * Time of a disqualification or crash; the loop ends the race 2000 ms after it.
	 */
	private long endRaceEarlyTime;
	/**
	 * Race phase: 0 waiting for UP, 1 burnout while UP is held, 2 rolling to the line, 3 staged on
	 * the tree, 4 launched and driving.
	 */
	private int raceState;
	/**
	 * Counts 0 to 9, one step per frame, while waiting or flagged. Messages show for counts 0 to
	 * 5, so at 75 ms frames they are on for about 450 ms and off for about 300 ms.
	 */
	private int raceStateFlasher;
	long burnoutStartTime;
	long burnoutEndTime;
	/**
	 * Cleared by paintStartLine once the line has moved below y 170, and set again only by reset.
	 */
	boolean drawStartLine;
	long crossFinishLineTime;
	/**
	 * Screen ends of the two finish bars. The back bar fills slots 0 to 2 and the front bar slots
	 * 3 to 5, each as left x, right x and y.
	 */
	int[] finishLineCoords;
	long timeSinceLast;
	/**
	 * Above zero the smoke sprite is drawn; zero hides it.
	 */
	int numSmokes;
	/**
	 * True during the first 1000 ms after launch; paintRunning then uses car frame 1.
	 */
	boolean isWheelie;
	/**
	 * Gates drawing of the tree (8 or more), the gauges (9 or more) and the messages (22 or more).
	 * reset sets it to 30, which passes all three.
	 */
	int game_a_counter;
	char[] mphDigits;
	char[] rpmDigits;
	/**
	 * Road pixels scrolled while rolling to the line, capped at 36; it sets where the start line
	 * is drawn during that roll.
	 */
	private int totadvance;
	/**
	 * Row of startLinePaintToRoadPoints used for the last 12 pixels of the roll: totals 25 to 36
	 * give rows 0 to 11, and smaller totals give -1.
	 */
	private int startLinePaintToRoadIndex;
	/**
	 * While true, paintStartLine places the line from the roll instead of interpolating it from
	 * the car's distance.
	 */
	private boolean startLinePaintToRoad;

	/**
	 * Only command the results screens add. With one command in cmdVector, getRightCommand puts it
	 * on the right soft key.
	 */
	static final Command okCommand =
		new Command("Ok", Command.OK, 1);
	/**
	 * Commands for the results screens. The soft keys map to them only when there are one or two.
	 */
	Vector cmdVector;

	static final Font cmdFont =
		Font.getFont(Font.FACE_SYSTEM,
		Font.STYLE_BOLD,
		Font.SIZE_SMALL);
	private static final Font smfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN,
		Font.SIZE_SMALL);
	private static final Font medfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN,
		Font.SIZE_MEDIUM);
	private static final Font winfont =
		Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN,
		Font.SIZE_LARGE);

	/**
	 * Labels for the 16 result rows. Their order matches fillDisplayArray: rows 0 to 9 are times
	 * and rows 10 to 15 are speeds.
	 */
	private static final String[] labels =
	{
		"Zeiten",
		"Ende",
		"React",
		"60ft",
		"1/16mi",
		"1/8mi",
		"1000ft",
		"0-60",
		"0-100",
		"",
		"Speeds",
		"Ende",
		"60ft",
		"1/16mi",
		"1/8mi",
		"1000ft",
	};

	int displayType;  	// 0 during race, 1 results, 2 leaders
	/**
	 * Read by paintResults to choose the heading line.
	 */
	int result;
	String myname;
	String oppname;
	/**
	 * Sixteen display strings per racer, filled by fillDisplayArray, one for each label row.
	 */
	String[] myDisplayStats;
	String[] yourDisplayStats;
	/**
	 * Finish times that setResults compares when neither racer is disqualified or crashed.
	 */
	long mytime;
	long yourtime;
	int trackType;

	/**
	 * Scroll window: rows startTextLine to endTextLine, inclusive, are drawn out of numTextLines
	 * rows.
	 */
	int numTextLines;
	int startTextLine;
	int endTextLine;
	/**
	 * Height of the small font; paintResults moves down by this much for each row.
	 */
	int textHeight;
	int lineSpaceSkip;
	int maxLines;			// Computed from screen height and line height

	/**
	 * Receives command actions; the constructor sets it to the midlet.
	 */
	CommandListener cmdListener;

	/**
	 * Sets up control state only. The sprites, images and cars used by paintRunning are not
	 * assigned here and must be set before a race is painted.
	 */
	public GameCanvas( DragGame midlet ) {
		this.midlet = midlet;
		// Created but not started; startGameThread checks whether it is alive and replaces it.
		gameThread = new Thread( this );

		pkey = 0; 
		key = 0;

		// Initialize control variables
		finished = false;
		running = false;  // set to true to get game thread and loop running
		paused = false;
		killThread = false;
		endingActivity = false;
		noCommandsYet = true;
		lightsLit = new boolean[14];

		initAdvanceFrac ();

		finishLineCoords = new int[6];
		timeSinceLast = 0;

		// Reused buffers so paint() does not allocate
		mphDigits = new char[3];
		rpmDigits = new char[5];

		cmdVector = new Vector(5);

		// Commands go to the midlet
		setCommandListener (this.midlet);

		// Starts in race display mode with an empty command list.
		resetToGameCanvas ();		
	}


	/*
	 * Switch to the results (1) or leaderboard (2) display
	 */
	void resetToResultsCanvas ( int displayType ) {
		// Sets up 16 result rows and shows as many as fit below the 53-pixel header. For example,
		// a 208-pixel screen with a 14-pixel font gives (208-53)/18 = 8 rows, so rows 0 to 7 are
		// shown.
		this.displayType = displayType; 
		initDisplayInfo (smfont, 53);
		numTextLines = 16;
		startTextLine = 0;
		endTextLine = startTextLine + Math.min (numTextLines, maxLines) - 1;
		// The leaderboard has one row per name and shows at most 9 of them at once.
		if (displayType == 2) {
			startTextLine = 0;
			numTextLines = midlet.multiPlayer.names.length;
			endTextLine = startTextLine + Math.min (numTextLines, 9) - 1;
		}
		// Leaves Ok as the only command, which getRightCommand returns for the right soft key.
		cmdVector.removeAllElements (); 
		addCommand (okCommand);
	}

	void resetToGameCanvas () {
		// Clearing the commands keeps the results screen's Ok out of the race screen.
		cmdVector.removeAllElements ();
		displayType = 0;
	}

	/** 
	 *  Main painting method
	 */
	public void paint (Graphics g) {
		// displayState 101 and 100 draw nothing here, and 112 is the race. Any other value shows
		// the results or the leaderboard, chosen by displayType.
		if ( midlet.displayState != 101 ) {
			if ( midlet.displayState == 112 ) {
			    if ( !finished )
			      paintRunning (g);
			    else {
				  // When the race is finished, the waiting screen comes first, then showResults
				  // hands over to the midlet; if neither flag is set the screen is just cleared.
				  if (waitForResults)
					  paintWaitForResults (g);
				  else if (showResults)
					  midlet.displayResults();
		  	      else 
				     paintEndOfGame (g);
			    }
			} else if ( midlet.displayState != 100 ) { 
				if (displayType == 1) {
					paintResults (g); 
					paintCommandBar(g);
				} else if (displayType == 2) {
					paintLeaders (g);
					paintCommandBar(g);
				}
			}
		}
	}

	private void paintWaitForResults(Graphics g) {
		g.setFont (waitfont);
		g.setColor (0x7CA4CC);
		g.fillRect (0, 0, getWidth(), getHeight());

		g.setColor (0x000000);
		g.drawString("Resultate erfasst", getWidth()/2, 60, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Bitte warten...", getWidth()/2, 80, Graphics.HCENTER | Graphics.BASELINE);
	}
	
	/**
	 * Draws a win, loss or tie by comparing finish times, where the lower time wins, then both
	 * times below it.
	 */
	private void paintShowResults(Graphics g) {
		g.setFont (font);
		g.setColor (0xFFFFFF);
		g.fillRect (0, 0, getWidth(), getHeight());

		g.setColor (0x000000);
		if (raceCar.finishTime < computerRacer.finishTime)
		  g.drawString("Sie gewinnen!", getWidth()/2, 30, Graphics.HCENTER | Graphics.BASELINE);
		else if (raceCar.finishTime > computerRacer.finishTime)
		  g.drawString("Sie verlieren.", getWidth()/2, 30, Graphics.HCENTER | Graphics.BASELINE);
		else
		  g.drawString("Das Rennen ist unentschieden.", getWidth()/2, 30, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Ihre Zeit: " + Utils.getFloatString(raceCar.finishTime), getWidth()/2, 60, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Zeit des Gegners: " + Utils.getFloatString(computerRacer.finishTime), getWidth()/2, 80, Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * Draws one race frame in layers, later ones covering earlier ones: ground, sky and vista, the
	 * road strip and its walls, the start and finish lines, the car or explosion, the tree,
	 * gauges, smoke, chute and blinking messages.
	 */
	private void paintRunning (Graphics g) {

		// first paint the background: sky, vista and the ground below them
		int groundTop = skyPatch.getHeight() + vista.getHeight();
		// Dark ground fills everything below the sky patch and the vista.
		g.setColor(0x444444);
		g.fillRect(0, groundTop, getWidth(), getHeight()-groundTop);
		
		g.drawImage(skyPatch, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(vista, 0, skyPatch.getHeight(), Graphics.TOP | Graphics.LEFT);

		if (raceCar.chuteState > 0   || (playerHasStarted && raceCar.raceStarted)) {
				g.drawImage(skyPatch, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(vista, 0, skyPatch.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		
		// The road strip is 25 pixels high from the sprite's y, and every op's y coordinates are
		// offsets from that y.
		int wy = wallsAndRoad.y;
		g.setColor(0xECECEC);
		g.fillRect(0, wy, getWidth(), 25);

		// Op list for the current road frame; every list has 22 slots.
		int[][] ops = wallsAndRoadOps[wallsAndRoad.currentImgIndex];
		int lastcolor = 0xCC4535;
		g.setColor(lastcolor);

		// filled segments come first in each list
		for (int i=0;i<22;i++) {
			int[] op = ops[i];
			// Filled rectangles come first in each list, so this pass stops at the first op that
			// is not 101. The road image is then drawn over these fills.
			if (op[0] == 101) {
				g.fillRect(op[1], wy+op[2], op[3]-op[1]+1, op[4]-op[2]+1);
			} else
				break;
		}
		
		// The road frame is drawn after the fills and before the lines.
		wallsAndRoad.paintSimpleMultiImageAnim(g);
		
		// This pass skips the fills, changes colour only when the op's colour differs from the
		// last, and stops at a 100. Frames that use all 22 slots without a 100 end at the loop
		// bound.
		for (int i=0;i<22;i++) {
			int[] op = ops[i];

			if (op[0] == 101)
				continue;
			else if (op[0] == 104) {
				if (lastcolor != 0xCC4535) {
					lastcolor = 0xCC4535;
					g.setColor(lastcolor);
				}
				g.drawLine(op[1], wy+op[2], op[3], wy+op[4]);
			} else if (op[0] == 103) {
				if (lastcolor != 0xB4B4B4) {
					lastcolor = 0xB4B4B4;
					g.setColor(lastcolor);
				}
				g.drawLine(op[1], wy+op[2], op[3], wy+op[4]);
			} else if (op[0] == 102) {
				if (lastcolor != 0x454545) {
					lastcolor = 0x454545;
					g.setColor(lastcolor);
				}
				g.drawLine(op[1], wy+op[2], op[3], wy+op[4]);	
			} else if (op[0] == 100)
				break;
			
		}
		
		if (drawStartLine) {
			paintStartLine (g);
		}
		paintFinishLine (g);

		// The explosion is centred on the car horizontally, with its bottom 12 pixels above the
		// car's bottom.
		if (raceCar.racingFlags[1]) {   // crashed
			raceCarExplosionSprite.x = raceCarSprite.x + (raceCarSprite.getWidth()
					- raceCarExplosionSprite.getWidth())/2;
			raceCarExplosionSprite.y = raceCarSprite.y + raceCarSprite.getHeight()
				-raceCarExplosionSprite.getHeight() - 12;
			raceCarExplosionSprite.paint(g);
		} else {    	
			if (isWheelie) {
				raceCarSprite.currentImgIndex = 1;
				// Frame 1 is taller, so raising y by the height difference keeps the car's bottom
				// where frame 0's bottom sits at y 83.
				raceCarSprite.y = 83 - (raceCarSprite.getHeight(1) - raceCarSprite.getHeight(0));
			} else {
				raceCarSprite.currentImgIndex = 0;
				raceCarSprite.y = 83;
			}
			raceCarSprite.paint(g);
		}

		// The tree disappears once the player has launched after the green.
		if (game_a_counter >= 8 && (!playerHasStarted || !raceCar.raceStarted))
			paintChristmasTree (g, 150, 10);
		if (game_a_counter >= 9)
			paintGauges (g, getWidth()/2, 191);
		
		if (numSmokes > 0)
				raceCarSmoke.paint(g);

		if (raceCar.chuteState > 0) {
			paintChute(g,raceCarSprite, raceCar);
		}
		
		// Only one message shows, checked in the order disqualified, crashed, waiting to stage.
		if (game_a_counter >= 22) {
			g.setColor(0xFFFFFF);
			if (raceCar.racingFlags[0]) {  // disqualified
	    		if (raceStateFlasher <= 5)
	    			g.drawChars(dqchars, 0, dqchars.length, getWidth()/2, 60, Graphics.TOP | Graphics.HCENTER);
	    	} else if (raceCar.racingFlags[1]) {  // crashed
	    		if (raceStateFlasher <= 5)
	    			g.drawChars(crashedchars, 0, crashedchars.length, getWidth()/2, 60, Graphics.TOP | Graphics.HCENTER);
	    	} else if (raceState == 0) {
	    		if (raceStateFlasher <= 5)  {
	    			g.drawChars(startStagingChars, 0, startStagingChars.length, getWidth()/2, 60, Graphics.TOP | Graphics.HCENTER);
	    			g.drawChars(pressUpArrowChars, 0, pressUpArrowChars.length, getWidth()/2, 75, Graphics.TOP | Graphics.HCENTER);
	    		}
			}
		}
	}

	private void paintEndOfGame(Graphics g) {
		g.setFont (font);
		g.setColor (0xFFFFFF);
		g.fillRect (0, 0, getWidth(), getHeight());
	}

	/**
	 * Key -11 calls midlet.exit. On results screens, keys go to keyPressedResultsCanvas; in the
	 * race, the soft keys open the menu and game actions move raceState forward.
	 */
	public void keyPressed (int kc ) {

		if (kc == -11)
			midlet.exit ();
		if (displayType != 0) {
			keyPressedResultsCanvas (kc);
			return;
		}

		// soft keys open the menu
		if ( kc == -6 || kc == -7 ) {
			cmdListener.commandAction (menuCommand, this);
			return;
		}
		
		pkey = key;
		key = getGameAction (kc);

	    switch ( key ) {

	    case UP:  // burnout while held, then launch once staged
	    	// The first UP press starts the burnout; keyReleased ends it and moves to state 2.
	    	if (raceState == 0) {
	    		burnoutStartTime = System.currentTimeMillis();
	    		raceState = 1;
	    	} else if (raceState == 3) {
	    		playerHasStarted = true;
	    		playerStartTime = System.currentTimeMillis();
	    		if (raceCar.raceStarted) {
	    			// Milliseconds since green, turned into seconds scaled by Utils.VALUE_ONE; 420
	    			// ms, for example, gives 0.42 seconds.
	    			raceCar.reactionTime = (playerStartTime - raceStartTime) * Utils.VALUE_ONE / 1000;
	    		} else {
					// left before the green light: disqualified, no reaction time
					raceCar.reactionTime = 0;   
					raceCar.handleDisqualify();
					endRaceEarlyTime = System.currentTimeMillis();
				}
	    		// State 4 is entered even after an early launch; the disqualified car then ends
	    		// the race 2 s later.
	    		raceState = 4;
	    	}
	    	break;
	    case LEFT:
	    	if (raceState == 4) {
	    		// Steering lasts while the key is held, since keyReleased sets it back to 0; left
	    		// is positive and right is negative.
	    		raceCar.thetaSteer = 50000;
	    		System.out.println("Steering left");
	    	}
		    break;
	    case RIGHT:
	    	if (raceState == 4) {
	    		raceCar.thetaSteer = -50000;
	    		System.out.println("Steering right");
	    	}
	    	break;
	    case FIRE:
	    	if (raceState == 4) {
	    		// Fire shifts gear only while driving.
	    		raceCar.shiftGear();
	    		System.out.println("Shifted gear!");
	    	}
	    	break;
	    }
	}

	/**
	 * A release in state 1 ends the burnout and passes its length in ms to the car's efficiency.
	 * In state 4, releasing left or right sets steering back to 0.
	 */
	public void keyReleased (int kc ) {
		int gameAction = getGameAction (kc);

		pkey = key;
		key = 0;
		if (raceState == 1) {
			burnoutEndTime = System.currentTimeMillis();
			// For example, a press at 1000 ms and a release at 3500 ms pass 2500.
			raceCar.augmentEfficFromBurnoutTime(burnoutEndTime - burnoutStartTime);
			raceState = 2;   
		} else if (raceState == 4) {  // driving
			if (gameAction == LEFT) {
				raceCar.thetaSteer = 0;
			} else if (gameAction == RIGHT) {
				raceCar.thetaSteer = 0;
			}
		}
	}

	/**
	 * displayState 101 starts an extra thread; any other state restarts the single game thread.
	 */
	public void start () {
		if ( midlet.displayState == 101 )
			startCoverThread ();
		else
			startGameThread ();
	}

	public void startCoverThread() {
		// run does nothing for this thread except log, unless displayState is 112.
		new Thread(this).start();
	}

	public void startGameThread() {
		System.out.println("In start() in GameCanvas: starting gameThread");
		try {
			// running is set before the join so that the new loop starts with it true; the old
			// loop leaves through killThread instead.
			running = true;

			// If thread is still running, stop it and wait for it to end
			if (gameThread.isAlive()) {
				// The old loop checks killThread at the end of a frame, clears it and returns,
				// which lets this join complete.
				killThread = true;
				try {
					gameThread.join();
				} catch( Exception e) {
				}
			}
			// Free up thread memory
			gameThread = null;
			System.gc ();

			gameThread = new Thread(this);
			gameThread.start();
		} catch (Throwable t) {
			System.out.println(" start error:");
			t.printStackTrace();
			repaint();
			serviceRepaints();
		}
	}

	public void run () {
		System.out.println("Running: displayState = " + midlet.displayState);
		// Only the race display runs the loop; other states log and return.
		if ( midlet.displayState == 112 ) {
			runRace ();
		}
	}

	/**
	 * Runs frames every 75 ms until the race ends. It then either runs the computer opponent and
	 * shows results, or sends the stats to the multiplayer server. Any Throwable leads to a
	 * repaint, a 10 s pause and midlet.exit.
	 */
	private void runRace() {
		long nowMillis;
		int stagingTicks = 0;
		long startms = System.currentTimeMillis();
		
		try {
		    // The menu command is built only once, on the first race.
		    if (noCommandsYet) {
		    	menuCommand = new Command("Menu", Command.SCREEN, 1);
				setCommandListener( midlet );
				noCommandsYet = false;
			}
			while ( running ) {
				// While paused, the loop only repeats this check, and no race state changes.
				if ( paused )
					continue;

				// Get ticks at beginning of cycle
				nowMillis = System.currentTimeMillis();
				
				// end the race two seconds after a disqualification or crash
			    if ((raceCar.racingFlags[0] || raceCar.racingFlags[1]) && (nowMillis - endRaceEarlyTime) > 2000)  {
					running = false;
					waitForResults = true;
					finished = true;
					break;
				}
				
				// Pre-start phases, handled until the green light sets raceStarted.
				if (!raceCar.raceStarted) {
					// disqualify if the race has not started within two minutes
					if (raceState < 3 && !raceCar.racingFlags[0]) {
						// 120000 ms is the two-minute limit for reaching the staged state.
						if ((nowMillis - startms) > 120000) {
							raceCar.handleDisqualify();
							endRaceEarlyTime = nowMillis;
						}
					}
					if (raceState != 0) {
						if (raceState == 1) {   // in burnout
							moveSmoke();
							// During the burnout, rpm follows the time UP has been held.
							raceCar.setRpmFromMillis(nowMillis - burnoutStartTime, 1);
						} else if (raceState == 2) {   // just finished burnout
							dissipateSmoke(nowMillis);
							stagingTicks++;
							// stagingTicks counts only frames spent in state 2, so staging
							// completes on the 41st such frame, about 3 s.
							if (doStaging(nowMillis, stagingTicks)) {
								raceState = 3;
								startStaged();
								raceCar.setStaged();
							}
						} else if (raceState >= 3) {   // staged, tree counting down
							// When one light interval has passed, the tree advances and timeStaged
							// moves forward by the elapsed time, so the next interval is measured
							// from now.
							long msTime = System.currentTimeMillis() - timeStaged;
							if (msTime >= timePerLight) {
								doChristmasTree ();
								timeStaged += msTime;
							}
						}
					}
				}
				// After launch the car is integrated every frame, including after the finish,
				// until the loop ends.
				if (playerHasStarted) {

					// For the first 1000 ms after launch the car shows a wheelie and smoke.
					if (nowMillis < playerStartTime + 1000) {
						numSmokes = 1;
						isWheelie = true;
					} else {
						numSmokes = 0;
						isWheelie = false;
					}
					raceCar.integrate (dtRace);
					
					// off the left edge crashes, off the right edge disqualifies
					if (!raceCar.crossedFinishLine() && !raceCar.racingFlags[1] && raceCarSprite.x < -10) {
						raceCar.handleCrash();
						endRaceEarlyTime = nowMillis;
					} else if (!raceCar.crossedFinishLine() && !raceCar.racingFlags[0] && (raceCarSprite.x + raceCarSprite.getWidth()) > (getWidth() + 10)) {
						raceCar.handleDisqualify();
						endRaceEarlyTime = nowMillis;
					} else {
						// The sprite moves by 6 times the change in lateral distance since the
						// last step; subtracting it moves the car left as that distance grows.
						int ndelt = (int)Utils.mul(6L, raceCar.getLateralDistance() - raceCar.prevCrosstrack);
						raceCarSprite.x -= ndelt;
						// The road scrolls only on frames where the car did not just leave the
						// screen.
						moveWallsAndLines();
					}
				}
					
				// serviceRepaints makes the frame finish drawing before the loop reads or changes
				// state again.
				repaint ();
				serviceRepaints ();

				// Runs once, on the first frame past the finish: it fixes the finish time and
				// lights the chute light.
				if (raceCar.raceOver == false && raceCar.crossedFinishLine()) {
					crossFinishLineTime = System.currentTimeMillis();
					raceCar.raceOver = true;
					raceCar.findFinishTime(dtRace);
					// The stored finish time includes the reaction time.
					raceCar.finishTime = raceCar.finishTime + raceCar.reactionTime;
					chuteLightLit = true;
				}
				long now = System.currentTimeMillis();
				// stop five seconds after the finish, or when the car leaves the road
	    		if (raceCar.raceOver && (((now - crossFinishLineTime) > 5000) || testForCrash() || testForDQ())) {
	    			running = false;
	    			waitForResults = true;
	    			finished = true;
	    			break;
	    		}
	    		
				// The flasher advances only when a message could show.
				if ( (raceState == 0) ||
						raceCar.racingFlags[0] || raceCar.racingFlags[1]) {
					raceStateFlasher++;
					if (raceStateFlasher >= 10)
						raceStateFlasher = 0;
				}
				// Returns without results when startGameThread is replacing this thread.
				if ( killThread ) {
					killThread = false;
					return;
				}

				// Sleep for remainder of the 75 ms frame
				try {
					// Sleeps for the rest of the 75 ms frame; for example, 20 ms of work sleeps 55
					// ms, and a frame of 75 ms or more does not sleep.
					long dttot = System.currentTimeMillis () - nowMillis;
					if (dttot < 75) {
						Thread.sleep( 75 - dttot );
					}
				} catch( Exception e) {}
			}  // while	
			if ( killThread ) {
				killThread = false;
				return;
			}
			
			// opponentType 0 is settled locally against computerRacer; any other type sends the
			// results to the server.
			if (midlet.gameData.opponentType == 0) {
				if ( waitForResults ) {
					// Five repaints 200 ms apart show the waiting screen for about a second before
					// the opponent race runs.
					for (int m = 0; m < 5; m++) {
						repaint();
						serviceRepaints ();
						try {
							Thread.sleep (200);
						} catch( Exception e) { }
					}
					midlet.gameData.setAICarValues();
					computerRacer.runAIOpponentRace();
					showResults = true;
					waitForResults = false;
				}
				if ( showResults ) {
					raceCar.addReactionTime();
					midlet.displayResults ();
				}
				return;
			}
			System.out.println("Handling multiplayer results");
			for (int m = 0; m < 5; m++) {
				repaint();
				serviceRepaints ();
				try {
					Thread.sleep (200);
				} catch( Exception e) { }
			}
			raceCar.addReactionTime();
			midlet.multiPlayer.myStats = raceCar.racingStats;
			// The time sent is stats slot 10 on track type 0 and slot 4 otherwise, the same choice
			// fillDisplayArray makes for the finish row.
			if (midlet.gameData.trackType == 0)
			    midlet.multiPlayer.myTime = raceCar.racingStats [10];
			else
			    midlet.multiPlayer.myTime = raceCar.racingStats [4];
			midlet.multiPlayer.myFlags = raceCar.racingFlags;
			// The wait screen is shown only when showResults is set.
			midlet.multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_RESULTS, false, showResults);
			if ( showResults ) midlet.displayWaitForResults ();
		} catch( Throwable t ) {
			repaint();
			serviceRepaints ();

			// wait 10 seconds, then quit
			try { Thread.sleep(10000); } catch(Throwable ee) { };

			midlet.exit ();
		}
	}

	// Stop the race loop
	public void setGameOver () {
		// The loop sees this at its next check; since killThread is not set, it then goes on to
		// the post-race code.
		running = false;
		finished = true;
		endingActivity = true;
	}

	public void processGameOver () {
	}

	private void processPlayAgain() {
		finished = false;
	}

	private void paintGamePaused (Graphics g) {
		g.setFont (pausedfont);
		g.setColor (0xFF0000);
		g.drawString ("Spiel pausiert", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
		g.setFont (font);
    }
	
	/**
	 * Prepares a new race. It refreshes the car sprite through the midlet, resets the car physics
	 * with the staging distance, clears lights, timers and smoke, and unpauses.
	 */
	public void reset() {
		System.out.println
		("In GameCanvas: Resetting canvas and raceCar");
		try {
			midlet.setRaceCarSprite(raceCarSprite);
			raceCarExplosionSprite.x = raceCarSprite.x;
			raceCarExplosionSprite.y = raceCarSprite.y;
			// Restarting the explosion animation lets a later crash play from its first frame.
			midlet.raceCarExplosionSprite.restartAnimSequence();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ERROR: Cannot set racecar sprite!");
		}

		raceCar.reset();
		raceCar.setStagingDistance (startLineNorm);
		
		drawStartLine = true;
		for (int i=0;i<14;i++)
			lightsLit[i] = false;
		shiftLightLit = false;
		chuteLightLit = false;
		
		lightState = 0;
		raceState = 0;
		playerHasStarted = false;
		wallsAndRoad.numAdvance = 0;
		burnoutStartTime = 0;
		burnoutEndTime = 0;
		crossFinishLineTime = 0;
		endRaceEarlyTime = 0;
		numSmokes = 0;
		isWheelie = false;
		// 30 passes every drawing threshold that paintRunning checks.
		game_a_counter = 30;

		unpauseGame ();
	}

	/**
	 * Called when doStaging reports done. It lights the stage bulbs, resets the tree to 0 and
	 * starts the 500 ms light clock from now.
	 */
	private void startStaged() {
		initAdvanceFrac ();
		isStaged = true;
		timeStaged = System.currentTimeMillis();
		lightsLit[0] = true;  // stage lights
		lightsLit[7] = true;
		lightsLit[1] = true;
		lightsLit[8] = true;
		lightState = 0;
		startTimeFromStaged = 3000;
		timePerLight = 500;
		wallsAndRoad.numAdvance = 0;

		// Ends the rolling phase, so paintStartLine goes back to placing the line by distance.
		startLinePaintToRoad = false;
	}

    public boolean gameIsRunning () {
    	return running;
    }

    /**
     * Clears finished and paused, then resets; startRace is still needed to run a race.
     */
    public void startNewGame () {
		processPlayAgain ();
	    paused = false;
	    reset();
    }
	
	/**
	 * Names a game action for log output; 0 means no action.
	 */
	private String gameActionName(int keyCode) {
			switch (keyCode) {
			case Canvas.LEFT: return  "LEFT";
			case Canvas.RIGHT: return "RIGHT";
			case Canvas.UP: return   "UP";
			case Canvas.DOWN:return  "DOWN";
			case Canvas.FIRE:return  "FIRE";
			case 0:return"NO ACTION";
			default: return   "OTHER"; 
			}
	  }

	public void pauseGame () {
		paused = true;
	}

	public void unpauseGame() {
		paused = false;
	}

	/**
	 * Switches to the race display, waiting state and road frame 11, clears the roll counters and
	 * flasher, and starts the thread. The car, lights and timers are cleared by reset, not here.
	 */
	public void startRace() {
		midlet.displayState = 112;
		raceState = 0;
		wallsAndRoad.setCurrentImgIndex(11);
		wallsAndRoad.animationIndex = 11;
		totadvance = 0;
		startLinePaintToRoad = false;
		raceStateFlasher = 0;
		start();
	}

	public void showNotify() {
		// Coming back into view always unpauses.
		paused = false;
	}
		 
	public void hideNotify() {
	}

	/**
	 * Stops the loop with finished false, so paint keeps drawing the race frame, and tells the
	 * multiplayer code to ignore the server reply.
	 */
	void bailOut() {
		running = false;
		finished = false;
		waitForResults = false;
		showResults = false;
		midlet.multiPlayer.ignoreServerResponse = true;
	}

    private void moveWallsAndLines() {
	    moveWallsAndRoadSprite(moveWallAmount());
    } 
    
    // Scrolling speed: doubled below 100 mph, compressed above
    private long getBoostedCarSpeed() {
		long floatspeed = Utils.getInteger(raceCar.getSpeedMPH());
		// A piecewise curve that meets at 100 and 200 mph: 50 mph gives 100, 150 gives 225, and
		// 260 gives 280.
		if (floatspeed < 100) {
			floatspeed = 2 * floatspeed;
		} else if (floatspeed < 200) {
			floatspeed = 200 + (floatspeed - 100) / 2;
		} else {
			floatspeed = 250 + (floatspeed - 200) / 2;
		}
		return Utils.createFloat(floatspeed);
    }

    private long moveWallAmount() {
    	// The boosted speed is divided by one constant and multiplied by another; negative results
    	// are clamped to 0 so the scroll is never negative.
    	long loopMove = Utils.mul(6000000L, Utils.div(getBoostedCarSpeed(), 300000000L));
    	if (loopMove < 0)
    		return 0;
    	return loopMove;
    }

    private void moveWallsAndRoadSprite(long advanceAmount) {
	    // Adds last frame's leftover fraction, scrolls whole pixels and keeps the new fraction.
	    // For example, 2.6 and then 2.6 scroll 2 and then 3, since 2.6 plus the 0.6 leftover is
	    // 3.2.
	    long advanceFull = advanceAmount + advanceFracFull;
	    long advance = Utils.getInteger(advanceFull);
	    advanceFracFull = Utils.getFraction(advanceFull);
	    // While rolling to the line, total scroll is capped at 36. For example, a total of 34 plus
	    // 4 would reach 38, so only 2 pixels scroll and the total stays 36.
	    if (raceState == 2) {
	    	totadvance = totadvance + (int)advance;
	    	if (totadvance > 36) {
	    		advance = advance - (totadvance - 36);
	    		totadvance = 36;
	    	}
	    	startLinePaintToRoad = true;
	    	// Totals 25 to 36 select rows 0 to 11, the whole startLinePaintToRoadPoints table.
	    	if (totadvance > 24)
	    		startLinePaintToRoadIndex = totadvance - 25;
	    	else
	    		startLinePaintToRoadIndex = -1;
	    }
	    wallsAndRoad.numAdvance =  (int)advance;
    }
	
    public void setGameCommands() {
    }

    public void setCoverCommands() {
    }

	/**
	 * The tree image is centred on x and the light images are placed at fixed offsets from its
	 * left edge. lightState shows only the current amber, the green or the red.
	 */
	private void paintChristmasTree(Graphics g, int x, int y) {
		g.drawImage(xmasTreeTree, x, y, Graphics.HCENTER | Graphics.TOP);
		int startx = x - (xmasTreeTree.getWidth() / 2);
		if (lightsLit[0])
			g.drawImage(xmasTreeStagelights, startx + 8, y + 13, Graphics.TOP | Graphics.LEFT);
		if (lightsLit[1])
			g.drawImage(xmasTreeStagelights, startx + 8, y + 34, Graphics.TOP | Graphics.LEFT);
		if (lightState == 1)
			g.drawImage(xmasTreeYellow1, startx + 8, y + 44, Graphics.TOP | Graphics.LEFT);
		else if (lightState == 2)
			g.drawImage(xmasTreeYellow2, startx + 8, y + 44, Graphics.TOP | Graphics.LEFT);
		else if (lightState == 3)
			g.drawImage(xmasTreeYellow3, startx + 8, y + 44, Graphics.TOP | Graphics.LEFT);
		else if (lightState == 4)
			g.drawImage(xmasTreeGreen, startx + 8, y + 44, Graphics.TOP | Graphics.LEFT);
		else if (lightState == 5)
			g.drawImage(xmasTreeRed, startx + 8, y + 98, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the tach, dash lights, MPH and RPM digits, the needle and the gear. It also updates
	 * shiftLightLit and chuteLightLit, so changes to these lights appear on the next frame.
	 */
	private void paintGauges(Graphics g, int x, int y) {
		long rpm = 0;
		long rpmlarge = 0;
		long fracRpm = 0;
		int upindex = 0;
		int tcx = 0;
		int tcy = 0;
		
		g.drawImage(analogTach, x, y, Graphics.HCENTER | Graphics.BOTTOM);

		if (shiftLightLit)
			g.drawImage(dashLightImage, x - 49, y - 26, Graphics.TOP | Graphics.LEFT);
		if (chuteLightLit)
			g.drawImage(dashLightImage, x + 41, y - 26, Graphics.TOP | Graphics.LEFT);
	    
	    // Draw MPH at left and RPM at right
	    g.setColor(0xFFFFFF);
	    g.drawChars (mphchars, 0, 3, 2, 195, Graphics.TOP | Graphics.LEFT);
	    Utils.getIntegerChars(raceCar.getSpeedMPH(), mphDigits, 3, true);
	    // Speed digits are right-aligned 24 pixels left of the centre.
	    g.drawChars (mphDigits, 0, 3, getWidth()/2 - 4 - 20, 195, Graphics.TOP | Graphics.RIGHT);
	    g.drawChars (rpmchars, 0, 3, getWidth()/2 + 2 + 20, 195, Graphics.TOP | Graphics.LEFT);
	    
	    // Draw just whole RPM digits at right
	    rpm = raceCar.getRpm();
	    rpmlarge = Utils.getInteger(rpm);
	    Utils.getIntegerChars (rpm, rpmDigits, 5, false);
	    g.drawChars (rpmDigits, 0, 5, getWidth() - 4, 195, Graphics.TOP | Graphics.RIGHT);
	    
		int len = cthetaTable.length;
		// One table entry per 1000 rpm; the needle is interpolated between the entry below and the
		// next one, and both indices are clamped inside the 13 entries.
		int loindex = (int)rpmlarge / 1000;
		if (loindex < 0)
			loindex = 0;
		upindex = loindex + 1;
		if (upindex >= len) {
			upindex = len - 1;
			loindex = upindex - 1;
		}
		
		// interpolate needle direction between table entries loindex and upindex
		fracRpm = Utils.createFloatFromFraction(rpmlarge % 1000, 1000);
		long cosTheta = cthetaTable[loindex] + Utils.mul(fracRpm, cthetaTable[upindex] - cthetaTable[loindex]);
		long sinTheta = sthetaTable[loindex] + Utils.mul(fracRpm, sthetaTable[upindex] - sthetaTable[loindex]);

		// needle length is 28 pixels
		tcx = (int)(x - 0 - Utils.getInteger(28L * cosTheta));
		tcy = (int)(y - 18 - Utils.getInteger(28L * sinTheta));

	    g.setColor(0xFFFFFF);
        g.drawLine (x - 0, y - 18, tcx, tcy);

		int gearnumber = raceCar.currentgear + 1;
		// The shift light comes on above 9000 rpm in gears 0 and 1 only.
		if (rpmlarge > 9000 && raceCar.currentgear < 2) {
			shiftLightLit = true;
		} else
			shiftLightLit = false;
		
		if (chuteLightLit && raceCar.chuteState > 0) 
			chuteLightLit = false;
		
		// Gear is shown counting from 1.
		g.drawString ("" + gearnumber, x - 77, y - 25, Graphics.TOP | Graphics.LEFT);
	
	}

	/**
	 * Each call moves the tree one step. From the third amber it gives green and starts the race
	 * if the car's distance is 0 or less; otherwise it gives red and disqualifies the car.
	 */
	private void doChristmasTree() {
    	switch (lightState) {
	    	case 0: lightState += 1;
	    		lightsLit[2] = true;
	    		lightsLit[9] = true;
	    		break;
	    	case 1: lightState += 1;
	    		lightsLit[3] = true;
	    		lightsLit[10] = true;
	    		break;
	    	case 2: lightState += 1;
	    		lightsLit[4] = true;
	    		lightsLit[11] = true;
	    		break;
	    	case 3: if (raceCar.getDistance() <= 0) {  // car has not rolled past the line
	    				lightState += 1;
	    				lightsLit[5] = true;
	    				lightsLit[12] = true;
	    				raceCar.raceStarted = true;
	    				raceStartTime = System.currentTimeMillis();
	    			} else {
	    				// Jumps straight to state 5, red, and clears every flag except entry 6.
	    				lightState += 2;
	    				for (int i=0;i<14;i++) {
	    					lightsLit[i] = false;
	    				}
	    				lightsLit[6] = true;
	    				lightsLit[13] = false;
		    			raceCar.handleDisqualify();
		    			endRaceEarlyTime = System.currentTimeMillis();
	    			}
	    			break;
    	}
	}

	void moveSmoke() {
        numSmokes = 1;
	}

	void dissipateSmoke(long nowMillis) {
    	// Smoke stays for 2000 ms after the burnout ends.
    	if (nowMillis < burnoutEndTime + 2000)
    		numSmokes = 1;
    	else
            numSmokes = 0;
	}


	/**
	 * Rolls the car toward the start line for 40 calls, then lights the stage bulbs and returns
	 * true on the 41st. Speed in state[2] rises one unit per tick through tick 20, holds on tick
	 * 21 and falls through tick 40.
	 */
	boolean doStaging(long now, int stagingTicks) {

		if (stagingTicks > 40)
		{
			initAdvanceFrac ();
			wallsAndRoad.numAdvance = 0;
			lightsLit[0] = true;  // stage lights
			lightsLit[7] = true;
			return true;
		}
    	raceCar.doingStaging = 1;

		// roll forward, speeding up then slowing down, until at the line
		long[] state = raceCar.state;
		if (stagingTicks <= 20)
			state[2] += Utils.VALUE_ONE;
		else if (stagingTicks > 21)
			state[2] -= Utils.VALUE_ONE;
		// Position grows by one eighth of the speed and is capped at startLineNorm; for example, a
		// speed of 20 units adds 2.5 units.
		state[0] += state[2] >> 3;
		if (state[0] > startLineNorm)
			state[0] = startLineNorm;
		
        // let the rpm fall off after the burnout
        long rpmlimit = raceCar.maxrpm - (now - burnoutEndTime) * 3000000L;
        if (rpmlimit < 1000000000L)
            rpmlimit = 1000000000L;
       	state[4] = rpmlimit;
        moveWallsAndLines();
        return false;
	  }
    
	/**
	 * Time-based staging. For 4000 ms after the burnout it sets the speed with setStagingSpeed,
	 * scrolls and propagates the car; after that it lights the stage bulbs and returns true.
	 */
	boolean doStagingOrig(long now) {
		if (now > burnoutEndTime + 4000) {
			initAdvanceFrac ();
			lightsLit[0] = true;  // stage lights
			lightsLit[7] = true;
		} else {
	    	raceCar.doingStaging = 1;
			// First calculate and set speed
			setStagingSpeed();
		    moveWallsAndLines();
	        raceCar.stagingProp(dtRace, burnoutEndTime);
	        System.out.println("In doStaging, distance = " + raceCar.getDistance());
	        System.out.println("In doStaging, rpm = " + raceCar.getRpm());
		}
		if (now > burnoutEndTime + 4000)
			return true;
		return false;
	 }
	
	/**
	 * Sets speed as a share of 60 mph. It rises from 0 over the first 1000 ms after the burnout,
	 * then follows (3000 - t) / 3000 down to 0 at 3000 ms. For example, t = 500 gives 30 mph and t
	 * = 2000 gives 20 mph.
	 */
	void setStagingSpeed() {
		long frac = 0;
		long denom = 1;
		long time = System.currentTimeMillis();
		long peaktime1 = burnoutEndTime;
		long peaktime2 = burnoutEndTime + 1000;
		long endtime = burnoutEndTime + 3000;
		if (time < peaktime1)
			frac = 0;
		else if (time < peaktime2) {
			frac = time - peaktime1;
			denom = peaktime2 - peaktime1;
		} else if (time < endtime) {
			frac = endtime - time;
			denom = endtime - peaktime1;
		} else
			frac = 0;
			
		long fracSpeed = Utils.div(Utils.createFloat(frac), Utils.createFloat(denom));
		long mphspeed = Utils.mul(fracSpeed, Utils.createFloat(60L));
		raceCar.setSpeedMPH(mphspeed);
	}

	
	/**
	 * Draws the start line as a double stroke. While rolling to the line it is placed from
	 * totadvance or the roll table; otherwise it is interpolated from the car's distance.
	 */
	private void paintStartLine(Graphics g) {
		int interpolPoint = 0, i;
		int x1t,x2t,yt;
		int xleft,xright,yline;
		
		if (startLinePaintToRoad) {
			if (startLinePaintToRoadIndex < 0) {
				// Before the table takes over, the line widens by 20 pixels per side and drops 12
				// pixels over 24 pixels of scroll. At a total of 24 this gives x 52 to 125 at y
				// 86, the same as table row 0 plus 70.
				x1t = startLinePoints[0][0] - 20 * totadvance / 24;
				x2t = startLinePoints[0][1] + 20 * totadvance / 24;
				yt = startLinePoints[0][2] + totadvance / 2;
				g.setColor(0xFFFFFF);
				g.drawLine(x1t, yt, x2t, yt);
				g.drawLine(x1t + 2, yt - 1, x2t - 2, yt - 1);
			} else {   
				xleft = startLinePaintToRoadPoints[startLinePaintToRoadIndex][0];
				xright = startLinePaintToRoadPoints[startLinePaintToRoadIndex][1];
				yline = 70 + startLinePaintToRoadPoints[startLinePaintToRoadIndex][2];
				
				g.setColor(0xFFFFFF);
			    g.drawLine (xleft, yline, xright, yline);
			    g.drawLine (xleft + 2, yline - 1, xright - 2, yline - 1);
			}
			return;
		}

	    long distPastLine = raceCar.getDistance();
		// find the interval containing the distance
		for (i = 1; i < START_LINE_INTERP_POINTS; i++) {
			// interpolPoint counts how many of samples 1 to 6 the distance has reached, which
			// selects the interval starting at that sample.
			if (distPastLine < startLineDistPoints[i])
				break;
			interpolPoint += 1;
		}
		// don't interpolate past the last point
		if (interpolPoint == START_LINE_INTERP_POINTS - 1)
			interpolPoint -= 1;
		// At distance 0 the interval is 5 with a fraction of 0, drawing from x 0 to 176 at y 112.
		// Distances before the first sample or past the last one extrapolate, with a fraction
		// below 0 or above 1.
		i = interpolPoint + 1;
		long lndiff = distPastLine - startLineDistPoints[interpolPoint];
		long fdiff = Utils.div(lndiff, 
				startLineDistPoints[i] - startLineDistPoints[interpolPoint]);
		xleft = (int)Utils.getInteger((Utils.VALUE_ONE - fdiff) * startLinePoints[interpolPoint][0] + 
				fdiff * startLinePoints[i][0]);
		xright = (int)Utils.getInteger((Utils.VALUE_ONE - fdiff) * startLinePoints[interpolPoint][1] + 
				fdiff * startLinePoints[i][1]);
		yline = (int)Utils.getInteger((Utils.VALUE_ONE - fdiff) * startLinePoints[interpolPoint][2] + 
				fdiff * startLinePoints[i][2]);
		// Once the line passes y 170 it is switched off until reset.
		if (yline > 170) {  // Don't draw off screen
			drawStartLine = false;
		} else {
			
			g.setColor(0xFFFFFF);
		    g.drawLine (xleft, yline, xright, yline);
		    
		    g.drawLine (xleft + 2, yline - 1, xright - 2, yline - 1);
		}
	}

	/**
	 * A bar is in range when the car's distance minus the race length, and for bar 1 minus
	 * finishLineBack as well, lies strictly between -29063220 and 29063220.
	 */
	private boolean canDrawFinishLine(int barNo) {
		long distPastLine = raceCar.getDistance() - midlet.gameData.getRaceLength();
		if (barNo == 1)
			distPastLine -= finishLineBack;
		if (distPastLine > -29063220L && distPastLine < 29063220L)
			return true;
		return false;
	}
	
	/**
	 * Draws the front bar alone while the back bar is out of range. When both are in range it
	 * draws both and the cross lines; if only the back bar is in range, nothing is drawn.
	 */
	private void paintFinishLine(Graphics g) {
		boolean canDrawFrontLine = canDrawFinishLine(0);
		boolean canDrawBackLine = canDrawFinishLine(1);
		if (canDrawFrontLine) {
			if (!canDrawBackLine) {
				paintHorizLine(g, raceCar.getDistance() - midlet.gameData.getRaceLength(), 0);
			} else {    // both lines visible: draw them and the crossing lines
				long distPastLine = raceCar.getDistance() - midlet.gameData.getRaceLength();
				paintHorizLine(g, distPastLine, 0);
				paintHorizLine(g, distPastLine - finishLineBack, 1);
				paintFinishCrossLines(g);
			}
		}
	}

	/**
	 * Uses the same interpolation as paintStartLine but draws a single stroke, then records the
	 * line's ends in finishLineCoords: slots 3 to 5 for the front bar and 0 to 2 for the back bar.
	 */
	private void paintHorizLine(Graphics g, long distPastLine, int barNo) {
		int i, interpolPoint = 0, xleft, xright, yline;

		// find the interval containing the distance
		for (i = 1; i < START_LINE_INTERP_POINTS; i++) {
			if (distPastLine < startLineDistPoints[i])
				break;
			interpolPoint++;
		}

		if (interpolPoint == START_LINE_INTERP_POINTS - 1)
			interpolPoint -= 1;
		i = interpolPoint + 1;

		long frac = Utils.div(distPastLine - startLineDistPoints[interpolPoint], 
				startLineDistPoints[i] - startLineDistPoints[interpolPoint]);
		xleft = (int)Utils.getInteger((Utils.VALUE_ONE - frac) * startLinePoints[interpolPoint][0] + 
				frac * startLinePoints[i][0]);
		xright = (int)Utils.getInteger((Utils.VALUE_ONE - frac) * startLinePoints[interpolPoint][1] + 
				frac * startLinePoints[i][1]);
		yline = (int)Utils.getInteger((Utils.VALUE_ONE - frac) * startLinePoints[interpolPoint][2] + 
				frac * startLinePoints[i][2]);

		g.setColor(0xFFFFFF);
	    g.drawLine (xleft, yline, xright, yline);
	    
	    int coordOffset = 0;
	    if (barNo == 0)
			coordOffset = 3;
	    finishLineCoords[coordOffset + 0] = xleft;
	    finishLineCoords[coordOffset + 1] = xright;
	    finishLineCoords[coordOffset + 2] = yline;
	}

	/**
	 * Draws an X between the bars, back left to front right and back right to front left. It
	 * relies on both paintHorizLine calls of the same frame having run first.
	 */
	private void paintFinishCrossLines(Graphics g) {
	    g.setColor(0xFFFFFF);
	    g.drawLine (finishLineCoords[0], finishLineCoords[2], finishLineCoords[4], finishLineCoords[5]);
	    g.drawLine (finishLineCoords[1], finishLineCoords[2], finishLineCoords[3], finishLineCoords[5]);
	}

	private void initAdvanceFrac () {
		advanceFracFull = 0L;
	}

	// Draw the parachute centred behind the car
	void paintChute (Graphics g, Sprite s, RaceCar raceCar) {
		int x1 = s.x + s.getWidth() / 2;
		int y1 = s.y;
	
		// While chuteState is 1 the chute moves by 8 times toggleChute's value; otherwise it sits
		// 30 pixels below the car's top.
		if (raceCar.chuteState == 1) {
			int dy = 8 * raceCar.toggleChute();
			g.drawImage(chuteImage, x1, y1 + dy, Graphics.VCENTER | Graphics.HCENTER);	
		} else
			g.drawImage(chuteImage, x1, y1 + 30, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Drops the current vista and requests gc before loading, so the old and new images need not
	 * be held together. Only currentVista 0 loads an image; other values leave vista null.
	 */
	void loadVista() throws Exception {
        vista = null;
        System.gc();
        if (currentVista == 0) {
            vista = DragGame.createImage("/trees.png");
        }
    }

	
	/**
	 * Builds an offscreen image of the fixed parts: ground, sky, vista and the tach face, at the
	 * same positions paintRunning and paintGauges use.
	 */
	void initBGImage() throws Exception {
		bgImage = Image.createImage(getWidth(), getHeight());
		Graphics g = bgImage.getGraphics();
		g.setColor(0x444444);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(skyPatch, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(vista, 0, skyPatch.getHeight(), Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(analogTach, bgImage.getWidth()/2, 191, Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	public void setCommandListener  (CommandListener cmdListener) {
		// Kept here because key handlers call commandAction on it directly.
		this.cmdListener = cmdListener;
	}

	// result: 0 win, 1 lose, 2 tie
	void setResults ( String myname, String oppname, long[] myStats,
			long[] oppStats, boolean[] myFlags, boolean[] oppFlags ) {
		this.myname = myname;
		this.oppname = oppname;
		this.myDisplayStats = new String [16];
		this.yourDisplayStats = new String [16];
		fillDisplayArray (this.myname, myStats, myFlags, myDisplayStats);
		fillDisplayArray (oppname, oppStats, oppFlags, yourDisplayStats);
		if (myFlags[0] && oppFlags[0])
			result = 2;
		else if (myFlags[0])
			result = 1;
		else if (oppFlags[0])
			result = 0;
		else if (myFlags[1] && oppFlags[1])
			result = 2;
		else if (myFlags[1])
			result = 1;
		else if (oppFlags[1])
			result = 0;
		else {
			if (midlet.gameData.trackType == 0) {
				mytime = myStats[10];
				yourtime = oppStats[10];
			} else {
				mytime = myStats[4];
				yourtime = oppStats[4];
			}
			// The lower time wins; equal times tie.
			if (mytime < yourtime)
				result = 0;
			else if (mytime > yourtime)
				result = 1;
			else
				result = 2;
		}
	}

	/**
	 * Fills the 16 rows in label order. The first part holds the name, finish time or DQ or Crash,
	 * reaction time, split times, 0-60 and 0-100, and a blank row. The second part holds the name
	 * again, finish speed or DQ or Crash, and the split speeds.
	 */
	private void fillDisplayArray ( String name, long[] stats, boolean[] flags, String[] display ) {
		display[0] = name;
		if (flags[0])
			display[1] = "DQ";
		else if (flags[1])
			display[1] = "Crash";
		else {
			if (midlet.gameData.trackType == 0)
				display[1] = valueOrBlank (stats[10], 3, 0, "");
			else 
				display[1] = valueOrBlank (stats[4], 3, 0, "");
		}
		// The reaction row treats -1 as blank, so a reaction time of 0 still shows; every other
		// row is blank when its stat is 0.
		display[2] = valueOrBlank(stats[12], 3, -1, "");
		display[3] = valueOrBlank(stats[0], 3, 0, "");
	    display[4] = valueOrBlank(stats[2], 3, 0, "");
		display[5] = valueOrBlank(stats[4], 3, 0, "");
		display[6] = valueOrBlank(stats[6], 3, 0, "");
		display[7] = valueOrBlank(stats[8], 3, 0, "");
		display[8] = valueOrBlank(stats[9], 3, 0, "");
		display[9] = "";
		display[10] = name;
		
		if (flags[0])
			display[11] = "DQ";
		else if (flags[1])
			display[11] = "Crash";
		else {
			if (midlet.gameData.trackType == 0)
				display[11] = valueOrBlank (stats[11], 3, 0, "");
			else 
				display[11] = valueOrBlank (stats[5], 3, 0, "");
		}
		display[12] = valueOrBlank(stats[1], 3, 0, "");
	    display[13] = valueOrBlank(stats[3], 3, 0, "");
		display[14] = valueOrBlank(stats[5], 3, 0, "");
		display[15] = valueOrBlank(stats[7], 3, 0, "");
	}

	private String valueOrBlank ( long value, int precision, long blankValue, String blank ) {
		// Returns the blank text when the value equals the marker; otherwise it formats the value
		// to the given precision.
		if (value == blankValue) {
			return blank;
		} else {
			return Utils.getFloatString(value, precision);
		} 
	}

	/**
	 * Draws the heading from result, the bank points and a rule at y 50. Visible rows then follow
	 * from y 53, each one textHeight lower: the label at x 2, the player at 44 and the opponent at
	 * 85. Scroll arrows at the lower right show when rows are hidden above or below.
	 */
	public void paintResults ( Graphics g ) {
		g.setFont (winfont);
		g.setColor (0x7CA4CC);
		g.fillRect (0, 0, getWidth(), getHeight());

		g.setColor (0x000000);
		if (result == 0)
			g.drawString("Sie gewinnen!", getWidth()/2, 20, Graphics.HCENTER | Graphics.BASELINE);
		else if (result == 1)
			g.drawString("Sie verlieren.", getWidth()/2, 20, Graphics.HCENTER | Graphics.BASELINE);
		else
			g.drawString("Das Rennen ist unentschieden.", getWidth()/2, 20, Graphics.HCENTER | Graphics.BASELINE);
		
		g.setFont (smfont);
		g.drawString("Bank Gesamtmenge: " + midlet.gameData.upgradePoints + " Punkte", getWidth()/2, 40, Graphics.HCENTER | Graphics.BASELINE);
		
		int y = 50;
		g.drawLine (0,y,getWidth(),y);
		y += 3;
		for ( int i = startTextLine; i <= endTextLine; i++ ) {
			g.drawString (labels[i], 2, y, Graphics.TOP | Graphics.LEFT );
			g.drawString (myDisplayStats[i], 44, y, Graphics.TOP | Graphics.LEFT );
			g.drawString (yourDisplayStats[i], 85, y, Graphics.TOP | Graphics.LEFT );
			y += textHeight;
		}
		if (startTextLine > 0) {
			paintScrollArrow (g, 155, 180, 1);
		}
		if (endTextLine + 1 < numTextLines) {
			paintScrollArrow (g, 165, 180, 2);
		}
	}

	/**
	 * Draws the rank, name and score of each visible leaderboard row in 15-pixel steps from y 20,
	 * with the same scroll arrows as paintResults.
	 */
	public void paintLeaders ( Graphics g ) {	
		g.setFont (medfont);
		g.setColor (0x7CA4CC);
		g.fillRect (0, 0, getWidth(), getHeight());

		g.setColor (0x000000);
		g.drawString("LEADERBOARD", getWidth()/2, 2, Graphics.HCENTER | Graphics.TOP );
		
		g.setFont (smfont);
		int x = 2;
		int y = 20;
		for ( int i = startTextLine; i <= endTextLine; i++ ) {
			g.drawString (midlet.multiPlayer.ranks[i] + "", x, y, Graphics.TOP | Graphics.LEFT );
		
			g.drawString (midlet.multiPlayer.names[i], 19, y, Graphics.TOP | Graphics.LEFT );
    		g.drawString (midlet.multiPlayer.scores[i] + "", 70, y, Graphics.TOP | Graphics.LEFT );
			x = 2;
			y += 15;
		}
		if (startTextLine > 0) {
			paintScrollArrow (g, 155, 180, 1);
		}
		if (endTextLine + 1 < numTextLines) {
			paintScrollArrow (g, 165, 180, 2);
		}
	}

	/**
	 * A soft key with a mapped command fires it; otherwise the key goes on to game action
	 * handling. UP and DOWN shift the window one row, keeping its size and staying within rows 0
	 * to numTextLines - 1.
	 */
	public void keyPressedResultsCanvas ( int kc ) {

		// First see if user hit a command key ( lsk, rsk )
		if ( kc == -6) {
			Command cmd = getLeftCommand();
			if ( cmd != null )
			{
				cmdListener.commandAction( cmd, this );
				return;
			}
		} else if ( kc == -7) {
			Command cmd = getRightCommand();
			if ( cmd != null )
			{
				cmdListener.commandAction( cmd, this );
				return;
			}
		}

		pkey = key;
		key = getGameAction (kc);

		switch ( key ) {

		case UP:
					// User is attempting to scroll up
					if ( startTextLine > 0 ) {
						startTextLine--;
						endTextLine--;
						repaint();
					}
					break;

		case DOWN:
					if ( endTextLine < numTextLines - 1) {
						startTextLine++;
						endTextLine++;
						repaint();
					}
					break;

		default:
					break;
		}
	}
	/**
	 * maxLines is the number of rows, each the font height plus a 4-pixel gap, that fit below
	 * yMax.
	 */
	void initDisplayInfo (Font f, int yMax ) {
		textHeight = f.getHeight ();
		lineSpaceSkip =  0 ;

		int lineHeight = textHeight + lineSpaceSkip + 4;

		maxLines = (getHeight() - yMax) / lineHeight;
		System.out.println("maxLines=" + maxLines);
	}

	/**
	 * Draws a five-row triangle starting at y. The up arrow grows from 1 to 9 pixels wide; the
	 * down arrow shrinks from 11 to 3.
	 */
	private void paintScrollArrow( Graphics g, int x, int y, int sel ) {

		int deltaX = 5; // Size of each of the triangle arrows
		int height = 5;

		g.setColor( 0x000000 );

		if ( sel == 1 ) // Scroll up ( "^" ) arrow
			for ( int i = 0; i < height; i++ )
				g.drawLine( x-i, y+i, x+i, y+i );
		else  // Scroll down ( "V" ) arrow
			for ( int i = 0; i < height; i++ )
				g.drawLine( x-(deltaX-i), y+i, x+(deltaX-i), y+i );
	}

	public void addCommand (Command cmd) {
		// Commands are kept in cmdVector, which the soft-key mapping and paintCommandBar read.
		cmdVector.addElement (cmd);
	}
	
	public void removeCommand(Command cmd) {
		cmdVector.removeElement (cmd);
	}
	
	/**
	 * With one command it returns that command. With two it returns the first that is
	 * DragGame.okCommand or DragGame.selectCommand, or null if neither is present; any other count
	 * gives null.
	 */
	private Command getRightCommand() {
		Command cmd = null;
		int nrCmds = cmdVector.size ();

		if ( nrCmds == 1 ) {
			return (Command)cmdVector.elementAt (0);
		} else if ( nrCmds == 2 ) {
			for ( int i = 0; i < 2; i++ ) 
			{
				Command vcmd = (Command)cmdVector.elementAt (i);
				if ( vcmd == DragGame.okCommand ) 
				{
					cmd = vcmd;
					break;
				}
				if ( vcmd == DragGame.selectCommand ) 
				{
					cmd = vcmd;
					break;
				}
			}
			return cmd;
		} else return null;
	}
	
	/**
	 * Works only with two commands, returning the first that is DragGame.backCommand or
	 * DragGame.cancelCommand, else null.
	 */
	private Command getLeftCommand() {
		Command cmd = null;
		int nrCmds = cmdVector.size ();

		if ( nrCmds == 2 ) {  // Get the left command
			for ( int i = 0; i < 2; i++ ) {
				Command vcmd = (Command)cmdVector.elementAt (i);
				if (vcmd == DragGame.backCommand) {
					cmd = vcmd;
					break;
				}
				if (vcmd == DragGame.cancelCommand) {
					cmd = vcmd;
					break;
				}
			}
			return cmd;
		} else return null;
	}
	
	/**
	 * Draws a white 20-pixel strip at y 190, with the left label at x 10 and the right label
	 * right-aligned at the width minus 10.
	 */
	private void paintCommandBar(Graphics g) {
		int nrCmds = cmdVector.size ();
		if ( nrCmds == 0 )
			return;

		// Draw the area 
		int startY = 190;
		g.setColor (0xFFFFFF);
		g.fillRect (0, startY, getWidth(), 20);

		g.setColor (0x000000);
		g.setFont (cmdFont);
		Command cmd = null;
		if ( nrCmds > 0 ) {  // Get the left command
			cmd = getLeftCommand();
			if (cmd != null) 
				g.drawString (cmd.getLabel(), 10, startY + 2, Graphics.TOP | Graphics.LEFT);
		}

		cmd = getRightCommand();
		if (cmd != null)
			g.drawString (cmd.getLabel(), getWidth() - 10, startY + 5, Graphics.TOP | Graphics.RIGHT);
	}
    
    private boolean testForCrash() {
    	// Same limit as the crash check in runRace: the left edge more than 10 pixels past the
    	// left of the screen.
    	if (raceCarSprite.x < -10)
    		return true;
    	return false;
    }
    
    private boolean testForDQ() {
    	// Same limit as the disqualify check in runRace: the right edge more than 10 pixels past
    	// the screen width.
    	if ((raceCarSprite.x + raceCarSprite.getWidth()) > (getWidth() + 10))
    		return true;
    	return false;
    }
}
