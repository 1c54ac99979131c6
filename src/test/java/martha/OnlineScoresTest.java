/*
 * Checks the HIGHSCORE > WORLD list and score submission after a game against an in-process
 * ScoreService. The MIDlet is started once for the whole class, while each test gets a new
 * service, so scores seeded or submitted in one test do not appear in the next. Scores are seeded
 * by calling answer directly, and the tests read the result both from ScoreSender.message, the raw
 * rows received, and from the canvas's state and pause message.
 */
package martha;

import static martha.Emulator.awaitState;
import static martha.Emulator.canvasField;
import static martha.Emulator.press;
import static martha.Emulator.state;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scoreservice.ScoreService;

/**
 * HIGHSCORE > WORLD and the submission after a game, against the score-service stand-in on the
 * port that martha.score.url names.
 */
public class OnlineScoresTest {

    /**
     * Key sequence that leads from the menu into HIGHSCORE > WORLD.
     */
    private static final int[] WORLD = {Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE};

    private ScoreService service;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start("martha.MCMartha");
        Emulator.awaitGame();
    }

    @Before
    public void startService() throws Exception {
        // Port 18765 has to be the one that martha.score.url names, or every request fails to
        // connect.
        service = new ScoreService(18765);
        service.start();
        // An earlier test can end on another screen, so this waits up to 2 seconds for the menu
        // state 8 before pressing.
        awaitState(8, 2000);
        press(Canvas.LEFT);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Bypasses HTTP and puts a score straight into the service; the four common fields must be
     * present, or answer rejects the form with code 101.
     */
    private void seed(String name, int score) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("gid", "67");
        form.put("cid", "15");
        form.put("cpw", "pw");
        form.put("rxv", "22");
        form.put("req", "scoreadd");
        form.put("pid", name);
        form.put("score", Integer.toString(score));
        service.answer(form);
    }

    @Test
    public void worldListsTheServiceScoresHighestFirst() throws Exception {
        seed("LOW", 10);
        seed("HIGH", 900);
        seed("MID", 300);
        press(WORLD);
        assertEquals(18, state());
        // The service inserts each score below every score that is greater than or equal to it, so
        // the rows come back highest first whatever the order of seeding.
        assertEquals("HIGH;900;MID;300;LOW;10;", ScoreSender.message);
        press(Canvas.LEFT);

        // a letter the font lacks takes the room of a blank
        seed("Joe", 5);
        press(WORLD);
        assertEquals("HIGH;900;MID;300;LOW;10;Joe;5;", ScoreSender.message);
        BitmapFont font = (BitmapFont) Emulator.get(CowGameCanvas.class, null, "mediumFont");
        // The font has no glyphs for o or e, so each of them takes the width of a blank.
        assertEquals(font.stringWidth("J  "), font.stringWidth("Joe"));
        press(Canvas.LEFT);
    }

    @Test
    public void submittedScoreGoesOnlineAndAppearsUnderWorld() throws Exception {
        endGameAtTheSubmitPrompt();
        press(Canvas.RIGHT);
        assertEquals(15, state());
        assertEquals("SCORE ONLINE", canvasField("pauseMessage"));
        press(Canvas.LEFT);
        press(WORLD);
        assertEquals(18, state());
        assertEquals("B;2000;", ScoreSender.message);
        press(Canvas.LEFT);
    }

    @Test
    public void withTheServiceStoppedWorldAndSubmittingFail() throws Exception {
        // Once the port is closed, the WORLD request fails to connect; after the message, LEFT
        // still leads on to the list screen, state 18.
        service.stop();
        press(WORLD);
        assertEquals(15, state());
        assertEquals("CONNECT FAILED!", canvasField("pauseMessage"));
        press(Canvas.LEFT);
        awaitState(18, 1000);
        press(Canvas.LEFT);

        endGameAtTheSubmitPrompt();
        press(Canvas.RIGHT);
        assertEquals(15, state());
        assertEquals("SENDING FAILED!", canvasField("pauseMessage"));
        press(Canvas.LEFT);
    }

    /** Plays a game to a ranking score and names it B. */
    private static void endGameAtTheSubmitPrompt() throws Exception {
        // Scores 2000 points and drains the energy until state 9.
        Emulator.playToFinalResult(2000);
        press(Canvas.LEFT);
        ((StringBuffer) canvasField("nameBuffer")).setLength(0);
        ((StringBuffer) canvasField("nameBuffer")).append("A");
        // The name buffer was set to "A", and UP turns it into "B", as the later "B;2000;" row
        // shows; state 12 is the submit prompt.
        press(new int[] {Canvas.UP, Canvas.FIRE});
        assertEquals(12, state());
    }
}
