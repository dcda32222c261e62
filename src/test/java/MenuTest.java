/*
 * Drives the main menu over a single emulator session started once for the class. Each test opens
 * a screen with open, which counts DOWN presses from row 0. Each test then returns with back,
 * which presses SOFT_LEFT and walks down from the row it opened, wrapping past the last of the six
 * rows to row 0. That keeps the next test's starting row right.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu, at row 0. */
public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        // All tests share this game and its saved scores.
        game = Phone.menu();
    }

    /** Moves to a row from row 0 and opens it. */
    static void open(int row, int state) {
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        Phone.waitState(game, state);
    }

    static void back(int row) {
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(12, game.state);
        // From row r, 6 - r DOWN presses wrap to row 0; from row 2, for example, the cursor goes
        // 3, 4, 5, 0.
        for (int i = row; i < 6; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void upAndDownWrapOverTheSixRows() {
        Phone.key(Phone.UP);
        assertEquals(5, game.menuIndex);
        // The 8 and 2 number keys move like DOWN and UP: from row 5, 8 wraps to 0, and 2 followed
        // by DOWN lands on 0 again.
        Phone.key(56);
        assertEquals(0, game.menuIndex);
        Phone.key(50);
        Phone.key(Phone.DOWN);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void scoresShowTheSavedTotalsHighToLowAndPageWithinTheRows() {
        Phone.midlet.addScores(3, 5, 0, 30000, -10, 7);
        open(1, 15);
        // The totals come back sorted from high to low, and seatOrder holds the slot behind each
        // row.
        assertArrayEquals(new int[] {30000, 7, 0, 0, 0, 0, -10}, game.scores);
        assertEquals(3, game.seatOrder[0]);
        assertEquals(0, game.seatOrder[1]);
        assertEquals(5, game.seatOrder[6]);
        // Six DOWNs scroll the seven rows until pageStart is 4, and six UPs scroll them back to 0.
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(4, game.pageStart);
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.UP);
        }
        assertEquals(0, game.pageStart);
        back(1);
    }

    @Test
    public void optionsSaveOnSoftRightAndDropOnSoftLeft() {
        open(2, 16);
        game.optionIndex = 0;
        Phone.key(Phone.RIGHT);
        assertFalse(game.dealAnimationEnabled);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertFalse(game.musicEnabled);
        // SOFT_LEFT leaves options without saving: the game's flags go back to the saved values,
        // both on.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(game.musicEnabled);
        assertTrue(game.dealAnimationEnabled);
        assertTrue(Phone.midlet.isMusicEnabled() && Phone.midlet.isDealAnimationEnabled());

        Phone.key(Phone.SELECT);
        Phone.waitState(game, 16);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.midlet.isMusicEnabled());
        assertTrue(Phone.midlet.isDealAnimationEnabled());
        // Reopening options reloads the saved settings, so this hand-set flag is replaced by the
        // saved off.
        game.musicEnabled = true;
        Phone.key(Phone.SELECT);
        assertFalse(game.musicEnabled);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.midlet.isMusicEnabled());
        back(2);
    }

    @Test
    public void helpScrollsWithinItsEndsAndReturnsToTheMenu() {
        open(3, 17);
        Phone.key(Phone.UP);
        assertEquals(0, game.helpScroll);
        // Scrolling stops at 0 at the top and at helpLines.length - 8 at the bottom, however many
        // DOWNs are pressed.
        for (int i = 0; i < GameScreen.helpLines.length; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(GameScreen.helpLines.length - 8, game.helpScroll);
        back(3);
    }

    @Test
    public void aboutLeavesOnlyOnSoftLeft() {
        open(4, 14);
        // SOFT_RIGHT, SELECT and UP are ignored on this screen; only the SOFT_LEFT inside back
        // leaves it.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.UP);
        assertEquals(14, game.state);
        back(4);
    }
}
