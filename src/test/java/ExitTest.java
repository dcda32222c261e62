/*
 * Checks that choosing Exit from the main menu shuts the game down. assertEnded, which PauseTest
 * also uses, waits a second and then requires four things: the screen reports it has exited, no
 * thread is inside a run method of GameScreen or Midlet, the current music player is not started,
 * and the emulator's current MIDlet is another one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** The music is stopped, both loops have ended and the MIDlet is gone. */
    static void assertEnded(GameScreen game) {
        Phone.sleep(1000);
        assertTrue(game.isExited());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                assertFalse(frame.getMethodName().equals("run")
                        && (frame.getClassName().equals("GameScreen") || frame.getClassName().equals("Midlet")));
            }
        }
        // Player.REALIZED is 300, so any state up to it means the player is not playing.
        assertTrue(game.players[game.currentMusic].getState() <= 300);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() {
        GameScreen game = Phone.menu();
        // UP wraps from row 0 to the last row. send is used instead of key, because key would wait
        // up to 60 s on a callSerially that an ended MIDlet may never run.
        Phone.key(Phone.UP);
        Phone.send(Phone.SELECT);
        assertEnded(game);
    }
}
