import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ngame.midlet.RegisteredMIDlet;

/**
 * The main MIDlet for the Drag Racing game.
 * The MIDlet creates and displays a splash screen while it loads in the
 * game resources.  After it has successfully loaded the resources, it
 * displays the main game menu.  This MIDlet handles the UI for all game
 * menus, forms and alerts (the UI is implemented by UICanvas).  It also
 * creates the GameCanvas, which handles the actual drag racing.
 */
public class DragGame extends RegisteredMIDlet implements Runnable, CommandListener {

	// The state of the MIDlet
	private static final int MIDLET_STATE_UNKNOWN = 0;
	private static final int MIDLET_STATE_CREATED = 1;
	private static final int MIDLET_STATE_ACTIVE = 2;
	private static final int MIDLET_STATE_PAUSED = 3;
	private static final int MIDLET_STATE_DESTROYED = 4;

	// The UI canvas displayable for this MIDlet
	static UICanvas uic = null;

	// Our preferred commands for display on various screens
	static Command okCommand = new Command ("Ok", Command.CANCEL, 1);
	static Command selectCommand = new Command ("Wählen", Command.CANCEL, 1);
	static Command cancelCommand = new Command ("Löschen", Command.OK, 1);
 	static Command confirmCommand = new Command ("Bestätigen", Command.CANCEL, 1);
 	static Command backCommand = new Command ("Zurück", Command.OK, 1);
 	static Command exitCommand = new Command ("Ende", Command.EXIT, 1);

	// Logo images shown on the splash screen
	static boolean showCarrierLogo;
	static Image vir2lLogoImage;
	static Image carrierLogoImage;
	Image tinyLogoImage;

	// The display we paint our application canvas on.
	Display display = null;

	// The states in which this MIDlet can be
	int displayState;

   private static final String restartString =
	      "Der Strom auf dem Telefon muss recycelt werden, bevor zum ersten Mal IHRA Drag Racing gespielt werden kann. Bitte den Strom abschalten, dann anschalten und das Spiel erneut starten.";

	// The persistent gameData for The Drag Game
	GameData gameData = null;

	// The game canvas object - where the actual racing takes place.
	GameCanvas canvas;

	// The splash image we draw while we load the resources
	static Image splashImageTop, splashImageBot;

	// Current state of the helper thread
	static int helperThreadState = MIDLET_STATE_CREATED;

	// display this form if an error occurs
	Form errorForm;

	// The error item displayed to help determine where we failed.
	StringItem errItem;

	// Whether the splash is being shown
	boolean showSplash;

	// Our forms and menus
	UICanvas restartUI;		// first start: asks to power cycle the phone
	UICanvas splashUI;		// splash image
	UICanvas mainMenu;		// main menu
	UICanvas shopMenu;		// shop menu
	UICanvas classForm;		// racing class menu
	UICanvas carsForm;		// pick-a-car menu
	UICanvas chassisForm;	// pick-a-chassis menu
	UICanvas engineForm;	// pick-an-engine menu
	UICanvas transmissionForm;	// pick-a-transmission menu
	UICanvas suspensionForm;	// pick-a-suspension menu
	UICanvas tiresForm;		// pick-a-tire menu
	UICanvas confirmClassForm;		// do you really wanna?
	UICanvas confirmCarForm;		// do you really wanna?
	UICanvas confirmChassisForm;	// do you really wanna?
	UICanvas confirmEngineForm;		// do you really wanna?
	UICanvas confirmTransmissionForm;	// do you really wanna?
	UICanvas confirmSuspensionForm;		// do you really wanna?
	UICanvas confirmTiresForm;			// do you really wanna?
	UICanvas optionsMenu;	// options menu
	UICanvas viewMenu;		// view status, about, view my car menu
	UICanvas trackList;		// select track
	UICanvas difficultyList;	// select difficulty
	UICanvas opponentList;		// select computer vs multiplayer
	UICanvas statusForm;		// status
	UICanvas exitForm;	// do you really wanna exit
	UICanvas myCarForm;		// view my car
	UICanvas showCarForm; 	// show cars in the class
	UICanvas alert;	// success or failure alert
	Form namesForm;		// enter player names
	Form phoneIDForm;		// enter/edit phone ID
	UICanvas ihraChampUI;	// IHRA champ
	UICanvas aboutForm;		// about us
	UICanvas oneTimeIntroForm; // explains options for the 1st time user
	UICanvas helpMenu; 	// help menu
	UICanvas helpForm[];	// help forms (there are many, hence the [])

	// Multiplayer fields
	String phoneID = getAppProperty("Mserver-User-Id");
	boolean dispID;
	{
		// phoneID was read from the application descriptor as this instance was built. It is null
		// when the property is absent.
		if (phoneID != null) {
			System.out.println("phoneID is " + phoneID);
		} else {
			System.out.println("phoneID is NULL");
		}
		String dispIDString = getAppProperty("Display-Mserver-User-Id");
		// Only the exact string "true" enables the phone ID screens.
		dispID = (dispIDString != null && dispIDString.equals("true"));
	}
	Displayable enterPhoneIDDisplayable;
	Displayable enterPhoneIDLeaderDisplayable;
	UICanvas waitForServerDisplayable;
	UICanvas confirmRaceDisplayable;
	UICanvas serverErrorDisplayable;

	// The racer's car and the computer's car.
	RaceCar raceCar;
	RaceCar computerRacer;

	// The sprite used to draw the racer's car
	Sprite raceCarSprite;
	Sprite raceCarExplosionSprite;
	Sprite raceCarSmoke;
	Sprite wallsAndRoad;

	Image boomImage;
	Image smokeImage;

	MultiPlayer multiPlayer;
	ByteImage spriteImgs[] = new ByteImage[2];
	private static int dragMIDletState;

	public DragGame () {
		super();
		appName = "IHRA Drag Racing";
		dragMIDletState = MIDLET_STATE_CREATED;
	}

	/**
	 * Called by RegisteredMIDlet to start the game.
	 */
	public void startRegisteredApp() {
		// On the first call display and canvas are still null, so gameIsPaused returns false and
		// the setup runs. On a resume it returns true, and only the unpause below happens.
		if (!gameIsPaused()) {

			// Create our display, error form and canvas
			createErrorForm();
			display = Display.getDisplay(this);
			canvas = new GameCanvas (this);

			// Check if this is the first time were running, and create
			// the restart or splash form, as appropriate.
			GameData.checkFirstTime();
			// On a first run only the restart screen is built. gameData, the menus and the race
			// data are never loaded, and any command on that screen exits.
			if (GameData.isFirstTime) {
				restartUI = newRestartForm();
				setCurrentDisplay(restartUI);
			} else {
				initSplash();
			}
		}

		// This is set before unpausing, so gameIsPaused no longer reports the MIDlet itself as
		// paused.
		dragMIDletState = MIDLET_STATE_ACTIVE;

		// We have unpaused.  Start the game!
		if (canvas != null) {
			canvas.unpauseGame();
			// pauseApp bailed out of a running race: leave it as its soft key does
			if (displayState == 112) {
				commandAction (canvas.menuCommand, canvas);
			}
		}
	}

	/**
	 * Pause our application; we pause the game.
	 */
	public void pauseApp () {
		// The race is bailed out before pausing. startRegisteredApp later leaves the race through
		// the menu command if displayState still shows 112.
		canvas.bailOut();
		canvas.pauseGame();
		dragMIDletState = MIDLET_STATE_PAUSED;
	}

	/**
	 * Returns whether the MIDlet is currently paused or not.
	 */
	boolean gameIsPaused () {
		// Until startRegisteredApp has created the display and the canvas, the MIDlet counts as
		// not paused.
		if (display == null || canvas == null) {
			return false;
		} else {
			return canvas.paused || dragMIDletState == MIDLET_STATE_PAUSED;
		}
	}

	/**
	 * Destroy our application; we stop the threads and save the persistent
	 * variables.
	 */
	public void destroyApp (boolean unconditional) {
		System.out.println ("Calling destroyApp");

		try {
			// On a first run gameData was never created, so the save is skipped. Any exception is
			// swallowed, so destruction always goes ahead.
			if (!GameData.isFirstTime) {
				canvas.bailOut();
				gameData.savePersistentVariables();
				// The loader thread polls this state through checkDestroyed and exits if destroy
				// arrived in the middle of loading.
				dragMIDletState = MIDLET_STATE_DESTROYED;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Exit our application.
	 */
	public void exit () {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Init the splash image.  Create our splash and main UICanvas
	 */
	private void initSplash() {
		try {

			// Create our helper thread.  We first display the splash form, and
			// fire off the helper thread which reads in the graphics and data files
			// while the splash form displays.
			Thread t = new Thread (this);

			// Load the splash image
			splashImageTop = Image.createImage ("/intro_splash_top.png");
			splashImageBot = Image.createImage ("/intro_splash_bottom.png");
			// run and runAppload proceed only while the state is CREATED. runAppload sets it to
			// UNKNOWN when done, so loading happens once. The thread made above starts only after
			// the splash is on screen.
			helperThreadState = MIDLET_STATE_CREATED;
			displayState = 101;

			// Display the splash canvas
			showSplash = true;
			showCarrierLogo = false;
			carrierLogoImage = Image.createImage ("/mformaLogo.png");
			vir2lLogoImage = Image.createImage ("/vir2lLogo.png");
			tinyLogoImage = Image.createImage ("/tinylogo.png");
			splashUI = new UICanvas (this, 2, 11);
			splashUI.createUISplash();
			// Until loading finishes, the splash leads to the error form. runAppload points it to
			// the main menu at the end.
			splashUI.next = errorForm;
			setCurrentDisplay (splashUI);

			// Start the helper thread.  It loads our graphics and data and
			// then creates the main UICanvas which it starts to display
			// once it finishes loading.
			t.start();

		} catch (Exception e) {
			// Any failure loading the splash images shows the error form, whose command exits.
			System.out.println ("Barfed in initSplash");
			setCurrentDisplay (errorForm);
		}
	}

	/**
	 * Main helper thread to run the MIDlet.  We load in the resources
	 * and applications and then run the game.
	 */
	public void run() {
		// Load all the resources for the MIDlet
		if (helperThreadState == MIDLET_STATE_CREATED) {
			try {
				runAppload();
			} catch (Throwable t) {
				// Throwable is caught, so the RuntimeException rethrown by initRaceData, or an
				// Error, also ends on the error form.
				System.out.println ("Error: Cannot load App!!");
				setCurrentDisplay (errorForm);
			}
		}
	}

	/**
	 * If the game has been destroyed via destroyApp, try to exit().
	 */
	private void checkDestroyed() {
		// exit calls destroyApp a second time and then notifyDestroyed.
		if (dragMIDletState == MIDLET_STATE_DESTROYED) {
			exit();
		}
	}

	/**
	 * Load the game data and create the main UICanvas.
	 */
	private void runAppload() throws Exception {
		if (helperThreadState != MIDLET_STATE_CREATED) {
			return;
		}

		// Show the splash for a second
		showSplash = true;
		showCarrierLogo = false;
		// The splash stays up for one second before loading begins. An interrupt only cuts it
		// short.
		try { Thread.sleep (1000); } catch (Exception e) {}
		showSplash = false;
		// Progress runs 10 here, then 20 to 75 inside initRaceData, then 90 and 100 below.
		splashUI.progressPct = 10;

		// Read in game data
		gameData = new GameData (this);

		// Read in race car data
		initRaceData();

		// Create multiplayer record
		multiPlayer = new MultiPlayer (this);

		// Main menu
		String[] mainItems = {"Rennen", "Einkaufen", "Optionen", "Einsehen", "Hilfe", "Spiel verlassen"};
		mainMenu = new UICanvas (this, 3, 101);
		mainMenu.createUIList ("Hauptmenü", mainItems, null);
		// The main menu is the top level, so it has no cancel command.
		mainMenu.removeCommand (UICanvas.cancelCommand);
		splashUI.progressPct = 90;

		// Options menu
		optionsMenu = newOptionsMenu();

		// View menu
		viewMenu = newViewMenu();

		// Shop menu
		shopMenu = newShopMenu();

		// Help menu
		helpMenu = new UICanvas (this, 3, 135);
		helpMenu.createUIList ("Hilfe-Menü", gameData.helpTitle, null);
		// commandAction indexes helpForm by the help menu selection and tests helpForm[0] to [6].
		// helpString therefore needs at least seven entries, and helpTitle no more than seven.
		helpForm = new UICanvas[7];
		for (int i = 0; i < 7; i++) {
			helpForm[i] = newHelpForm (i);
		}

		// Create the one time intro form
		oneTimeIntroForm = new UICanvas (this, 4, 410);
		oneTimeIntroForm.createUIInfo ("Willkommen", gameData.oneTimeIntroString);

		// Create the about form
		aboutForm = new UICanvas (this, 4, 145);
		aboutForm.createUIInfo ("Mitwerkende", gameData.aboutString);

		// Create IHRA Champ UI
		ihraChampUI = new UICanvas (this, 4, 420);
		ihraChampUI.createUIInfo ("IHRA Meister", gameData.ihraChampString);

		//Check if the suite was destroyed
		checkDestroyed();

		// Create the track selection menu
		String[] trackItems = {"Viertelmeile", "Achtelmeile"};
		trackList = new UICanvas(this, 3, 113);
		trackList.createUIList("Rennbahn", trackItems, null);

		// Difficulty selection
		String[] difficultyItems = {"Leicht", "Mittel", "Schwer"};
		difficultyList = new UICanvas(this, 3, 114);
		difficultyList.createUIList("Schwierigkeitsgrad", difficultyItems, null);

		// Opponent type menu
		String[] opponentItems = {"Computer", "Live-Spieler"};
		opponentList = new UICanvas(this, 3, 160);
		opponentList.createUIList("Gegner", opponentItems, null);

		splashUI.progressPct = 100;

		// now switch from splash to main menu display
		helperThreadState = MIDLET_STATE_UNKNOWN;
		// Loading is marked done above, so a second run call does nothing. 111 marks the main menu
		// as current.
		displayState = 111;
		splashUI.next = mainMenu;
		splashUI.progressPct = 100;
		// The splash gets time to show 100 percent before the switch. The check then runs once
		// more in case destroy arrived during loading.
		sleep (1000);
		checkDestroyed();

		return;
	}

	UICanvas newStatusForm() {
		// The field is cleared and the heap collected before the replacement is built, so the old
		// form is not held while the new one is allocated. The caller stores the result back into
		// the field.
		statusForm = null;
		System.gc();
		UICanvas f = new UICanvas(this, 4, 120);
		f.createUIInfo ("Status", gameData.getStatusString());
		return f;
	}

	UICanvas newExitForm() {
		exitForm = null;
		System.gc();
		UICanvas f = new UICanvas (this, 4, 500);
		f.createUIExitInfo();
		return f;
	}

	UICanvas newShopMenu() {
		String[] shopItems = {"Chassis", "Motor", "Getriebe", "Federung", "Reifen"};
		UICanvas sm = new UICanvas(this, 3, 102);
		sm.createUIList ("Einkaufen", shopItems, null);
		return sm;
	}

	UICanvas newClassForm() {
		classForm = null;
		System.gc();
		// The local classForm shadows the field. The field stays null until the caller assigns the
		// returned form.
		UICanvas classForm = createComponentForm ("Optionen: Klasse", 101,
				gameData.getClasses (true), gameData.currentClassIndex, 112);
		classForm.setSelectedIndex (gameData.currentClassIndex);
		return classForm;
	}

	UICanvas newCarsForm() {
		carsForm = null;
		System.gc();
		// Cars and chassis both list the current class's chassis and use the chassis index. Only
		// the last argument differs.
		UICanvas carsForm = createComponentForm ("Einkaufen: Autos", 102,
				gameData.getCurrentClassChassis (true), gameData.chassisClassIndex, 103);
		carsForm.setSelectedIndex (gameData.chassisClassIndex);
		return carsForm;
	}

	UICanvas newChassisForm() {
		chassisForm = null;
		System.gc();
		UICanvas chassisForm = createComponentForm ("Einkaufen: Chassis", 102,
				gameData.getCurrentClassChassis (true), gameData.chassisClassIndex, 104);
		chassisForm.setSelectedIndex (gameData.chassisClassIndex);
		return chassisForm;
	}

	UICanvas newEngineForm() {
		engineForm = null;
		System.gc();
		UICanvas engineForm = createComponentForm ("Einkaufen: Motor", 103,
				gameData.getCurrentClassEngines (true), gameData.engineClassIndex, 105);
		engineForm.setSelectedIndex (gameData.engineClassIndex);
		return engineForm;
	}

	UICanvas newTransmissionForm() {
		transmissionForm = null;
		System.gc();
		UICanvas transmissionForm = createComponentForm ("Einkaufen: Getriebe", 104,
				gameData.getCurrentClassTransmissions (true), gameData.transClassIndex, 106);
		transmissionForm.setSelectedIndex (gameData.transClassIndex);
		return transmissionForm;
	}

	UICanvas newSuspensionForm() {
		suspensionForm = null;
		System.gc();
		UICanvas suspensionForm = createComponentForm ("Einkaufen: Federung", 105,
				gameData.getCurrentClassSuspensions (true), gameData.suspClassIndex, 107);
		suspensionForm.setSelectedIndex (gameData.suspClassIndex);
		return suspensionForm;
	}

	UICanvas newTiresForm() {
		tiresForm = null;
		System.gc();
		UICanvas tiresForm = createComponentForm ("Einkaufen: Reifen", 106,
				gameData.getCurrentClassTires (true), gameData.tireClassIndex, 108);
		tiresForm.setSelectedIndex (gameData.tireClassIndex);
		return tiresForm;
	}

	// create a form for the passed in component type
	UICanvas createComponentForm (String titleText, int componentType,
		String labels[], int iconIndex, int secondType) {

		// Every picker and confirmation form is dropped first. A dropped form no longer matches in
		// commandAction until the caller stores the new one.
		deleteSomeForms();

		UICanvas componentForm = new UICanvas (this, 25,
			secondType);

		componentForm.createUIComp (titleText, gameData.getCurrentClass(),
			String.valueOf (gameData.upgradePoints), gameData,
			componentType, 0, labels, iconIndex);

		return componentForm;
	}

	UICanvas newOptionsMenu() {
		UICanvas om = null;
		if (dispID) {
			// "Netz" is listed only when Display-Mserver-User-Id is true. Case 4 in commandAction,
			// which opens the phone ID form, is reachable only then.
			String[] optionItems = {"Namen der Spieler", "Rennklasse", "Rennbahn", "Schwierigkeitsgrad", "Netz"};
			om = new UICanvas(this, 3, 110);
			om.createUIList ("Optionen", optionItems, null);
		} else {
			String[] optionItems = {"Namen der Spieler", "Rennklasse", "Rennbahn", "Schwierigkeitsgrad"};
			om = new UICanvas(this, 3, 110);
			om.createUIList ("Optionen", optionItems, null);
		}
		return om;
	}

	UICanvas newViewMenu() {
		String[] viewItems = {"Mein Auto", "Status", "Mitwerkende", "Leaderboard"};
		UICanvas vm = new UICanvas(this, 3, 105);
		vm.createUIList ("Einsehen", viewItems, null);
		return vm;
	}

 	UICanvas newShowMyCarForm() {
		// The picker and confirmation forms are freed before the car view is built.
		deleteSomeForms();
		UICanvas f = new UICanvas (this, 20, 110);
		f.createUICust1 ("Auto-Details", "Ihr Auto", gameData.getRaceCarImage34(),
			gameData.chassisClassIndex, gameData.getNumChassisInClass(),
			gameData.getMyCarString(), false);
		return f;
	}

	private UICanvas createInfoForm(String headerText, String message) {
		UICanvas f = new UICanvas(this, 4, -1);
		f.createUIInfo (headerText, message);
		return f;
	}

	private UICanvas createWaitForm(String headerText, String message) {
		deleteSomeForms();
		UICanvas f = new UICanvas (this, 4, -1);
		f.createUIInfo(headerText, message);
		// The OK command is replaced by this class's cancelCommand, not by UICanvas.cancelCommand.
		// commandActionMultiplayer accepts either.
		f.removeCommand(UICanvas.okCommand);
		f.addCommand(cancelCommand);
		return f;
	}

	private UICanvas createConfirmationForm(String headerText, String message,
											int rightMenuType) {
		// Forms without a car picture pass a null image with index and count set to 0.
		return createConfirmationForm (headerText, message, rightMenuType, null, 0, 0);

	}

	private UICanvas createConfirmationForm (
		String headerText, String message,
		int rightMenuType, ByteImage carImage, int carIndex,
		int numCarImages) {
		UICanvas f = new UICanvas (this, 4, rightMenuType);
		f.createUIInfo (headerText, message, false,
			carImage, carIndex, numCarImages);
		f.removeCommand(UICanvas.okCommand);
		f.addCommand(UICanvas.confirmCommand);
		f.addCommand(UICanvas.cancelCommand);
		return f;
	}

	public void displayRace() {
		// Both multiplayer flags are raised before the canvas is reset and the race started.
		multiPlayer.cancelDelayedAction = true;
		multiPlayer.ignoreServerResponse = true;
		canvas.resetToGameCanvas();
		gameData.setCurrentCarValues();
		canvas.raceCar.reset();
		canvas.reset();
		setCurrentDisplay (canvas);
		// 112 marks a running race. startRegisteredApp uses it to leave a race that a pause
		// interrupted.
		displayState = 112;
		canvas.startRace();
	}

	private Form displayChangeNames() {
		Form namesForm = new Form ("Namen ändern");
		// Names are limited to 8 characters. commandAction reads the fields back by position, 0
		// and 1.
		namesForm.append(new TextField("Spieler", gameData.playerName, 8, TextField.ANY));
		namesForm.append(new TextField("Computer", gameData.computerName, 8, TextField.ANY));
		namesForm.addCommand(okCommand);
		namesForm.addCommand(cancelCommand);
		namesForm.setCommandListener (this);
		return namesForm;
	}

	private Form displayPhoneIDForm () {
		Form phoneIDForm = new Form ("Telefonnummer");
		StringItem info = new StringItem (null, "Der Multiplayer-Server verwendet diese Telefonnummer zur Identifikation:");
		// A missing phone ID becomes an empty string. The blank checks in commandAction and
		// requestLeaderboard treat that the same as missing.
		if (phoneID == null) {
			phoneID = "";
		}
		// The item order is fixed. The text field at index 1 and the choice group at index 2 are
		// read back by position in commandAction.
		phoneIDForm.append (info);
		phoneIDForm.append (new TextField("Telefonnummer", phoneID, 11, TextField.PHONENUMBER));
		String[] choices = {"POST", "GET"};
		ChoiceGroup cg = new ChoiceGroup ("Connection type", ChoiceGroup.EXCLUSIVE, choices, null);
		// connectionMethod 1 selects GET. Any other value, including 0 and 2, shows POST.
		if (gameData.connectionMethod == 1) {
			cg.setSelectedIndex (1, true);
		} else {
			cg.setSelectedIndex (0, true);
		}
		phoneIDForm.append (cg);
		phoneIDForm.addCommand (okCommand);
		phoneIDForm.addCommand (cancelCommand);
		phoneIDForm.setCommandListener (this);
		return phoneIDForm;
	}

	public void displayResults() {
		canvas.bailOut();
		// displayState is 100 while the canvas switches to results and 120 once they are shown.
		// startRegisteredApp treats only 112 as a running race.
		displayState = 100;
		canvas.resetToResultsCanvas (1);
		// opponentType 0 is the computer. Any other value takes the opponent's stats and flags
		// from multiPlayer.
		if (gameData.opponentType != 0) {
			canvas.setResults (gameData.playerName, getOpponentName(), canvas.raceCar.racingStats,
				multiPlayer.yourStats,
				canvas.raceCar.racingFlags, multiPlayer.yourFlags);
		} else {
			canvas.setResults (gameData.playerName,
				getOpponentName(),
				canvas.raceCar.racingStats,
				canvas.computerRacer.racingStats, canvas.raceCar.racingFlags,
				canvas.computerRacer.racingFlags);
		}

		// Save the result points unless one of the first two racing flags is set
		if (!canvas.raceCar.racingFlags[1]
			&& !canvas.raceCar.racingFlags[0]) {
			// Points are saved before savePersistentVariables below, so the new total is written
			// in the same save.
			gameData.saveResultPoints (canvas.result);
		}

		// Save the persistent variables
		gameData.savePersistentVariables();
		displayState = 120;
		setCurrentDisplay (canvas);
		canvas.repaint();
		canvas.serviceRepaints();
	}

	void displayEnterPhoneID (int nextState) {
		Form form = new Form ("Netz Info");
		form.append (new StringItem (null, "Bitte Ihre Telefonnummer eingeben, damit Sie vom Server identifiziert werden können. Das ist nur einmal erforderlich."));
		// The number field is item 1, after the info text. commandAction reads it back by that
		// position.
		form.append (new TextField("", "", 11, TextField.PHONENUMBER));
		if (cancelCommand == null) {
		 	cancelCommand = new Command ("Löschen", Command.CANCEL, 2);
		}
		if (okCommand == null) {
			okCommand = new Command ("Ok", Command.OK, 1);
		}
		form.addCommand (okCommand);
		form.addCommand (cancelCommand);
		form.setCommandListener (this);
		// nextState 1 continues to the opponent search after entry. Any other value continues to
		// the leaderboard request.
		if (nextState == 1) {
			enterPhoneIDDisplayable = form;
			setCurrentDisplay (enterPhoneIDDisplayable);
		} else {
			enterPhoneIDLeaderDisplayable = form;
			setCurrentDisplay (enterPhoneIDLeaderDisplayable);
		}
	}

	/**
	 * Create an alert displayable.
	 *
	 * @param	goodChange	whether the operation was successful
	 * @param	next		the next displayable
	 * @param	tabbed		the UICanvas type of the alert
	 * @return	the alert
	 */
	private UICanvas createAlertDisplayableWithNext(boolean goodChange, UICanvas next, int tabbed) {

		UICanvas alert = null;
		if (goodChange) {
			alert = new UICanvas(this, 4, tabbed);
			alert.createUIInfo ("Erfolg", "Die Änderung, die Sie verlangten, war erfolgreich");
		} else {
			alert = new UICanvas(this, 4, tabbed);
			alert.createUIInfo ("Fehler", "Sorry! Sie haben nicht genug Upgrade-Punkte für diese Änderung!");
		}

		alert.next = next;
		return alert;
	}

	/**
	 * Respond to menu commands
	 */
	public void commandAction(Command c, Displayable d) {
		// Any command on the error form exits.
		if (d == errorForm) {
			exit();
		}
		if (isTheDisplayable (d, mainMenu)) {
			if (c == UICanvas.selectCommand) {
				int selected = mainMenu.getSelectedIndex();
				switch (selected) {
					case 0:
						// Pick the opponent: the computer or a live player
						setCurrentDisplay (opponentList);
						break;

					case 1:
						// For class type 0 the shop shows the whole-car picker instead of the
						// parts menu.
						if (gameData.getCurrentClassType() == 0) {
							carsForm = newCarsForm();
							setCurrentDisplay (carsForm);
						} else {
							shopMenu.setSelectedIndex (0);
							setCurrentDisplay (shopMenu);
						}
						break;

					case 2:
						setCurrentDisplay (optionsMenu);
						break;

					case 3:
						setCurrentDisplay (viewMenu);
						break;

					case 4:
						setCurrentDisplay (helpMenu);
						break;

					case 5:
						exitForm = newExitForm();
						setCurrentDisplay (exitForm);
						break;
				}
			}
		} else if (isTheDisplayable (d, restartUI)) {
			// Any command on the first-run restart screen exits, as that screen asks for the phone
			// to be restarted.
			exit();
		} else if (isTheDisplayable (d, exitForm)) {
			// Any command on the exit form exits.
			exit();
		} else if (isTheDisplayable (d, shopMenu)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			} else if (c == UICanvas.selectCommand) {
				int selected = shopMenu.getSelectedIndex();
				switch (selected) {
				case 0:
					chassisForm = newChassisForm();
					setCurrentDisplay (chassisForm);
					break;

				case 1:
					engineForm = newEngineForm();
					setCurrentDisplay (engineForm);
					break;

				case 2:
					transmissionForm = newTransmissionForm();
					setCurrentDisplay (transmissionForm);
					break;

				case 3:
					suspensionForm = newSuspensionForm();
					setCurrentDisplay (suspensionForm);
					break;

				case 4:
					tiresForm = newTiresForm();
					setCurrentDisplay (tiresForm);
					break;
				}
			}
		} else if (isTheDisplayable (d, carsForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = carsForm.getSelectedIndex();
				setPendingChoice (2000, newIndex);
				confirmCarForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2000, newIndex),
						210,
						gameData.getRaceCarImage34(), newIndex,
						gameData.getNumChassisInClass());
				setCurrentDisplay (confirmCarForm);
			}
		} else if (isTheDisplayable (d, chassisForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = chassisForm.getSelectedIndex();
				setPendingChoice (2001, newIndex);
				confirmChassisForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2001, newIndex),
						220,
						gameData.getRaceCarImage34(), newIndex,
						gameData.getNumChassisInClass());
				setCurrentDisplay (confirmChassisForm);
			}
		} else if (isTheDisplayable (d, engineForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = engineForm.getSelectedIndex();
				setPendingChoice (2002, newIndex);
				confirmEngineForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2002, newIndex),
						230);
				setCurrentDisplay (confirmEngineForm);
			}
		} else if (isTheDisplayable (d, transmissionForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = transmissionForm.getSelectedIndex();
				setPendingChoice (2003, newIndex);
				confirmTransmissionForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2003, newIndex),
						240);
				setCurrentDisplay (confirmTransmissionForm);
			}
		} else if (isTheDisplayable (d, suspensionForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = suspensionForm.getSelectedIndex();
				setPendingChoice (2004, newIndex);
				confirmSuspensionForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2004, newIndex),
						250);
				setCurrentDisplay (confirmSuspensionForm);
			}
		} else if (isTheDisplayable (d, tiresForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = tiresForm.getSelectedIndex();
				setPendingChoice (2005, newIndex);
				confirmTiresForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2005, newIndex),
						260);
				setCurrentDisplay (confirmTiresForm);
			}
		} else if (isTheDisplayable (d, classForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (optionsMenu);
			} else if (c == UICanvas.selectCommand) {
				int newIndex = classForm.getSelectedIndex();
				setPendingChoice (2006, newIndex);
				confirmClassForm = createConfirmationForm ("Bestätigen",
					gameData.getConfirmationString
						(2006, newIndex),
						200);
				setCurrentDisplay (confirmClassForm);
			}
		} else if (isTheDisplayable (d, confirmCarForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (carsForm);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					// Buying a whole car sets all five component indices to the one chosen index.
					// Each part therefore takes the same position in its class list as the chosen
					// chassis.
					gameData.chassisClassIndex = gameData.pendingChoice;
					gameData.engineClassIndex = gameData.pendingChoice;
					gameData.transClassIndex = gameData.pendingChoice;
					gameData.suspClassIndex = gameData.pendingChoice;
					gameData.tireClassIndex = gameData.pendingChoice;
					// An equal balance is enough. On failure nothing is deducted and the alert
					// leads back to the picker.
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, mainMenu, 280);
				}
				else {
					alert = createAlertDisplayableWithNext (false, carsForm, 281);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable (d, confirmChassisForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					gameData.chassisClassIndex = gameData.pendingChoice;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, shopMenu, 290);
				}
				else {
					alert = createAlertDisplayableWithNext (false, chassisForm, 291);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable (d, confirmEngineForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					gameData.engineClassIndex = gameData.pendingChoice;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, shopMenu, 300);
				}
				else {
					alert = createAlertDisplayableWithNext (false, engineForm, 301);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable (d, confirmTransmissionForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					gameData.transClassIndex = gameData.pendingChoice;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, shopMenu, 310);
				}
				else {
					alert = createAlertDisplayableWithNext (false, transmissionForm, 311);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable (d, confirmSuspensionForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					gameData.suspClassIndex = gameData.pendingChoice;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, shopMenu, 320);
				}
				else {
					alert = createAlertDisplayableWithNext (false, suspensionForm, 321);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable (d, confirmTiresForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (shopMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >=
					gameData.pendingUpgradePointChange) {
					gameData.tireClassIndex = gameData.pendingChoice;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext (true, shopMenu, 330);
				}
				else {
					alert = createAlertDisplayableWithNext (false, tiresForm, 331);
				}
				setCurrentDisplay (alert);
			}
		} else if (isTheDisplayable(d, confirmClassForm)) {
			if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (optionsMenu);
			} else if (c == UICanvas.confirmCommand) {
				// See whether they had enough points
				if (gameData.upgradePoints >= gameData.pendingUpgradePointChange) {
					// Component indices are positions within a class. A class change therefore
					// resets all five to 0, the first entry of each list in the new class.
					gameData.currentClassIndex = gameData.pendingChoice;
					gameData.chassisClassIndex = 0;
					gameData.engineClassIndex = 0;
					gameData.transClassIndex = 0;
					gameData.suspClassIndex = 0;
					gameData.tireClassIndex = 0;
					gameData.upgradePoints -= gameData.pendingUpgradePointChange;
					alert = createAlertDisplayableWithNext(true, optionsMenu, 270);
				} else {
					alert = createAlertDisplayableWithNext(false, classForm, 271);
				}
				setCurrentDisplay(alert);
			}
		} else if (isTheDisplayable (d, alert)) {
			// Success and failure alerts carry their follow-up screen in next.
			setCurrentDisplay(alert.next);
		} else if (isTheDisplayable (d, optionsMenu)) {
			if (c == UICanvas.selectCommand) {
				int selected = optionsMenu.getSelectedIndex();
				switch (selected) {
				case 0:
					namesForm = displayChangeNames();
					setCurrentDisplay(namesForm);
					break;

				case 1:
					classForm = newClassForm();
					setCurrentDisplay(classForm);
					break;

				case 2:
					trackList.setSelectedIndex(gameData.trackType);
					setCurrentDisplay(trackList);
					break;

				case 3:
					difficultyList.setSelectedIndex(gameData.difficultyLevel);
					setCurrentDisplay(difficultyList);
					break;

				case 4:
					phoneIDForm = displayPhoneIDForm();
					setCurrentDisplay(phoneIDForm);
					break;
				}
			} else if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			}
		} else if (isTheDisplayable (d, opponentList)) {
			if (c == UICanvas.selectCommand) {
				int selected = opponentList.getSelectedIndex();
				// The list position is stored directly: 0 is the computer, 1 a live player.
				gameData.opponentType = selected;
				if (gameData.opponentType == 1) {
					// A live race asks for a phone ID only when the ID display is enabled.
					// Otherwise the server is asked straight away.
					if (dispID && (phoneID == null || phoneID.trim().length() == 0)) {
						displayEnterPhoneID (1);
					} else {
						multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_OPPONENT, true);
						displayWaitForServer();
					}
				} else if (gameData.showOneTimeAlert()) {
					// The scroll position is rewound so the intro starts from the top each time.
					oneTimeIntroForm.startTextLine = 0;
					setCurrentDisplay (oneTimeIntroForm);
				} else {
					displayRace();
				}
			} else if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			}

		// After the one time intro, start the race
		} else if (isTheDisplayable (d, oneTimeIntroForm)) {
			displayRace();
		} else if (d == namesForm) {
			if (c == okCommand) {
				// Both names are taken only on OK.
				TextField tf = (TextField)namesForm.get (0);
				gameData.playerName = tf.getString();
				tf = (TextField)namesForm.get (1);
				gameData.computerName = tf.getString();
			}
			// This check also runs on cancel, so unchanged invalid names reopen the form. Names
			// must be non-empty and differ from each other.
			if ((gameData.playerName == null || gameData.computerName == null) ||
				(gameData.playerName.length() == 0 || gameData.computerName.length() == 0) ||
				(gameData.computerName.equals (gameData.playerName))) {
				namesForm = displayChangeNames();
				display.setCurrent(namesForm);
			} else {
				setCurrentDisplay(optionsMenu);
			}
		} else if (isTheDisplayable (d, difficultyList)) {
			if (c == UICanvas.selectCommand) {
				gameData.difficultyLevel = difficultyList.getSelectedIndex();
			}
			setCurrentDisplay(optionsMenu);
		} else if (isTheDisplayable (d, trackList)) {
			if (c == UICanvas.selectCommand) {
				gameData.trackType = trackList.getSelectedIndex();
			}
			setCurrentDisplay(optionsMenu);
		} else if (isTheDisplayable (d, viewMenu)) {
			if (c == UICanvas.selectCommand) {
				int selected = viewMenu.getSelectedIndex();
				switch (selected) {
				case 0:
					myCarForm = newShowMyCarForm();
					setCurrentDisplay (myCarForm);
					break;

				case 1:
					statusForm = newStatusForm();
					setCurrentDisplay(statusForm);
					break;

				case 2:
					setCurrentDisplay(aboutForm);
					break;

				case 3:
					requestLeaderboard();
					break;
				}
			} else if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			}
		} else if (isTheDisplayable (d, helpMenu)) {
			if (c == UICanvas.selectCommand) {
				int selected = helpMenu.getSelectedIndex();
				// The selection index is used directly. It must stay below the seven forms built
				// in runAppload.
				setCurrentDisplay (helpForm[selected]);
			} else if (c == UICanvas.cancelCommand) {
				setCurrentDisplay (mainMenu);
			}
		} else if (isTheDisplayable (d, myCarForm)) {
			setCurrentDisplay (viewMenu);
		} else if (isTheDisplayable (d, statusForm)) {
			setCurrentDisplay (viewMenu);
		} else if (isTheDisplayable (d, aboutForm)) {
			setCurrentDisplay (viewMenu);
		} else if (isTheDisplayable (d, helpForm[0])
			|| isTheDisplayable (d, helpForm[1])
			|| isTheDisplayable (d, helpForm[2])
			|| isTheDisplayable (d, helpForm[3])
			|| isTheDisplayable (d, helpForm[4])
			|| isTheDisplayable (d, helpForm[5])
			|| isTheDisplayable (d, helpForm[6])) {
			setCurrentDisplay (helpMenu);
		}

		// The game canvas
		else if (isTheDisplayable (d, canvas)) {

			// On the results or leaderboard display, show the IHRA champ
			// screen if earned, otherwise go back to the main menu.
			// During a race, abort the race.
			if (canvas.displayType == 1 || canvas.displayType == 2) {
				if (gameData.displayIHRAChamp()) {
					gameData.isChamp = true;
					gameData.savePersistentVariables();
					setCurrentDisplay (ihraChampUI);
				} else {
					setCurrentDisplay (mainMenu);
					canvas.resetToGameCanvas();
					displayState = 111;
				}
			} else {
				// Display types 1 and 2 come from resetToResultsCanvas in displayResults and
				// displayLeaderboard. Any other type means a race is on screen, so it is abandoned
				// here.
				canvas.bailOut();
				if (gameData.opponentType == 1 && !canvas.raceCar.raceOver) {
					// raceCar is the same object handed to canvas.raceCar in initRaceData. Setting
					// flag 0 here makes displayResults skip saving result points for this race.
					raceCar.racingFlags[0] = true;
					multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_QUIT, false, true);
					canvas.killThread = true;
				}
				setCurrentDisplay (mainMenu);
				displayState = 111;
			}
		} else if (isTheDisplayable (d, ihraChampUI)) {
			setCurrentDisplay (mainMenu);
			canvas.resetToGameCanvas();
			displayState = 111;

		// The phoneID form
		} else if (d == phoneIDForm) {
			if (c == okCommand) {
				phoneID = ((TextField)phoneIDForm.get (1)).getString();
				System.out.println ("New phone number is: " + phoneID);
				ChoiceGroup cg = (ChoiceGroup)phoneIDForm.get (2);
				// POST is saved as 2, so a stored 0 and a stored 2 both reopen as POST.
				if (cg.getSelectedIndex() == 1) {
					gameData.connectionMethod = 1;
				} else {
					gameData.connectionMethod = 2;
				}
			}
			setCurrentDisplay (optionsMenu);

		// Waiting for the server
		} else if (isTheDisplayable (d, waitForServerDisplayable)) {
			commandActionMultiplayer (c);

		// Confirming multiplayer game
		} else if (isTheDisplayable (d, confirmRaceDisplayable)) {
			if (c == UICanvas.confirmCommand) {
				System.out.println("Accepting multiplayer game");
				displayWaitForStart();
			} else if (c == UICanvas.cancelCommand) {
				System.out.println("Cancelling multiplayer game");
				multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_QUIT, false, true);
				setCurrentDisplay (mainMenu);
			}

		} else if (isTheDisplayable (d, serverErrorDisplayable)) {
			setCurrentDisplay (mainMenu);
		} else if (d == enterPhoneIDDisplayable) {
			if (c == okCommand) {
				// This is the same field position as built in displayEnterPhoneID. The entry is
				// stored without a blank check.
				phoneID = ((TextField)((Form)enterPhoneIDDisplayable).get (1)).getString();
				multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_OPPONENT, true);
				displayWaitForServer();
			} else if (c == cancelCommand) {
				setCurrentDisplay (opponentList);
			}
		} else if (d == enterPhoneIDLeaderDisplayable) {
			if (c == okCommand) {
				phoneID = ((TextField)((Form)enterPhoneIDLeaderDisplayable).get (1)).getString();
				requestLeaderboard();
			} else if (c == cancelCommand) {
				// Cancelling the leaderboard entry returns to the main menu, not the view menu.
				setCurrentDisplay (mainMenu);
				return;
			}
		} else {
			System.out.println ("Unknown displayable");
		}
	}

	private void commandActionMultiplayer (Command c) {
		// The wait form carries this class's cancelCommand, while other UICanvas screens use
		// UICanvas.cancelCommand. Both abort the server exchange. The remaining commands are
		// issued by multiPlayer and routed here as if chosen on the wait form.
		if (c == cancelCommand || c == UICanvas.cancelCommand) {
			multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_QUIT, false, true);
			setCurrentDisplay (mainMenu);
		} else if (c == multiPlayer.showNoOpponentCommand) {
			System.out.println ("NO OPPONENT YET, WAIT FOR OPPONENT");
			displayWaitForRace();
		} else if (c == multiPlayer.showOpponentCommand) {
			confirmRaceDisplayable = createConfirmationForm (
				"Bestätigen",
				GameData.replace ("Sie treten an gegen <TAG>. Enter drücken, um das Spiel zu beginnen.",
									"<TAG>", multiPlayer.oppname),
									400);
			setCurrentDisplay (confirmRaceDisplayable);
		} else if (c == multiPlayer.showWaitStartCommand) {
			displayWaitForStart();
		} else if (c == multiPlayer.showStartCommand) {
			displayRace();
		} else if (c == multiPlayer.showWaitResultsCommand) {
			displayWaitForResults();
		} else if (c == multiPlayer.showResultsCommand) {
			displayResults();
		} else if (c == multiPlayer.showNoLeadersCommand) {
			// An empty leaderboard shows the same server error screen as a failure.
			displayServerError();
		} else if (c == multiPlayer.showLeaderboardCommand) {
			displayLeaderboard();
		} else if (c == multiPlayer.showErrorCommand) {
			displayServerError();
		}
	}

	/**
	 * Display the wait form waiting for the server to respond to
	 * something we sent.
	 */
	void displayWaitForServer() {
		waitForServerDisplayable = createWaitForm ("Aufwartung", "Warten auf Server-Antwort...");
		setCurrentDisplay (waitForServerDisplayable);
	}

	void displayWaitForResults() {
		waitForServerDisplayable = createWaitForm ("Aufwartung", "Warten auf Endergebnisse...");
		setCurrentDisplay (waitForServerDisplayable);
		// Each waiting screen passes 4000L on to doServerCommand after the form is shown.
		multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_RESULTS,
			false, 4000L);
	}

	void displayWaitForRace() {
		waitForServerDisplayable = createWaitForm ("Aufwartung",
			"Mit Server verbunden.\n Warten auf einen Gegner...");
		setCurrentDisplay (waitForServerDisplayable);
		multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_OPPONENT,
			false, 4000L);
	}

	/**
	 * Display the wait form waiting for the opponent to confirm the
	 * multiplayer game.
	 */
	void displayWaitForStart() {
		waitForServerDisplayable = createWaitForm ("Aufwartung", "Warten auf Bestätigung des Gegners...");
		setCurrentDisplay (waitForServerDisplayable);
		multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_START, false, 4000L);
	}

	/**
	 * Display a server error form.  This is a form indicating that the server
	 * is not available for some reason.
	 *
	 */
	void displayServerError () {
		serverErrorDisplayable = createInfoForm ("Bedienerstörung", "Server nicht verfügbar. Bitte später noch einmal versuchen.");
		setCurrentDisplay (serverErrorDisplayable);
	}

	/**
	 * Display the leaderboard on the game canvas.
	 */
	private void displayLeaderboard() {
		// This is the same 100-then-120 sequence as displayResults, with display type 2 marking
		// the leaderboard.
		displayState = 100;
		canvas.resetToResultsCanvas (2);
 		displayState = 120;
		setCurrentDisplay (canvas);
	}

	/**
	 * Initialize all the race data and cars.
	 */
	void initRaceData() {
		try {
			// The sprites are built on the canvas before its fields are filled in below. The
			// explosion and smoke setups copy the car sprite's position, so setRaceCarSprite must
			// run first.
			raceCar = new RaceCar(gameData);
			computerRacer = new RaceCar(gameData);
			boomImage = createImage("/boom.png");
			smokeImage = createImage("/smoke3.png");
			raceCarSprite = new Sprite(canvas);
			raceCarExplosionSprite = new Sprite(canvas);
			raceCarSmoke = new Sprite(canvas);
			setRaceCarSprite(raceCarSprite);
			setRaceCarExplosionSprite(raceCarExplosionSprite, raceCarSprite);
			setRaceCarSmoke(raceCarSprite, raceCarSmoke);

			checkDestroyed();

			// Update progress points
			splashUI.progressPct = 20;

			// Now create the sprite which we use to draw the walls and Road
			wallsAndRoad = new Sprite (canvas);
			// All twelve entries share one template of 176 by 42 pixel frames in 2 columns and 6
			// rows, giving 12 frames.
			int numImages = 12;
			Image wallsImg[] = new Image[numImages];
			int imgWidth[] = new int[numImages];
			int imgHeight[] = new int[numImages];
			int imgCols[] = new int[numImages];
			int imgRows[] = new int[numImages];
			int imgFrames[] = new int[numImages];
			Image wallsTemplateImg = createImage ("/Bigred_template.png");
			// Each pass adds 2 to the progress, so the loop takes it from 20 to 44.
			for (int i = 0; i < numImages; i++) {
				wallsImg[i] = wallsTemplateImg;
				imgWidth[i] = 176;
				imgHeight[i] = 42;
				imgCols[i] = 2;
				imgRows[i] = 6;
				imgFrames[i] = 12;
				// Update progress points
				splashUI.progressPct += 2;
			}

			checkDestroyed();
			wallsAndRoad.init (wallsImg, imgWidth, imgHeight, imgCols, imgRows, imgFrames);
			wallsAndRoad.x = 0;						// Always start at x = 0 for walls
			wallsAndRoad.y = 70;
			int[] wallsAnimationFrames = {0,1,2,3,4,5,6,7,8,9,10,11};
			wallsAndRoad.setAnimationInfo (wallsAnimationFrames, 1);
			wallsAndRoad.numAdvance = 0;

			// Now load the image which we use to draw the chute
			Image chuteImg = createImage ("/roundchute5.png");

			// Update progress points
			splashUI.progressPct = 45;

			canvas.skyPatch = createImage ("/fullsky.png");
			canvas.currentVista = 0;
			canvas.loadVista();
			checkDestroyed();

			canvas.analogTach = createImage ("/dash01b.png");
			canvas.dashLightImage = createImage ("/chutelite.png");

			// Update progress points
			splashUI.progressPct = 55;

			canvas.raceCar = raceCar;
			canvas.computerRacer = computerRacer;
			canvas.raceCarSprite = raceCarSprite;
			canvas.raceCarSmoke = raceCarSmoke;
			canvas.raceCarExplosionSprite = raceCarExplosionSprite;
			canvas.wallsAndRoad = wallsAndRoad;
			canvas.chuteImage = chuteImg;

			// Update progress points
			splashUI.progressPct = 65;

			checkDestroyed();

			canvas.xmasTreeTree = createImage ("/xmastree.png");
			canvas.xmasTreeStagelights = createImage ("/doublestagelite.png");
			canvas.xmasTreeYellow1 = createImage ("/doubleyellow.png");
			canvas.xmasTreeYellow2 = createImage ("/doubleyellow2.png");
			canvas.xmasTreeYellow3 = createImage ("/doubleyellow3.png");
			canvas.xmasTreeGreen = createImage ("/treego.png");
			canvas.xmasTreeRed = createImage ("/treered.png");

			// Update progress points
			splashUI.progressPct = 75;
			return;

		} catch (Exception e) {
			System.out.println("Error: programming error in initRaceData");
			e.printStackTrace();
			// The exception is rethrown unchecked, so run catches it and shows the error form.
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Set up a sprite which we use to move and draw the race car.
	 * @param	sprite	The sprite we need to set up for the race car.
	 */
	void setRaceCarSprite(Sprite sprite) throws Exception{

		int numFrames;		// The number of individual images on the template

		// Get the template for the current car
		gameData.raceCarImageIndex = gameData.currentClassIndex;
		gameData.raceCarImageCol = gameData.chassisClassIndex;
		numFrames = gameData.getNumChassisInClass();
		spriteImgs[0] = gameData.getRaceCarImageBack();
		spriteImgs[1] = gameData.getRaceCarImageWheelie();
		int[] width = new int[2];
		// Each template holds one frame per chassis in the class, side by side. A 400 pixel wide
		// image with 5 chassis gives 80 pixel frames. On a 176 pixel canvas the sprite is then
		// centered at x 48.
		width[0] = spriteImgs[0].getWidth() / numFrames;
		width[1] = spriteImgs[1].getWidth() / numFrames;
		int[] height = new int[2];
		height[0] = spriteImgs[0].getHeight();
		height[1] = spriteImgs[1].getHeight();
		int[] numFramesArr = {1, 1};
		int[] numTotalFrames = {numFrames, numFrames};

		// Initialize the sprite with image data
		sprite.init (spriteImgs, width, height, numFramesArr, numTotalFrames, numTotalFrames);
		sprite.currentImgIndex = 0;

		// Set the position of the sprite
		sprite.x = (canvas.getWidth() - width[0]) / 2;
		sprite.y = 83;

		int[] animationFrames = new int[2];
		// Both images show the frame of the current chassis.
		animationFrames[0] = animationFrames[1] = gameData.raceCarImageCol;
		sprite.setAnimationInfo (animationFrames, 1);
		sprite.numAdvance = 0;
	}

	/**
	 * Set up the race car explosion sprite.
	 *
	 * @param	sprite	The sprite we need to set up for the explosion.
	 * @param	raceCar	The race car sprite whose position it takes.
	 */
	void setRaceCarExplosionSprite(Sprite sprite, Sprite raceCar) throws Exception{

		// Arrays of frame numbers for the 2 animations used for this image.
		int[] animationFrames = {0, 1, 2};
		int[] animationFrames2 = {3, 4};

		int frames = 5;
		// The boom image holds 5 frames side by side: 0 to 2 for the first animation, 3 and 4 for
		// the second.
		int width = boomImage.getWidth() / frames;
		int height = boomImage.getHeight();
		sprite.init(boomImage, width, height, 1, frames, frames);
		// The position is copied once, from the car sprite as it stands at setup.
		sprite.x = raceCar.x;
		sprite.y = raceCar.y;
		sprite.setAnimationInfo (animationFrames, 2);
		sprite.secondAnimationFrameSequence = animationFrames2;
	}

	/**
	 * Set up the race car smoke sprite, centered on the race car.
	 * @param	raceCar	The race car sprite.
	 * @param	sprite	The sprite we need to set up for the smoke.
	 */
	void setRaceCarSmoke (Sprite raceCar, Sprite sprite) throws Exception{
		// Set the animation frames for the 3 smoke frames
		int[] animationFrames = {0, 1, 2};

		int frames = 3;
		int width = smokeImage.getWidth() / frames;
		int height = smokeImage.getHeight();
		sprite.init (smokeImage, width, height, 1, frames, frames);
		// The smoke is centered on the car. A car 80 wide and smoke 40 wide puts the smoke 20
		// pixels in from the car's left edge.
		sprite.x = raceCar.x + (raceCar.getWidth() - sprite.getWidth()) / 2;
		sprite.y = raceCar.y + (raceCar.getHeight() - sprite.getHeight()) / 2;
		sprite.setAnimationInfo (animationFrames, 1);
	}

	/**
	 * Create the error form. This is a form indicating that an error
	 * occurred which prevented the midlet from running.
	 */
	private void createErrorForm() {
		errorForm = new Form ("Fehler");
		errItem = new StringItem ("Störung: ", "Kann nicht Spiel laden");
		errorForm.append(errItem);
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
	}

	/**
	 * Set text of the error item
	 *
	 * @param	text	error message & type
	 */
	private void setErrorText (String text) {
		// The message is followed by the current free and total memory.
		errItem.setText (memoryString (text));
	}

	/**
	 * Print out the free memory and total memory to the console.
	 *
	 * @param   msg		A message to prefix our output with
	 */
	public static void printMemory (String msg) {
		if (msg == null) {
			msg = "";
		}
		Runtime rt = Runtime.getRuntime();
		 long freeMem = rt.freeMemory();
		 long totalMem = rt.totalMemory();
		 System.out.println (">>> MEMORY: " + msg + ": Free memory is " + freeMem + ", Total memory is " + totalMem);
	}

	/**
	 * Return the free memory and total memory.
	 *
	 * @param   msg		A message to prefix our output with
	 * @return  A string with free memory and total memory in the string
	 */
	static String memoryString (String msg) {
		if (msg == null) {
			msg = "";
		}
		Runtime rt = Runtime.getRuntime();
		long freeMem = rt.freeMemory();
		long totalMem = rt.totalMemory();
		return ">>> MEMORY: " + msg + ": Free memory is " + freeMem
				+ ", Total memory is " + totalMem;
	}

	/**
	 * Sleep for a wee bit.
	 *
	 * @param	time	The time in millsec to sleep.
	 */
	static void sleep (long time) {
		// Interrupts are swallowed, so the sleep may end early.
		try {
			Thread.sleep (time);
		} catch (Exception e) {}
	}

	/**
	 * Create an image from a resource.
	 * @param image: the image file to be created
	 * @throws Exception
	 * 		if the image cannot be loaded
	 */
	static Image createImage(String image) throws Exception{
		return Image.createImage(image);
	}

	String getOpponentName() {
		if (gameData.opponentType == 0) {
			return gameData.computerName;
		} else {
			return multiPlayer.oppname;
		}
	}

	private void requestLeaderboard () {
		System.out.println ("In requestLeaderboard: ");
		if (dispID && (phoneID == null || phoneID.trim().length() == 0)) {
			System.out.println ("phoneID is blank: started as " + phoneID);
			displayEnterPhoneID (2);
		} else {
			System.out.println ("before doServerCommand");
			// numLeaders is set before the request is sent.
			multiPlayer.numLeaders = 8;
			multiPlayer.doServerCommand (MultiPlayer.MP_ACTION_LEADERBOARD, true);
			System.out.println ("After doServerCommand");
			displayWaitForServer();
		}
	}

	/**
	 * Set the passed in object as the new current displayed displayable
	 * or UICanvas for our MIDlet.  We are just making this the central point
	 * for switching the display, hence we at least have control over
	 * when and how displays are painted.
	 *
	 * @param	o	either a Displayable or a UICanvas to be set
	 */
	void setCurrentDisplay (Object o) {
		if (uic != null) {
			if (o instanceof UICanvas) {
				UICanvas newUIC = (UICanvas)o;
				// The outgoing UICanvas is told it is hidden, unless it is the one being shown
				// again.
				if (uic != newUIC) {
					uic.hideNotify();
				}
			} else {
				uic.hideNotify();
			}
		}

		// Any screen other than the game canvas pauses the game.
		if (!(o instanceof GameCanvas)) {
			if (canvas != null) {
				canvas.pauseGame();
			}
		}

		if (display == null) {
			display = Display.getDisplay (this);
		}

		if (o instanceof UICanvas) {
			uic = (UICanvas)o;
			// A UICanvas is drawn through a FullCanvasImpl. currUI links the two, so
			// isTheDisplayable can map the on-screen displayable back.
			FullCanvasImpl fi = uic.nextDrawCanvas();
			fi.currUI = uic;
			uic.theDisplayable = fi;

			display.setCurrent (uic.theDisplayable);

			uic.showNotify();
			uic.repaint();
			uic.serviceRepaints();
		} else if (o instanceof Displayable) {
			final Displayable d = (Displayable)o;
			// A plain Displayable leaves no current UICanvas, so the next switch hides nothing.
			uic = null;

			display.setCurrent(d);
		}
	}

	/**
	 * Return true if on screen displayable currently is the passed in display
	 * object.
	 */
	static boolean isTheDisplayable (Displayable curDisplayable, Object nxtDisplay) {
		// A null form, one not yet built or already deleted, never matches, so its branch in
		// commandAction is skipped.
		if (nxtDisplay == null) {
			return false;
		} else if (curDisplayable instanceof FullCanvasImpl) {
			if (nxtDisplay instanceof UICanvas) {
				FullCanvasImpl fi = (FullCanvasImpl)curDisplayable;
				UICanvas nxtUICanvas = (UICanvas) nxtDisplay;
				if (fi.currUI == nxtUICanvas) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else if (curDisplayable instanceof GameCanvas) {
			// Any GameCanvas matches any GameCanvas. Only the one canvas from startRegisteredApp
			// is created here.
			if (nxtDisplay instanceof GameCanvas) {
				return true;
			} else {
				return false;
			}
		} else if (nxtDisplay instanceof Displayable) {
			Displayable nextDisplayable = (Displayable)nxtDisplay;
			if (curDisplayable == nextDisplayable) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	void setPendingChoice (int choiceType, int newChoice) {
		// pendingChoice is stored for every type before pricing. The confirm handlers in
		// commandAction read both fields later, so this must run before each confirmation form is
		// built.
		gameData.pendingChoice = newChoice;

		int currentPoints = 0, newPoints = 0;
		// Type 2000 (whole car) has no body of its own and falls through to 2001, so a car is
		// priced from the chassis point table alone. A type not listed here leaves
		// pendingUpgradePointChange at its earlier value, although pendingChoice has already been
		// overwritten.
		switch (choiceType) {

		// car upgrade
		case 2000:

		// chassis upgrade
		case 2001:
			// Point tables are indexed [class][item], so the current item and the new item are
			// both looked up within the current class.
			currentPoints = gameData.chassisUpgradePoints
							[gameData.currentClassIndex][gameData.chassisClassIndex];
			newPoints = gameData.chassisUpgradePoints
							[gameData.currentClassIndex][newChoice];
			gameData.pendingUpgradePointChange =
				gameData.computeUpgradePoints (currentPoints, newPoints);
			break;

		// engine upgrade
		case 2002:
			currentPoints = gameData.engineUpgradePoints
							[gameData.currentClassIndex][gameData.engineClassIndex];
			newPoints = gameData.engineUpgradePoints
							[gameData.currentClassIndex][newChoice];
			gameData.pendingUpgradePointChange =
				gameData.computeUpgradePoints (currentPoints, newPoints);
			break;

		// transmission upgrade
		case 2003:
			currentPoints = gameData.transUpgradePoints
							[gameData.currentClassIndex][gameData.transClassIndex];
			newPoints = gameData.transUpgradePoints
							[gameData.currentClassIndex][newChoice];
			gameData.pendingUpgradePointChange =
				gameData.computeUpgradePoints (currentPoints, newPoints);
			break;

		// suspension upgrade
		case 2004:
			currentPoints = gameData.suspUpgradePoints
							[gameData.currentClassIndex][gameData.suspClassIndex];
			newPoints = gameData.suspUpgradePoints
							[gameData.currentClassIndex][newChoice];
			gameData.pendingUpgradePointChange =
				gameData.computeUpgradePoints (currentPoints, newPoints);
			break;

		// tire upgrade
		case 2005:
			currentPoints = gameData.tireUpgradePoints[gameData.currentClassIndex][gameData.tireClassIndex];
			newPoints = gameData.tireUpgradePoints[gameData.currentClassIndex][newChoice];
			gameData.pendingUpgradePointChange = gameData.computeUpgradePoints (currentPoints, newPoints);
			break;

		// class upgrade
		case 2006:
			gameData.pendingUpgradePointChange = gameData.computeClassUpgradePoints (newChoice);
			break;

		}
	}

	/**
	 * Create a help form for the given help section.
	 *
	 * @param  choice  The help menu choice id
	 * @return  The help form to display
	 */
	UICanvas newHelpForm (int choice) {
		UICanvas f = new UICanvas(this, 4, 140);
		f.createUIInfo ("Hilfe", gameData.helpString[choice]);
		return f;
	}

	/**
	 * Delete the setup forms used in configuring the race car.
	 */
	void deleteSomeForms() {
		// Every picker and confirmation form is dropped. Callers must store the new form before it
		// can match in commandAction.
		classForm = carsForm = chassisForm = engineForm = transmissionForm = suspensionForm =
			tiresForm = null;
		confirmClassForm = confirmCarForm = confirmChassisForm = confirmEngineForm =
			confirmTransmissionForm = confirmSuspensionForm =	confirmTiresForm =	null;

		System.gc();
	}

	private UICanvas newRestartForm () {

		UICanvas f = new UICanvas (this, 4, 3);
		f.createUIInfo ("Willkommen", restartString);

		return f;
	}
}
