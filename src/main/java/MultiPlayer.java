/*
 * Runs multiplayer race exchanges with an HTTP game server on a background thread and turns each
 * reply into one of a fixed set of Command objects, which it hands to the midlet. A caller picks
 * an action through a doServerCommand overload. That overload clears the per-exchange state,
 * stores the action and flags in fields, and starts a new thread. The thread's run method builds a
 * query from gameData and the race fields, sends it by GET or POST according to
 * gameData.connectionMethod, and tokenizes the text found between the server's markers. Parsed
 * values such as the opponent name, times, flags, stats and leaderboard arrays are left in package
 * fields for the UI to read once the command arrives. The blocking overload polls haveResults and
 * resultCommand, which the worker thread writes, and sets ignoreServerResponse on timeout so that
 * a late reply is dropped.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public class MultiPlayer implements Runnable
{    
    /**
     * Owning midlet; run uses it for phoneID, the server URL property, the wait screen and
     * commandAction, and getRaceResultPointsString reads its gameData.
     */
    private DragGame midlet;
    private GameData gameData;
    private Thread thread;
    /**
     * One of the MP_ACTION_* values, read by run to decide which parameters go into the query.
     */
    private int action;
    /**
     * When true, run adds reset=true to the next query and then clears it, so the reset is sent
     * only once; the one-argument overload leaves it as it is.
     */
    private boolean doSessionReset;
    /**
     * Checked once by run after the start delay; setting it while the thread sleeps makes run
     * return without contacting the server. Every overload clears it.
     */
    boolean cancelDelayedAction;
    /**
     * When true, run still contacts and parses the server but neither sets haveResults nor calls
     * commandAction.
     */
    boolean ignoreServerResponse;
    /**
     * Written by the worker thread and polled by the blocking doServerCommand overload to see
     * whether a reply has arrived.
     */
    boolean haveResults;
    Command resultCommand;
    /**
     * HTTP status of the last request, -1 before a status is known and -2 when the request threw.
     */
    int respCode;
    /**
     * Holds one of the MP_SERVER_RESPONSE_* values, with MP_SERVER_RESPONSE_NONE for every
     * failure.
     */
    int result; // the result of the connection
    /**
     * The update fields are sent only by MP_ACTION_UPDATE, so the caller must set them before
     * starting that action.
     */
    int updscore;
    int updwins;
    int updlosses;
    int updties;
    
    /**
     * Opponent name taken from an OPPONENT reply, with all tokens after the keyword joined by
     * single spaces.
     */
    String oppname;
    /**
     * 0 for WIN, 1 for LOSE, 2 for TIE, set from a RESULTS reply.
     */
    int raceResult;
    /**
     * Sent as finishtime by MP_ACTION_RESULTS, then overwritten with the time the server echoes
     * back in its RESULTS reply.
     */
    long myTime;
    long yourTime;
    /**
     * myStats is sent joined with "+"; yourStats is filled from the server's RESULTS reply.
     */
    long[] myStats;
    long[] yourStats;
    /**
     * Index 0 is the disqualified flag and index 1 the crashed flag, matching the dq and crash
     * parameters.
     */
    boolean myFlags[];
    boolean yourFlags[];
    /**
     * Sent as numleaders in a leaderboard request, then replaced by the count the server actually
     * returns.
     */
    int numLeaders;
    /**
     * ranks, names and scores are parallel arrays of length numLeaders, reallocated on each
     * LEADERBOARD reply.
     */
    int ranks[];
    String names[];
    int scores[];
    
    /**
     * Milliseconds run sleeps before contacting the server; reset() zeroes it, so only the
     * startdelay overload makes it nonzero.
     */
    long startdelay;
    
    /**
     * midlet.gameData must already be set, because it is cached here once. The Commands are built
     * once and later compared by reference, so they must not be replaced.
     */
    public MultiPlayer(DragGame midlet)
    {
        doSessionReset = false;
        this.midlet = midlet;
        this.gameData = this.midlet.gameData;
        thread = null;
        action = MultiPlayer.MP_ACTION_SHOWLEADERBOARD;
        respCode = -1; // -1 indicates no return code yet
        showNoOpponentCommand = new Command("Kein Gegner", Command.SCREEN, 0);
        showOpponentCommand = new Command("Gegner", Command.SCREEN, 0);
        showWaitStartCommand = new Command("Mit dem Start warten", Command.SCREEN, 0);
        showStartCommand = new Command("Start", Command.SCREEN, 0);
        showWaitResultsCommand = new Command("Auf Ergebnisse warten", Command.SCREEN, 0);
        showResultsCommand = new Command("Ergebnisse", Command.SCREEN, 0);
        showNoLeadersCommand = new Command("Keine Leader", Command.SCREEN, 0);
        showLeaderboardCommand = new Command("Leaderboard", Command.SCREEN, 0);
        showResetCommand = new Command("Rückstellen", Command.SCREEN, 0);
        showNoneCommand = new Command("Keine", Command.SCREEN, 0);
        showErrorCommand = new Command("Fehler", Command.SCREEN, 0);
        showUpdateCommand = new Command("Aktualisieren", Command.SCREEN, 0);
        showGameOverCommand = new Command("Spiel zu Ende", Command.SCREEN, 0);
        myFlags = new boolean[2];
        yourFlags = new boolean[2];
        numLeaders = 8; // number of leaders to request from the server
        myStats = new long[NUM_PLAYER_STATS];
        yourStats = new long[NUM_PLAYER_STATS];
        // Passed as the displayable with each result command delivered to midlet.commandAction.
        fci = new FullCanvasImpl();
        // reset() does not clear errorCode, so it keeps the code of the last failure until another
        // failure overwrites it.
        errorCode = 0; // 0 - none, 101 and up describe a failed server exchange
    }
    
    
    // Multi-Player actions sent to the server
    public static final int MP_ACTION_SHOWLEADERBOARD = 500;
    /**
     * These numbers are not put in the query. run maps each one to an action string, and
     * SHOWLEADERBOARD adds no action parameter at all.
     */
    public static final int MP_ACTION_OPPONENT = 510;
    public static final int MP_ACTION_START = 520;
    public static final int MP_ACTION_RESULTS = 530;
    public static final int MP_ACTION_QUIT = 540;
    public static final int MP_ACTION_LEADERBOARD = 550;
    public static final int MP_ACTION_UPDATE = 600;
    public static final int MP_ACTION_RESET = 700;
    
    // Results of a Multi-Player interaction, stored in result.
    public static final int MP_SERVER_RESPONSE_RESET = 1000;
    /**
     * Chosen in processServerResponse from the first token of the reply; NONE covers every
     * failure, including unparseable replies.
     */
    public static final int MP_SERVER_RESPONSE_NOOPPONENT = 1010;
    public static final int MP_SERVER_RESPONSE_OPPONENT = 1020;
    public static final int MP_SERVER_RESPONSE_WAITSTART = 1030;
    public static final int MP_SERVER_RESPONSE_START = 1040;
    public static final int MP_SERVER_RESPONSE_WAITRESULTS = 1050;
    public static final int MP_SERVER_RESPONSE_RESULTS = 1060;
    public static final int MP_SERVER_RESPONSE_NOLEADERS = 1070;
    public static final int MP_SERVER_RESPONSE_LEADERBOARD = 1080;
    public static final int MP_SERVER_RESPONSE_UPDATED = 1090;
    public static final int MP_SERVER_RESPONSE_GAMEOVER = 1100;
    public static final int MP_SERVER_RESPONSE_NONE = 9999;
    
    /**
     * One Command per kind of reply. processServerResponse returns one of these, and the blocking
     * overload matches it by reference.
     */
    Command showNoOpponentCommand;
    Command showOpponentCommand;
    Command showWaitStartCommand;
    Command showStartCommand;
    Command showWaitResultsCommand;
    Command showResultsCommand;
    Command showNoLeadersCommand;
    Command showLeaderboardCommand;
    Command showResetCommand;
    Command showNoneCommand;
    Command showErrorCommand;
    Command showUpdateCommand;
    Command showGameOverCommand;
    
    
    /**
     * Sizes both stat arrays and sets how many stat tokens are read from index 8 of a RESULTS
     * reply.
     */
    private static final int NUM_PLAYER_STATS = 13;
    
    
    // clear the state of the previous server exchange
    void reset()
    {
        respCode = -1;
        // Clearing haveResults before a new thread starts keeps the blocking wait from accepting
        // the previous exchange's result.
        haveResults = false;
        resultCommand = null;
        startdelay = 0;
    }
    
    
    // start the given action on the server thread; always returns true
    boolean doServerCommand(int action)
    {
        // Every field is set before thread.start, because run reads them all on the new thread.
        reset();
        ignoreServerResponse = false;
        cancelDelayedAction = false;
        this.action = action;
        // Each call starts a fresh thread; an earlier thread is not stopped and may still deliver
        // its own result.
        thread = new Thread(this);
        thread.start();
        return true;
    }
    // pass in doSessionReset flag
    boolean doServerCommand(int action, boolean doSessionReset)
    {
        reset();
        ignoreServerResponse = false;
        cancelDelayedAction = false;
        this.action = action;
        // A true value makes run send reset=true once and then clear the flag.
        this.doSessionReset = doSessionReset;
        thread = new Thread(this);
        thread.start();
        return true;
        
    }
    //
    boolean doServerCommand(int action, boolean doSessionReset,
            boolean ignoreServerResponse)
    {
        reset();
        // Passing true here makes the exchange run without delivering its result.
        this.ignoreServerResponse = ignoreServerResponse;
        cancelDelayedAction = false;
        this.action = action;
        this.doSessionReset = doSessionReset;
        thread = new Thread(this);
        thread.start();
        return true;
        
    }
    // startdelay is how long the thread waits before contacting the server
    boolean doServerCommand(int action, boolean doSessionReset, long startdelay)
    {
        reset();
        // Set after reset(), because reset() zeroes startdelay.
        this.startdelay = startdelay;
        ignoreServerResponse = false;
        cancelDelayedAction = false;
        this.action = action;
        this.doSessionReset = doSessionReset;
        
        thread = new Thread(this);
        thread.start();
        return true;
        
    }
    
    // this is a blocking method that will wait for the command
    // to be completed or time out
    boolean doServerCommand(int action, boolean doSessionReset,
            Command expectedResultCommand,
            long timeOutMillis)
    {
        // Wraps the single expected command in an array so that one polling loop serves both
        // blocking forms.
        Command ccs[] = new Command[1];
        ccs[0] = expectedResultCommand;
        return doServerCommand(action, doSessionReset, ccs, timeOutMillis);
    }
    
    /*
     * UI calls this to block and wait for one of the expectedResultCommands
     * within the timeout (ms); a timeout of zero or less waits indefinitely.
     * RETURN TRUE IF GOT RESULT, false if timed out
     */
    boolean doServerCommand(int action, boolean doSessionReset,
            Command expectedResultCommands[],
            long timeOutMillis)
    {
        System.out.println("here 1");
        // Uses the two-argument overload, so ignoreServerResponse starts false and no start delay
        // applies.
        doServerCommand(action, doSessionReset);
        System.out.println("here 2");
        // The wait screen is shown before polling, and it is also the displayable that run reports
        // the result from.
        midlet.displayWaitForServer();
        long currTime = System.currentTimeMillis();
        long startTime = currTime;
        System.out.println("here 3");
        do
        {
            try
            {
                // The loop checks only every 5 seconds, so a result is noticed up to 5 s late, and
                // the timeout is tested only after each sleep. For example, a 12000 ms timeout
                // returns false at the check near 15000 ms.
                Thread.sleep(5000);
            } catch (Exception e)
            {
                ;
            }
            System.out.println("here 4");
            // A result that matches none of the expected commands does not end the wait; the loop
            // keeps polling until the timeout, and forever when the timeout is zero or less.
            if (haveResults)
            {
                System.out.println("here 5");
                // check against expected commands
                for (int i = 0; i < expectedResultCommands.length; i++)
                {
                    // Matches by reference against the Command objects built in the constructor.
                    if (resultCommand == expectedResultCommands[i])
                    {
                        return true;
                    }
                }
            }
            
            currTime = System.currentTimeMillis();
            
            if (timeOutMillis > 0)
            {
                if ((currTime - startTime) > timeOutMillis)
                {
                    System.out.println("here 6");
                    // we timed out and should return.
                    ignoreServerResponse = true;
                    return false;
                }
            }
        } while (true);
    }
    
    /*
     * This run method runs on a separate thread.
     */
    public void run()
    {
        System.out.println("Server command thread run method");
        // Only the startdelay overload makes this nonzero; an interrupted sleep just continues.
        if (startdelay > 0)
        {
            try
            {
                Thread.sleep(startdelay);
            } catch (Exception e)
            {
                ;
            }
        }
        // Lets a caller abandon a delayed request while the thread is still sleeping.
        if (cancelDelayedAction)
        {
            return;
        }
        
        System.out.println("Server command thread starting!");
        
        // format the url and get the data
        String urlString = getBaseURL();
        // Starts empty, so the first addParameter call adds no leading "&".
        String formatDataString = "";
        // identify this player by phone number, if known
        if (midlet.phoneID != null && midlet.phoneID.length() > 0)
        {
            // The player is identified by phone number only when the midlet has a non-empty
            // phoneID.
            formatDataString = addParameter(formatDataString, "msisdn", midlet.phoneID);
        }
        
        // class, car and track are sent with every action; car carries the same currentClassIndex
        // value as class.
        formatDataString = addParameter(formatDataString, "class", gameData.currentClassIndex);
        formatDataString = addParameter(formatDataString, "car", gameData.currentClassIndex);
        formatDataString = addParameter(formatDataString, "track", gameData.trackType);
        // Cleared after use, so reset=true goes out on one request only.
        if (doSessionReset)
        {
            formatDataString = addParameter(formatDataString, "reset", "true");
            doSessionReset = false;
        }
        boolean valid = true;
        
        // build the query data
        switch (action)
        {
            // The leaderboard-display action sends only the common parameters, with no action
            // parameter.
            case MP_ACTION_SHOWLEADERBOARD:
                break;
                
            case MP_ACTION_OPPONENT:
                formatDataString = addParameter(formatDataString, "action", "opponent");
                break;
            case MP_ACTION_START:
                formatDataString = addParameter(formatDataString, "action", "start");
                break;
            case MP_ACTION_RESULTS:
                formatDataString = addParameter(formatDataString, "action", "results");
                // RESULTS sends the finish time, the stats joined with "+", three point values and
                // the dq and crash flags as 0 or 1. For example, myStats {3, 5, …} becomes
                // stats=3+5+….
                formatDataString = addParameter(formatDataString, "finishtime", myTime);
                formatDataString = addParameter(formatDataString, "stats", myStats);
                formatDataString = addParameter(formatDataString, "points", getRaceResultPointsString());
                if (myFlags[0])
                {
                    formatDataString = addParameter(formatDataString, "dq", 1); // DQd
                } else
                {
                    formatDataString = addParameter(formatDataString, "dq", 0); // no DQ
                }
                if (myFlags[1])
                {
                    formatDataString = addParameter(formatDataString, "crash", 1); // crashed
                } else
                {
                    formatDataString = addParameter(formatDataString, "crash", 0); // not crashed
                }
                break;
            case MP_ACTION_QUIT:
                formatDataString = addParameter(formatDataString, "action", "quit");
                break;
            case MP_ACTION_LEADERBOARD:
                formatDataString = addParameter(formatDataString, "action", "leaderboard");
                // Sends the requested leader count and the player's current totals from gameData.
                formatDataString = addParameter(formatDataString, "numleaders", numLeaders);
                formatDataString = addParameter(formatDataString, "score", gameData.currentScore);
                formatDataString = addParameter(formatDataString, "wins", gameData.numWins);
                formatDataString = addParameter(formatDataString, "losses", gameData.numLosses);
                formatDataString = addParameter(formatDataString, "ties", gameData.numTies);
                break;
            case MP_ACTION_UPDATE:
                formatDataString = addParameter(formatDataString, "action", "update");
                // Sends the separately set upd* values rather than the gameData totals.
                formatDataString = addParameter(formatDataString, "score", updscore);
                formatDataString = addParameter(formatDataString, "wins", updwins);
                formatDataString = addParameter(formatDataString, "losses", updlosses);
                formatDataString = addParameter(formatDataString, "ties", updties);
                break;
            case MP_ACTION_RESET:
                formatDataString = addParameter(formatDataString, "action", "reset");
                break;
            default:
                // An unknown action makes no network call and ends in the error command with code
                // 101.
                valid = false;
                break;
        }
        
        Command expectedResultCommand;
        if (valid)
        {
            System.out.println("Issuing server command, url is " + urlString);
            System.out.println("         and post query is " + formatDataString);
            // Method 2 sends the query as a POST body; any other value appends it to the URL for a
            // GET.
            switch (gameData.connectionMethod)
            {
                case 2: // POST
                    // Both paths return null on any failure, which processServerResponse turns
                    // into error 102.
                    expectedResultCommand = processServerResponse(issueServerPostCommand(urlString, formatDataString));
                    break;
                default:
                    expectedResultCommand = processServerResponse(issueServerCommand(urlString, formatDataString));
                    break;
            }
            System.out.println("Got server response");
        } else 
        {
            System.out.println("action not ok, show error screen");
            result = MP_SERVER_RESPONSE_NONE;
            expectedResultCommand = this.showErrorCommand;
            errorCode = 101;
        }
        
        // A reply that arrives after the blocking wait timed out is not delivered.
        if (!ignoreServerResponse)
        {
            haveResults = true;
            this.resultCommand = expectedResultCommand;
            
            // Hand the result command to the midlet as if it had been
            // issued from the wait-for-server screen.
            this.fci.currUI = this.midlet.waitForServerDisplayable;
            // commandAction runs on this worker thread, with fci reporting the wait screen as the
            // displayable the command came from.
            midlet.commandAction(expectedResultCommand, this.fci);
        } else
        {
            System.out.println("We received a server response but we "
                    + "are ignoring it since we already timed out!");
        }
        // pause before the thread ends
        DragGame.sleep(5000);
    }
    
    /**
     * Reused for every delivery; only its currUI is set before each call.
     */
    private FullCanvasImpl fci;
    
    /**
     * Raw reply text or exception text. issueServerCommand clears it before a GET;
     * issueServerPostCommand does not clear it.
     */
    String latestText;   // for debugging
    /**
     * 101 invalid action, 102 no data, 103 no markers or tokens, 104 bad RESULTS, 105 NOACTION,
     * 106 UNKNOWNERROR, 107 GAMEERROR, 108 unknown keyword; a failed LEADERBOARD parse leaves it
     * unchanged.
     */
    int errorCode;
    
    /**
     * Maps the first token of the marked reply to a result code and Command, storing any data
     * tokens in fields; any failure yields showErrorCommand and MP_SERVER_RESPONSE_NONE.
     */
    private Command processServerResponse(String text)
    {
        // save the text for easy access to it
        if (latestText == null)
        {
            // Keeps only the first text seen since latestText was last cleared, so an earlier
            // value survives when nothing cleared it.
            latestText = text;
        }
        
        if (text == null)
        {
            // no data from the server, so show the error screen.
            this.result = MP_SERVER_RESPONSE_NONE;
            this.errorCode = 102;
            return this.showErrorCommand;
        }
        
        String tokens[] = null;
        Command returnCommand = null;
        
        // parse the server string
        String answer = this.parseServerResponseString(text);
        
        // parseServerResponseString returns null when a marker is missing; that case and an empty
        // token list both become error 103.
        tokens = answer == null ? null : Utils.tokenize(answer);
        if (tokens == null || tokens.length == 0)
        {
            // no recognizable response, so show the error screen.
            this.result = MP_SERVER_RESPONSE_NONE;
            this.errorCode = 103;
            return this.showErrorCommand;
        }
        for (int i1 = 0; i1 < tokens.length; i1++)
        {
            System.out.println("in processServerResponse: tokens[" + i1 + "] = " + tokens[i1]);
        }
        // The first token is the reply keyword; the rest are its data.
        String action = tokens[0];
        int tokenCount = tokens.length;
        if (action.equals("RESET"))
        {
            this.result = MP_SERVER_RESPONSE_RESET;
            returnCommand = this.showResetCommand;
        } else if (action.equals("NOOPPONENT"))
        {
            this.result = MP_SERVER_RESPONSE_NOOPPONENT;
            returnCommand = showNoOpponentCommand;
        } else if (action.equals("OPPONENT"))
        {
            this.result = MP_SERVER_RESPONSE_OPPONENT;
            // All tokens after OPPONENT form the name. For example, tokens OPPONENT, Big, Red give
            // "Big Red".
            oppname = tokens[1];
            if (tokens.length > 2)
            {
                for (int i = 2; i < tokens.length; i++)
                {
                    oppname = oppname + " " + tokens[i];
                }
            }
            returnCommand = showOpponentCommand;
        } else if (action.equals("WAITSTART"))
        {
            this.result = MP_SERVER_RESPONSE_WAITSTART;
            returnCommand = this.showWaitStartCommand;
        } else if (action.equals("START"))
        {
            this.result = MP_SERVER_RESPONSE_START;
            returnCommand = showStartCommand;
        } else if (action.equals("WAITRESULTS"))
        {
            result = MP_SERVER_RESPONSE_WAITRESULTS;
            returnCommand = showWaitResultsCommand;
        } else if (action.equals("RESULTS"))
        {
            System.out.println("Found MP_SERVER_RESPONSE_RESULTS");
            result = MP_SERVER_RESPONSE_RESULTS;
            // Layout: outcome, my time, opponent time, my dq, my crash, opponent dq, opponent
            // crash, then up to 13 stats. For example, "RESULTS WIN 5123 5301 0 0 0 1" gives
            // raceResult 0, myTime 5123, yourTime 5301 and yourFlags[1] true.
            String win = tokens[1];
            System.out.println("token 1 = " + win);
            if (win.equals("WIN"))
            {// WIN, LOSE or TIE for the race result
                raceResult = 0;
            } else if (win.equals("LOSE"))
            {
                raceResult = 1;
            } else if (win.equals("TIE"))
            {
                raceResult = 2;
            } else
            {
                // Any outcome word other than WIN, LOSE or TIE skips parsing and ends as error
                // 104.
                result = MP_SERVER_RESPONSE_NONE;
            }
            if (result != MP_SERVER_RESPONSE_NONE)
            {
                System.out.println("Still going ");
                try
                {
                    System.out.println("before myTime, tokens[2]=" + tokens[2]);
                    myTime = Long.parseLong(tokens[2]);
                    System.out.println("before yourTime, tokens[3]=" + tokens[3]);
                    yourTime = Long.parseLong(tokens[3]);
                    for (int k = 0; k < 2; k++)
                    {
                        System.out.println("parsing flags, tokens[4+k]=" + tokens[4 + k]);
                        // Only the value 1 sets a flag; any other integer clears it, and a
                        // non-integer throws into the catch below.
                        if (Integer.parseInt(tokens[4 + k]) == 1)
                        {
                            myFlags[k] = true;
                        } else
                        {
                            myFlags[k] = false;
                        }
                    }
                    for (int k = 0; k < 2; k++)
                    {
                        System.out.println("parsing flags, tokens[6+k]=" + tokens[6 + k]);
                        if (Integer.parseInt(tokens[6 + k]) == 1)
                        {
                            yourFlags[k] = true;
                        } else
                        {
                            yourFlags[k] = false;
                        }
                    }
                    for (int k = 0; k < NUM_PLAYER_STATS; k++)
                    {
                        // Missing stats default to 0. For example, a 10-token reply yields two
                        // stats and eleven zeros.
                        if (8 + k < tokens.length)
                        {
                            yourStats[k] = Long.parseLong(tokens[8 + k]);
                        } else
                        {
                            yourStats[k] = 0;
                        }
                    }
                } catch (Exception exc2)
                {
                    System.out.println("Exception thrown when parsing results");
                    System.out.println(exc2);
                    result = MP_SERVER_RESPONSE_NONE;
                }
            }
            if (result != MP_SERVER_RESPONSE_NONE)
            {
                System.out.println("ISSUING SHOW RESULTS COMMAND!!!");
                returnCommand = this.showResultsCommand;
            } else
            {
                returnCommand = this.showErrorCommand;
                this.errorCode = 104;
            }
        } else if (action.equals("NOLEADERS"))
        {
            result = MP_SERVER_RESPONSE_NOLEADERS;
            returnCommand = showNoLeadersCommand;
        }
        else if (action.equals("LEADERBOARD"))
        {
            result = MP_SERVER_RESPONSE_LEADERBOARD;
            System.out.println("Found leaderboard response");
            try
            {
                // Layout after the keyword: count, then per leader a rank, one skipped token, name
                // tokens up to "2ENDNAME2", and a score.
                int i = 1;
                int count = Integer.parseInt(tokens[i++]);
                // The count is bounded by the tokens that remain, so the arrays cannot be sized
                // beyond the reply. An out-of-range count throws into the catch below.
                if (count < 0 || count > tokenCount - i)
                {
                    throw new Exception("leader count out of range: " + count);
                }
                numLeaders = count;
                System.out.println("num leaders=" + numLeaders);
                ranks = new int[numLeaders];
                names = new String[numLeaders];
                scores = new int[numLeaders];
                // Tokens "LEADERBOARD 1 1 x Ann Lee 2ENDNAME2 900" give count 1, rank 1, skip x,
                // name "Ann Lee", stop at the marker, score 900.
                for (int k = 0; k < numLeaders; k++)
                {
                    System.out.println("In reading leaders loop: i=" + k);
                    ranks[k] = Integer.parseInt(tokens[i++]);
                    System.out.println("rank = " + ranks[k]);
                    // The token after the rank is skipped without being read.
                    i++;
                    // The first name token is taken unconditionally; the while loop then appends
                    // tokens until the marker or the end of the reply.
                    names[k] = tokens[i++];
                    System.out.println("Name starts as " + names[k]);
                    // names may span several tokens, up to the end marker
                    while (i < tokenCount && !tokens[i].equals("2ENDNAME2"))
                    {
                        names[k] = names[k] + " " + tokens[i++];
                        System.out.println("new name = " + names[k]);
                    }
                    
                    // Steps past the end-of-name marker to the score.
                    i++;
                    System.out.println("index= " + i);
                    scores[k] = Integer.parseInt(tokens[i++]);
                    System.out.println("scores= " + scores[k]);
                }
            } catch (Exception exc1)
            {
                // numLeaders and the arrays may already be replaced and partly filled when this
                // happens; errorCode is not set on this path.
                result = MP_SERVER_RESPONSE_NONE;
            }
            if (result != MP_SERVER_RESPONSE_NONE)
            {
                System.out.println("issuing show leaderboard command");
                returnCommand = showLeaderboardCommand;
            } else
            {
                returnCommand = showErrorCommand;
            }
        }
        else if (action.equals("UPDATED"))
        {
            result = MP_SERVER_RESPONSE_UPDATED;
            returnCommand = showUpdateCommand;
        } else if (action.equals("GAMEOVER"))
        {
            result = MP_SERVER_RESPONSE_GAMEOVER;
            returnCommand = showGameOverCommand;
        } else if (action.equals("NOACTION"))
        {
            // NOACTION, UNKNOWNERROR and GAMEERROR are server-reported failures, each with its own
            // error code.
            result = MP_SERVER_RESPONSE_NONE;
            returnCommand = showErrorCommand;
            this.errorCode = 105;
        } else if (action.equals("UNKNOWNERROR"))
        {
            result = MP_SERVER_RESPONSE_NONE;
            returnCommand = showErrorCommand;
            this.errorCode = 106;
        } else if (action.equals("GAMEERROR"))
        {
            result = MP_SERVER_RESPONSE_NONE;
            returnCommand = showErrorCommand;
            this.errorCode = 107;
        }
        else
        {
            // Any unrecognized keyword ends as error 108.
            result = MP_SERVER_RESPONSE_NONE;
            returnCommand = showErrorCommand;
            this.errorCode = 108;
        }
        
        return returnCommand;
    }
    
    // extract the text between the "1START1" marker (after the following space) and "1END1"
    private String parseServerResponseString(String text)
    {
        // For example, "xx 1START1 OPPONENT Bob 1END1" yields "OPPONENT Bob". Null text gives an
        // empty string, and a missing start marker, space or end marker gives null.
        System.out.println("Made it to parseServerResponseString");
        String answer = "";
        if (text == null)
        {
            return answer;
        }
        int markerIndex = text.indexOf("1START1");
        System.out.println("first index is " + markerIndex);
        if (markerIndex < 0)
        {
            return null;
        }
        // The search starts at the marker's own index, so it finds the first space at or after it.
        int indexstart = text.indexOf(' ', markerIndex);
        System.out.println("indexstart is " + indexstart);
        if (indexstart < 0)
        {
            return null;
        }
        int indexend = text.indexOf("1END1", indexstart);
        System.out.println("indexend is " + indexend);
        if (indexend < 0)
        {
            return null;
        }
        
        // The slice starts at that space and stops before "1END1"; trim removes the spaces at both
        // ends.
        answer = text.substring(indexstart, indexend);
        System.out.println("res is " + answer);
        return answer.trim();
    }
    
    /**
     * GET path: clears latestText so processServerResponse stores this reply, and decodes the
     * bytes with the platform default encoding.
     */
    private String issueServerCommand(String url, String formatData)
    {
        latestText = null;
        byte bytes[] = getURLBytes(url, formatData);
        if (bytes == null)
        {
            System.out.println("WARNING: null data in issueServerCommand");
            return null;
        }
        return new String(bytes);
    }
    
    /**
     * POST path: returns null on failure and otherwise decodes the bytes with the platform default
     * encoding.
     */
    private String issueServerPostCommand(String url, String formatData)
    {
        byte bytes[] = this.getURLPostBytes(url, formatData);
        if (bytes == null)
        {
            return null;
        }
        return new String(bytes);
    }
    
    /**
     * Synchronized with getURLPostBytes on the same instance, so two worker threads cannot run
     * requests at once.
     */
    synchronized byte[] getURLBytes(String url, String formatData)
    {
        System.out.println("Start of getURLBytes, url is " + url);
        System.out.println("   and query is " + formatData);
        HttpConnection hc = null;
        InputStream is = null;
        OutputStream os = null;
        respCode = -1;
        System.gc();
        System.out.println("Start of getURLBytes");
        
        try
        {
            // A "?" is inserted only when the base URL lacks one. For example, a base ending in
            // "go?" plus "class=1" gives "go?class=1".
            hc = (HttpConnection) Connector.open(url + (url.endsWith("?") ? "" : "?") + formatData, Connector.READ_WRITE, true);
            hc.setRequestMethod("GET");
            hc.setRequestProperty("User-Agent", "Mozilla/4.0");
            hc.setRequestProperty("Content-Language", "en-US");
            hc.setRequestProperty("Connection", "Close");
            System.out.println("After writing query to output stream");
            // The request is sent when the response code is first read.
            respCode = hc.getResponseCode();
            System.out.println("Reading url = " + url + "?" + formatData);
            System.out.println("Response code is " + respCode);
            
            // Any status other than 200 returns null, which becomes error 102.
            if (respCode != HttpConnection.HTTP_OK)
            {
                System.out.println("buffer is null");
                System.out.println("Done reading buffer");
                // the caller treats null as a connection error
                return null;
            }
            is = hc.openInputStream();
            // Get the length and process the data
            int len = (int) hc.getLength();
            
            System.out.println("reading data into bytes, length = " + len);
            // The length from getLength is passed along, but the whole stream is read regardless.
            byte[] buffer = readDataIntoBytes(len, is);
            if (buffer != null)
            {
                System.out.println("read data into bytes, actual length = " + buffer.length);
            } else
            {
                System.out.println("read data into bytes, buffer is NULL");
            }
            System.out.println("Done reading buffer");
            return buffer;
        } catch (Exception e)
        {
            System.out.println("Exception in getURLBytes, no data");
            // -2 marks an exception, as distinct from -1 for no status yet.
            respCode = -2;
            latestText = "" + e;
            return null;
        } finally
        {
            // Each resource is closed in its own try, so a failing close does not skip the others.
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (Exception ioe)
                {
                    ;
                }
                os = null;
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (Exception ioe)
                {
                    ;
                }
                is = null;
            }
            if (hc != null)
            {
                try
                {
                    hc.close();
                } catch (Exception ioe)
                {
                    ;
                }
                hc = null;
            }
        }
    }
    
    /**
     * Status of the last sgetURLBytes request, shared by all callers.
     */
    static int static_respCode = 0;
    
    /**
     * Static fetch of a complete URL with the connection's default method and no query parameters;
     * it returns the body, or null on a non-200 status or an exception, and touches no instance
     * state.
     */
    static byte[] sgetURLBytes(String url)
    {
        System.out.println("Start of sgetURLBytes, url is " + url);
        HttpConnection hc = null;
        InputStream is = null;
        int rc = -1;
        System.out.println("Start of sgetURLBytes");
        
        try
        {
            hc = (HttpConnection) Connector.open(url);
            
            hc.setRequestProperty("User-Agent",
                    "Mozilla/4.0");
            
            rc = hc.getResponseCode();
            // Stored before the status check, so it is updated even when the request fails.
            static_respCode = rc;
            System.out.println("Reading url = " + url);
            System.out.println("Response code is " + rc);
            if (rc != HttpConnection.HTTP_OK)
            {
                // the caller treats null as a connection error
                return null;
            }
            is = hc.openInputStream();
            
            // Get the length and process the data
            int len = (int) hc.getLength();
            System.out.println("reading data into bytes, length = " + len);
            byte[] buffer = readDataIntoBytes(len, is);
            return buffer;
        } catch (Exception e)
        {
            System.out.println("Exception in sgetURLBytes, no data");
            return null;
        } finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (Exception ioe)
                {
                    ;
                }
                is = null;
            }
            if (hc != null)
            {
                try
                {
                    hc.close();
                } catch (Exception ioe)
                {
                    ;
                }
                hc = null;
            }
            System.gc();
        }
    }
    
    
    /**
     * Sends the query as a form-encoded POST body and returns the reply bytes, or null on any
     * non-200 status or exception.
     */
    synchronized byte[] getURLPostBytes(String url, String formatData)
    {
        System.out.println("In getURLPostBytes, url is " + url);
        System.out.println("In getURLPostBytes, query is " + formatData);
        HttpConnection hc = null;
        InputStream is = null;
        DataOutputStream os = null;
        respCode = -1;
        
        try
        {
            hc = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE,
                    true);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("User-Agent",
                    "Mozilla/4.0");
            hc.setRequestProperty("Connection", "Close");
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the character count of formatData, while the body written below is
            // its byte encoding.
            hc.setRequestProperty("Content-Length", String.valueOf(formatData.length()));
            // Write the POST data (As you would in an HTML Form)
            os = hc.openDataOutputStream();
            
            byte bytes[] = formatData.getBytes();
            for (int i = 0; i < bytes.length; i++)
            {
                os.writeByte(bytes[i]);
            }
            // Get the Status Code, trigger the form to be sent
            os.flush();
            // Reading the response code after the flush is what sends the form.
            respCode = hc.getResponseCode();
            System.out.println("Reading url = " + url);
            System.out.println("Response code is " + respCode);
            
            if (respCode == HttpConnection.HTTP_OK)
            {
                is = hc.openInputStream();
                
                // Get the length and process the data
                int len = (int) hc.getLength();
                System.out.println("reading data into bytes, length = " + len);
                byte[] buffer = readDataIntoBytes(len, is);
                return buffer;
            } else if (respCode == HttpConnection.HTTP_MOVED_TEMP)
            {
                String newurl = hc.getHeaderField("Location");
                if (newurl != null)
                {
                    System.out.println("Found 302: new URL is " + newurl);
                }
                // the caller treats null as a connection error
                return null;
            } else
            {
                // the caller treats null as a connection error
                return null;
            }
        } catch (Exception e)
        {
            // -2 marks an exception, and latestText keeps its text.
            respCode = -2;
            latestText = "" + e;
            return null;
        } finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (Exception ioe)
                {
                    ;
                }
                os = null;
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (Exception ioe)
                {
                    ;
                }
                is = null;
            }
            if (hc != null)
            {
                try
                {
                    hc.close();
                } catch (Exception ioe)
                {
                    ;
                }
                hc = null;
            }
            System.gc();
        }
    }
    
    
    /**
     * Appends key=value, adding "&" only when the query already has content; a whitespace-only
     * query counts as empty. Values are appended as they are, with no URL encoding.
     */
    private static String addParameter(String formatData, String key, String value)
    {
        if (formatData.trim().length() == 0)
        {
            formatData = formatData + key + "=" + value;
        } else
        {
            formatData = formatData + "&" + key + "=" + value;
        }
        return formatData;
    }
    
    /**
     * Same joining rule as the String form, with the int printed in decimal.
     */
    private static String addParameter(String formatData, String key, int value)
    {
        if (formatData.trim().length() == 0)
        {
            formatData = formatData + key + "=" + value;
        } else
        {
            formatData = formatData + "&" + key + "=" + value;
        }
        return formatData;
    }
    
    /**
     * Same joining rule, used for the finish time.
     */
    private static String addParameter(String formatData, String key, long value)
    {
        if (formatData.trim().length() == 0)
        {
            formatData = formatData + key + "=" + value;
        } else
        {
            formatData = formatData + "&" + key + "=" + value;
        }
        return formatData;
    }
    
    /**
     * Same joining rule, with the array joined by "+".
     */
    private static String addParameter(String formatData, String key, long value[])
    {
        if (formatData.trim().length() == 0)
        {
            formatData = formatData + key + "=" + getValuesString(value);
        } else
        {
            formatData = formatData + "&" + key + "=" + getValuesString(value);
        }
        return formatData;
    }
    
    // join the values with "+"
    private static String getValuesString(long value[])
    {
        // Reads value[0] unconditionally, so the array needs at least one element. For example,
        // {3, 5, 8} gives "3+5+8".
        String resultStr = String.valueOf(value[0]);
        for (int i = 1, n = value.length; i < n; i++)
        {
            resultStr = resultStr + "+" + value[i];
        }
        return resultStr;
    }
    
    static String readDataIntoString(int len, InputStream is) throws Exception
    {
        // A length of 0 returns an empty string without reading; any other length, including -1
        // for unknown, reads the stream to its end.
        if (len == 0)
        {
            return "";
        }
        String resultStr = null;
        byte buffer[] = readDataIntoBytes(len, is);
        resultStr = new String(buffer);
        return resultStr;
    }
    
    // reads the stream to its end; len is not used
    static byte[] readDataIntoBytes(int len, InputStream is) throws Exception
    {
        // Reads one byte at a time until read returns -1, so the full body is kept in memory
        // regardless of len.
        byte dataBytes[] = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Read the data
        int ch;
        while ((ch = is.read()) != -1)
        {
            bos.write(ch);
        }
        
        dataBytes = bos.toByteArray();
        bos.close();
        bos = null;
        return dataBytes;
    }
    
    /**
     * Takes the server URL from the "Pluto-Server-URL" application property and falls back to a
     * built-in default that already ends in "?", so getURLBytes adds no second one.
     */
    private String getBaseURL()
    {
        String baseURL = midlet.getAppProperty("Pluto-Server-URL");
        if (baseURL == null)
        {
            baseURL = "http://localhost:8080/mlet/IHRAServer/go?";
        }
        System.out.println("baseURL is " + baseURL);
        return baseURL;
    }

    /**
     * Looks up entries 2 and 3 of raceResultPoints for the current class and chassis, then appends
     * their integer average. For example, 10 and 15 give "10+15+12".
     */
    private String getRaceResultPointsString()
    {
        int classIndex = midlet.gameData.currentClassIndex;
        int carIndex = midlet.gameData.chassisClassIndex;
        
        int pts1 = GameData.raceResultPoints[classIndex][carIndex][2];
        int pts2 = GameData.raceResultPoints[classIndex][carIndex][3];
        int avgPts = (pts1+pts2)/2;
        
        return pts1 + "+" + pts2 + "+" + avgPts;
    }
    
    // replace every "&" with "%26"
    private String encode(String str)
    {
        int i;
        String left = "";
        String right = "";
        
        String delim = "&";
        String replacement = "%26";
        
        // A null string is returned as null.
        if (str == null)
        {
            return str;
        }
        
        // Try to find the next instance of the pattern in the string
        String result = str;
        
        /*
         * Iterate while the delimiter is still found in the string.
         */
        while ((i = result.indexOf(delim)) >= 0)
        {
            // Split the string around the pattern found
            left = result.substring(0, i);
            
            if (left == null)
            {
                left = "";
            }
            
            right = result.substring(i + delim.length());
            
            if (right == null)
            {
                right = "";
            }
            
            // Each pass replaces the first remaining "&". The loop ends because "%26" adds none,
            // e.g. "a&b&c" becomes "a%26b%26c" after two passes.
            result = left + replacement + right;
        }
        return result;
    }
}
