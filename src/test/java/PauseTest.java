/*
 * Covers pausing. A host pause on the menu leaves the menu as it is. During play, SOFT_LEFT, a
 * host pause or another screen being shown opens the pause menu. Its rows resume play, show help,
 * return to the menu and exit. play chooses opponents 3 and 4 and bids 3 so that a round is under
 * way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    static void play(GameScreen game) {
        Phone.chooseOpponents(game, 3, 4);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, 4);
        // 51 is the 3 key, and a bid of 3 makes the player landlord at once, so play starts
        // without waiting on computer bids.
        Phone.key(51);
        Phone.waitState(game, 2);
    }

    @Test
    public void pauseMenuResumesShowsHelpReturnsToTheMenuAndExits() throws Exception {
        GameScreen game = Phone.menu();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(12, game.state);
        play(game);

        Phone.key(Phone.SOFT_LEFT);
        assertEquals(3, game.state);
        // Pause row 1 opens help, SOFT_LEFT goes back to the pause menu, and row 0 resumes play.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(17, game.state);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(3, game.state);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals(2, game.state);

        // the host pauses and restarts the MIDlet: the trial check ran on the first start only
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(3, game.state);
        // startApp shows the same canvas, with no trial alert, and the game stays paused until
        // SOFT_LEFT resumes it.
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(game, Phone.current());
        Phone.sleep(500);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, game.state);

        // another screen hides the canvas
        Display.getDisplay(Phone.midlet).setCurrent(new Form(""));
        Phone.sleep(500);
        assertEquals(3, game.state);
        Display.getDisplay(Phone.midlet).setCurrent(game);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(12, game.state);
        assertEquals(0, game.selectedMask);
        Phone.sleep(200);

        play(game);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.UP);
        // send is used instead of key, as in ExitTest, because the MIDlet ends while it handles
        // this key.
        Phone.send(Phone.SELECT);
        ExitTest.assertEnded(game);
    }
}
