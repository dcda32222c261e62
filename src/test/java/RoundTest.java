import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    @Test
    public void wholeRoundAsLandlordFromTheKeys() {
        GameScreen game = Phone.menu();
        Phone.chooseOpponents(game, 0, 1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals(3, game.selectedMask);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.selectedMask);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(13, game.state);
        Phone.key(Phone.SELECT);
        assertEquals(3, game.selectedMask);

        // the intro, then the flown deal: 17 cards each and three bottom cards
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, 4);
        for (int i = 0; i < 3; i++) {
            assertEquals(17, game.seats[i].cards.total());
        }
        assertEquals(3, game.handIndices.length);

        // while the seats bid, the three bottom cards lie face down on the table
        int[] pixel = new int[1];
        boolean faceDown = false;
        for (int i = 0; i < 50 && !faceDown; i++) {
            Phone.sleep(20);
            game.backBuffer.getRGB(pixel, 0, 1, HandView.originX - HandView.stepX + 1, HandView.originY + 1, 1, 1);
            faceDown = (pixel[0] & 0xffffff) == 0x0000a0;
        }
        assertTrue(faceDown);

        // a bid must beat the current one; 3 makes the player landlord with the bottom cards
        assertSame(game.seats[1], game.activeSeat);
        game.bidLevel = 2;
        Phone.key(49);
        assertEquals(2, game.bidLevel);
        assertSame(game.seats[1], game.activeSeat);
        Phone.key(51);
        Phone.waitState(game, 2);
        Pile player = game.seats[1];
        assertSame(player, game.leadSeat);
        assertSame(player, game.undoHistory.current);
        assertEquals(3, game.bidScore);
        assertEquals(20, player.cards.total());

        // on the lead there is nothing to pass
        Phone.key(49);
        assertNull(game.undoHistory.tail);
        assertSame(player, game.undoHistory.current);

        // the cursor wraps, * and # pin the strip, a move unpins it
        Phone.key(Phone.LEFT);
        assertEquals(19, player.cards.cursor);
        Phone.key(Phone.RIGHT);
        assertEquals(0, player.cards.cursor);
        Phone.key(42);
        assertEquals(-1, player.getAlignment());
        Phone.key(35);
        assertEquals(1, player.getAlignment());
        Phone.key(54);
        assertEquals(0, player.scrollDir);

        // the highest and the lowest card form no shape: they stay in the hand
        Phone.key(Phone.SELECT);
        assertTrue(player.cards.flags[1]);
        Phone.key(Phone.SELECT);
        assertFalse(player.cards.flags[1]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.key(51);
        assertEquals(20, player.cards.total());
        assertSame(player, game.undoHistory.current);

        // lowered again, the lowest leaves the highest alone to lead
        Phone.key(Phone.SELECT);
        Phone.key(51);
        assertEquals(19, player.cards.total());
        assertSame(player, game.undoHistory.findLastWithData().owner);

        Phone.playOut(game);
        boolean landlordWon = player.isEmpty();
        int[] scores = Phone.midlet.loadScores();
        assertEquals((landlordWon ? 2 : -2) * game.bidScore, scores[0]);
        assertEquals(0, scores[0] + scores[1] + scores[2]);

        // soft right deals again with the same opponents
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, 4);
        assertEquals(3, game.selectedMask);
        assertEquals(1, game.seats[0].index);
        assertEquals(2, game.seats[2].index);
        assertEquals(17, game.seats[1].cards.total());
    }
}
