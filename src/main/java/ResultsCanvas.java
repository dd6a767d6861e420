/*
 * Draws a full-screen Nokia canvas that shows either a two-column race result table (displayType
 * 1) or a leaderboard (displayType 2), with a soft-key command bar it paints itself along the
 * bottom. setResults turns two drivers' stat arrays and failure flags into sixteen display strings
 * each and decides the winner. paint then draws whichever view displayType selects. Up and down
 * keys slide a fixed-size window of rows (startTextLine to endTextLine, inclusive) over the table.
 * Soft keys become commands sent to the listener, which the constructor sets to the DragGame
 * midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ResultsCanvas extends FullCanvas
{
	Vector cmdVector;
	CommandListener cmdListener;
    /**
     * Font for the command labels drawn by paintCommandBar.
     */
    static final Font cmdFont = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_BOLD, Font.SIZE_SMALL);


    private static final Font smfont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font medfont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font winfont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    
    /**
     * Row headings for the results view, one per index of the sixteen-entry display arrays; row 9
     * is empty and acts as a spacer between the two groups of rows.
     */
    private static final String[] labels =
                    { "Tiempos", "Acabar", "Reac", "60ft", "1/16mi", "1/8mi", "1000ft", "0-60", "0-100",  "", "Velo",   "Acabar", "60ft", "1/16mi", "1/8mi",    "1000ft"};

    DragGame midlet;

    int displayType; //1=results, 2=leaders
    int result;  //0= my win, 1 = your win, 2= tied
    String myname;
    String oppname;
    /**
     * Sixteen strings each, filled by fillDisplayArray and drawn one per row beside labels; they
     * stay null until setResults runs, so paintResults needs setResults first.
     */
    String[] myDisplayStats;
    String[] yourDisplayStats;
    long mytime;
    long yourtime;
    int trackType;

    int key;
    int pkey;
    int numTextLines;
    /**
     * First and last visible row indexes, both inclusive; scrolling moves them together so the
     * window size stays the same.
     */
    int startTextLine;
    int endTextLine;
    int textHeight;
    int lineSpaceSkip;
    /**
     * Rows that fit below the table header, computed by initDisplayInfo.
     */
    int maxLines;

    public ResultsCanvas(DragGame mid)
    {
        this(mid, 1);
    }

    /**
     * Order matters: midlet and cmdVector must be set before reset, which may read the midlet's
     * leaderboard, and before addCommand stores into the vector.
     */
    public ResultsCanvas(DragGame mid, int dtype)
    {
        midlet = mid;
        cmdVector = new Vector(5);
        reset(dtype);

        addCommand(new Command("Ok", Command.OK, 1));
        setCommandListener(midlet);
    }

    void reset(int dtype)
    {
        displayType = dtype;

        pkey = 0;
        key = 0;
        // 53 is the y where the results table starts, so maxLines counts the rows that fit between
        // there and the bottom of the canvas.
        initDisplayInfo(smfont, 53);

        numTextLines = 16;
        startTextLine = 0;
        // Example: 16 rows with maxLines 8 gives a window of rows 0 to 7; a tall screen with
        // maxLines 20 still shows only rows 0 to 15.
        int maxVisLines = Math.min(numTextLines, maxLines);
        endTextLine = startTextLine+maxVisLines-1;

        if (displayType == 2)
        {
            startTextLine = 0;
            numTextLines = midlet.multiPlayer.names.length;
            maxVisLines = Math.min(numTextLines, 9);
            endTextLine = startTextLine+maxVisLines-1;
        }
    }

    void setResults(String myname, String oppname,
    				long[] mystats, long[] yourstats,
    				boolean[] myfail, boolean[] yourfail)
    {
        this.myname = myname;
        this.oppname = oppname;

        myDisplayStats = new String[16];
        yourDisplayStats = new String[16];

        fillDisplayArray(this.myname, mystats, myfail, myDisplayStats);
        fillDisplayArray(oppname, yourstats, yourfail, yourDisplayStats);

    	
        // A fail[0] flag on either side is checked first, then fail[1], and times are compared
        // only when neither driver failed; both drivers failing the same way is a tie.
        if (myfail[0] && yourfail[0])
        	result = 2;
        else if (myfail[0])
        	result = 1;
        else if (yourfail[0])
        	result = 0;

        else if (myfail[1] && yourfail[1])
        	result = 2;
        else if (myfail[1])
        	result = 1;
        else if (yourfail[1])
        	result = 0;
        else
        {
            // The times compared are the same ones shown in row 1: index 10 on track type 0, index
            // 4 otherwise.
            if (midlet.gameData.trackType == 0)
            {
            	mytime = mystats[10];
            	yourtime = yourstats[10];
            }
            else
            {
            	mytime = mystats[4];
            	yourtime = yourstats[4];
            }

        

            // The lower time wins; e.g. mytime 12345 against yourtime 12400 gives result 0.
            if (mytime < yourtime)
            	result = 0;
            else if (mytime > yourtime)
            	result = 1;
            else
            	result = 2;
        }
    

    }

    /**
     * Fills rows 0 to 8 and 10 to 15 of sarr from the stats array, with row 9 blank; rows 1 and 11
     * show a failure word in place of the time when a fail flag is set, fail[0] taking precedence
     * over fail[1].
     */
    private void fillDisplayArray(String name, long[] stats, boolean[] fail, String[] sarr)
    {

    	sarr[0] = name;

        if (fail[0])
            sarr[1] = "DQ";
        else if (fail[1])
            sarr[1] = "Choque";
        else if (midlet.gameData.trackType == 0)
	    	sarr[1] = valueOrBlank(stats[10], 3, 0, "");
	    else
	    	sarr[1] = valueOrBlank(stats[4], 3, 0, "");

    	// Index 12 is blanked when it equals -1 rather than 0, unlike every other stat.
    	sarr[2] = valueOrBlank(stats[12], 3, -1, "");

    	sarr[3] = valueOrBlank(stats[0], 3, 0, "");
    	sarr[4] = valueOrBlank(stats[2], 3, 0, "");

    	sarr[5] = valueOrBlank(stats[4], 3, 0, "");
    	sarr[6] = valueOrBlank(stats[6], 3, 0, "");

    	sarr[7] = valueOrBlank(stats[8], 3, 0, "");
    	sarr[8] = valueOrBlank(stats[9], 3, 0, "");

    	sarr[9] = "";

    	sarr[10] = name;

        if (fail[0])
            sarr[11] = "DQ";
    	else if (fail[1])
            sarr[11] = "Choque";
    	else if (midlet.gameData.trackType == 0)
	    	sarr[11] = valueOrBlank(stats[11], 3, 0, "");
	    else
	    	sarr[11] = valueOrBlank(stats[5], 3, 0, "");

    	sarr[12] = valueOrBlank(stats[1], 3, 0, "");
    	sarr[13] = valueOrBlank(stats[3], 3, 0, "");

    	sarr[14] = valueOrBlank(stats[5], 3, 0, "");
    	sarr[15] = valueOrBlank(stats[7], 3, 0, "");

    }

    /**
     * Returns blank when val equals the sentinel blankVal, otherwise the string
     * Utils.getFloatString builds from val and dpoint (3 at every call here).
     */
    private String valueOrBlank(long val, int dpoint, long blankVal, String blank)
    {
        if (val == blankVal)
            return blank;

        return Utils.getFloatString(val, dpoint);
    }

	public void paint(Graphics g)
	{
        if (displayType == 1)
    		paintResults(g);
        else
    		paintLeaders(g);

		// The bar is drawn last so it sits on top of either view.
		paintCommandBar(g);
	}


	public void paintResults(Graphics g)
	{
        //clear screen
        g.setFont(winfont);
        g.setColor(0x7CA4CC);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);

        if (result == 0)
          g.drawString("¡Has ganado!", getWidth()/2, 20, g.HCENTER | g.BASELINE);
        else if (result == 1)
        	g.drawString("Has perdido.", getWidth()/2, 20, g.HCENTER | g.BASELINE);
        else
        	g.drawString("La carrera está empatada.", getWidth()/2, 20, g.HCENTER | g.BASELINE);

    	g.setFont(smfont);

        // Header, then a divider at y 50; table rows start at y 53, matching the yMax passed to
        // initDisplayInfo.
        g.drawString("Nuevos puntos en el banco: "+midlet.gameData.upgradePoints, getWidth()/2, 40, g.HCENTER | g.BASELINE);

        g.drawLine(0, 50, getWidth(), 50);

        int ypix = 53;
        // Columns sit at x 2 for the label, 44 for the player's stats and 85 for the opponent's;
        // each row moves down by the font height.
        for (int textLine = startTextLine; textLine <= endTextLine; textLine++)
        {
            //draw text line
           g.drawString(labels[textLine], 2, ypix, g.LEFT | g.TOP);

           g.drawString(myDisplayStats[textLine], 44, ypix, g.LEFT | g.TOP);
           
           g.drawString(yourDisplayStats[textLine], 85, ypix, g.LEFT | g.TOP);

            ypix += textHeight;
        }


        // Up arrow while rows are hidden above, down arrow while rows remain below endTextLine.
        if (startTextLine > 0)
            paintScrollArrow(g, 155, 180, 1);

    	if (endTextLine + 1 < numTextLines)
            paintScrollArrow(g, 165, 180, 2);
	}


	public void paintLeaders(Graphics g)
	{
        //clear screen
        g.setFont(medfont);
        g.setColor(0x7CA4CC);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);
        g.drawString("GRUPO DE LÍDERES", getWidth()/2, 2, g.HCENTER | g.TOP);
    	g.setFont(smfont);

        int ypix = 20;
        // Each row reads ranks, names and scores at the same index, 15 pixels apart; the window
        // stays within names.length because reset sizes it from that length.
        for (int textLine = startTextLine; textLine <= endTextLine; textLine++)
        {
            String rankString;
            int rank = midlet.multiPlayer.ranks[textLine];
            int rankX = 2;
                rankString = ""+rank;

            g.drawString(rankString, rankX, ypix, g.LEFT | g.TOP);
           g.drawString(midlet.multiPlayer.names[textLine], 19, ypix, g.LEFT | g.TOP);
           g.drawString(""+midlet.multiPlayer.scores[textLine], 70, ypix, g.LEFT | g.TOP);
            ypix += 15;
        }

        if (startTextLine > 0)
            paintScrollArrow(g, 155, 180, 1);

    	if (endTextLine + 1 < numTextLines)
            paintScrollArrow(g, 165, 180, 2);


	}

    public void keyPressed(int keyCode)
    {
        Command cmd = null;

        // Soft keys are handled here because the commands live in cmdVector rather than with the
        // platform; left fires the back or cancel command, right the ok, select or only command.
        // When no command matches, the key falls through to the game-action handling below.
        if (keyCode == FullCanvas.KEY_SOFTKEY1)
		{
			cmd = getLeftCommand();
			if (cmd != null)  {
			    cmdListener.commandAction(cmd, ResultsCanvas.this);
				return;
			}
		}

		else if (keyCode == FullCanvas.KEY_SOFTKEY2)
		{
			cmd = getRightCommand();
			if (cmd != null)  {
			    cmdListener.commandAction(cmd, ResultsCanvas.this);
				return;
			}
		}

        pkey = key;
        // pkey keeps the previous game action.
        key = this.getGameAction(keyCode);



        switch(key)
        {
            // Scrolls up one row while any are hidden above; both ends move so the window keeps
            // its size.
            case Canvas.UP:
                if (startTextLine > 0)
                {
                    startTextLine--;
                    endTextLine--;
                    repaint();
                }
                break;
            case Canvas.DOWN:
                // Scrolls down until endTextLine reaches the last row, numTextLines - 1.
                if (endTextLine < numTextLines-1)
                {
                    startTextLine++;
                    endTextLine++;
                    repaint();
                }
                break;

        }
    }


    /**
     * Clears the current game action, keeping it in pkey.
     */
    public void keyReleased(int keyCode)
    {
        pkey = key;
        key = 0;
    }

    //pass height until buttons or some arbitrary number
    void initDisplayInfo(Font font, int yMax)
    {
        textHeight = font.getHeight();

        lineSpaceSkip = 0;

        //full height minus reserved units and divide by height of text plus extra spaceing
        int totalHeight = textHeight+lineSpaceSkip+4;
        // Each row is budgeted the font height plus lineSpaceSkip plus 4 pixels; e.g. canvas
        // height 208, font height 14 and yMax 53 give (208 - 53) / 18 = 8 lines.
        maxLines = (getHeight()-yMax)/ totalHeight;

        System.out.println("maxLines="+maxLines);
    }


    /**
     * dir 1 draws an up-pointing triangle that widens by one pixel per row from a single point;
     * any other dir draws a down-pointing one, narrowing from half-width 5 to 1 over five rows.
     */
    private void paintScrollArrow(Graphics g, int xpix, int ypix, int dir)
    {
        g.setColor(0x000000);

        int sz =  5;

        if (dir == 1)
        {
            for (int ii=0; ii< sz; ii++)
                g.drawLine(xpix-ii, ypix+ii, xpix+ii, ypix+ii);
        }
        else
            for (int ii=0; ii< sz; ii++)
            {
                g.drawLine(xpix- (sz-ii), ypix+ii, xpix+ (sz-ii), ypix+ii);
            }
    }


	/**
	 * Commands are stored in cmdVector, so this canvas draws their labels and fires them from soft
	 * keys itself.
	 */
	public void addCommand(Command cmd)
	{
		cmdVector.addElement(cmd);
	}


	public void removeCommand(Command cmd)
	{
		cmdVector.removeElement(cmd);
	}


	/**
	 * This listener receives the commands that keyPressed fires.
	 */
	public void setCommandListener(CommandListener clistener)
	{
		cmdListener = clistener;
	}


	

	/**
	 * With one command, that command; with two, the first that is the same object as the midlet's
	 * okCommand or selectCommand; otherwise, including three or more commands, null.
	 */
	private Command getRightCommand()
	{
		int size = cmdVector.size();
		Command cmd = null;

		if (size == 1)
			cmd = (Command) cmdVector.elementAt(0);
		else if (size == 2)
		{
		    //loop and check which command each one is
			for (int ii = 0; ii < 2; ii++)
			{
			    Command candidate = (Command)cmdVector.elementAt(ii);
			    if (candidate == midlet.okCommand)
			    {
				    cmd = candidate;
				    break;
			    }
			    else if (candidate == midlet.selectCommand)
			    {
				    cmd = candidate;
				    break;
			    }
			}
		}

		return cmd;
	}


	/**
	 * Only with exactly two commands: the first that is the same object as the midlet's
	 * backCommand or cancelCommand, else null, so a single command never goes on the left.
	 */
	private Command getLeftCommand()
	{
		int size = cmdVector.size();
		Command cmd = null;

		if (size == 2)
		{
		    //loop and check which command each one is
			for (int ii = 0; ii < 2; ii++)
			{
			    Command candidate = (Command)cmdVector.elementAt(ii);
			    if (candidate == midlet.backCommand)
			    {
				    cmd = candidate;
				    break;
			    }
			    else if (candidate == midlet.cancelCommand)
			    {
				    cmd = candidate;
				    break;
			    }

			}
		}

		return cmd;

	}


	private void paintCommandBar(Graphics g)
	{
		// With no commands nothing is drawn; otherwise a white strip from y 190 to 210 holds the
		// left label at x 10 and the right label right-aligned 10 pixels from the edge.
		if (cmdVector.size() == 0)
			return;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 190, getWidth(), 20);

        g.setColor(0x000000);
        g.setFont(cmdFont);

		Command lcmd = getLeftCommand();
		if (lcmd != null)
			g.drawString(lcmd.getLabel(), 10, 192, g.LEFT | g.TOP);

		Command rcmd = getRightCommand();
		if (rcmd != null)
			g.drawString(rcmd.getLabel(), getWidth() - 10, 195, g.RIGHT | g.TOP);

	}

}
