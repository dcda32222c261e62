import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and sends keys as the device does. */
class Phone {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    static Displayable start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        for (int i = 0; i < 300 && current() == null; i++) {
            sleep(50);
        }
        return current();
    }

    /** Starts the game and waits for the title screen. */
    static GameScreen title() {
        GameScreen game = (GameScreen) start();
        waitState(game, 11);
        return game;
    }

    /** Starts the game and opens the main menu. */
    static GameScreen menu() {
        GameScreen game = title();
        key(SELECT);
        waitState(game, 12);
        return game;
    }

    static Displayable current() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Midlet midlet() {
        return (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static void waitState(GameScreen game, int state) {
        for (int i = 0; i < 3000 && game.state != state; i++) {
            sleep(10);
        }
        assertEquals(state, game.state);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            fail();
        }
    }
}
