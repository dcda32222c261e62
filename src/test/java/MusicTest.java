/*
 * Follows the music players from the title to the menu and the options. The title track plays,
 * opening the menu stops it, and after a DOWN in the menu track 5 is started. Once music is saved
 * off, opening opponent selection leaves track 6 realized but not started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void eachScreenStartsItsTrackAndStopsTheLastOneUnlessMusicIsOff() {
        GameScreen game = Phone.title();
        Player[] players = game.players;
        assertEquals(Player.STARTED, players[0].getState());
        Phone.key(Phone.SELECT);
        Phone.waitState(game, 12);
        // A stopped player drops back to REALIZED or below.
        assertTrue(players[0].getState() <= Player.REALIZED);
        Phone.key(Phone.DOWN);
        assertEquals(Player.STARTED, players[5].getState());

        // music off: opponent selection starts no track
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitState(game, 16);
        // The second options row is music: RIGHT turns it off, SOFT_RIGHT saves, and two UPs take
        // the cursor from row 2 to row 0.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        Phone.waitState(game, 13);
        assertEquals(0, game.menuIndex);
        // The track for this screen is present but was never started.
        assertEquals(Player.REALIZED, players[6].getState());
    }
}
