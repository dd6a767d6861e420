/*
 * Draws a set of menu, form, info and splash screens into one shared off-screen image and copies
 * it to a shared full-screen canvas, while the content lives in standard List and Form objects
 * that are never shown themselves. A create method fills `screen`, resets the paging state,
 * registers commands and points `theDisplayable` at the shared canvas. paint then picks a painter
 * by `type`, overlays a two-key command bar and copies the buffer to the screen. keyPressed sends
 * soft keys to the listener and turns up/down into selection or scroll changes through the backing
 * List or ChoiceGroup. For type 2, a helper thread started in showNotify repaints the splash and
 * progress bar, shows the logo pages and then switches to `next`.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

public class UICanvas implements Runnable
{
    /**
     * Every UICanvas draws, measures and repaints through the entry chosen by currDrawCanvas, so
     * all instances share one real canvas and its size.
     */
    static FullCanvasImpl[] drawCanvas = {new FullCanvasImpl()};
    static int currDrawCanvas = 0;
    /**
     * Every painter draws into this buffer and paint copies it in one step, so a half-drawn frame
     * is never visible. If allocation fails in the static block it stays null.
     */
    static Image bufferImage;

    /**
     * Only the number of registered commands and which instances they are decide what the soft-key
     * bar shows; see getLeftCommand and getRightCommand.
     */
    Vector cmdVector;
    CommandListener cmdListener;
    static final Font cmdFont = Font.getFont (Font.FACE_SYSTEM,
	    Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static final Font font = Font.getFont (Font.FACE_PROPORTIONAL,
	    Font.STYLE_ITALIC, Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont (Font.FACE_SYSTEM,
	    Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font smfont = Font.getFont (Font.FACE_PROPORTIONAL,
	    Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font listFont = Font.getFont (Font.FACE_SYSTEM,
	    Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font medlistFont = Font.getFont (Font.FACE_SYSTEM,
	    Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * The soft-key logic compares commands by identity, so callers must register these exact
     * instances for them to land on a soft key.
     */
    public static final Command okCommand
		= new Command ("Ok", Command.OK, 0);
    public static final Command confirmCommand
		= new Command ("Best\u00e4tigen", Command.OK, 0);
    public static final Command selectCommand
		= new Command ("W\u00e4hlen", Command.OK, 0);
    public static final Command cancelCommand
		= new Command ("L\u00f6schen", Command.CANCEL, 0);
    public static final Command backCommand
		= new Command ("Zur\u00fcck", Command.BACK, 0);
    public static final Command exitCommand
		= new Command ("Ende", Command.EXIT, 0);

    /**
     * type selects the painter and the key handling: 2 splash, 3 list, 4 info, 5 and 6 forms with
     * one or two text items, 20 customize, 25 component. id is compared with midlet.uic.id in
     * repaint.
     */
    int type, id, subid;

    private DragGame midlet;

    /**
     * The painters read the title, text items and choices from this object; it is never made
     * current itself.
     */
    Screen screen;
    int screenType;
    /**
     * Position of the ChoiceGroup inside the form, equal to the number of StringItems appended
     * before it (1, 2 or 3).
     */
    private int choiceGroupIndex;
    Vector menuInfo;
    GameData gameData;
    /**
     * compType picks the upgrade table used by newCost (101 to 106); compData is the cost drawn
     * after the third text line on the component screen.
     */
    int compType, compData;
    String templateString;
    String[] templateItems;
    /**
     * Read by paintSplash to size the progress bar and by the splash loop, which waits for it to
     * reach 100.
     */
    int progressPct;

    /**
     * Cleared by hideNotify; the splash loop tests it on every pass.
     */
    private boolean helperThreadRunning;
    private Thread helperThread;
    long totaltime;
    Displayable theDisplayable;
    Object back;
    Object next;
    StringItem downloadDebugStringItem;
    Runtime rt;
    long fmem;
    String memstr;
    int textHeight;
    int itemTop, itemLeft;
    Font currentFont;
    int currLeftMargin,currRightMargin;
    /**
     * Indexes of the first and last visible list item or text line on the current page; scrolling
     * shifts both by one, and the create methods reset them to 0.
     */
    int startTextLine,endTextLine,numTextLines;
    boolean textIsCentered;
    /**
     * When true, the form painters word-wrap text items with getTextLines instead of drawing each
     * on one line.
     */
    boolean multilineText = false;
    ByteImage cust1Image;
    /**
     * cust1Image is a horizontal strip of equal frames: frameWidth is the strip width divided by
     * the frame count, and imageFrame picks the frame that is drawn.
     */
    int imageFrame;
    int frameWidth;

    private static final String[] copyString = {"(c) 2003 Example Studios, ", "a Sample Media company. ",
	    "Example is a registered trademark ", "of Sample Media Inc. ",
	    "Drag League Racing is a ", "registered trademark of ",
	    "Example Racing Group Ltd. ", "All rights reserved."};

    /**
     * The buffer is allocated once, when the class loads, at the canvas size reported at that
     * moment.
     */
    static
    {
	try
	{
	    bufferImage = Image.createImage(
		drawCanvas[0].getWidth(),
		drawCanvas[0].getHeight());
	}
	catch (Throwable t)
	{
	    System.out.println ("Error allocating bufferImage");
	}
    }

    /**
     * Only stores identifiers and clears state; one of the create methods must run before the
     * first paint, because the painters cast `screen`.
     */
    public UICanvas (DragGame midlet, int type, int id)
    {
	this.midlet = midlet;
	this.type = type;
	this.id = id;
	this.subid = 0;
	screen = null;
	screenType = 0;
	back = next = null;
	templateString = null;
	templateItems = null;
	helperThread = null;
	cmdVector = new Vector(5);
	textIsCentered = false;
    }

    void createUISplash()
    {
	// The splash has no backing screen; paintSplash draws only from the midlet's images.
	theDisplayable = drawCanvas[currDrawCanvas];
    }

    //This UI item does not have a screen, painting is done in this.paint
    void createUIWaitN()
    {
	theDisplayable = drawCanvas[currDrawCanvas];
    }

    //Selection list
    void createUIList (String title, String[] items, Vector menuInfo)
    {
	createUIList (title, items, menuInfo, true);
    }

    //List w/Cancel cmd flag
    void createUIList (String title, String[] items, Vector menuInfo,
	    boolean offerCancel)
    {
	// The IMPLICIT list serves only as a data store; selection changes come from keyPressed
	// through setSelectedIndex.
	List list = new List (title, List.IMPLICIT);
	screen = list;
	screenType = 1;
	for (String item : items)
	{
	    list.append (item, null);
	}
	this.menuInfo = menuInfo;
	startTextLine = 0;
	endTextLine = 0;
	numTextLines = 0;
	// Makes paintNextListItem centre each item under a fixed-width highlight.
	textIsCentered = true;
	//Set displayable, commands and command listener
	theDisplayable = drawCanvas[currDrawCanvas];
	// With cancel offered there are two commands, so select goes to the right soft key and cancel
	// to the left; with select alone, the single command takes the right key.
	addCommand (selectCommand);
	if (offerCancel)
	{
	    addCommand (cancelCommand);
	}
	setCommandListener(midlet);
    }

    /**
     * Exit screen shows all of copyString[] joined into one info text.
     */
    void createUIExitInfo()
    {
	//Construct the copyright message into one string
	String copyMsg = "";
	// The lines are joined with no separator; every entry but the last ends in a space, so the
	// words stay apart for wrapping.
	for (int i = 0; i < copyString.length; i++)
	{
	    copyMsg = copyMsg + copyString[i];
	}
	createUIInfo("Herausnehmen", copyMsg, false, null, 0, 0);
	// Swapping okCommand for exitCommand leaves one command, which the bar shows on the right soft
	// key.
	removeCommand(okCommand);
	addCommand(exitCommand);
    }

    void createUIInfo(String title, String infoText)
    {
	createUIInfo(title, infoText, false, null, 0, 0);
    }

    /**
     * When img is given, frCnt must be non-zero. For example, a 240-pixel strip with frCnt 4 gives
     * frameWidth 60.
     */
    void createUIInfo(String title, String infoText, boolean useCar, ByteImage img, int fr, int frCnt)
    {
	Form form = new Form (title);
	screen = form;
	screenType = 2;
	Item item = new StringItem(null, infoText);
	form.append(item);
	// The margins narrow the wrap width to getWidth() - 20; a 176-pixel canvas would wrap at 156
	// pixels.
	currLeftMargin = 10; currRightMargin = 10; //Set left and right text margins
	startTextLine = 0; endTextLine = 0; numTextLines = 0;
	cust1Image = img;
	if (img != null)
	{
	    imageFrame = fr;
	    frameWidth = cust1Image.getWidth() / frCnt;
	}
	theDisplayable = drawCanvas[currDrawCanvas];
	addCommand(okCommand);
	setCommandListener(midlet);
    }

    void createUIForm1(String title,String info,String[] items,Vector menuInfo)
    {
	createUIForm1(title, info, items, menuInfo, false);
    }

    void createUIForm1(String title,String info,String[] items, Vector menuInfo,
	    boolean canClear)
    {
	Form form = new Form (title);
	screen = form;
	screenType = 2;
	Item item = new StringItem(null, info);
	form.append(item);
	currLeftMargin = 10; currRightMargin = 10; //Set left and right text margins
	// An EXCLUSIVE group keeps one element selected whenever it has elements, so getSelectedIndex
	// returns a usable index for a non-empty list.
	ChoiceGroup cg = new ChoiceGroup(null, Choice.EXCLUSIVE);
	for (String item2 : items)
	{
	    cg.append (item2, null);
	}
	// The group sits after the single info StringItem, so its form index is 1.
	choiceGroupIndex = 1;
	form.append(cg);
	this.menuInfo = menuInfo;
	startTextLine = 0; endTextLine = 0; numTextLines = 0;

	theDisplayable = drawCanvas[currDrawCanvas];
	addCommand(selectCommand);
	addCommand(cancelCommand);
	setCommandListener(midlet);
	// The text is kept only when it contains the "<TAG>" marker; otherwise templateString keeps
	// whatever value it already had.
	if ((info != null) && (info.indexOf("<TAG>") >= 0))
	    templateString = new String(info);
    }

    void createUIForm2(String title,String info,String info2,String[] items,
	    Vector menuInfo)
    {
	Form form = new Form (title);

	screen = form;
	screenType = 2;
	Item item = new StringItem(null, info);
	form.append(item);
	item = new StringItem(null, info2);
	form.append(item);
	currLeftMargin = 10; currRightMargin = 10; //Set left and right text margins
	ChoiceGroup cg = new ChoiceGroup(null,Choice.EXCLUSIVE);
	for (String item2 : items)
	{
	    cg.append (item2, null);
	}
	// Two StringItems come first, so the group is form item 2.
	choiceGroupIndex = 2;
	form.append(cg);
	this.menuInfo = menuInfo;

	theDisplayable = drawCanvas[currDrawCanvas];
	addCommand(selectCommand);
	addCommand(cancelCommand);
	setCommandListener(midlet);
    }

    void createUIComp (String title,String className,String bankPoints,
	    GameData gameData,int compType,int compData,String[] items,
	    int selectedItem)
    {
	Form form = new Form (title);
	screen = form;
	screenType = 2;
	Item item = new StringItem(null, "Klasse: " + className);
	form.append(item);
	item = new StringItem(null, "In der Bank: " + bankPoints + " Punkte");
	form.append(item);
	item = new StringItem(null, "Kosten: ");
	form.append(item);
	this.gameData = gameData;
	this.compType = compType;
	// The starting cost comes from the caller's selectedItem, not from the group, which has not
	// been built yet.
	this.compData = newCost(selectedItem);

	currLeftMargin = 10; currRightMargin = 10; //Set left and right text margins
	ChoiceGroup cg = new ChoiceGroup(null,Choice.EXCLUSIVE);
	for (String item2 : items)
	{
	    cg.append (item2, null);
	}
	// The three text lines are form items 0 to 2, which paintComp reads; the choices follow as
	// item 3.
	choiceGroupIndex = 3;
	form.append(cg);
	this.menuInfo = null;
	theDisplayable = drawCanvas[currDrawCanvas];
	addCommand(selectCommand);
	addCommand(cancelCommand);
	setCommandListener(midlet);
    }

    /**
     * Upgrade cost from the currently fitted component to the one at newIndex.
     */
    private int newCost(int newIndex)
    {
	int costF = 0;
	int costT = 0;
	switch (compType)
	{
	    case 101: return gameData.computeClassUpgradePoints(newIndex); //Class
	    case 102: //Chassis
		costF = gameData.chassisUpgradePoints[gameData.currentClassIndex][gameData.chassisClassIndex];
		costT = gameData.chassisUpgradePoints[gameData.currentClassIndex][newIndex];
		break;
	    case 103: //Engine
		costF = gameData.engineUpgradePoints[gameData.currentClassIndex][gameData.engineClassIndex];
		costT = gameData.engineUpgradePoints[gameData.currentClassIndex][newIndex];
		break;
	    case 104: //Transmission
		costF = gameData.transUpgradePoints[gameData.currentClassIndex][gameData.transClassIndex];
		costT = gameData.transUpgradePoints[gameData.currentClassIndex][newIndex];
		break;
	    case 105: //Suspension
		costF = gameData.suspUpgradePoints[gameData.currentClassIndex][gameData.suspClassIndex];
		costT = gameData.suspUpgradePoints[gameData.currentClassIndex][newIndex];
		break;
	    case 106: //Tires
		costF = gameData.tireUpgradePoints[gameData.currentClassIndex][gameData.tireClassIndex];
		costT = gameData.tireUpgradePoints[gameData.currentClassIndex][newIndex];
		break;
	}
	return gameData.computeUpgradePoints(costF, costT);
    }

    void createUICust1(String title,String text1,ByteImage img,int frame,int frCnt, String text2, boolean usehtml)
    {
	Form form = new Form (title);
	screen = form;
	screenType = 2;
	Item item = new StringItem(null, text1);
	form.append(item);
	cust1Image = img;
	if (cust1Image != null)
	{
	    imageFrame = frame;
	    frameWidth = cust1Image.getWidth() / frCnt;
	}
	currLeftMargin = 10; currRightMargin = 10; //Set left and right text margins
	item = new StringItem(null, text2);
	form.append(item);

	theDisplayable = drawCanvas[currDrawCanvas];
	addCommand(okCommand);
	addCommand(cancelCommand);
	setCommandListener(midlet);
    }

    /**
     * Painting goes into bufferImage first and is then copied at the origin. A type with no case
     * leaves the buffer holding the previous frame under a fresh command bar.
     */
    public void paint(Graphics g)
    {
	Graphics bg;
	bg = bufferImage.getGraphics();

	try
	{
	    switch (type)
	    {
		case 2: paintSplash(bg); break; //Splash
		case 3: paintList(bg); break; //List
		case 4: paintInfo(bg); break; //Info
		case 5: paintFormN(bg, 1); break; //Form with one text item
		case 6: paintFormN(bg, 2); break; //Form with two text items
		case 25: paintComp(bg); break; //Component
		case 20: paintCust1(bg); break; //Customize
	    }
	    // The command bar is drawn after the painter so that it covers the bottom of any screen.
	    paintCommandBar(bg);
	    g.drawImage(bufferImage, 0, 0, Graphics.TOP|Graphics.LEFT);

	} catch (Throwable e) { System.out.println("ERROR in UICanvas paint! " + e);
	e.printStackTrace(); }
    }

    private void paintSplash(Graphics g)
    {
	g.setFont(smfont);

	// clear the screen
	g.setColor(0xff9800);
	g.fillRect(0,0,getWidth(),getHeight());

	if (midlet.showCarrierLogo)
	{
	    g.drawImage(midlet.vir2lLogoImage, getWidth()/2, 5, Graphics.TOP|Graphics.HCENTER);
	    int yPos = 5 + midlet.vir2lLogoImage.getHeight() + 10;
	    g.setColor(0x000000);
	    // The lines are 14 pixels apart and start 10 pixels below the logo; the eight lines take
	    // 112 pixels. The caption and carrier logo below them use fixed y positions.
	    for (int i = 0; i < copyString.length; i++)
	    {
		g.drawString(copyString[i], getWidth()/2, yPos, Graphics.TOP|Graphics.HCENTER);
		yPos += 14;
	    }
	    g.drawString("Vorbei verteilt:", getWidth()/2, 160, Graphics.TOP|Graphics.HCENTER);
	    g.drawImage(midlet.carrierLogoImage, getWidth()/2, 175, Graphics.TOP|Graphics.HCENTER);
	}
	else
	{
	    if (midlet.showSplash)
	    {
		g.drawImage(midlet.splashImageTop, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(midlet.splashImageBot, 0, getHeight()-midlet.splashImageBot.getHeight(), Graphics.TOP|Graphics.LEFT);
	    }
	    else
	    {
		//Progress bar
		g.drawImage(midlet.splashImageTop, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setColor(0xffffff);
		g.fillRect(12,165,152,22);
		g.setColor(0x33cc);
		// The bar's inside is 150 pixels wide, and progressPct is scaled by 3/2 with the multiply
		// first: 50 gives 75 pixels, 33 gives 49, and 100 fills all 150.
		g.fillRect(13,166,3 * progressPct / 2,20);
	    }
	}
    }

    /**
     * Saves and restores the caller's font and colour. The title bar is a 14-pixel black strip
     * with centred white text.
     */
    private void paintTitle (Graphics g, String text)
    {
	Font font = g.getFont();
	g.setFont (titleFont);

	int c = g.getColor();
	g.setColor(0x000000);
	g.fillRect(0, 0, getWidth(), 14);

	g.setColor(0xffffff);
	g.drawString(text, getWidth()/2, 0, Graphics.TOP|Graphics.HCENTER);
	g.setColor(c);

	g.setFont(font);
    }

    private void paintList(Graphics bg)
    {
	//clear the screen
	bg.setColor(0x7cbecc);
	bg.fillRect (0,0,getWidth(),20+getHeight());

	paintTitle (bg, screen.getTitle());

	currentFont = listFont;
	bg.setFont(currentFont);
	textHeight = currentFont.getHeight();
	itemTop = 20; itemLeft = 15;

	//List menu items
	String items[] = getChoices();
	// A page holds at most 8 items, and endTextLine is worked out again on every paint. With 12
	// items and startTextLine 3, items 3 to 10 are drawn and both arrows show. An empty list gives
	// pageLen 0, so nothing is drawn.
	int len = items.length, pageLen = 8;
	pageLen = Math.min(len, pageLen);
	endTextLine = startTextLine + pageLen - 1;
	for (int i = this.startTextLine; i <= endTextLine; i++)
	{
	    paintNextListItem (bg, items[i], i == getSelectedIndex());
	}

	// The arrows sit at fixed x 155 and 165 and y 180, just above the command bar at y 190.
	if (this.startTextLine > 0) //Paint up-arrow indicator if appropriate
	    paintScrollArrow(bg, 155, 180, 1);
	if (endTextLine + 1 < len) //Paint down-arrow indicator if appropriate
	    paintScrollArrow(bg, 165, 180, 2);
	
	// print company logo centered horizontally
	if (midlet.tinyLogoImage != null)
	{
	    int center = getWidth() / 2;
	    int yPos = getHeight() - midlet.tinyLogoImage.getHeight() - 45;
	    // With more than six items the logo moves 25 pixels lower, closer to the command bar.
	    if (items.length > 6)
	    {
		yPos = getHeight() - midlet.tinyLogoImage.getHeight() - 20;
	    }
	    bg.drawImage(midlet.tinyLogoImage, center, yPos, Graphics.TOP|Graphics.HCENTER);
	}
    }

    /**
     * numTextItems is the number of leading StringItems in the form; the ChoiceGroup follows them.
     */
    private void paintFormN(Graphics bg, int numTextItems)
    {
	Form form = (Form)screen;

	//clear the screen
	bg.setColor(0x7cbecc);
	bg.fillRect (0,0,getWidth(),20+getHeight());

	paintTitle (bg, form.getTitle());

	currentFont = listFont;
	bg.setFont(currentFont);
	textHeight = currentFont.getHeight();
	itemTop = 20; itemLeft = 15;

	//Text item(s)
	String text;
	for (int i = 0; i < numTextItems; i++)
	{
	    text = ((StringItem)form.get(i)).getText();
	    if (multilineText)
	    {
		for (String item : getTextLines(text))
		{
		    bg.setColor (0xffff00);
		    bg.drawString(item, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
		    itemTop += textHeight;
		}
	    }
	    else
	    {
		// Unwrapped text draws the first item in yellow and the second in white.
		if (i == 0)
		{
		    bg.setColor (0xffff00);
		}
		else
		{
		    bg.setColor (0xffffff);
		}
		bg.drawString(text, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
		itemTop += textHeight;
	    }
	}
	itemTop += 5;

	//List menu items
	String items[] = getChoices();
	// Forms page 6 choices at a time because the text items take room above them.
	int len = items.length, pageLen = 6;
	pageLen = Math.min(len, pageLen);
	endTextLine = startTextLine + pageLen - 1;
	for (int i = this.startTextLine; i <= endTextLine; i++)
	{
	    paintNextListItem (bg, items[i], i == getSelectedIndex());
	}

	if (this.startTextLine > 0) //Paint up-arrow indicator if appropriate
	    paintScrollArrow(bg, 155, 180, 1);
	if (endTextLine + 1 < len) //Paint down-arrow indicator if appropriate
	    paintScrollArrow(bg, 165, 180, 2);
    }

    /**
     * Display Customize Component screen
     */
    private void paintComp(Graphics bg)
    {
	Form form = (Form)screen;

	//clear the screen
	bg.setColor(0x7cbecc);
	bg.fillRect (0,0,getWidth(),20+getHeight());

	paintTitle(bg, form.getTitle());

	currentFont = listFont;
	bg.setFont(currentFont);
	textHeight = currentFont.getHeight();
	itemTop = 20; itemLeft = 15;

	//Text item(s)
	String text;
	int strWidth;
	// The third line, "Kosten: ", is measured so that compData can be drawn in yellow directly
	// after it. Each line also gets 3 extra pixels of spacing.
	for (int i = 0; i < 3; i++)
	{
	    text = ((StringItem)form.get(i)).getText();
	    bg.setColor (0xffffff);
	    bg.drawString(text, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
	    if (i == 2)
	    {
		strWidth = currentFont.stringWidth (text);
		bg.setColor (0xffff00);
		bg.drawString(String.valueOf(compData), itemLeft+strWidth, itemTop, Graphics.TOP|Graphics.LEFT);
	    }
	    itemTop += 3;
	    itemTop += textHeight;
	}
	bg.setColor (0x000000);
	// A black rule is drawn 2 pixels under the text block, and the choices start 11 pixels lower.
	bg.drawLine (0, itemTop+2, getWidth(), itemTop+2);
	bg.setColor (0xffffff);
	itemTop += 11;

	//List menu items
	String items[] = getChoices();
	int len = items.length, pageLen = 6;
	pageLen = Math.min(len, pageLen);
	endTextLine = startTextLine + pageLen - 1;
	for (int i = this.startTextLine; i <= endTextLine; i++)
	{
	    paintNextListItem (bg, items[i], i == getSelectedIndex());
	    // Adds 3 pixels per choice on top of the spacing in paintNextListItem.
	    itemTop += 3;
	}

	if (this.startTextLine > 0) //Paint up-arrow indicator if appropriate
	    paintScrollArrow(bg, 155, 180, 1);
	if (endTextLine + 1 < len) //Paint down-arrow indicator if appropriate
	    paintScrollArrow(bg, 165, 180, 2);
    }

    /**
     * Display the Customize Screen screen
     */
    private void paintCust1(Graphics bg)
    {
	Form form = (Form)screen;

	//clear the screen
	bg.setColor(0x7cbecc);
	bg.fillRect (0,0,getWidth(),20+getHeight());

	paintTitle(bg, form.getTitle());

	currentFont = listFont;
	bg.setFont(currentFont);
	textHeight = currentFont.getHeight();
	itemTop = 20; itemLeft = 15;

	//Text item(s)
	String text;
	// Form item 0 is drawn above the optional image and item 1 below it.
	text = ((StringItem)form.get(0)).getText();
	if (multilineText)
	{
	    for (String item : getTextLines(text))
	    {
		bg.setColor (0xffff00);
		bg.drawString(item, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
		itemTop += textHeight;
	    }
	}
	else
	{
	    bg.setColor (0xffff00);
	    bg.drawString(text, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
	    itemTop += textHeight;
	}
	itemTop += 5;
	if (cust1Image != null)
	{
	    paintCustomImage(bg);
	    itemTop += cust1Image.getHeight();
	}
	
	text = ((StringItem)form.get(1)).getText();
multilineText = true;
	if (multilineText)
	{
	    for (String item : getTextLines(text))
	    {
		bg.setColor (0xffff00);
		bg.drawString(item, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
		itemTop += textHeight;
	    }
	}
	else
	{
	    bg.setColor (0xffff00);
	    bg.drawString(text, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
	    itemTop += textHeight;
	}
    }

    /**
     * Paint a single line of text in the list
     */
    private void paintNextListItem (Graphics bg, String text, boolean selected)
    {
	// Centred items get a fixed 150-pixel highlight. Left-aligned items get a highlight running
	// from itemLeft-10 to the same distance from the right edge; with itemLeft 15 that is x 5,
	// width getWidth()-10.
	if (textIsCentered)
	{
	    if (selected)
	    {
		bg.setColor (0x666666);
		bg.fillRect (((getWidth() - 150) / 2), itemTop - 1, 150, textHeight + 2);
	    }
	    bg.setColor (0xffff00);
	    bg.drawString(text, getWidth()/2, itemTop, Graphics.TOP|Graphics.HCENTER);
	}
	else
	{
	    if (selected)
	    {
		bg.setColor (0x666666);
		bg.fillRect (itemLeft-10, itemTop - 1, getWidth()-2*(itemLeft-10), textHeight + 2);
	    }
	    bg.setColor (0xffff00);
	    bg.drawString(text, itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
	}
    	// Each item advances by the font height plus one pixel of spacing.
    	itemTop += textHeight;
    	itemTop++; //Interline spacing
    }

    /**
     * The info text is wrapped again on every paint. numTextLines is recorded so that keyPressed
     * knows when the down scroll must stop.
     */
    private void paintInfo(Graphics bg)
    {
	Form form = (Form)screen;
	//clear the screen
	bg.setColor(0x7cbecc);
	bg.fillRect(0,0,getWidth(),20+getHeight());
	
	paintTitle(bg, form.getTitle());
	
	currentFont = listFont;
	bg.setFont(currentFont);
	textHeight = currentFont.getHeight();
	itemTop = 20; itemLeft = 5;
	
	if (cust1Image != null)
	{
		paintCustomImage(bg);
		itemTop += cust1Image.getHeight();
	}
	
	// Text item (zeroeth element)
	String text;
	text = ((StringItem)form.get(0)).getText();
	String lines[] = getTextLines (text);
	numTextLines = lines.length;
	int i, pageLen = 9;
	pageLen = Math.min(numTextLines, pageLen);
	endTextLine = startTextLine + pageLen - 1;
	bg.setColor(0xffff00);
	for (i = startTextLine; i <= endTextLine; i++, itemTop += textHeight)
	{
	    bg.drawString (lines[i], itemLeft, itemTop, Graphics.TOP|Graphics.LEFT);
	}

	if (startTextLine > 0) //Paint up-arrow indicator if appropriate
	    paintScrollArrow (bg, 155, 180, 1);
	if (endTextLine + 1 < numTextLines) //Paint down-arrow indicator if appropriate
	    paintScrollArrow (bg, 165, 180, 2);
    }
    
    /**
     * Draws a small triangle; dir 1 points up, otherwise down.
     */
    private void paintScrollArrow(Graphics bg, int x, int y, int dir)
    {
	// Each of the five rows is a horizontal line. Up arrows widen by one pixel per side on each
	// row, putting the tip at the top; down arrows start 5 pixels wide per side and narrow to 1,
	// putting the tip at the bottom.
	bg.setColor(0x000000);
	int height = 5;
	if (dir == 1)
	{
	    for (int yPos = 0; yPos < height; yPos++)
	    {
		bg.drawLine(x-yPos,y+yPos,x+yPos,y+yPos);
	    }
	}
	else
	{
	    for (int yPos = 0; yPos < height; yPos++)
	    {
		bg.drawLine(x-(height-yPos),y+yPos,x+(height-yPos),y+yPos);
	    }
	}
    }

    /**
     * The text is first split at linefeeds and each piece is then wrapped on its own. The result
     * depends on currentFont and the margins, so a painter must set the font before calling.
     */
    public String[] getTextLines(String origText)
    {
	Vector v = new Vector();
	String[] lines = splitTextAtLinefeed(origText);
	for (String line : lines)
	{
	    getTextLinesIntoVector(v, line);
	}
	return vectorToStringArray(v);
    }
    
    /**
     * Splits a single string into an array of lines at each linefeed.
     * @param origText
     * @return
     */
    private String[] splitTextAtLinefeed(String origText)
    {
	// A trailing linefeed adds no empty last line: "a\n" gives ["a"], "ab\ncd" gives ["ab","cd"],
	// and text with no linefeed comes back as one element.
	Vector v = new Vector();
	int startPos = 0, endPos = 0;
	while (true)
	{
	    endPos = origText.indexOf('\n', startPos);
	    if (endPos < 0)
	    {
		v.addElement(origText.substring(startPos, origText.length()));
		break;
	    }
	    v.addElement(origText.substring(startPos, endPos));
	    startPos = endPos + 1;
	    if (startPos >= origText.length()) break;
	}
	return vectorToStringArray(v);
    }
    
    /**
     * Starting with the passed text, puts an element into v for
     * each line to be displayed.  Splits at word boundaries.
     */
    public void getTextLinesIntoVector(Vector v, String origText)
    {
	// Words are packed greedily into lines no wider than the width between the margins. A word too
	// wide for any line is cut by splitToken: the pieces before the last become lines of their
	// own, and the last piece starts the next line.
	int lineWidth = getWidth() - currLeftMargin - currRightMargin;
	String[] tokens = Utils.tokenize(origText);
	int num = tokens.length;
	String line = "", line2;
	for (int i = 0; i < num; i++)
	{
	    String word = tokens[i];
	    line2 = line + word;
	    //Is the line under construction too wide?
	    if (currentFont.stringWidth(line2) > lineWidth)
	    {
		//If the next word by itself is too wide, then we must split it.
		if (currentFont.stringWidth(word) > lineWidth)
		{
		    // The current line is flushed only if it holds something, so an over-wide word at the
		    // start of a line adds no blank line.
		    if (line.length() > 0) v.addElement(new String(line));
		    //Break the word into pieces that each fit on a line
		    String[] subTokens = splitToken(word);
		    int i2;
		    for (i2 = 0; i2 < subTokens.length - 1; i2++)
			v.addElement(new String(subTokens[i2]));
		    line2 = subTokens[i2];
		}
		else
		{
		    v.addElement(new String(line)); //Add the current line and start on the next one
		    line2 = word;
		}
	    }
	    line = line2;
	    if (i < num-1) //Not last token
	    {
		// The space between words counts toward the width; if even the space overflows, the line
		// is emitted and the next word starts an empty line.
		line2 = line + " "; //Add a space to the current line
		//Is the line under construction too wide
		if (currentFont.stringWidth(line2) > lineWidth)
		{
		    v.addElement(new String(line));
		    line = "";
		}
		else line = line2;
	    }
	}
	// The last line is always appended, even when it is empty.
	v.addElement(new String(line)); //Dump out the result
    }
    
    /**
     * Breaks up a long word into multiple lines
     * 
     * @param longWord
     * @return
     */
    private String[] splitToken(String longWord)
    {
	// Characters are packed greedily, and a new piece starts whenever the next character would
	// overflow the line width.
	int lineWidth = getWidth() - currLeftMargin - currRightMargin;
	Vector v = new Vector();
	char ch; //Single character
	int len = longWord.length();
	String strSoFar = "";
	String testStr;
	for (int i = 0; i < len; i++)
	{
	    ch = longWord.charAt(i);
	    testStr = strSoFar + ch;
	    if (currentFont.stringWidth (testStr) > lineWidth)
	    {
		v.addElement(new String(strSoFar));
		strSoFar = ch + "";
	    }
	    else strSoFar = testStr;
	}
	v.addElement(new String(strSoFar));
	return vectorToStringArray(v);
    }
    
   private static String[] vectorToStringArray(Vector v)
   {
	int size = v.size();
	String[] ret = new String[size];
	for (int i = 0; i < size; i++)
	{
	    ret[i] = (String)v.elementAt(i);
	}
	return ret;
   }
    
    protected void keyPressed(int keyCode)
    {
	Command cmd;

	// Key codes -11, -6 and -7 are the exit, left and right soft keys. A soft key with no command
	// assigned falls through to the game-action handling below.
	if (keyCode == -11) //Exit key
	{
	    midlet.exit();
	}

	if (keyCode == -6) //Left soft key
	{
	    if ((cmd = getLeftCommand()) != null)
	    {
		cmdListener.commandAction(cmd, theDisplayable);
		return;
	    }
	}
	else if (keyCode == -7) //Right soft key
	{
	    if ((cmd = getRightCommand()) != null)
	    {
		cmdListener.commandAction(cmd, theDisplayable);
		return;
	    }
	}

	int gameaction = getGameAction(keyCode);
	switch (gameaction)
	{
	case Canvas.UP:
	    // Moves the selection up; when it leaves the top of the page, the page moves up by one.
	    if ((type == 3) ||
		    (type == 5) ||
		    (type == 6))
	    {
		int sel = getSelectedIndex();
		if (sel > 0)
		{
		    setSelectedIndex(--sel);
		    if (this.startTextLine > sel)
		    {
			startTextLine--; endTextLine--;
		    }
		    repaint();
		    serviceRepaints();
		}
	    }
	    else if (type == 25)
	    {
		int sel = getSelectedIndex();
		if (sel > 0)
		{
		    setSelectedIndex(--sel);
		    if (this.startTextLine > sel)
		    {
			startTextLine--; endTextLine--;
		    }
		    // Recomputing compData makes the cost label follow the highlighted component.
		    compData = newCost(getSelectedIndex());
		    repaint();
		    serviceRepaints();
		}
	    }
	    else if (type == 4)
	    {
		// The info screen has no selection, so up only scrolls the text by one line.
		if (this.startTextLine > 0)
		{
		    startTextLine--; endTextLine--;
		    repaint();
		    serviceRepaints();
		}
	    }
	    break;
	case Canvas.DOWN:
	    if ((type == 3) ||
		    (type == 5) ||
		    (type == 6))
	    {
		int sel = getSelectedIndex();
		if (sel < getSize() - 1)
		{
		    setSelectedIndex(++sel);
		    // endTextLine comes from the last paint. With items 0 to 7 visible and the selection
		    // moving from 7 to 8, the page becomes 1 to 8.
		    if (endTextLine < sel)
		    {
			startTextLine++; endTextLine++;
		    }
		    repaint();
		    serviceRepaints();
		}
	    }
	    else if (type == 25)
	    {
		int sel = getSelectedIndex();
		if (sel < getSize() - 1)
		{
		    setSelectedIndex(++sel);
		    if (endTextLine < sel)
		    {
			startTextLine++; endTextLine++;
		    }
		    compData = newCost(getSelectedIndex());
		    repaint();
		    serviceRepaints();
		}
	    }
	    else if (type == 4)
	    {
		// Scrolling stops once the last wrapped line is on screen.
		if (endTextLine < numTextLines - 1)
		{
		    startTextLine++; endTextLine++;
		    repaint();
		    serviceRepaints();
		}
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Copies the choice strings from the List or the form's ChoiceGroup; returns null for types
     * without choices.
     */
    String[] getChoices()
    {
	List list;
	ChoiceGroup cg;
	String ret[] = null;
	int i, size = 0;
	switch (type)
	{
	case 3:
	    list = (List)screen;
	    size = list.size();
	    ret = new String[size];
	    for (i = 0; i < size; i++)
	    {
		ret[i] = list.getString(i);
	    }
	    break;
	case 5:
	case 6:
	case 25:
	    cg = (ChoiceGroup)((Form)screen).get(choiceGroupIndex);
	    size = cg.size();
	    ret = new String[size];
	    for (i = 0; i < size; i++)
	    {
		ret[i] = cg.getString(i);
	    }
	    break;
	}
	return ret;
    }

    String getSelectedChoice()
    {
	int i = getSelectedIndex();
	String s = getChoices()[i];
	return s;
    }

    /**
     * Returns -1 for types without a selection.
     */
    public int getSelectedIndex()
    {
	List list;
	ChoiceGroup cg;
	int ret = -1;
	switch (type)
	{
	case 3:
	    list = (List)screen;
	    ret = list.getSelectedIndex();
	    break;
	case 5:
	case 6:
	case 25:
	    cg = (ChoiceGroup)((Form)screen).get(choiceGroupIndex);
	    ret = cg.getSelectedIndex();
	    break;
	}
	return ret;
    }
    
    /**
     * The second argument is ignored.
     */
    void setSelectedIndex (int index, boolean ignored)
    {
	setSelectedIndex (index);
    }

    void setSelectedIndex(int index)
    {
	List list;
	ChoiceGroup cg;
	switch (type)
	{
	case 3:
	    list = (List)screen;
	    list.setSelectedIndex(index, true);
	    break;
	case 5:
	case 6:
	case 25:
	    cg = (ChoiceGroup)((Form)screen).get(choiceGroupIndex);
	    cg.setSelectedIndex(index, true);
	    break;
	}
    }

    protected void showNotify()
    {
	// Only the splash screen needs a helper thread.
	switch (type)
	{
	case 2: startHelperThread(); break;
	}
    }

    protected void hideNotify()
    {
	switch (type)
	{
	case 2: stopHelperThread(); break;
	}
    }

    private void startHelperThread()
    {
	System.out.println("IN START HELPER THREAD IN UICANVAS");
	helperThread = new Thread(this);
	System.out.println("Helper thread in UICanvas: " + helperThread);
	System.out.println("num active threads = " + Thread.activeCount());
	helperThreadRunning = true;
	helperThread.start();
    }

    /**
     * Only clears the flag, so the loop ends at its next check. The thread then still shows the
     * logo pages and switches to next.
     */
    private void stopHelperThread()
    {
	helperThreadRunning = false;
    }

    public void run()
    {
	if (type == 2)
	    runSplashHelperThread();
    }

    /**
     * Repaints the splash screen until loading is complete, shows the
     * logo pages and then switches to the next display.
     */
    private void runSplashHelperThread()
    {
	try
	{
	    long startTime, elapsed;
	    totaltime = 0;
	    System.out.println("Just before helper thread loop in UICanvas");
	    // The loop ends only once progress has reached 100 and at least 4000 ms have passed. If
	    // loading ends at 1.2 s, the splash stays until about 4 s.
	    while (helperThreadRunning && ((progressPct < 100) || 
		    (totaltime < 4000)))
	    {
		// measure time to repaint the screen
		startTime = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		elapsed = System.currentTimeMillis() - startTime;
		// Each pass takes at least 200 ms, which caps the refresh at about five frames a second.
		if (elapsed < 200)
		{
		    // make sure refresh is not updating too fast.
		    try
		    {
			Thread.sleep(200 - elapsed);
		    }
		    catch (Exception e) { }
		}
		// keep the splash up for at least 4000 ms
		elapsed = System.currentTimeMillis() - startTime;
		totaltime += elapsed;
	    }
	    
	    repaint(); serviceRepaints(); //Allow last percentage to show (100%)
	    // After loading, the logo page shows for about 2 s and the splash artwork for about 1 s.
	    // Then the splash images are released before the switch to next.
	    midlet.showCarrierLogo = true;
	    midlet.showSplash = false;
	    repaintLoop(2000);
	    midlet.showSplash = true;
	    midlet.showCarrierLogo = false;
	    repaintLoop(1000);
	    
	    midlet.showSplash = false;
	    //Release all splash related image memory
	    midlet.carrierLogoImage = null;
	    midlet.vir2lLogoImage = null;
	    midlet.splashImageTop = null;
	    midlet.splashImageBot = null;
	    System.gc();
	    helperThread = null;
	    midlet.splashImageTop = null;
	    midlet.splashImageBot = null;
	    System.out.println("End of splash, changing to next");
	    midlet.setCurrentDisplay(next);
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	    // Any failure during the splash shows the midlet's error form instead of next.
	    midlet.setCurrentDisplay(midlet.errorForm);
	}
    }
    
    /**
     * Keeps repainting every 200 ms for the given time.
     */
    void repaintLoop(long ms)
    {
	// Counts only the nominal sleep time, and the <= test runs ms/200 + 1 passes: 2000 gives 11
	// repaints, roughly 2.2 s.
	long elapsed = 0;
	do
	{
	    repaint(); 
	    serviceRepaints();
	    try { Thread.sleep(200); } catch (Exception ie) { }
	    elapsed += 200;
	}
	while (elapsed <= ms);
    }

    int getSize ()
    {
	// Returns 0 for types with no choices.
	if (type == 3)
	{
	    return ((List)screen).size();
	}
	else if (type == 5 || type == 6 || type == 25)
	{
	    ChoiceGroup cg = (ChoiceGroup)((Form)screen).get(choiceGroupIndex);
	    return cg.size();
	}
	else return 0;
    }

    void setFormStringText (int index, String text)
    {
	Form form = (Form)screen;

	if (type == 6)
	{
	    System.out.println("type is form2, size is " + form.size());
	}

	// For type 4 only index 0 holds a StringItem; calls for types outside this set are ignored.
	if (type == 5 || type == 6 || type == 25 || type == 4)
	{
	    StringItem item = (StringItem)form.get(index);
	    item.setText(text);
	}
    }

    void setTitle (String title)
    {
	if (screen != null) screen.setTitle (title);
    }

    /**
     * Sets the info item on the canvas.
     * 
     * @param message
     */
    void setInfoText(String message)
    {
	Form form = (Form)screen;
	
	// Errors raised inside the try are swallowed, and a null screen does nothing.
	try
	{
	    if (form != null)
	    {
		StringItem item = (StringItem)form.get(0);
		item.setText(message);
	    }
	}
	catch (Throwable t) { }
    }

    /**
     * Returns the string from the info field (first form item)
     * @return
     */
    String getInfoText()
    {
	Form form = (Form)screen;
	
	try
	{
	    // Returns null when there is no screen or the first item cannot be read as a StringItem.
	    if (form == null) return null;
	    StringItem item = (StringItem)form.get(0);
	    return item.getText();
	}
	catch (Throwable t)
	{
	    return null;
	}
    }

    /**
     * Repaints at once so that the progress bar updates while loading.
     */
    void setProgress(int pct)
    {
	progressPct = pct;
	repaint();
	serviceRepaints();
    }

    /**
     * Does not repaint or clamp; the splash loop's next pass shows the new value.
     */
    int incrProgress(int incr)
    {
	progressPct += incr;
	return progressPct;
    }

    public void addCommand (Command cmd)
    {
	cmdVector.addElement(cmd);
    }

    public void removeCommand (Command cmd)
    {
	cmdVector.removeElement(cmd);
    }

    public void setCommandListener (CommandListener cl)
    {
	cmdListener = cl;
    }

    /**
     * Paints the bottom portion of the screen with the command bar
     */
    private void paintCommandBar(Graphics g)
    {
	// No commands, no command bar
	int size = cmdVector.size();
	// With no commands, the bottom of the screen stays as the painter left it.
	if (size == 0) return;
	
	// clear the command bar area
	g.setColor(0xffffff);
	// The bar is a fixed white strip 20 pixels high starting at y 190.
	g.fillRect(0, 190, getWidth(), 20);
	
	Command cmd;
	
	g.setColor(0x000000);
	g.setFont(cmdFont);
	if ((cmd = getLeftCommand()) != null)
	{
	    g.drawString(cmd.getLabel(), 10, 192, Graphics.TOP|Graphics.LEFT);
	}
	if ((cmd = getRightCommand()) != null)
	{
	    g.drawString(cmd.getLabel(), getWidth()-10, 195, Graphics.TOP|Graphics.RIGHT);
	}
    }

    private Command getRightCommand()
    {
	// A single command always takes the right key, whatever its kind. With two, the first of
	// select, ok or confirm is used; with three or more, no right command is shown.
	Command got = null;
	
	int size = cmdVector.size();
	if (size == 1)
	{
	    got = (Command)cmdVector.elementAt(0);
	}
	else if (size == 2)
	    {
		Command cmd;
		for (int i = 0; i < size; i++)
		{
		    cmd = (Command)cmdVector.elementAt(i);
		    if (cmd == selectCommand || cmd == okCommand || cmd == confirmCommand)
		    {
			got = cmd;
			break;
		    }
		}
	    }
	return got;
    }

    private Command getLeftCommand()
    {
	// Only an exact pair of commands gives a left key, and only when one of them is back or
	// cancel; a pair like ok and exit shows nothing on the left.
	Command got = null;
	
	int size = cmdVector.size();
	if (size == 2)
	{
	    Command cmd;
	    for (int i = 0; i < size; i++)
	    {
		cmd = (Command)cmdVector.elementAt(i);
		if (cmd == backCommand || cmd == cancelCommand)
		{
		    got = cmd;
		    break;
		}
	    }
	}
	return got;
    }

    static FullCanvasImpl nextDrawCanvas ()
    {
	// Returns the current shared canvas without advancing currDrawCanvas.
	return drawCanvas[currDrawCanvas];
    }

    public void repaint ()
    {
	// When midlet.uic is null the repaint always goes through.
	if ((midlet.uic != null) && (id != midlet.uic.id))
	{
	    //This check prevents a previous screen, still in the course of being
	    //painted from causing the game screen to be painted on later.
	    return;
	}
	drawCanvas[currDrawCanvas].repaint();
    }

    public void serviceRepaints()
    {
	drawCanvas[currDrawCanvas].serviceRepaints();
    }

    public int getWidth()
    {
	return drawCanvas[currDrawCanvas].getWidth();
    }

    public int getHeight()
    {
	return drawCanvas[currDrawCanvas].getHeight();
    }

    public int getGameAction (int keyCode)
    {
	return drawCanvas[currDrawCanvas].getGameAction(keyCode);
    }
    
    /**
     * Draws the current frame of cust1Image centered at itemTop.
     */
    void paintCustomImage(Graphics g)
    {
	// The whole strip is drawn shifted left by imageFrame frames, with the clip limited to one
	// frame's width. With frameWidth 60, imageFrame 2 and a 176-pixel canvas, left is 58 and the
	// strip starts at x -62, so strip columns 120 to 179 appear at 58 to 117. The pixel data is
	// 16-bit 4444 ARGB, drawn with transparency.
	int left = (getWidth() - frameWidth)/2;
	g.setClip(left, 0, frameWidth, getHeight());
	DirectUtils.getDirectGraphics(g).drawPixels(cust1Image.data, true,
		0, cust1Image.scanlength, 
		left - imageFrame*frameWidth, itemTop,
		cust1Image.width, cust1Image.height,
		0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	g.setClip(0, 0, getWidth(), getHeight());
	//Cover the areas beside the frame with the background colour
	int saveColor = g.getColor();
	g.setColor(0x7cbecc);
	g.fillRect(0, itemTop, left, cust1Image.height);
	g.fillRect(left+frameWidth, itemTop, frameWidth, cust1Image.height);
	g.setColor(saveColor);
    }

}
