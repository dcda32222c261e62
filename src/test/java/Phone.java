import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and sends keys as the device does. */
class Phone {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    static Midlet midlet;

    static Displayable start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        for (int i = 0; i < 300 && current() == null; i++) {
            sleep(50);
        }
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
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

    /** Opens opponent selection from the menu and chooses the two opponents at left and right. */
    static void chooseOpponents(GameScreen game, int left, int right) {
        key(SELECT);
        waitState(game, 13);
        for (int i = 0; i < 6; i++) {
            if (i == left || i == right) {
                key(SELECT);
            }
            key(RIGHT);
        }
    }

    /** Plays the player's turns until the round ends: leads the card at the cursor, passes otherwise. */
    static void playOut(GameScreen game) {
        long start = System.currentTimeMillis();
        while (game.state != 5 && System.currentTimeMillis() - start < 300000) {
            if (game.state == 2 && game.undoHistory.current == game.seats[1]
                    && !HandView.isTrickOver(game.undoHistory)) {
                if (game.undoHistory.findLastWithData() == null) {
                    key(SELECT);
                    key(51);
                } else {
                    key(49);
                }
            }
            sleep(20);
        }
        waitState(game, 5);
    }

    static Displayable current() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void send(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** Sends a key and waits until the event thread has handled it. */
    static void key(int code) {
        send(code);
        final CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        try {
            assertTrue(handled.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail();
        }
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
